package org.priratra.hdms.util;

/**
 *  System-defined debug class
 */
public class Debug {
    /** Set this flag to disable (optimize out) debug statements */
    public static final boolean ENABLED = false;
    
    /**
     * ENABLED is a compile-time false, so all three methods print nothing.
     */
    public static void println() {
        if (ENABLED) {
            System.out.println();
        }
    }

    public static void println(Object o) {
        if (ENABLED) {
            System.out.println(o);
        }
    }

    public static void error(Object o) {
        if (ENABLED) {
            System.err.println("ERROR: " + o);
        }
    }
}
