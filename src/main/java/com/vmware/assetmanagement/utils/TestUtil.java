/*
 * Takes a list of maps and leaves it unchanged.
 */
package com.vmware.assetmanagement.utils;

import java.util.List;
import java.util.Map;

public class TestUtil {

    public static void injectSerialKeyExpiredData(List<Map> mapList) {
    }
}
