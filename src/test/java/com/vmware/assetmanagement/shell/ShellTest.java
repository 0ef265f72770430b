/*
 * Exercises three shells directly: DirectoryShell's cd, pwd and ls over the folder held in
 * FileUtil.pwd, RSAShell's key-pair generation checked by a CMS round trip, and AssessmentShell's
 * interactive target entry fed from an in-memory terminal.
 */
package com.vmware.assetmanagement.shell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.assetmanagement.AssessmentFactory;
import com.vmware.assetmanagement.modle.AssessmentTarget;
import com.vmware.assetmanagement.utils.CryptoUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.Fixtures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.Test;

class ShellTest {

    @Test
    void cdMovesTheFolderThatPwdAndLsShow() throws Exception {
        // FileUtil.pwd is static, so it is restored in the finally block to keep later tests in
        // the starting folder.
        String start = FileUtil.pwd;
        Files.createDirectories(Paths.get("shell-dir"));
        Files.write(Paths.get("shell-dir", "listed.csv"), new byte[0]);
        DirectoryShell shell = new DirectoryShell();
        try {
            shell.cd("shell-dir");
            assertEquals(Paths.get(start, "shell-dir").toString(), Fixtures.output(shell::pwd).trim());
            assertTrue(Fixtures.output(shell::ls).contains("listed.csv"));
        } finally {
            FileUtil.pwd = start;
        }
    }

    @Test
    void genKeypairWritesAKeyPairThatDecryptsWhatTheCertificateEncrypts() throws Exception {
        Path store = Files.createDirectories(Paths.get("keys"));
        RSAShell shell = new RSAShell();
        shell.setStorePath("keys");
        // genKeypair writes GSSCert.pem and GSSPrivate.key into the store path. Data encrypted to
        // that certificate must decrypt with that key back to the same bytes.
        Fixtures.output(shell::genKeypair);

        File encrypted = new File("keys/encrypted.out");
        byte[] data = "vsam".getBytes(StandardCharsets.UTF_8);
        CryptoUtil.cmsEncrypt(data, CryptoUtil.getCertFromFile(store.resolve("GSSCert.pem").toString()), encrypted);
        assertArrayEquals(data, CryptoUtil.cmsDecrypt(Files.readAllBytes(encrypted.toPath()),
                CryptoUtil.getPrivateKeyPemFromFile(store.resolve("GSSPrivate.key").toString())));
    }

    @Test
    void inputTargetAddsATargetWithoutASystemConsole() throws Exception {
        // The factory instance is shared, so it is reset both before and after the test, which
        // leaves the typed target at index 0.
        AssessmentFactory.getInstance().reset();
        byte[] typed = "vcenter\nvc-typed\nvc.example:443\nadministrator\nsecret\n".getBytes(StandardCharsets.UTF_8);
        AssessmentShell shell = new AssessmentShell();
        // The private input reader is swapped by reflection for one reading the typed bytes, which
        // answer the prompts in the order type, name, host:port, user, password.
        Field input = AssessmentShell.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(shell, LineReaderBuilder.builder()
                .terminal(new DumbTerminal(new ByteArrayInputStream(typed), new ByteArrayOutputStream())).build());

        Fixtures.output(shell::inputTarget);

        AssessmentTarget target = (AssessmentTarget) AssessmentFactory.getInstance().getAllTargets().get(0);
        assertEquals("vc-typed", target.getTargetName());
        assertEquals("secret", target.getPasswd());
        AssessmentFactory.getInstance().reset();
    }
}
