/*
 * Checks AssessmentUtil on .vam files built by Fixtures.vamFile: merging two files, refusing
 * duplicates, catching a changed byte through the fingerprint, failing under a different password,
 * and packing a file for submission with CMS.
 */
package com.vmware.assetmanagement.utils;

import static com.vmware.assetmanagement.utils.Fixtures.usePassword;
import static com.vmware.assetmanagement.utils.Fixtures.vamFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.assetmanagement.AssessmentException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class AssessmentUtilTest {

    /**
     * Minimal vCenter JSON that differs only in instanceUuid, which is enough for the merge
     * duplicate checks.
     */
    private static final String VC1 = "{\"vCenter\":{\"instanceUuid\":\"uuid-1\"}}";
    private static final String VC2 = "{\"vCenter\":{\"instanceUuid\":\"uuid-2\"}}";

    @Test
    void mergeJoinsTheTargetsOfTwoFiles() throws Exception {
        usePassword(Fixtures.NO_PASSWORD);
        Path first = vamFile("first.vam", "vc1:vc1.example", VC1);
        Path second = vamFile("second.vam", "vc2:vc2.example", VC2, "esx1:esx1.example", "{}");

        AssessmentUtil.merge(first.toString(), second.toString());

        // without a password the data is left unencrypted: records, then the fingerprint
        Map<String, JSONObject> merged = AssessmentUtil.extract(Files.readAllBytes(Fixtures.newest("results", "merged-", ".vam")));
        // The merged file holds every target name of both inputs: one from the first file and two
        // from the second.
        assertEquals(new TreeSet<>(Arrays.asList("vc1:vc1.example", "vc2:vc2.example", "esx1:esx1.example")), merged.keySet());
        assertEquals("uuid-2", ((JSONObject) merged.get("vc2:vc2.example").get("vCenter")).get("instanceUuid"));
    }

    @Test
    void mergeRefusesTheSameTargetOrVCenterInBothFiles() throws Exception {
        usePassword("secret1");
        Path first = vamFile("first.vam", "vc1:vc1.example", VC1);
        Path sameTarget = vamFile("same-target.vam", "vc1:vc1.example", VC2);
        Path sameInstance = vamFile("same-instance.vam", "vc1-again:vc1.example", VC1);

        // The same target name in both files fails with 127, while a different name with the same
        // instanceUuid fails with 126.
        assertEquals(127, assertThrows(AssessmentException.class,
                () -> AssessmentUtil.merge(first.toString(), sameTarget.toString())).getCode());
        assertEquals(126, assertThrows(AssessmentException.class,
                () -> AssessmentUtil.merge(first.toString(), sameInstance.toString())).getCode());
    }

    @Test
    void aTamperedFileFailsTheFingerprintCheck() throws Exception {
        usePassword(Fixtures.NO_PASSWORD);
        Path file = vamFile("tampered.vam", "vc1:vc1.example", VC1);
        byte[] bytes = Files.readAllBytes(file);
        // Flips the lowest bit of one byte near the end. The data is not encrypted under
        // NO_PASSWORD, so the change reaches the fingerprint check as written and genReport fails
        // with 113.
        bytes[bytes.length - 30] ^= 1;
        Files.write(file, bytes);

        assertEquals(113, assertThrows(AssessmentException.class,
                () -> AssessmentUtil.genReport(file.toString())).getCode());
    }

    @Test
    void aWrongPasswordFailsDecryption() throws Exception {
        usePassword("secret1");
        Path file = vamFile("other-password.vam", "vc1:vc1.example", VC1);
        // usePassword writes a new master key and password, so the file written under secret1 is
        // now read with different secrets.
        usePassword("secret2");

        int code = assertThrows(AssessmentException.class, () -> AssessmentUtil.merge(file.toString())).getCode();
        // a wrong key mostly breaks the padding; else the garbled data fails the fingerprint
        assertTrue(code == 108 || code == 113, "code " + code);
    }

    @Test
    void packEncryptsTheDataForTheSubmissionCertificate() throws Exception {
        usePassword("secret1");
        Path file = vamFile("to-submit.vam", "vc1:vc1.example", VC1);

        AssessmentUtil.publicKeyEncrypt(file.toString());

        byte[] submission = Files.readAllBytes(Fixtures.newest("submission", "submission-", ".vam"));
        // The submission is CMS enveloped data addressed to exactly one recipient.
        assertEquals(1, new CMSEnvelopedData(submission).getRecipientInfos().size());
    }
}
