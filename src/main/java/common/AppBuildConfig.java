/*
 * Fixed constants describing a release build with debugging off, version 1.0, code 1.
 */
package common;

// The build config that ACRA reports.
public final class AppBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "alfanum.co.rs.alfanumtts.mne";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
