/*
 * Keeps the targets and customer information of one assessment and reads each target's licenses,
 * license assignments and hosts over the vSphere API into one JSON document. Targets come in
 * through loadTargetsFromFile or addTarget, and validateAllTargets checks each one by logging in
 * and out. collectAllData logs in to each target in turn, packs the JSON of those that answered
 * into one byte array and keeps it for saveDatatoFile, so collecting comes before saving. Customer
 * information is read from and written to one properties file under FileUtil.userDir. reset
 * empties the targets and the kept data but not the customer information.
 */
package com.vmware.assetmanagement.impl;

import com.vmware.assetmanagement.Assessment;
import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.assetmanagement.modle.AssessmentTarget;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.ByteUtils;
import com.vmware.assetmanagement.utils.ConfigUtil;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Collects the license, host and version data of vCenter Server and ESXi targets over the vSphere API.
 */
public class AssessmentImpl implements Assessment {
    private static final Logger logger = LoggerUtils.getLogger(AssessmentImpl.class);

    /**
     * Targets in the order they were added, which is also the order of collection. addTarget
     * refuses one that AssessmentTarget.equals finds already present.
     */
    private List<AssessmentTarget> targets = new ArrayList<>();
    private Map<String, String> customerInfo = new HashMap<>();
    /**
     * Set only by collectAllData when at least one target answered, and cleared by reset.
     */
    private byte[] collectedData;

    @Override
    public void loadTargetsFromFile(String targetsFile) throws AssessmentException {
        String fileName = FileUtil.getAbsolutePathName(targetsFile, FileUtil.pwd);
        for (List<String> record : FileUtil.getRecordsFromCsv(fileName)) {
            // A record must hold exactly five fields, handed in order to the AssessmentTarget
            // constructor. A record of another size, or a target that addTarget refuses, is only
            // reported, so the remaining lines still load.
            if (record.size() != 5) {
                logger.warning("Skipped the target record: " + record);
                ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.targetRecordInvalid") + " : " + String.join(",", record));
                continue;
            }
            try {
                addTarget(new AssessmentTarget(record.get(0), record.get(1), record.get(2), record.get(3), record.get(4)));
            } catch (AssessmentException e) {
                ShellUtil.showMessage(e.getMessage());
            }
        }
    }

    @Override
    public void loadCustomerInfoFromFile() throws AssessmentException {
        // The same file that setCustomerInfo writes. The whole map is replaced by what the file
        // holds.
        String fileName = FileUtil.getAbsolutePathName(AssessmentConst.defaultCustomerInfoFile, FileUtil.userDir);
        customerInfo = FileUtil.getPropsFromFile(fileName);
    }

    @Override
    public void addTarget(AssessmentTarget target) throws AssessmentException {
        // A target whose type is -1 is refused before the duplicate check.
        if (target.getTargetType() == -1) {
            throw new AssessmentException(AssessmentException.ExceptionCode.UNKNOWN_TARGET_TYPE, target.getTargetName());
        }
        if (targets.contains(target)) {
            logger.warning("Found a duplicated target: " + target.getTargetName());
            throw new AssessmentException(AssessmentException.ExceptionCode.DUPLICATED_TARGET_ERROR, target.getTargetName());
        }
        targets.add(target);
    }

    @Override
    public List getAllTargets() {
        // Returns the live list, so a caller's changes reach the targets collected later.
        return targets;
    }

    @Override
    public void validateAllTargets() throws AssessmentException {
        List<String> failedTargets = new ArrayList<>();
        // Every target is tried even after one fails. The names of all failures go into one
        // exception joined by ", ", so failing targets a and c give "a, c". With no targets the
        // success message is still shown.
        for (AssessmentTarget target : targets) {
            try {
                validateTarget(target);
            } catch (AssessmentException e) {
                failedTargets.add(target.getTargetName());
            }
        }
        if (!failedTargets.isEmpty()) {
            throw new AssessmentException(AssessmentException.ExceptionCode.TARGETS_VALIDATE_ERROR, String.join(", ", failedTargets));
        }
        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.targetsValid"));
    }

    @Override
    public void validateTarget(AssessmentTarget target) throws AssessmentException {
        try {
            // Logs in and straight out again. Any IOException or RuntimeException from connecting,
            // logging in or logging out counts as a failure of this target.
            connect(target).getServerConnection().logout();
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Failed to log in to the target: " + target.getTargetName(), e);
            throw new AssessmentException(AssessmentException.ExceptionCode.TARGETS_VALIDATE_ERROR, target.getTargetName());
        }
    }

