package org.priratra.hdms.util;

/**
 *  System-defined assertion class with is-declared functionality
 */
public class Assert {
    /** Set this flag to disable (optimize out) assertions */
    public static final boolean ENABLED = true;
    
    /**
     * Throws RuntimeException when cond is false; otherwise returns with no effect.
     */
    public static final void isTrue(boolean cond) {
        if (!cond)
            throw new RuntimeException("Assertion Failed.");
    }
}
