package com.torritix.myrealvideo.util;

import com.torritix.myrealvideo.BuildConfig;

/**
 * Build-wide constants.
 */
public final class Constants {

    private Constants() {
    }

    public static final class Debug {
        /** Tag set on every crash report. */
        public static final String BRANCH = BuildConfig.BUILD_TYPE;
        /** Off in release builds: short paths (under 10 GPS rows) can then only be deleted. */
        public static final boolean DEVELOPMENT = BuildConfig.DEBUG;
    }

    public static final class App {
        /** Huawei Mobile Services build; this is the Google (gms) flavor. */
        public static final boolean USE_HMS = "hms".equals(BuildConfig.MOBILE_SERVICES);
    }

    public static final class Video {
        /** Seconds between the record tap and the start of the recording. */
        public static final int START_RECORDING_DELAY = 5;
    }

// ------------------------------------------> END
}
