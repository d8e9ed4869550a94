package org.priratra.hdms.util;

/**
 *  Test output class: the always-printing twin of {@link Debug}, used by main() and test code
 */
public class Test {

    public static void println() {
        System.out.println();
    }

    public static void println(Object o) {
        System.out.println(o);
    }
}
