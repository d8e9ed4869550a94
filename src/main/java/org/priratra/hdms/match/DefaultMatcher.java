package org.priratra.hdms.match;

/**
 * Match engine
 */
public class DefaultMatcher extends AbstractMatcher {

  /**
   * Attempt to match using seqUid and ouUid first of all. If this fails, then
   * go to the altkeys, except for supporting shapes.
   */
  public void match(MatchResult result) throws MatchException {
      /*
       * Look for a UID match
       */
      try {
          UID_MATCHER.match(result);
      } catch( MatchException e ) {
          // Don't re-throw.  If the project doesn't have UIDs, then this is
          // not a significant error -- we just switch to alt key based matching.
      }
      //determine if there has been a match
      if (!result.hasMatch()
              /*
               * If there was no uid match and it's a supporting shape,
               * skip the alternate key matching.
               */
              && !("SHAPE".equals(result.getRecord().getTableName())
                   && "Supporting".equals(
                           result.getRecord().getRecInfo("REC_TYPE")))){
          ALT_KEY_MATCHER.match(result);
      }
    }
}
