/*
 * Builders and helpers shared by the tests. usePassword prepares conf/, results/, submission/ and
 * the password files; vamFile writes .vam files from target name and JSON pairs; newest finds the
 * latest output file; and output captures what an action prints. The string builders assemble
 * vCenter, ESXi, license, assignment and host JSON by plain concatenation.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.assetmanagement.constants.AssessmentConst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.stream.Stream;

/**
 * Test fixtures: the files under conf/ that init writes, .vam files as collect writes them, and target JSON
 * shaped as ReportData.parseTarget reads it. Tests run in target/test-run, as a user runs vsam in a folder.
 */
public class Fixtures {
    /**
     * Used by the tests that pass a .vam file's bytes straight to AssessmentUtil.extract without
     * decrypting them.
     */
    public static final String NO_PASSWORD = "i love vSphere";

    /**
     * Unlike Runnable, run may throw checked exceptions, so method references such as shell::pwd
     * fit.
     */
    public interface Action {
        void run() throws Exception;
    }

    /** Prepares the folders that main makes, and sets the data password as init does. */
    public static void usePassword(String password) throws Exception {
        for (String dir : new String[]{"conf", "results", "submission"}) {
            Files.createDirectories(Paths.get(dir));
        }
        // Each call overwrites both files, starting from a fresh random 16-byte master key.
        byte[] masterKey = new byte[16];
        new SecureRandom().nextBytes(masterKey);
        FileUtil.saveToFile(AssessmentConst.defaultMasterKeyFile, masterKey);
        FileUtil.saveToFile(AssessmentConst.defaultPasswordFile, CryptoUtil.encrypt(password));
    }

    /** Writes results/FILE holding the targets, given as name and JSON pairs, encrypted with the current password. */
    public static Path vamFile(String fileName, String... namesAndJson) throws Exception {
        // The data opens with the target count, so four strings give 2, followed by one record per
        // pair. An odd count throws on the missing JSON.
        byte[] data = ByteUtils.getTwoIntBytes(namesAndJson.length / 2);
        for (int i = 0; i < namesAndJson.length; i += 2) {
            data = AssessmentUtil.appendTarget(data, 0, namesAndJson[i], namesAndJson[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        Path path = Paths.get("results", fileName);
        // The fingerprint is added to the plain records before the whole is encrypted with the
        // current password.
        Files.write(path, AssessmentUtil.passwordEncrypt(AssessmentUtil.addFingerprint(data)));
        return path;
    }

    /** The newest file in the folder named PREFIX-timestamp.EXTENSION. */
    public static Path newest(String dir, String prefix, String extension) throws IOException {
        try (Stream<Path> files = Files.list(Paths.get(dir))) {
            // Picks the lexically greatest matching name, which is the newest when the timestamps
            // sort as text. With no match, get throws NoSuchElementException.
            return files.filter(f -> f.getFileName().toString().startsWith(prefix) && f.toString().endsWith(extension))
                    .sorted().reduce((a, b) -> b).get();
        }
    }

    public static String output(Action action) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make captured hold every printed line, and System.out is put back
        // even when the action throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return captured.toString("UTF-8");
    }

    public static String vCenter(String uuid, String linkedUuids, String licenses, String assignments, String hosts) {
        // linkedUuids must already be quoted JSON strings joined by commas, while licenses,
        // assignments and hosts are comma-joined JSON objects; an empty string gives an empty
        // array. Nothing is escaped.
        return "{\"vCenter\":{\"apiVersion\":\"6.7.3\",\"instanceUuid\":\"" + uuid + "\",\"linkedVcenters\":[" + linkedUuids
                + "]},\"licenses\":[" + licenses + "],\"licenseAssignments\":[" + assignments + "],\"hosts\":[" + hosts + "]}";
    }

    public static String esxi(String licenses, String assignments, String host) {
        // host is a single object here, not an array as in the vCenter JSON.
        return "{\"licenses\":[" + licenses + "],\"licenseAssignments\":[" + assignments + "],\"host\":" + host + "}";
    }

    public static String license(String key, String name, long total, long used, String costUnit, String expiration) {
        // expirationDate is left out when expiration is null.
        return "{\"licenseKey\":\"" + key + "\",\"name\":\"" + name + "\",\"total\":" + total + ",\"used\":" + used
                + ",\"costUnit\":\"" + costUnit + "\"" + (expiration == null ? "" : ",\"expirationDate\":\"" + expiration + "\"") + "}";
    }

    public static String assignment(String key, String costUnit, String scope, String entityId, long cost) {
        // The cost unit goes under CostUnit with a capital C, unlike license's costUnit.
        return "{\"licenseKey\":\"" + key + "\",\"CostUnit\":\"" + costUnit + "\",\"scope\":\"" + scope
                + "\",\"entityId\":\"" + entityId + "\",\"entityCost\":" + cost + "}";
    }

    public static String host(String id, String apiVersion, long sockets, long cores, String serviceTag) {
        return "{\"hostid\":\"" + id + "\",\"product.apiVersion\":\"" + apiVersion + "\",\"hardware.numCpuPkgs\":" + sockets
                + ",\"hardware.numCpuCores\":" + cores + ",\"hardware.ServiceTag\":[\"" + serviceTag + "\"]}";
    }
}
