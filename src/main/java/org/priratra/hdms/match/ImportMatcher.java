package org.priratra.hdms.match;

/** Interface for classes that provide custom matching logic.
 *  @see ImportMatchEngine
 *  @see AbstractMatcher
 */
public interface ImportMatcher {
    /** tests the match for the record object.  May not be null */
    void match(MatchResult result) throws MatchException;

    /** retrieves an object for matching the child record(s) of the current record */
    ImportMatcher getChildMatcher();

    /** sets the engine to be used to get access to matchers */
    void setMatchEngine(ImportMatchEngine engine);
}