    @Override
    public byte[] collectAllData(boolean verbose) throws AssessmentException {
        int count = 0;
        // The array starts with a two-byte count field written as 0. It is overwritten once the
        // number of answering targets is known.
        byte[] records = ByteUtils.getTwoIntBytes(0);
        for (AssessmentTarget target : targets) {
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.collectingData") + " : " + target.getTargetName());
            byte[] json = collectData(target, verbose);
            // A target whose collection failed is left out of both the records and the count.
            if (json == null) {
                continue;
            }
            records = AssessmentUtil.appendTarget(records, target.getTargetType(),
                    target.getTargetName() + ":" + target.getHostname(), json);
            count++;
        }
        // With no answering target, an empty target list included, null is returned and
        // collectedData keeps whatever it held before.
        if (count == 0) {
            return null;
        }
        // the count of the targets that answered leads the records
        System.arraycopy(ByteUtils.getTwoIntBytes(count), 0, records, 0, 2);
        collectedData = records;
        return collectedData;
    }

    @Override
    public byte[] collectData(AssessmentTarget target, boolean verbose) {
        // Declared outside the try so that the finally block can log out of a session that was
        // opened.
        ServiceInstance si = null;
        try {
            si = connect(target);
            AboutInfo about = si.getAboutInfo();
            LicenseManager licenseManager = si.getLicenseManager();
            JSONObject result = new JSONObject();
            result.put("licenses", getLicenses(licenseManager.getLicenses()));
            // A null entity asks for the assignments of every entity rather than of one.
            JSONArray assignments = getAssignments(licenseManager.getLicenseAssignmentManager().queryAssignedLicenses(null));
            result.put("licenseAssignments", assignments);

            JSONArray hosts = new JSONArray();
            // The search type makes each result a HostSystem, which the cast relies on.
            for (ManagedEntity host : new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem")) {
                hosts.add(getHost((HostSystem) host));
            }
            // "VirtualCenter" marks a vCenter Server, which gets its version, UUID, linked
            // vCenters and all hosts. Any other API type gets only the first host under "host",
            // and no host key when none was found.
            if ("VirtualCenter".equals(about.getApiType())) {
                JSONObject vCenter = new JSONObject();
                vCenter.put("apiVersion", about.getApiVersion());
                vCenter.put("instanceUuid", about.getInstanceUuid());
                JSONArray linkedVcenters = new JSONArray();
                // Linked vCenters are the distinct non-empty assignment scopes other than this
                // vCenter's own instanceUuid: scopes "", U, V, V with own UUID U give [V]. A scope
                // is never null, because getAssignments turns null into "".
                for (Object assignment : assignments) {
                    String scope = (String) ((JSONObject) assignment).get("scope");
                    if (!scope.isEmpty() && !scope.equals(about.getInstanceUuid()) && !linkedVcenters.contains(scope)) {
                        linkedVcenters.add(scope);
                    }
                }
                vCenter.put("linkedVcenters", linkedVcenters);
                result.put("vCenter", vCenter);
                result.put("hosts", hosts);
            } else if (!hosts.isEmpty()) {
                result.put("host", hosts.get(0));
            }

            String json = result.toJSONString();
            if (verbose) {
                ShellUtil.showMessage(json);
            }
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Failed to collect data from the target: " + target.getTargetName(), e);
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.collectFailed") + " " + target.getTargetName() + " : " + e.getMessage());
            return null;
        } finally {
            // Logs out after success and failure alike. When connect itself failed, si is still
            // null and there is no session.
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * The final true is the library's flag to skip certificate checks. The endpoint is the host's
     * /sdk path over https.
     */
    private ServiceInstance connect(AssessmentTarget target) throws IOException {
        // vCenter Server and ESXi mostly run with self-signed certificates
        return new ServiceInstance(new URL("https://" + target.getHostname() + "/sdk"),
                target.getUsername(), target.getPasswd(), true);
    }

    private JSONArray getLicenses(LicenseManagerLicenseInfo[] licenses) {
        JSONArray result = new JSONArray();
        if (licenses == null) {
            return result;
        }
        for (LicenseManagerLicenseInfo license : licenses) {
            JSONObject json = new JSONObject();
            json.put("licenseKey", license.getLicenseKey());
            json.put("name", license.getName());
            // total and used are stored as longs, and a missing used count is stored as 0.
            json.put("total", (long) license.getTotal());
            json.put("used", license.getUsed() == null ? 0L : license.getUsed().longValue());
            json.put("costUnit", license.getCostUnit());
            // An expirationDate held as a Calendar is written as yyyy-MM-dd through %tF. Any other
            // value is written through toString, and without the property the key is left out.
            Object expiration = getProperty(license.getProperties(), "expirationDate");
            if (expiration instanceof Calendar) {
                json.put("expirationDate", String.format("%tF", (Calendar) expiration));
            } else if (expiration != null) {
                json.put("expirationDate", expiration.toString());
            }
            result.add(json);
        }
        return result;
    }

    private JSONArray getAssignments(LicenseAssignmentManagerLicenseAssignment[] assignments) {
        JSONArray result = new JSONArray();
        if (assignments == null) {
            return result;
        }
        for (LicenseAssignmentManagerLicenseAssignment assignment : assignments) {
            JSONObject json = new JSONObject();
            json.put("licenseKey", assignment.getAssignedLicense().getLicenseKey());
            json.put("CostUnit", assignment.getAssignedLicense().getCostUnit());
            // A null scope becomes "" so that collectData can test scopes with isEmpty.
            json.put("scope", assignment.getScope() == null ? "" : assignment.getScope());
            json.put("entityId", assignment.getEntityId());
            Object cost = getProperty(assignment.getProperties(), "EntityCost");
            // A missing or non-numeric EntityCost is stored as 0.
            json.put("entityCost", cost instanceof Number ? ((Number) cost).longValue() : 0L);
            result.add(json);
        }
        return result;
    }

    private JSONObject getHost(HostSystem host) {
        HostListSummary summary = host.getSummary();
        JSONArray serviceTags = new JSONArray();
        // Only identifiers of type ServiceTag are kept. A host can give several or none, and none
        // leaves an empty array.
        HostSystemIdentificationInfo[] identifiers = summary.getHardware().getOtherIdentifyingInfo();
        if (identifiers != null) {
            for (HostSystemIdentificationInfo identifier : identifiers) {
                if ("ServiceTag".equals(identifier.getIdentifierType().getKey())) {
                    serviceTags.add(identifier.getIdentifierValue());
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("hostid", host.getMOR().getVal());
        json.put("product.apiVersion", summary.getConfig().getProduct().getApiVersion());
        json.put("hardware.numCpuCores", (long) summary.getHardware().getNumCpuCores());
        json.put("hardware.numCpuPkgs", (long) summary.getHardware().getNumCpuPkgs());
        json.put("hardware.ServiceTag", serviceTags);
        return json;
    }

    /**
     * Returns the value of the first property with that key, or null when the array is null or has
     * no such key.
     */
    private Object getProperty(KeyAnyValue[] properties, String key) {
        if (properties != null) {
            for (KeyAnyValue property : properties) {
                if (key.equals(property.getKey())) {
                    return property.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public void saveDatatoFile(String filePath, String data) throws AssessmentException {
        // The saved bytes come from what collectAllData kept, first fingerprinted and then
        // password-encrypted by AssessmentUtil.
        byte[] encrypted = AssessmentUtil.passwordEncrypt(AssessmentUtil.addFingerprint(collectedData));
        try {
            FileUtil.saveToFile(filePath, encrypted);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to save the collected data: " + filePath, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR);
        }
        ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.dataSaved") + " : " + filePath);
    }

    @Override
    public Map<String, String> getCustomerInfo() {
        return customerInfo;
    }

    @Override
    public void setCustomerInfo(Map<String, String> info) {
        customerInfo = info;
        // kept in the file that loadCustomerInfoFromFile reads back
        StringBuilder props = new StringBuilder();
        // One key=value line per entry, in the map's iteration order, ended by the platform line
        // separator.
        info.forEach((key, value) -> props.append(key).append('=').append(value).append(System.lineSeparator()));
        String fileName = FileUtil.getAbsolutePathName(AssessmentConst.defaultCustomerInfoFile, FileUtil.userDir);
        try {
            FileUtil.saveToFile(fileName, props.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged, so the new information stays in memory for this run
            // without being saved.
            logger.log(Level.SEVERE, "Failed to save the customer information: " + fileName, e);
        }
    }

    @Override
    public void reset() {
        // customerInfo is kept across a reset.
        targets.clear();
        collectedData = null;
    }

    @Override
    public String getProjectName() {
        // Falls back to "assessment" when ConfigUtil has no projectName.
        return ConfigUtil.get("projectName", "assessment");
    }
}
