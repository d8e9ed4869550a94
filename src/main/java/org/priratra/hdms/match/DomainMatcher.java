/*
 * Alt-key matcher that removes every selected unique index containing a DISPLAY_VALUE column
 * before matching.
 */
package org.priratra.hdms.match;

import java.util.List;

import org.priratra.hdms.holdingarea.Record;

/**
 * Extends AltKeyMatcher. It removes the altkeys that contain the
 * DISPLAY_VALUE column.
 */
public class DomainMatcher extends AltKeyMatcher {

    protected List selectAltKeys(Record rec) {
        List aks = super.selectAltKeys(rec);

        AltKeyMatch[] aka = new AltKeyMatch[aks.size()];
        aks.toArray(aka);

        // Walking backward keeps the positions of the remaining entries in aks aligned with aka
        // while entries are removed by index.
        for (int i = aka.length - 1; i >= 0; i--) {
            AltKeyMatch ak = aka[i];
            if (ak.containsField("DISPLAY_VALUE")) {
                aks.remove(i);
            }
        }

        return aks;
    }
}
