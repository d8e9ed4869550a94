/*
 * Contract for a change handler: run takes the change item map, and getChangeType names the type
 * it handles.
 */
package org.priratra.hdms.exchange.postload;

import java.util.HashMap;

public interface HdmsDxChanger {
	public void run(HashMap changeItems);
	public String getChangeType();
}
