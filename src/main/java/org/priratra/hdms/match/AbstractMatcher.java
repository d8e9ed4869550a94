/*
 * Base matcher that holds the match engine and the shared UID and alt-key matcher instances; the
 * alt-key matcher also serves as the default child matcher.
 */
package org.priratra.hdms.match;

public abstract class AbstractMatcher implements ImportMatcher {

    public static final ImportMatcher ALT_KEY_MATCHER = new AltKeyMatcher();
    public static final ImportMatcher DEFAULT_CHILD_MATCHER = ALT_KEY_MATCHER;
    public static final ImportMatcher UID_MATCHER = new UIDMatcher();

    protected ImportMatchEngine _ime = null;

    boolean bumpCacheUp = true;

    public ImportMatcher getChildMatcher() {
        return DEFAULT_CHILD_MATCHER;
    }

    public void setMatchEngine(ImportMatchEngine ime) {
        _ime = ime;
        // The shared matchers get an engine only once, from the first matcher configured, so
        // engines set later are not passed on to them.
        if (((AbstractMatcher) ALT_KEY_MATCHER)._ime == null) {
            ALT_KEY_MATCHER.setMatchEngine(ime);
            UID_MATCHER.setMatchEngine(ime);
        }
    }
}
