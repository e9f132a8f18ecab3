/*
 * Classifies an OS name as WINDOWS or DEFAULT.
 */
package com.belbeno.io.path;

public final class SimpleOSValidator {
    
    // prevent instantiation
    private SimpleOSValidator() {}

    protected enum OS {
        WINDOWS,
        DEFAULT
    }
    
    public static OS getOS(String os) {
        if (isWindows(os)) {
            return OS.WINDOWS;
        } else {
            return OS.DEFAULT;
        }    
    }
    
    /**
     * The match is case-sensitive, so callers lower-case the name first: "windows 10" matches,
     * "linux" does not.
     */
    private static boolean isWindows(final String os) {
        return os.indexOf("win") >= 0;
    }
}
