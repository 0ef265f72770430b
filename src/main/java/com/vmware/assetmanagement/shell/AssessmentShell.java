/*
 * Exposes the interactive commands that drive an assessment: reading or typing in targets, listing
 * and validating them, entering customer details, collecting data, and then analysing, merging,
 * converting or packing data files. Target and customer commands act on one Assessment object held
 * by this component. The data-file commands go through static AssessmentUtil calls, and each of
 * them begins with initPassword(false). The commands that catch AssessmentException all treat it
 * the same way: they print the message, and a code above 500 ends the whole process with exit
 * status -1. Lower codes end only the command, so the shell keeps running.
 */
package com.vmware.assetmanagement.shell;

import com.vmware.assetmanagement.Assessment;
import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.AssessmentFactory;
import com.vmware.assetmanagement.modle.AssessmentTarget;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.ByteUtils;
import com.vmware.assetmanagement.utils.CryptoUtil;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.CMSException;
import org.jline.reader.LineReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;

@ShellComponent
public class AssessmentShell {

    @Autowired
    @Lazy
    private LineReader input;

    /**
     * Fetched once when this component is created; every target and customer command reads or
     * changes this same object.
     */
    private Assessment assessment = AssessmentFactory.getInstance();

    /**
     * Null when the JVM has no interactive console, which is why inputTarget tests it before
     * reading the password.
     */
    private Console cnsl = System.console();

    @ShellMethod("Read Configuration file.")
    public void readFile(String filename) {
        try {
            assessment.loadTargetsFromFile(filename);
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            // Codes above 500 stop the JVM, and lower ones return early, so the success prompt
            // below is printed only after a clean load.
            if (e.getCode() > 500) {
                System.exit(-1);
            } else {
                return;
            }
        }
        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.readConfigSuccess"));
    }

    @ShellMethod("Show current targets.")
    public void showTargets() {
        // Each target prints only its name and hostname; the username and password are left out.
        List<AssessmentTarget> targets = assessment.getAllTargets();
        targets.forEach(target -> {
            ShellUtil.showMessage(target.getTargetName() + ": with HostName " + target.getHostname());
        });
        ShellUtil.split();
    }

    @ShellMethod("Validating all targets.")
    public void validateTargets() {
        try {
            assessment.validateAllTargets();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            // Unlike readFile, a low-code failure falls through here, so the separator is printed
            // twice.
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
        ShellUtil.split();
    }

    @ShellMethod("Input a target.")
    public void inputTarget() {
        // Four plain prompts come first, then the password; the AssessmentTarget constructor maps
        // the raw type text to a number and trims every field.
        String targetType = input.readLine("  " + EnvUtil.getI18nPrompt("prompt.targetType") + ":  ");
        String targetName = input.readLine("  " + EnvUtil.getI18nPrompt("prompt.targetName") + ":  ");
        String hostname = input.readLine("  " + EnvUtil.getI18nPrompt("prompt.targetHostName") + ":  ");
        String username = input.readLine("  " + EnvUtil.getI18nPrompt("prompt.targetUserName") + ":  ");
        String passwdPrompt = "  " + EnvUtil.getI18nPrompt("prompt.targetUserPassword") + ":  ";

        //without a system console (redirected input, an IDE) the shell's own reader masks the password
        String passwd = cnsl != null ? new String(cnsl.readPassword(passwdPrompt)) : input.readLine(passwdPrompt, '*');
        AssessmentTarget newTarget = new AssessmentTarget(targetType, targetName, hostname, username, passwd);

        try {
            // The success message is shown only when addTarget returns normally.
            assessment.addTarget(newTarget);
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            } else {
                return;
            }
        }
        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.targetAddSuccess"));
        ShellUtil.split();
    }

    @ShellMethod("Input Customer Info.")
    public void inputCustInfo () {
        String custName = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.customername") + ":  ");
        String custEntitle = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.customeraccount") + ":  ");
        String custAddr = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.customeraddress") + ":  ");
        String contact = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.contact") + ":  ");
        String custEmail = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.email") + ":  ");
        String custPhone = input.readLine("  " + EnvUtil.getI18nMessage("report.frontpage.phone") + ":  ");

        // The keys are fixed English labels while the prompts come from the i18n message bundle,
        // so the keys stay the same in every language; empty answers are stored as empty strings.
        Map<String, String> custInfos = new HashMap<>();
        custInfos.put("Customer Name", custName);
        custInfos.put("Customer Entitlement Account", custEntitle);
        custInfos.put("Customer Address", custAddr);
        custInfos.put("Contact", contact);
        custInfos.put("Email Address", custEmail);
        custInfos.put("Phone Number", custPhone);

        this.assessment.setCustomerInfo(custInfos);

        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.targetCustSuccess"));
        ShellUtil.split();

    }

