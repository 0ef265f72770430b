/*
 * Drives the collector against two local HTTPS servers that VSphereStandIn starts from the
 * inventory files under stubs/, one answering as a vCenter and one as an ESXi host. Each test
 * writes a targets.csv, loads it into the factory's Assessment, and checks collecting, login
 * validation, row skipping or the stored customer info.
 */
package com.vmware.assetmanagement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsServer;
import com.vmware.assetmanagement.Assessment;
import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.AssessmentFactory;
import com.vmware.assetmanagement.modle.AssessmentTarget;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.Fixtures;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import vsphere.VSphereStandIn;

/** The collector against the vCenter and ESXi stand-ins of stubs/. */
class AssessmentImplTest {

    /**
     * Started once for the class on port 0, so the system picks a free port; the row builders read
     * it back through getAddress.
     */
    private static HttpsServer vCenter;
    private static HttpsServer esxi;
    private final Assessment assessment = AssessmentFactory.getInstance();

    @BeforeAll
    static void startStandIns() throws Exception {
        vCenter = VSphereStandIn.start(Paths.get(System.getProperty("basedir"), "stubs", "vcenter-inventory.xml"), 0);
        esxi = VSphereStandIn.start(Paths.get(System.getProperty("basedir"), "stubs", "esxi-inventory.xml"), 0);
    }

    @AfterAll
    static void stopStandIns() {
        vCenter.stop(0);
        esxi.stop(0);
    }

    /**
     * Clears any targets an earlier test left in the instance the factory hands out.
     */
    @BeforeEach
    void noTargets() {
        assessment.reset();
    }

    /**
     * Builds a CSV row in the order type, name, host:port, user, password.
     */
    private static String vCenterRow(String name, String password) {
        return "vcenter," + name + ",localhost:" + vCenter.getAddress().getPort() + ",administrator@vsphere.local," + password;
    }

    private static String esxiRow(String name) {
        return "esxi," + name + ",localhost:" + esxi.getAddress().getPort() + ",root,Esx1Pass!";
    }

    private void loadTargets(String... rows) throws Exception {
        Files.write(Paths.get("targets.csv"), String.join("\n", rows).getBytes(StandardCharsets.UTF_8));
        assessment.loadTargetsFromFile("targets.csv");
    }

    private List<String> targetNames() {
        return ((List<AssessmentTarget>) assessment.getAllTargets()).stream()
                .map(AssessmentTarget::getTargetName).collect(Collectors.toList());
    }

    @Test
    void collectWritesTheDataOfEveryTargetThatAnswers() throws Exception {
        Fixtures.usePassword(Fixtures.NO_PASSWORD);
        // With no targets loaded, collecting fails with code 104.
        assertEquals(104, assertThrows(AssessmentException.class, () -> AssessmentUtil.collectData(assessment, false)).getCode());

        // The socket only borrows a free port and closes at the end of the block, so the gone
        // target points at a port nobody listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            loadTargets("type,name,hostname,username,password", vCenterRow("vc1", "VMware1!"), esxiRow("esx1"),
                    "esxi,gone,localhost:" + closed.getLocalPort() + ",root,x");
        }
        AssessmentUtil.collectData(assessment, false);

        Map<String, JSONObject> data = AssessmentUtil.extract(Files.readAllBytes(Fixtures.newest("results", "assessment-", ".vam")));
        // Two entries are expected: the unreachable target is left out rather than failing the
        // collect, and entries are keyed name:host:port.
        assertEquals(2, data.size());
        JSONObject vc1 = data.get("vc1:localhost:" + vCenter.getAddress().getPort());
        assertEquals("6f4b1c2e-8d3a-4e5f-9a7b-1c2d3e4f5a60", ((JSONObject) vc1.get("vCenter")).get("instanceUuid"));
        assertEquals(3, ((JSONArray) vc1.get("hosts")).size());
        JSONObject overUsed = (JSONObject) ((JSONArray) vc1.get("licenses")).get(0);
        // JSON numbers come back as Long, hence 2L and 4L.
        assertEquals(Arrays.asList("HN0J4-2A1DK-48V8H-0C2R2-8C04M", 2L, 4L),
                Arrays.asList(overUsed.get("licenseKey"), overUsed.get("total"), overUsed.get("used")));
        assertEquals("2030-06-30", ((JSONObject) ((JSONArray) vc1.get("licenses")).get(1)).get("expirationDate"));
        JSONObject esx1 = data.get("esx1:localhost:" + esxi.getAddress().getPort());
        assertEquals(12L, ((JSONObject) esx1.get("host")).get("hardware.numCpuCores"));
        assertEquals(1L, ((JSONObject) ((JSONArray) esx1.get("licenseAssignments")).get(0)).get("entityCost"));
    }

    @Test
    void validateNamesTheTargetsThatFailToLogIn() throws Exception {
        loadTargets(vCenterRow("vc1", "VMware1!"), vCenterRow("vc-wrong", "wrong"), esxiRow("esx1"));

        // Only the target with the wrong password is named in the error, which carries code 105.
        AssessmentException e = assertThrows(AssessmentException.class, () -> assessment.validateAllTargets());
        assertEquals(105, e.getCode());
        assertEquals(new AssessmentException(AssessmentException.ExceptionCode.TARGETS_VALIDATE_ERROR, "vc-wrong").getMessage(),
                e.getMessage());
    }

    @Test
    void customerInfoIsKeptForTheReports() throws Exception {
        Fixtures.usePassword(Fixtures.NO_PASSWORD);
        assessment.setCustomerInfo(Collections.singletonMap("Customer Name", "Globex Inc"));

        // A separate instance that reads back what setCustomerInfo stored, showing the info
        // outlives the object that set it.
        Assessment later = new AssessmentImpl();
        later.loadCustomerInfoFromFile();
        assertEquals("Globex Inc", later.getCustomerInfo().get("Customer Name"));
    }

    @Test
    void badTargetRowsAreSkippedAndTheOthersLoad() throws Exception {
        // Rows that are too short, of an unknown type, or repeat a name are dropped. The first vc1
        // row wins, and the remaining rows keep their order.
        loadTargets(vCenterRow("vc1", "VMware1!"), "vcenter,vc2,localhost", "mainframe,mf1,localhost,a,b",
                vCenterRow("vc1", "other"), esxiRow("esx1"));

        assertEquals(Arrays.asList("vc1", "esx1"), targetNames());
    }
}
