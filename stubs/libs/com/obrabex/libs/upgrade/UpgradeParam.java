/* Stand-in for the maker's upgrade library (com.obrabex.libs.upgrade): a small working replacement. */
package com.obrabex.libs.upgrade;

/**
 * The versions and package of an upgrade. Version names are compared numerically part by part
 * ("1.10.0" is above "1.9.2").
 */
public class UpgradeParam {

    public static final int UPGRADE_NONE = 0;
    public static final int UPGRADE_OPTIONAL = 1;
    public static final int UPGRADE_FORCED = 2;

    private String _currentVersion;
    private String _lowestVersion;
    private String _highestVersion;
    private String _apkUrl;
    private String _detail;

    public UpgradeParam(String currentVersion, String lowestVersion, String highestVersion,
            String apkUrl, String detail) {
        _currentVersion = currentVersion;
        _lowestVersion = lowestVersion;
        _highestVersion = highestVersion;
        _apkUrl = apkUrl;
        _detail = detail;
    }

    /** UPGRADE_FORCED below the lowest version, UPGRADE_OPTIONAL below the highest, else UPGRADE_NONE. */
    public int getUpgradeType() {
        if (compareVersion(_currentVersion, _lowestVersion) < 0) {
            return UPGRADE_FORCED;
        }
        if (compareVersion(_currentVersion, _highestVersion) < 0) {
            return UPGRADE_OPTIONAL;
        }
        return UPGRADE_NONE;
    }

    public String getCurrentVersionName() {
        return _currentVersion;
    }

    public String getHighestVersionName() {
        return _highestVersion;
    }

    public String getApkUrl() {
        return _apkUrl;
    }

    public String getUpgradeDetail() {
        return _detail;
    }

    private static int compareVersion(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
        }
        return 0;
    }
}
