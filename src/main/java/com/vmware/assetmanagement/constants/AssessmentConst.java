/*
 * Shared constants: relative paths of the files kept under conf/, a fixed salt, and a lookup from
 * vSphere release to its end of general support date, with a fallback date for releases not in the
 * lookup.
 */
package com.vmware.assetmanagement.constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AssessmentConst {

    /**
     * All paths are relative, so they resolve against the working directory vsam runs in, and
     * File.separator supplies the platform's separator.
     */
    public static final String defaultPropFile = "conf" + File.separator + "config.properties";
    public static final String defaultPasswordFile = "conf" + File.separator + "password";
    public static final String defaultMasterKeyFile = "conf" + File.separator + "master.key";
    public static final String defaultMarkFile = "conf" + File.separator + "disclaimer.accepted";
    public static final String defaultCustomerInfoFile = "conf" + File.separator + "customer.properties";

    public static final byte[] salt = {(byte) 0x76, (byte) 0x53, (byte) 0x41, (byte) 0x4d,
            (byte) 0x2d, (byte) 0x9e, (byte) 0x17, (byte) 0xc3};

    /* vSphere release (as cut from apiVersion) to its end of general support date */
    public static final Map<String, String> EOLInfo = new HashMap<>();

    static {
        EOLInfo.put("5.5", "2018-09-19");
        EOLInfo.put("6.0", "2020-03-12");
        EOLInfo.put("6.5", "2022-10-15");
        EOLInfo.put("6.7", "2022-10-15");
        EOLInfo.put("7.0", "2025-10-02");
        EOLInfo.put("8.0", "2027-10-11");
    }

    /* used for releases whose end of general support is not known */
    public static final String farFutureDate = "2099-12-31";
}
