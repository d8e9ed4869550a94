package org.priratra.hdms.match;

import java.util.List;

import org.priratra.hdms.holdingarea.Record;

/**
 * A domain matcher that ignores alternate keys containing DISPLAY_VALUE
 * and alternate keys with unset fields, so it allows matching where a
 * display value has not been assigned.
 */
public class LaxDomainMatcher extends AltKeyMatcher {
    protected List selectAltKeys(Record r) {
	List altKeys = super.selectAltKeys(r);
	AltKeyMatch[] aka = new AltKeyMatch[altKeys.size()];
	altKeys.toArray(aka);

	// Walks backwards so that removing index i leaves the lower, unvisited indices in place. Keys
	// naming DISPLAY_VALUE are dropped, as are keys with any null field value.
	for(int i=aka.length-1; i >= 0; i--) {
	    AltKeyMatch ct = aka[i];
	    if (ct.containsField("DISPLAY_VALUE") == false) {
		String[] fieldNames = ct.getColumnNames();
		for(int j=0; j < fieldNames.length; j++) {
		    if ( r.getField(fieldNames[j]).getValue() == null ) {
			altKeys.remove(i);
			break;
		    }
		}
	    }
	    else {
		altKeys.remove(i);
	    }
	}
	return altKeys;
    }
}
