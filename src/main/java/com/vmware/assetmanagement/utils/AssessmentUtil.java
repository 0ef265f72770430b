/*
 * Packs assessment results into a binary container, and runs the command-line operations that
 * create, read, merge, submit and re-encrypt those containers. A container is a 2-byte target
 * count, then one group of TLV records per target, then a 16-byte fingerprint, all optionally
 * wrapped in password-based encryption. Writers build the count and call appendTarget, then
 * addFingerprint, then passwordEncrypt; readers undo this with passwordDecrypt, verifyFingerprint
 * and extract. The password comes from an encrypted file in the user directory that initPassword
 * creates, and getPassword rereads it on every encrypt or decrypt, so initPassword must have run
 * first. The remaining helpers ask questions on the console and compare dates given as yyyy-MM-dd.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.assetmanagement.Assessment;
import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.AssessmentFactory;
import com.vmware.assetmanagement.Report.ReportData;
import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.passay.LengthRule;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.RuleResult;

public class AssessmentUtil {
    private static final Logger logger = LoggerUtils.getLogger(AssessmentUtil.class);


    /**
     * Appends one target to the byte array as three TLV records:
     *   category (small TLV), target name (small TLV), target data (large TLV).
     * A small TLV has a 1 byte tag and a 2 bytes length, a large TLV has a 1 byte tag and a 4 bytes length.
     */
    public static byte[] appendTarget(byte[] current, int category, String name, byte[] value) throws AssessmentException{
        // The name is measured in UTF-8 bytes, so its 2-byte length field counts bytes, not
        // characters; extract decodes it with the same charset.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);

        // A null buffer is treated as empty, so the first call can start from nothing; merge
        // instead passes the 2-byte count as the starting buffer so the result is readable by
        // extract.
        if (current == null) {
            current = new byte[0];
        }

        // The 12 extra bytes are the fixed TLV overhead: 4 for the category record (tag, 2-byte
        // length, 1 value byte), 3 for the name header and 5 for the data header. For example, a
        // 2-byte count, the name "vc1" and the data "{}" give 2 + 3 + 2 + 12 = 19 bytes, which the
        // three appends fill exactly.
        byte[] result = new byte[current.length + nameBytes.length + value.length + 12];
        //copy
        System.arraycopy(current, 0, result, 0, current.length);

        // Writing starts right after the copied bytes, so every call reallocates the buffer and
        // copies everything written so far before adding one target.
        int position = current.length;
        byte[] categoryBytes = new byte[1];
        // Category 1 is stored as the value 4 and category 0 as 3; any other category leaves the
        // single value byte at its default of zero.
        if (category == 1) {
            categoryBytes[0] = 4;
        }
        if (category == 0) {
            categoryBytes[0] = 3;
        }
        // The order category, name, data must not change, because extract locates each field by
        // its offset and never reads the tags.
        position = appendSmallTLV(result, position, (byte) 2, categoryBytes);
        if (position < 0) {
            System.exit(-1);
        }
        //append target name
        position = appendSmallTLV(result, position, (byte) 0, nameBytes);

        if (position < 0) {
            System.exit(-1);
        }
        //append target json results
        position = appendLargeTLV(result, position, (byte) 1, value);
        // The returned array holds the old content plus this target; the target count at the front
        // is not updated here, so callers must write the final count themselves.
        return result;
    }

    /**
     * Generate Small TLV, L IS 2 BYTES
     */
    private static int appendSmallTLV(byte[] data, int position, byte tag, byte[] value) throws AssessmentException{
        // appendTarget sizes its buffer exactly, so this check only fails when the computed size
        // and the records written disagree.
        if (position + 1 + 2 + value.length > data.length) {
            logger.severe("Internal Error: Have no enough room for the byte array when appending Small TLV");
            throw new AssessmentException(AssessmentException.ExceptionCode.DATA_LAYOUT_ERROR, "Have no enough room for the byte array when appending Small TLV");
        }

        data[position] = tag;
        int len = value.length;
        // The tag takes one byte and the 2 length bytes from ByteUtils follow it, so the value
        // starts at position + 3.
        byte [] lengthBytes = ByteUtils.getTwoIntBytes(len);
        System.arraycopy(lengthBytes, 0, data, position + 1, 2);
        System.arraycopy(value, 0, data, position + 1 + 2, len);

        // Returns the offset just past the value, for example position 2 with a 1-byte value
        // returns 6, which the caller uses as its next write position.
        return position + 1 + 2 + len;
    }

    /**
     * Generate Large TLV, L is 4 BYTES
     */
    private static int appendLargeTLV(byte[] data, int position, byte tag, byte[] value) throws AssessmentException{
        if (position + 1 + 4 + value.length > data.length) {
            logger.severe("Internal Error: Have no enough room for the byte array when appending Large TLV");
            throw new AssessmentException(AssessmentException.ExceptionCode.DATA_LAYOUT_ERROR, "Have no enough room for the byte array when appending Large TLV");
        }
        data[position] = tag;
        int len = value.length;
        // The 4-byte length lets the JSON payload be larger than the 2-byte small form can
        // describe; with its 5-byte header the value starts at position + 5.
        byte [] lengthBytes = ByteUtils.getFourIntBytes(len);
        System.arraycopy(lengthBytes, 0, data, position + 1, 4);
        System.arraycopy(value, 0, data, position + 1 + 4, len);
        return position + 1 + 4 + len;
    }

    /**
     *
     * @param targets the old one
     * @param newAssessment the new assessment in bytes
     * @return the combined targets
     */
    private static Map<String, JSONObject> combineAssessments(Map<String, JSONObject> targets, byte[] newAssessment) throws AssessmentException{
        // The new bytes are parsed first, so a malformed blob fails before the existing map is
        // touched.
        Map<String, JSONObject> newTargets = extract(newAssessment);
        // With no earlier data the parsed map is returned as is; this is how genReport loads its
        // single file and how merge loads its first file.
        if (targets == null) {
            return newTargets;
        }
        for (String key : newTargets.keySet()) {
            // A name already present aborts the merge; entries copied before the duplicate stay in
            // the caller's map, which is changed in place and also returned.
            if (targets.containsKey(key)) {
                logger.warning("Found duplicated target names when combining assessments!");
                throw new AssessmentException(AssessmentException.ExceptionCode.DUPLICATED_TARGET_ERROR);
            }
            targets.put(key, newTargets.get(key));
        }

        return targets;


    }

    /**
     *
     * @param decrypted input after decrypted
     * @return Map
     * @throws AssessmentException
     */
    public static Map<String, JSONObject> extract(byte[] decrypted) throws AssessmentException{
        if (decrypted == null) {
            logger.severe("Trying to extract info from NULL bytes!");
            throw new AssessmentException(AssessmentException.ExceptionCode.NULL_BYTES_ERROR);
        }
        Map<String, JSONObject> resultMap = new HashMap<>();
        // read how many targets
        byte[] targetNum = new byte[2];
        // The first two bytes hold the target count, which merge writes with getTwoIntBytes; an
        // array shorter than 2 bytes fails here on array access.
        targetNum[0] = decrypted[0];
        targetNum[1] = decrypted[1];
        int position = 2;
        int totalTarget = ByteUtils.getIntfrom2Bytes(targetNum);

        // Parsing relies only on offsets: tags are skipped unread and the category value is
        // assumed to be 1 byte, as appendTarget writes it. Bytes after the last counted target are
        // ignored, which is why the trailing 16-byte fingerprint can stay attached while
        // extracting.
        for (int i = 0; i < totalTarget; i++) {
            //skip the tag and length of the category TLV
            position += 3;
            //skip the category value and the tag of the target name TLV, then read target name size
            position += 2;
            // Trace for the 19-byte example: position goes from 2 to 5 to 7, the name length 3 is
            // read from bytes 7 and 8, the name from bytes 9 to 11, bytes 13 to 16 hold the data
            // length 2, and the JSON fills bytes 17 and 18.
            byte[] targetNameLength = new byte[2];
            targetNameLength[0] = decrypted[position];
            targetNameLength[1] = decrypted[position + 1];
            int targetNameSize = ByteUtils.getIntfrom2Bytes(targetNameLength);

            position += 2;
            String targetName = new String(decrypted, position, targetNameSize, StandardCharsets.UTF_8);

            //read json data
            position += targetNameSize + 1;
            // The extra 1 added just above steps over the tag byte of the data record.
            byte[] targetDataLength = new byte[4];
            System.arraycopy(decrypted, position, targetDataLength, 0, 4);
            int targetDataSize = ByteUtils.getIntfrom4Bytes(targetDataLength);

            position += 4;
            JSONParser jsonParser = new JSONParser();
            // No charset is given, so the JSON bytes are decoded with the platform default
            // charset.
            Reader reader = new InputStreamReader(new ByteArrayInputStream(decrypted, position, targetDataSize));
            JSONObject jobj = null;
            try {
                // The cast expects each payload to be a JSON object; parser errors become
                // JSON_FORMAT_ERROR, but a top-level array fails the cast instead.
                jobj = (JSONObject) jsonParser.parse(reader);
            } catch (IOException| ParseException e) {
                logger.log(Level.SEVERE, "Cannot parse the JSON String", e);
                throw new AssessmentException(AssessmentException.ExceptionCode.JSON_FORMAT_ERROR);
            }
            // Because the map is a HashMap keyed by name, a repeated name inside one blob silently
            // replaces the earlier entry, and iteration order is unspecified.
            resultMap.put(targetName, jobj);

            // Skipping the payload leaves position on the next target's category tag, ready for
            // the next pass of the loop.
            position += targetDataSize;
        }
        return resultMap;
    }








    /**
     * Collects data based on the targets, saves the raw data to the binary file
     * Generates a customer report for Customer
     * @throws AssessmentException
     */
    public static void collectData(Assessment assessment, boolean verbose) throws AssessmentException {
        String projectName = assessment.getProjectName();
        // One timestamp is shared by all output names, so the PDF, JSON and data files of one run
        // carry the same suffix.
        String today = FileUtil.getTimestampString();
        String reportFileNameBase = "results" + File.separator + projectName + "-" + today;
        String reportFileName = reportFileNameBase + ".pdf";
        String encryptedFile = "results" + File.separator + projectName + "-" + today + ".vam";
        String decryptedFile = "results" + File.separator + projectName + "-" + today + ".vam";
        String jsonFileName = "results" + File.separator + projectName + "-" + today + ".json";

        //If all the targets are failed to configure
        if (assessment.getAllTargets().isEmpty()) {
            logger.severe("Targets are not configured properly!");
            throw new AssessmentException(AssessmentException.ExceptionCode.TARGETS_NULL_ERROR);
        }
        // A null result means nothing was collected; the method then returns without writing any
        // file or report.
        byte[] dataCollected = assessment.collectAllData(verbose);
        if (dataCollected == null) {
            //No assessment collected, return immediately
            return;
        }
        ReportData myReportData = new ReportData();
        myReportData.setCustomerInfo(assessment.getCustomerInfo());
        // The blob is parsed twice, so each ReportData call gets its own map. merge shows that
        // parseAllTargetsForLinkedVC can raise DUPLICATED_VCINSTANCE_ERROR; because it runs first,
        // such an error stops this method before the data file and the reports are written.
        myReportData.parseAllTargetsForLinkedVC(extract(dataCollected));
        myReportData.parseAllTargets(extract(dataCollected));
        // The data file is saved before the reports, so a failure while generating a report still
        // leaves the collected data on disk.
        assessment.saveDatatoFile(encryptedFile, decryptedFile);
        myReportData.generateCustomerReport(reportFileName);
        myReportData.generateJsonReport(jsonFileName);

    }

    /**
     * Generates the report based on the input binary file
     * @param inputFile
     * @throws AssessmentException
     */
    public static void genReport(String inputFile) throws AssessmentException {
        Map<String, JSONObject> data = null;
        // Relative names are resolved against FileUtil.pwd, the same base that merge, showRawData,
        // publicKeyEncrypt and convert use.
        String absolutePath = FileUtil.getAbsolutePathName(inputFile, FileUtil.pwd);
        File file = new File(absolutePath);
        if (!file.exists()) {
            logger.severe("Cannot find the binary file when generating report: " + inputFile);
            throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR, inputFile);
        }
        byte[] fileBytes;
        try {
            // The fingerprint is part of the plaintext, so it can only be checked after
            // passwordDecrypt has processed the whole file read here.
            fileBytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Read file error: " + inputFile, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR, inputFile);
        }
        //decrypt the data
        byte[] decryptedBytes = AssessmentUtil.passwordDecrypt(fileBytes);
        //fingerprint verification
        if (!verifyFingerprint(decryptedBytes)){
            logger.severe("Finger print verification error when merging data!");
            throw new AssessmentException(AssessmentException.ExceptionCode.FINGERPRINT_VERIFY_ERROR);
        }
        //combine all the targets into one dataset
        data = AssessmentUtil.combineAssessments(data, decryptedBytes);
        // Customer info and the project name come from the factory's assessment, not from the
        // file, so the report is named after the current project rather than after the one that
        // produced the data.
        Assessment assessment = AssessmentFactory.getInstance();
        String today = FileUtil.getTimestampString();
        ReportData myReportData = new ReportData();
        myReportData.setCustomerInfo(assessment.getCustomerInfo());
        myReportData.parseAllTargetsForLinkedVC(data);
        myReportData.parseAllTargets(data);
        String reportFileNameBase = "results" + File.separator + assessment.getProjectName() + "-" + today;
        String reportFileName = reportFileNameBase + ".pdf";
        String jsonFileName = reportFileNameBase + ".json";
        myReportData.generateCustomerReport(reportFileName);
        myReportData.generateJsonReport(jsonFileName);
    }

    /**
     * Merges a list of files into one .vam file
     * @param inputFiles
     * @throws AssessmentException
     */
    public static void merge(String... inputFiles) throws AssessmentException {
        // data stays null until the first file is combined, which lets combineAssessments take
        // over that file's map; with no input files it is still null at the assert below.
        Map<String, JSONObject> data = null;
        for (String fileName : inputFiles) {
            fileName = FileUtil.getAbsolutePathName(fileName, FileUtil.pwd);
            File file = new File(fileName);
            if (!file.exists()) {
                logger.severe("Cannot find the file when merging data: " + fileName);
                throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR, fileName);
            }

            byte[] fileBytes;
            try {
                // Every file is decrypted with the current stored password, so all inputs must
                // have been written under it; convert rewrites files that use another password.
                fileBytes = AssessmentUtil.passwordDecrypt(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error when reading data from the file: " + fileName, e);
                throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR, fileName);
            }
            //fingerprint verification
            if (!verifyFingerprint(fileBytes)){
                logger.severe("Finger print verification error when merging data!");
                throw new AssessmentException(AssessmentException.ExceptionCode.FINGERPRINT_VERIFY_ERROR);
            }

            try {
                // combineAssessments rejects a target name seen in any earlier file.
                // parseAllTargetsForLinkedVC then runs on the accumulated map, so a duplicate
                // linked VC instance is reported at the file that introduces it.
                data = AssessmentUtil.combineAssessments(data, fileBytes);

                ReportData myReportData = new ReportData();
                //Verify the linked VC instances of targets don't have duplicates
                myReportData.parseAllTargetsForLinkedVC(data);
            } catch (AssessmentException ex) {
                // The generic duplicate codes are turned into merge-specific ones, so the user
                // sees a merge error; any other failure is rethrown unchanged.
                if (ex.getCode() == AssessmentException.ExceptionCode.DUPLICATED_TARGET_ERROR.getCode()) {
                    throw new AssessmentException(AssessmentException.ExceptionCode.DUPLICATED_TARGET_IN_MERGE_ERROR);
                } else if (ex.getCode() == AssessmentException.ExceptionCode.DUPLICATED_VCINSTANCE_ERROR.getCode()) {
                    throw new AssessmentException(AssessmentException.ExceptionCode.DUPLICATED_VCINSTANCE_IN_MERGE_ERROR);
                } else {
                    throw ex;
                }
            }
        }
        // assert is only checked when assertions are enabled; otherwise an empty argument list
        // reaches data.size() with null data and throws NullPointerException.
        assert data != null;
        // The output starts with the 2-byte target count, and appendTarget then adds one TLV group
        // per entry, giving the layout extract expects.
        byte[] result = ByteUtils.getTwoIntBytes(data.size());
        for (Map.Entry<String, JSONObject> entry : data.entrySet()) {
            // Targets are written again from the parsed JSON using the platform default charset,
            // so key order inside each object may differ from the inputs; every merged target is
            // written with category 3.
            result = AssessmentUtil.appendTarget(result, 3, entry.getKey(), entry.getValue().toJSONString().getBytes());
        }

        //generate fingerprint
        result = AssessmentUtil.addFingerprint(result);
        //encrypt the data
        result = AssessmentUtil.passwordEncrypt(result);
        //generate filename
        String projectName = "merged";
        String today = FileUtil.getTimestampString();
        // The fingerprint is added to the plaintext before encryption, which matches readers that
        // decrypt first and verify afterwards; the output goes to results/merged-<timestamp>.vam.
        String mergedFile = "results" + File.separator + projectName + "-" + today + ".vam";
        try {
            FileUtil.saveToFile(mergedFile, result);
        } catch (IOException e) {
            logger.severe("Error when saving data to the file: " + mergedFile);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR, mergedFile);
        }

        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.mergeSuccess") + " : " + mergedFile);
        ShellUtil.split();

    }

    /**
     * Shows the raw data in the file
     * @param filename
     * @throws AssessmentException
     */
    public static void showRawData(String filename) throws AssessmentException {
        filename = FileUtil.getAbsolutePathName(filename, FileUtil.pwd);
        byte[] fileBytes;
        try {
            // Unlike the other readers, this one does no fingerprint check; extract stops after
            // the counted targets, so the fingerprint bytes are simply not shown.
            fileBytes = AssessmentUtil.passwordDecrypt(Files.readAllBytes(Paths.get(filename)));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "File IO Read Error: " + filename, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR, filename);
        }
        Map<String, JSONObject> jsonData = extract(fileBytes);

        // Each target is printed as its name followed by its compact JSON, with separator lines
        // around both.
        for (String key : jsonData.keySet()) {
            ShellUtil.split();
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.collectingData") + " : " + key);
            ShellUtil.split();
            ShellUtil.showMessage(jsonData.get(key).toJSONString());
            ShellUtil.split();
        }
    }

    /**
     * Encrypts the data file using the public key, and saves a .vam file for submission in the submission directory
     * @param filename
     * @throws AssessmentException
     */
    public static void publicKeyEncrypt(String filename) throws AssessmentException {
        //Get absolute path
        filename = FileUtil.getAbsolutePathName(filename, FileUtil.pwd);
        byte[] filebytes;
        try {
            filebytes = Files.readAllBytes(Paths.get(filename));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "File IO Reading Error: " + filename, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR, filename);
        }
        // The password layer is removed and the fingerprint checked, so the submission carries the
        // fingerprinted plaintext rather than the password-encrypted file.
        byte[] plaintext = AssessmentUtil.passwordDecrypt(filebytes);
        if (!verifyFingerprint(plaintext)){
            logger.severe("Finger print verification error when merging data!");
            throw new AssessmentException(AssessmentException.ExceptionCode.FINGERPRINT_VERIFY_ERROR);
        }

        byte[] encryptedBytes;
        try {
            // The plaintext is CMS-encrypted for the certificate embedded here as a PEM string,
            // which CryptoUtil.getCertFromBytes parses.
            encryptedBytes = CryptoUtil.cmsEncrypt(plaintext, CryptoUtil.getCertFromBytes("-----BEGIN CERTIFICATE-----\nMIICsjCCAZqgAwIBAgIIJUYuzOcA72MwDQYJKoZIhvcNAQELBQAwGTEXMBUGA1UE\nAwwOZ3NzLnZtd2FyZS5jb20wHhcNMTkwNzIzMDgyODI1WhcNMTkwODE0MTIwNDUy\nWjAZMRcwFQYDVQQDDA5nc3Mudm13YXJlLmNvbTCCASIwDQYJKoZIhvcNAQEBBQAD\nggEPADCCAQoCggEBANGO6wdUUMSY0WspUNgqvIaRivc70OMM5vqIpTmF1/WNLTAG\nX93mOU75FC6pgXN0iOGH0FPJeooBDc0OSizV7eGNCzmbVX/vpzLMaTCP+jQPBf3j\nuuy/5aihRCumY2SQNqPTeZOyZ3IeZTS6i8ASB1eXuqG3EbUUoUEGLsZp4Fj2/uBr\nfZ+gZ+yCfmw8HkG+RmtbT7jj9doOozX/OMQGnxwUI1s8tKZ2A6GmOa3qglbaOxb9\nsJmrDZVXISRJJUrTPoizxK6hqyx+TSSTYcNv4BTfEOllHu9jB82NJlHwu1Cp/M1o\naTNfbUI5XpBZQ3mhx3peBlgphzNzrvXCFF1QFCECAwEAATANBgkqhkiG9w0BAQsF\nAAOCAQEAa2CETRAXjFpRKyLtO3qHymutr1GaizzFBvq4figkLlOxmUgQtTquPLo+\nMrtN1AdVHUpDxyJ8t8ud4zrzB3WQLJgHK8c6ifE8Lu3OFc33bXb6tWSABeU0IeQB\n89gAn0YgjPMUiPv3ttYo9/CqGjVuXF5Tr2nGuhOb9P3Bt/WTpDoMcNyVJaM9uzwJ\nhh6cQLB5qEIqTvc2gT0VAl8V8YX5UM5XZ+CU+x2/p9M4RtKZbCjkEF8+zFDX2aqD\nTOgVCnUcpwoNOPjTNToRHtBKAfhx9hj9w78pDdwgDeuKBMtBgWT2DLMGAeQGDhZf\nZtk385lZodEkPN/cNjVcWlUOvs7eAQ==\n-----END CERTIFICATE-----".getBytes()));
        } catch (CMSException| IOException| CertificateException| NoSuchProviderException ex) {
            logger.log(Level.SEVERE, "Public Key Encryption Error", ex);
            throw new AssessmentException(AssessmentException.ExceptionCode.PUBLICKEY_ENCRYPTION_ERROR);
        }
        //generate filename
        String projectName = "submission";
        String today = FileUtil.getTimestampString();
        // The output goes to the submission directory rather than to results.
        String submissionFile = "submission" + File.separator + projectName + "-" + today + ".vam";
        try {
            FileUtil.saveToFile(submissionFile, encryptedBytes);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "File IO Writing Error: " + submissionFile, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR, submissionFile);
        }

        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.submitSuccess") + " : " + submissionFile);
        ShellUtil.split();
    }

    /**
     * Show confirm Message and return true or false based on user input
     * @param messages
     * @param expectedResponse
     * @param rejectedResponse
     * @return true if the user typed expectedResponse, otherwise false
     */
    public static boolean promptConfirm(String[] messages, String expectedResponse, String rejectedResponse)  {
        // Null or empty messages mean there is nothing to ask, so the answer counts as a refusal.
        if (messages == null || messages.length == 0) {
            return false;
        }
        // System.console() returns null when there is no interactive console, so this method must
        // run from a terminal.
        Console console = System.console();
        ShellUtil.split();
        int length = messages.length;
        // All messages except the last are shown as text, and the last one becomes the input
        // prompt. The pause for Enter is skipped after the next-to-last message so that it leads
        // straight into the question: with three messages the user presses Enter once, after the
        // first.
        for (int i = 0; i < length - 1; i++) {
            ShellUtil.showMessage(messages[i]);
            if (i < length - 2) {
                console.readLine("  " + EnvUtil.getI18nPrompt("prompt.typeEnter"));
            }
            ShellUtil.split();
        }
        String response = console.readLine("  " + messages[length - 1] + " ");
        // The answer is trimmed and lowercased and then compared exactly, so expectedResponse and
        // rejectedResponse can only match if they are given in lowercase.
        if (response.trim().toLowerCase().equals(expectedResponse)) {
            return true;
        } else {
            // Without a rejectedResponse, any answer other than the expected one is a refusal.
            if (rejectedResponse == null) {
                return false;
            } else if (response.trim().toLowerCase().equals(rejectedResponse)) {
                return false;
            } else {
                //Call this method recursively until user input is expectedResponse or rejectedResponse
                String[] repeatedMessage = {messages[messages.length - 1]};
                // The retry passes only the last message, so the loop above does nothing and only
                // the question is asked again; each invalid answer adds one level of recursion.
                return promptConfirm(repeatedMessage, expectedResponse, rejectedResponse);
            }
        }

    }

    /**
     * Sets up the password file and a new master key. It does nothing when the file exists and
     * overwrite is false; with overwrite set and an existing file, the user must confirm first.
     */
    public static void initPassword(boolean overwrite) throws AssessmentException {
        // The password file is resolved against the user directory rather than the working
        // directory used by the file commands.
        String passwordFile = FileUtil.getAbsolutePathName(AssessmentConst.defaultPasswordFile, FileUtil.userDir);

        //check if file is exist
        boolean exist = Files.exists(Paths.get(passwordFile));
        //do not overwrite the file
        if (!overwrite && exist) {
            return;
        }
        Console console = System.console();
        if (exist) {
            String[] messages = {
                    EnvUtil.getI18nPrompt("prompt.overwritePassword")
            };
            // Only the answer yes continues; because no rejected answer is given, anything else
            // cancels and leaves both files unchanged.
            if (!promptConfirm(messages, "yes", null)) {
                return;
            }

        }


        // The master key file is rewritten with 16 new random bytes before any password is read.
        String masterKeyFile = FileUtil.getAbsolutePathName(AssessmentConst.defaultMasterKeyFile, FileUtil.userDir);
        //Generate a 16 bytes master key file
        byte[] randomArray = new byte[16];
        new SecureRandom().nextBytes(randomArray);
        try {
            FileUtil.saveToFile(masterKeyFile, randomArray);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IO error when save master key to the file.", e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR);
        }

        //an empty input falls back to the no-password marker
        String password = "i love vSphere";
        // LengthRule(6, 20) accepts 6 to 20 characters inclusive; the check only applies to
        // non-empty input, because empty input is replaced by the marker.
        PasswordValidator passwordValidator = new PasswordValidator(new LengthRule(6, 20));
        while (true) {
            ShellUtil.split();
            String password1 = new String(console.readPassword("  " + EnvUtil.getI18nPrompt("prompt.inputPassword") + " : "));
            // An empty first entry becomes the marker and skips validation; the second entry is
            // mapped the same way, so pressing Enter twice selects no password.
            if (password1.isEmpty()) {
                password1 = password;
            } else {
                PasswordData password1Data = new PasswordData(password1);
                RuleResult validate = passwordValidator.validate(password1Data);
                if (!validate.isValid()) {
                    ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.passwordValidateFailed"));
                    continue;
                }
            }
            // The second entry is not validated itself; it only has to equal the first, so a
            // failed match restarts the loop from the first prompt.
            String password2 = new String(console.readPassword("  " + EnvUtil.getI18nPrompt("prompt.inputPasswordAgain") + " : "));
            if (password2.isEmpty()) {
                password2 = password;
            }
            //if the two passwords input are the same, jump out of the loop, otherwise, restart asking password
            if (password1.equals(password2)) {
                password = password1;
                break;
            } else {
                ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.passwordsFailedMatch"));
            }
        }
        try {
            // CryptoUtil.encrypt turns the chosen password into the bytes stored in the file, and
            // getPassword reverses this with CryptoUtil.decrypt.
            FileUtil.saveToFile(passwordFile, CryptoUtil.encrypt(password));
        } catch (IOException| NoSuchAlgorithmException| IllegalBlockSizeException| BadPaddingException| NoSuchPaddingException| InvalidKeyException ex) {
            logger.log(Level.SEVERE, "AES Encryption error when encrypting the password to profile.", ex);
            throw new AssessmentException(AssessmentException.ExceptionCode.AESENCRYPTION_ERROR);
        }
        ShellUtil.split();
        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.passwordInitSuccess"));
        // A typed password equal to the marker is treated exactly like no password, both here and
        // in passwordEncrypt and passwordDecrypt.
        if (password.equals("i love vSphere")) {
            ShellUtil.split();
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.noPasswordWarning"));
        }
        //new line to beautify
        ShellUtil.split();

    }

    /**
     * Get user password from the file
     * @return the decrypted password bytes
     * @throws AssessmentException
     */
    private static byte[] getPassword() throws AssessmentException {
        String passwordFile = FileUtil.getAbsolutePathName(AssessmentConst.defaultPasswordFile, FileUtil.userDir);
        // The file is read again on every call, so a password set by initPassword takes effect at
        // once; a missing file throws FILE_NOTEXIST_ERROR before any decryption.
        boolean exist = Files.exists(Paths.get(passwordFile));
        if (!exist) {
            logger.severe("Password file doesn't exist!");
            throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR, passwordFile);
        }
        byte[] passwdBytes;
        try {
            passwdBytes = CryptoUtil.decrypt(Files.readAllBytes(Paths.get(passwordFile)));
        } catch (NoSuchPaddingException| NoSuchAlgorithmException| InvalidKeyException| BadPaddingException| IllegalBlockSizeException| IOException ex) {
            logger.log(Level.SEVERE, "AES Decryption error when decrypting the password from profile.", ex);
            throw new AssessmentException(AssessmentException.ExceptionCode.AESDECRYPTION_ERROR);
        }
        return passwdBytes;
    }

    public static byte[] passwordEncrypt(byte[] payload) throws AssessmentException {
        // With the marker password the payload is returned unchanged, null included, so files
        // written without a password are plain fingerprinted blobs.
        if (new String(getPassword()).equals("i love vSphere")) {
            return payload;
        }
        if (payload == null) {
            return null;
        }
        //prefix the payload with 32 reserved bytes
        int dataProcessSize = 32 + payload.length;
        // A new array starts zero-filled, so the first 32 bytes are zeros and the payload follows
        // them; passwordDecrypt drops exactly these 32 bytes. A 35-byte blob becomes 67 bytes
        // before encryption.
        byte[] dataProcess = new byte[dataProcessSize];
        System.arraycopy(payload, 0, dataProcess, 32, payload.length);
        try {
            // The password file is read a second time here; decryption must use the same
            // AssessmentConst.salt and the same 1000 iterations.
            return CryptoUtil.PBEEncrypt(dataProcess, new String(getPassword()).toCharArray(), AssessmentConst.salt, 1000);
        } catch (NoSuchAlgorithmException| InvalidKeySpecException| NoSuchPaddingException| InvalidAlgorithmParameterException| InvalidKeyException| BadPaddingException| IllegalBlockSizeException ex) {
            logger.log(Level.SEVERE, "PBEEncryption Error!", ex);
            throw new AssessmentException(AssessmentException.ExceptionCode.PBEENCRYPTION_ERROR);
        }
    }

    /**
     * Decrypts with the password currently stored in the password file; convert calls the
     * two-argument form with a typed password instead.
     */
    private static byte[] passwordDecrypt(byte[] cipherText) throws AssessmentException {
        String password = new String(getPassword());
        return passwordDecrypt(password, cipherText);
    }

    private static byte[] passwordDecrypt(String password, byte[] cipherText) throws AssessmentException {
        // The marker check comes before the null check, as in passwordEncrypt, so marker data
        // passes through without the 32-byte prefix ever being added or removed.
        if (password.equals("i love vSphere")) {
            return cipherText;
        }
        if (cipherText == null) {
            return null;
        }
        byte[] plainText;
        try {
            plainText = CryptoUtil.PBEDecrypt(cipherText, password.toCharArray(), AssessmentConst.salt, 1000);
        } catch (NoSuchAlgorithmException| InvalidKeySpecException| NoSuchPaddingException| InvalidAlgorithmParameterException| InvalidKeyException| BadPaddingException| IllegalBlockSizeException ex) {
            logger.log(Level.SEVERE, "PBEDecryption Error!", ex);
            throw new AssessmentException(AssessmentException.ExceptionCode.PBEDECRYPTION_ERROR);
        }
        //remove the 32 reserved prefix bytes
        byte[] data = new byte[plainText.length - 32];
        // For a 67-byte plaintext this keeps bytes 32 to 66 and gives back the original 35-byte
        // blob.
        System.arraycopy(plainText, 32, data, 0, data.length);
        return data;
    }


    /**
     * Adds fingerprint to the input bytes
     * @param raw
     * @return the input bytes followed by a 16 bytes fingerprint
     * @throws AssessmentException
     */
    public static byte[] addFingerprint(byte[] raw) throws AssessmentException{
        byte[] hash;
        try {
            // SHA-256 over the whole input gives 32 bytes; Base64 turns them into 44 ASCII
            // characters, and only the first 16 are kept, which encode the first 12 hash bytes.
            hash = CryptoUtil.getSHA256Hash(raw,0, raw.length);
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Algorithm is not supported: SHA256", e);
            throw new AssessmentException(AssessmentException.ExceptionCode.ALGORITHM_NOTSUPPORTED_ERROR, "SHA256");
        }
        byte[] base64Bytes = Base64.encode(hash);
        //add fingerprint at the end of the byte array
        byte[] result = new byte[raw.length + 16];
        // Example: a 19-byte blob becomes 35 bytes, with the fingerprint in bytes 19 to 34.
        System.arraycopy(raw, 0, result, 0, raw.length);
        System.arraycopy(base64Bytes, 0, result, raw.length, 16);
        return result;
    }

    /**
     * Recomputes the fingerprint over everything except the last 16 bytes and compares it with
     * those bytes; it truncates the same way as addFingerprint, so the two must change together.
     */
    private static boolean verifyFingerprint(byte[] data) throws AssessmentException{
        byte[] fingerprintInData = new byte[16];
        byte[] fingerprintComputed = new byte[16];

        byte[] hash;
        try {
            hash = CryptoUtil.getSHA256Hash(data, 0, data.length - 16);
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Algorithm is not supported: SHA256", e);
            throw new AssessmentException(AssessmentException.ExceptionCode.ALGORITHM_NOTSUPPORTED_ERROR, "SHA256");
        }
        byte[] base64Bytes = Base64.encode(hash);
        System.arraycopy(data, data.length - 16, fingerprintInData, 0, 16);
        System.arraycopy(base64Bytes, 0, fingerprintComputed, 0, 16);
        // Both arrays hold exactly 16 bytes, so any difference in the stored characters makes the
        // check fail.
        return Arrays.equals(fingerprintInData, fingerprintComputed);
    }

    private static Date getDateFromStr(String dateStr) throws java.text.ParseException {
        // A new SimpleDateFormat is created on each call because instances are not thread-safe;
        // parsing is lenient by default, only a leading yyyy-MM-dd is read, and the result is
        // midnight in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.parse(dateStr);
    }

    /**
     * Unparseable strings count as not expired. The date parses to the midnight that starts it, so
     * a date equal to today is already expired once the day has begun.
     */
    public static boolean isExpired(String dateString) {
        Date now = new Date();
        Date eol;
        try {
            eol = getDateFromStr(dateString);
        } catch (java.text.ParseException e) {
            return false;
        }
        return eol.before(now);
    }

    /**
     * True only for dates still ahead but within three months of now: a date two months out gives
     * true, while one four months out, one already past, or an unparseable string gives false.
     */
    public static boolean isExpiredInFuture(String dateString) {
        GregorianCalendar cal = new GregorianCalendar();
        Date now = cal.getTime();
        Date eol;
        try {
            eol = getDateFromStr(dateString);
        } catch (java.text.ParseException e) {
            return false;
        }
        if (eol.before(now)) {
            return false;
        }
        // now was taken from the calendar before this add, so moving cal three months ahead leaves
        // now unchanged.
        cal.add(GregorianCalendar.MONTH, 3);
        Date future = cal.getTime();
        return eol.before(future);
    }

    /**
     * Re-encrypts a data file protected by an old password with the current password
     * @param fileName
     * @throws AssessmentException
     */
    public static void convert(String fileName) throws AssessmentException {
        fileName = FileUtil.getAbsolutePathName(fileName, FileUtil.pwd);
        File file = new File(fileName);
        if (!file.exists()) {
            logger.severe("Cannot find the file when converting data: " + fileName);
            throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR, fileName);
        }
        Console console = System.console();
        // The old password is typed rather than read from the password file; Enter alone selects
        // the marker, for files written without a password.
        String password = new String(console.readPassword("  " + EnvUtil.getI18nPrompt("prompt.inputOldPassword") + " : "));
        if (password.isEmpty()) {
            password = "i love vSphere";
        }
        byte[] fileBytes;
        try {
            // The file is decrypted with the typed password, its fingerprint is verified, and then
            // passwordEncrypt applies the current stored password; a wrong old password makes
            // decryption or the fingerprint check fail, so nothing is written.
            fileBytes = AssessmentUtil.passwordDecrypt(password, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error when reading data from the file: " + fileName, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR, fileName);
        }
        //fingerprint verification
        if (!verifyFingerprint(fileBytes)){
            logger.severe("Finger print verification error when merging data!");
            throw new AssessmentException(AssessmentException.ExceptionCode.FINGERPRINT_VERIFY_ERROR);
        }
        byte[] result = AssessmentUtil.passwordEncrypt(fileBytes);
        //generate filename
        String projectName = "converted";
        String today = FileUtil.getTimestampString();
        // The re-encrypted file goes to results/converted-<timestamp>.vam, and the input file is
        // left untouched.
        String convertedFile = "results" + File.separator + projectName + "-" + today + ".vam";
        try {
            FileUtil.saveToFile(convertedFile, result);
        } catch (IOException e) {
            logger.severe("Error when saving data to the file: " + convertedFile);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR, convertedFile);
        }

        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.convertSuccess") + " : " + convertedFile);
        ShellUtil.split();
    }

}
