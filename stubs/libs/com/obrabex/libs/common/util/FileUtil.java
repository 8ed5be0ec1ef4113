/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

public final class FileUtil {

    /**
     * Runs "chmod mode path", e.g. mode "777".
     */
    public static void chmod(String path, String mode) {
        try {
            Runtime.getRuntime().exec(new String[] { "chmod", mode, path }).waitFor();
        } catch (Exception e) {
            SwitchLogger.e(e);
        }
    }
}