    @ShellMethod("Clear all the targets.")
    public void reset() {
        assessment.reset();
    }

    @ShellMethod("Init User's Password to Encrypt Collected Data")
    public void init() {

        try {
            // Passes true here, whereas analyze, merge, convert and pack pass false before their
            // own work.
            AssessmentUtil.initPassword(true);
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
        ShellUtil.split();
    }

    @ShellMethod("Collect Data and Generate Customer Report.")
    public void collect() {
        try {
            // collectData receives the same Assessment that readFile, inputTarget and
            // inputCustInfo fill during the session.
            AssessmentUtil.collectData(assessment, false);
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
        ShellUtil.split();
    }

    @ShellMethod("Analyze the Data Collected and Generate a Report ")
    public void analyze(String dataFileName) {

        try {
            // initPassword must finish before genReport; if it throws, the report step is skipped
            // and the catch block handles the code.
            AssessmentUtil.initPassword(false);
            AssessmentUtil.genReport(dataFileName);
            ShellUtil.split();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
    }

    @ShellMethod("Merge Two Collected Data into One")
    public void merge(String dataFile1, String dataFile2) {

        try {
            AssessmentUtil.initPassword(false);
            // The two file names are passed to merge in the order they were typed.
            String[] dataFiles = {dataFile1, dataFile2};
            AssessmentUtil.merge(dataFiles);
            ShellUtil.split();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
    }

    @ShellMethod("Convert the Data from Old Password Schema to the Current")
    public void convert(String dataFile) {

        try {
            // As in analyze, a failing initPassword skips the conversion.
            AssessmentUtil.initPassword(false);
            AssessmentUtil.convert(dataFile);
            ShellUtil.split();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
    }

    @ShellMethod("Encrypt the Data with VMware GSS Public Key before Submission")
    public void pack(String dataFile) {

        try {
            // publicKeyEncrypt runs only once initPassword has succeeded.
            AssessmentUtil.initPassword(false);
            AssessmentUtil.publicKeyEncrypt(dataFile);
            ShellUtil.split();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
    }

    public void showRawData(String dataFile) {

        try {
            AssessmentUtil.initPassword(false);
            AssessmentUtil.showRawData(dataFile);
            ShellUtil.split();
        } catch (AssessmentException e) {
            ShellUtil.showMessage(e.getMessage());
            ShellUtil.split();
            if (e.getCode() > 500) {
                System.exit(-1);
            }
        }
    }

    public String test() {
        byte[] returnData = ByteUtils.getTwoIntBytes(3);
        try {
            returnData = AssessmentUtil.appendTarget(returnData, 0, "T1", "123".getBytes());
            returnData = AssessmentUtil.appendTarget(returnData, 0, "T2", "456".getBytes());
            returnData = AssessmentUtil.appendTarget(returnData, 0, "T3", "789".getBytes());

            // Only the certificate is resolved against FileUtil.pwd; encrypted.out and
            // GSSPrivate.key are plain relative paths, so they resolve against the JVM's working
            // directory.
            String certfileName = FileUtil.getAbsolutePathName("GSSCert.pem", FileUtil.pwd);

            File outputFile = Paths.get("encrypted.out").toFile();
            CryptoUtil.cmsEncrypt(returnData, CryptoUtil.getCertFromFile(certfileName), outputFile);

            byte[] encrypted = Files.readAllBytes(Paths.get("encrypted.out"));

            PrivateKey pKey = CryptoUtil.getPrivateKeyPemFromFile("GSSPrivate.key");

            returnData = CryptoUtil.cmsDecrypt(encrypted, pKey);
            System.out.println(ByteUtils.bytesToHexString(returnData));
            System.out.println();

            AssessmentUtil.extract(returnData);
        } catch (CertificateException | NoSuchProviderException | CMSException | IOException | NoSuchAlgorithmException | InvalidKeySpecException | AssessmentException e) {
            // Any of these failures is only printed, and the method still returns the hex of
            // whatever returnData held at that point.
            e.printStackTrace();
        }
        return ByteUtils.bytesToHexString(returnData);
    }
}
