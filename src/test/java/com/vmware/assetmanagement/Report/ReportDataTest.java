/*
 * Builds target JSON with Fixtures and checks what ReportData and AssessmentUtil.genReport make of
 * it: masked and colour-marked license keys, usage and expiry flags, deployment totals per target,
 * the host list, the linked-vCenter checks, and the PDF and JSON report files. Most tests parse a
 * map of target name to JSON directly, while the first writes an encrypted .vam file and runs the
 * whole report.
 */
package com.vmware.assetmanagement.Report;

import static com.vmware.assetmanagement.utils.Fixtures.assignment;
import static com.vmware.assetmanagement.utils.Fixtures.esxi;
import static com.vmware.assetmanagement.utils.Fixtures.host;
import static com.vmware.assetmanagement.utils.Fixtures.license;
import static com.vmware.assetmanagement.utils.Fixtures.vCenter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.Fixtures;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class ReportDataTest {

    /**
     * Shared instanceUuid, so the vCenter fixtures and their assignment scopes point at the same
     * vCenter.
     */
    private static final String UUID = "vc-uuid-1";
    private static final String OVER_USED = "OVERU-AAAAA-BBBBB-CCCCC-DDDDD";

    /* a vCenter with two hosts and an over-used key, and a standalone ESXi host */
    private static final String VCENTER = vCenter(UUID, "",
            license(OVER_USED, "VMware vSphere 6 Enterprise Plus", 2, 4, "cpuPackage", null),
            assignment(OVER_USED, "cpuPackage", UUID, "host-1", 2) + "," + assignment(OVER_USED, "cpuPackage", UUID, "host-2", 2),
            host("host-1", "6.7.3", 2, 32, "SVCTAG1") + "," + host("host-2", "6.7.3", 2, 24, "SVCTAG2"));
    /**
     * One-socket host under a Standard key with 2 licensed and 1 used, built as a standalone ESXi
     * target rather than one reached through a vCenter.
     */
    private static final String ESXI = esxi(license("STDRD-AAAAA-BBBBB-CCCCC-DDDDD", "VMware vSphere 7 Standard", 2, 1, "cpuPackage", null),
            assignment("STDRD-AAAAA-BBBBB-CCCCC-DDDDD", "cpuPackage", "", "host", 1), host("ha-host", "7.0.3", 1, 12, "SVCTAG3"));

    /**
     * Takes alternating name and JSON arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps only its last
     * JSON.
     */
    private static Map<String, JSONObject> targets(String... namesAndJson) throws Exception {
        Map<String, JSONObject> result = new HashMap<>();
        for (int i = 0; i < namesAndJson.length; i += 2) {
            result.put(namesAndJson[i], (JSONObject) new JSONParser().parse(namesAndJson[i + 1]));
        }
        return result;
    }

    /**
     * Runs the linked-vCenter pass before the per-target pass, the order every direct-parse test
     * here uses.
     */
    private static ReportData parse(Map<String, JSONObject> targets) throws AssessmentException {
        ReportData data = new ReportData();
        data.parseAllTargetsForLinkedVC(targets);
        data.parseAllTargets(targets);
        return data;
    }

    @Test
    void analyzeWritesThePdfAndJsonReports() throws Exception {
        Fixtures.usePassword("secret1");
        // Written after usePassword has created conf/; the PDF and JSON checks below expect this
        // customer name.
        Files.write(Paths.get("conf", "customer.properties"), "Customer Name=ACME Corp\n".getBytes(StandardCharsets.UTF_8));
        Path file = Fixtures.vamFile("analyze.vam", "vc1:vc1.example", VCENTER, "esx1:esx1.example", ESXI);

        AssessmentUtil.genReport(file.toString());

        // The report must show the masked key, never the full one, along with the over-used
        // finding text from the i18n messages.
        try (PDDocument pdf = PDDocument.load(Fixtures.newest("results", "assessment-", ".pdf").toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("ACME Corp"), text);
            assertTrue(text.contains("OVERU-XXXXX-XXXXX-XXXXX-DDDDD"), text);
            assertFalse(text.contains(OVER_USED), text);
            assertTrue(text.contains(EnvUtil.getI18nMessage("report.finding.overused")), text);
        }
        Path jsonFile = Fixtures.newest("results", "assessment-", ".json");
        JSONObject json = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8));
        // Each listed JSON table must hold more than one row.
        for (String table : new String[]{"targets", "deployment", "deploymentByTarget", "licenseKeys", "licenseKeysByTarget",
                "licenseKeyUsageByTarget", "hosts", "endOfSupport"}) {
            assertTrue(((JSONArray) json.get(table)).size() > 1, table);
        }
        assertEquals(4, ((JSONArray) json.get("hosts")).size());
        assertEquals("ACME Corp", ((JSONObject) json.get("customerInfo")).get("Customer Name"));
    }

    @Test
    void linkedVCentersMustBeCollectedOnceAndTogether() throws Exception {
        // Two targets with the same instanceUuid must fail with code 125, so one vCenter can't be
        // counted twice.
        String vc = vCenter(UUID, "", "", "", "");
        assertEquals(125, assertThrows(AssessmentException.class,
                () -> parse(targets("vc1:a", vc, "vc2:b", vc))).getCode());

        // A vCenter naming a linked UUID absent from the targets fails with 124. Once the partner
        // that links back is added, parsing succeeds without an exception.
        String linkedToMissing = vCenter(UUID, "\"vc-uuid-2\"", "", "", "");
        assertEquals(124, assertThrows(AssessmentException.class,
                () -> parse(targets("vc1:a", linkedToMissing))).getCode());

        String linkedBack = vCenter("vc-uuid-2", "\"" + UUID + "\"", "", "", "");
        parse(targets("vc1:a", linkedToMissing, "vc2:b", linkedBack));
    }

    @Test
    void licenseKeysAreMarkedByUsageAndExpiry() throws Exception {
        // Thirty days ahead: inside the window behind hasExpiredIn90Days, but not yet expired.
        String soon = LocalDate.now().plusDays(30).toString();
        // Expected marks, as asserted below: 2 licensed with 4 used gives red, 10 with 9 and 10
        // with 1 give yellow, a past expiry gives red and one 30 days away gives yellow.
        String[][] keys = {
                // key, total, used, expiration
                {"OVERU-AAAAA-BBBBB-CCCCC-DDDDD", "2", "4", null},
                {"FULLU-AAAAA-BBBBB-CCCCC-DDDDD", "10", "9", null},
                {"LESSU-AAAAA-BBBBB-CCCCC-DDDDD", "10", "1", null},
                {"EXPRD-AAAAA-BBBBB-CCCCC-DDDDD", "2", "2", "2020-01-01T00:00:00Z"},
                {"SOONE-AAAAA-BBBBB-CCCCC-DDDDD", "2", "2", soon}};
        StringBuilder licenses = new StringBuilder();
        // Starts with an assignment to host-9 of a key that has no license entry. That key must
        // still be listed, without a colour prefix.
        StringBuilder assignments = new StringBuilder(assignment("00000-00000-00000-00000-00000", "cpuPackage", UUID, "host-9", 2));
        for (String[] key : keys) {
            licenses.append(licenses.length() == 0 ? "" : ",").append(license(key[0], "Product " + key[0],
                    Long.parseLong(key[1]), Long.parseLong(key[2]), "cpuPackage", key[3]));
            assignments.append(",").append(assignment(key[0], "cpuPackage", UUID, "host-" + key[0], Long.parseLong(key[2])));
        }
        ReportData data = parse(targets("vc1:a", vCenter(UUID, "", licenses.toString(), assignments.toString(), "")));

        Map<String, String> marked = new HashMap<>();
        for (List row : data.getSerialKeysData()) {
            // Keys the map by the first five characters after any red: or yellow: prefix, so
            // yellow:FULLU-XXXXX-... becomes FULLU.
            marked.put(((String) row.get(0)).replaceAll("^(red|yellow):", "").substring(0, 5), (String) row.get(0));
        }
        assertEquals("red:OVERU-XXXXX-XXXXX-XXXXX-DDDDD", marked.get("OVERU"));
        assertEquals("yellow:FULLU-XXXXX-XXXXX-XXXXX-DDDDD", marked.get("FULLU"));
        assertEquals("yellow:LESSU-XXXXX-XXXXX-XXXXX-DDDDD", marked.get("LESSU"));
        assertEquals("red:EXPRD-XXXXX-XXXXX-XXXXX-DDDDD", marked.get("EXPRD"));
        assertEquals("yellow:SOONE-XXXXX-XXXXX-XXXXX-DDDDD", marked.get("SOONE"));
        assertEquals("00000-XXXXX-XXXXX-XXXXX-00000", marked.get("00000"));
        assertTrue(data.hasOverUsed && data.hasFullUsed && data.hasLessUsed && data.hasExpired && data.hasExpiredIn90Days);
        // Only the over-used key lands in the over-used warning list, as an HTML list item holding
        // the masked key.
        assertEquals("[<li>OVERU-XXXXX-XXXXX-XXXXX-DDDDD</li>]", data.licenseWarningsOverUsed.toString());

        // hasEvaluation is checked only after getDeploymentData, the call the test expects to set
        // it.
        data.getDeploymentData();
        assertTrue(data.hasEvaluation);
    }

    @Test
    void standaloneHostsAreListedOnceByEveryReport() throws Exception {
        ReportData data = parse(targets("vc1:a", VCENTER, "esx1:b", ESXI));

        // Calling it twice must give the same 4 rows, so a repeated report doesn't list the
        // standalone host a second time.
        assertEquals(4, data.getHostsData().size());
        assertEquals(4, data.getHostsData().size());
    }

    @Test
    void deploymentByTargetTotalsEachCostUnitOfAProductOverItsOwnRows() throws Exception {
        // Four standalone hosts, each under its own key of the same product: two with cpuPackage
        // usage of 1 and 2, and two with cpuCore usage of 10 and 20.
        String[] namesAndJson = new String[8];
        String[][] hosts = {{"esx1:a", "cpuPackage", "1"}, {"esx2:b", "cpuCore", "10"}, {"esx3:c", "cpuPackage", "2"}, {"esx4:d", "cpuCore", "20"}};
        for (int i = 0; i < hosts.length; i++) {
            String key = "KEY0" + i + "-AAAAA-BBBBB-CCCCC-DDDDD";
            namesAndJson[2 * i] = hosts[i][0];
            namesAndJson[2 * i + 1] = esxi(license(key, "VMware vSphere 8 Enterprise Plus", 100, Long.parseLong(hosts[i][2]), hosts[i][1], null),
                    "", host("ha-host", "8.0.1", 1, 16, "TAG" + i));
        }
        List<List> rows = parse(targets(namesAndJson)).getDeploymentByTargetData();

        // 7 rows: the first is left unchecked, then each cost unit has a total row followed by its
        // two host rows, whose first column is blank.
        assertEquals(7, rows.size());
        for (int i = 1; i < rows.size(); i += 3) {
            assertEquals("total", rows.get(i).get(1));
            assertEquals(" ", rows.get(i + 1).get(0));
            assertEquals(" ", rows.get(i + 2).get(0));
            // The two host rows must add up to their total row: 1 + 2 = 3 for cpuPackage and 10 +
            // 20 = 30 for cpuCore, with units never mixed.
            long sum = Long.parseLong((String) rows.get(i + 1).get(2)) + Long.parseLong((String) rows.get(i + 2).get(2));
            assertEquals(rows.get(i).get(3).equals("cpuCore") ? 30L : 3L, sum);
            assertEquals(Long.toString(sum), rows.get(i).get(2));
        }
    }
}
