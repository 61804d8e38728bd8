/*
 * Holds the package's custom permission name strings as constants for use in code.
 */
package com.obtatra.klicslock;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obtatra.klicslock.permission.C2D_MESSAGE";
        public static final String klicslock = "getui.permission.GetuiService.com.obtatra.klicslock";
    }
}
