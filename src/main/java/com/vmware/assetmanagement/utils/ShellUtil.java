/*
 * Prints console messages with a two- or four-space indent and a trailing space, plus blank
 * separator lines.
 */
package com.vmware.assetmanagement.utils;

public class ShellUtil {

    public static void showMessage(String message) {
        System.out.print("  ");
        System.out.print(message);
        System.out.println(" ");
    }

    public static void showIndentMessage(String message) {
        System.out.print("    ");
        System.out.print(message);
        System.out.println(" ");
    }

    public static void split() {
        System.out.println();
    }
}
