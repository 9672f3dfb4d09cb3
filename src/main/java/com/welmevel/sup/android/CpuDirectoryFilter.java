/*
 * Narrows a directory listing to entries named cpu followed by one digit.
 */
package com.welmevel.sup.android;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-processor entries of /sys/devices/system/cpu/.
 */
public final class CpuDirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        // The whole name must match, so cpu7 passes while cpu10 and cpufreq fail.
        if (Pattern.matches("cpu[0-9]", pathname.getName())) {
            return true;
        }
        return false;
    }
}
