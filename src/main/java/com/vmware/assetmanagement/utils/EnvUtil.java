/*
 * Holds the current locale and three resource bundles, messages, prompts and exceptions, and
 * returns text from them. setLocale swaps all three, except that a CN locale without Chinese fonts
 * sends prompts and exceptions back to US English while messages still follow the requested
 * locale. Each lookup re-decodes the stored string as UTF-8.
 */
package com.vmware.assetmanagement.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

public class EnvUtil {

    private static volatile Locale locale = Locale.US;
    /**
     * The bundles start in US English, so lookups work before any call to setLocale.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("messages", locale);
    private static ResourceBundle prompts = ResourceBundle.getBundle("prompts", locale);
    private static ResourceBundle exceptions = ResourceBundle.getBundle("exceptions", locale);

    public static synchronized void setLocale(Locale lo) {
        locale = lo;
        Locale promptLocale = lo;
        if(lo.getCountry().equals("CN") && !FontUtil.hasCNFonts()){
            ShellUtil.showMessage("Failed to find Chinese fonts, change the language to English!");
            ShellUtil.split();
            promptLocale = Locale.US;
        }
        messages = ResourceBundle.getBundle("messages", lo);
        prompts = ResourceBundle.getBundle("prompts", promptLocale);
        exceptions = ResourceBundle.getBundle("exceptions", promptLocale);
    }

    public static String getCountry(){
        return locale.getCountry();
    }

    /**
     * Re-encodes the text as ISO-8859-1 bytes and decodes those bytes as UTF-8, which recovers
     * UTF-8 text that was read one byte per character; a missing key throws
     * MissingResourceException.
     */
    public static String getI18nMessage(String key) {
        String message = messages.getString(key);
        return new String(message.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public static String getI18nPrompt(String key) {
        String prompt = prompts.getString(key);
        return new String(prompt.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }


    public static String getI18nException(String key) {
        String exception = exceptions.getString(key);
        return new String(exception.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * Any os.name containing "win", in any letter case, counts as Windows; a missing property
     * gives false.
     */
    public static boolean isWindows() {
        String os = System.getProperty("os.name");

        if (os != null && os.toLowerCase().indexOf("win") > -1)
            return true;
        return false;
    }
}
