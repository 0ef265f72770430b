/*
 * Generates a key pair with a self-signed certificate through CryptoUtil. It writes them under a
 * directory chosen with setStorePath and resolved against FileUtil.pwd.
 */
package com.vmware.assetmanagement.shell;

import com.vmware.assetmanagement.utils.CryptoUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;

@ShellComponent
public class RSAShell {

    /**
     * Resolved only when genKeypair runs, so a relative value follows any later cd.
     */
    private String storePath ="";

    @ShellMethod("Key Pair Generation")
    public void genKeypair() throws IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, OperatorCreationException {
        String storeDir = FileUtil.getAbsolutePathName(storePath, FileUtil.pwd);
        CryptoUtil.genSelfSignedCert(storeDir);
        ShellUtil.split();
    }

    @ShellMethod("Set Directory for Saving the KeyPair")
    public void setStorePath(String path) {
        storePath = path;
        ShellUtil.split();
    }
}
