/*
 * Converts ints to and from big-endian byte arrays, renders bytes as uppercase hex, and packs the
 * current day, month and year into four bytes. It also masks keys of five dash-separated groups,
 * using the licenseKeyMask setting read through ConfigUtil.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.vlat.logging.LoggerUtils;

import java.time.ZonedDateTime;
import java.util.logging.Logger;

public class ByteUtils {
    private static final Logger logger = LoggerUtils.getLogger(ByteUtils.class);

    private static final String DIGITS_NUMBER = "0123456789ABCDEF";

    /**
     * Each byte is split into its high and low nibble, and each nibble indexes DIGITS_NUMBER, so
     * 0xAB becomes "AB" and the output has two characters per input byte.
     */
    private static String bytesToHexString(byte[] bytes, int length)
    {
        StringBuilder sBuilder = new StringBuilder();
        for (byte b : bytes) {
            int temp = b & 0xFF;
            sBuilder.append(DIGITS_NUMBER.charAt(temp >> 4));
            sBuilder.append(DIGITS_NUMBER.charAt(temp & 0x0F));
        }

        return sBuilder.toString();
    }

    public static String bytesToHexString(byte[] bytes)
    {
        return bytesToHexString(bytes,bytes.length);
    }

    /**
     * Layout is day at index 0, month at 1, then the year's high byte at 2 and low byte at 3, in
     * the order getTwoIntBytes returns them.
     */
    public static byte[] getTimestampBytes() {
        byte[] result = new byte[4];
        ZonedDateTime now = ZonedDateTime.now();

        int year = now.getYear();
        int month = now.getMonthValue();
        int day = now.getDayOfMonth();
        byte[] yearBytes = getTwoIntBytes(year);
        result[3] = yearBytes[1];
        result[2] = yearBytes[0];
        result[1] = (byte) month;
        result[0] = (byte) day;
        return result;

    }

    /**
     * Keeps only the low 16 bits in big-endian order: 300 gives {0x01, 0x2C}, and 65836 gives the
     * same bytes because higher bits are dropped.
     */
    public static byte[] getTwoIntBytes(int i)
    {
        byte[] result = new byte[2];
        result[0]= (byte) (i >> 8);
        result[1]= (byte) i;
        return result;
    }

    static byte[] getFourIntBytes(int i)
    {
        byte[] result = new byte[4];
        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) i;
        return result;
    }


    /**
     * Masking with 0xFF stops sign extension, so {0xFF, 0xFF} yields 65535 rather than -1. Only
     * the first two bytes are read, and shorter arrays give 0 without logging.
     */
    static int getIntfrom2Bytes(byte[] intbytes)
    {
        if(intbytes.length <2)
            return 0;

        return (intbytes[0] & 0xFF)<<8 | (intbytes[1] & 0xFF);
    }

    /**
     * Reads the first four bytes big-endian; values with the top bit set come out negative, e.g.
     * {0xFF, 0xFF, 0xFF, 0xFE} gives -2. Shorter arrays are logged and give 0.
     */
    static int getIntfrom4Bytes(byte[] intbytes)
    {
        if(intbytes.length <4)
        {
            logger.severe("Cannot find enough bytes when parsing 4 bytes to an int!");

            return 0;
        }


        return  (intbytes[0] & 0xFF) << 24| (intbytes[1] & 0xFF) << 16 | (intbytes[2] & 0xFF) << 8 | (intbytes[3] & 0xFF);
    }

    public static String mask(String skey)
    {
        /* unless masking is turned off, the three middle groups of the key are replaced by X */
        String mask = ConfigUtil.get("licenseKeyMask","on");
        // With masking off, any key starting with five zeros is normalised to the all-zero form,
        // and other keys are returned untouched.
        if(mask.trim().toLowerCase().equals("off")){
            if(skey.startsWith("00000")){
                return "00000-00000-00000-00000-00000";
            }
            return skey;
        }
        byte [] masks = "XXXXX-XXXXX-XXXXX".getBytes();
        byte [] original = skey.trim().getBytes();
        // Overwrites the 17 bytes from index 6, which on a 29-character key of five 5-character
        // groups covers groups two to four and the dashes between them, leaving the first and last
        // groups visible. The trimmed key must have at least 23 single-byte characters.
        System.arraycopy(masks,0,original,6,17);
        return new String(original);
    }
}
