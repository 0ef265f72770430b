/*
 * Reports whether any installed font family looks able to show Simplified Chinese, judged by its
 * name alone, and logs the full family list.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.vlat.logging.LoggerUtils;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.logging.Logger;

public class FontUtil {
    private static final Logger logger = LoggerUtils.getLogger(FontUtil.class);

    public static boolean hasCNFonts() {
        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames();
        logger.info("Found fonts on the system : " + Arrays.toString(fonts));

        for (String font : fonts) {
            // "CN" and "CJK SC" are matched case-sensitively, as in "Noto Sans CJK SC"; the last
            // two checks ignore case.
            if (font.indexOf("CN") > -1) {
                return true;
            }

            if (font.indexOf("CJK SC") > -1) {
                return true;
            }

            if (font.toLowerCase().indexOf("fangsong") > -1) {
                return true;
            }

            if (font.toLowerCase().indexOf("songti") > -1) {
                return true;
            }
        }
        return false;
    }

}
