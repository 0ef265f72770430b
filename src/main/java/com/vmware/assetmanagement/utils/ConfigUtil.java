/*
 * Loads a key-value map once, in the static initializer, from the default properties file, and
 * answers lookups from it. If loading fails with AssessmentException, the error is logged and an
 * empty map is used, so every lookup yields null, the given default or 0.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.vlat.logging.LoggerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigUtil {
    private static final Logger logger = LoggerUtils.getLogger(ConfigUtil.class);
    private static Map<String,String> props;

    static {
        try {
            props = FileUtil.getPropsFromFile(AssessmentConst.defaultPropFile);
        }catch (AssessmentException e){
            logger.log(Level.SEVERE,"Cannot find the default the properties file: "+AssessmentConst.defaultPropFile,e);
            props = new HashMap<>();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public static String get(String key){
        return props.get(key);
    }

    public static String get(String key, String defaultvalue)
    {
        String result = props.get(key);
        if(result == null){
            result = defaultvalue;
        }
        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so an absent key also ends
     * in 0.
     */
    public static int getInt(String key){
        int value = 0;
        try {
            value =  Integer.parseInt(props.get(key));
        }
        catch (NumberFormatException ne)
        {
            // missing or non-numeric values fall back to 0
        }

        return value;
    }

}
