/*
 * isDeviceRooted ORs three private checks and stops at the first one that reports true. The
 * `which` process in canFindSu is started only when the build tags and every fixed path have found
 * nothing. No state is kept between calls, so each call repeats the checks.
 */
package com.jalbebex.framework.service.security;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Tells whether the phone looks rooted: a test-keys build, an su binary on a usual path, or an su
 * that the shell can find.
 */
public class RootChecker {

    /**
     * Each path is tested with File.exists, so a path the app is not allowed to see counts as
     * absent.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public boolean isDeviceRooted() {
        return hasTestKeys() || hasSuBinary() || canFindSu();
    }

    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean canFindSu() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line counts as found. Immediate end of output (null) means su is not on
            // the search path. A failed exec goes to the catch and gives false.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // destroy ends the child process whether or not a line was read.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
