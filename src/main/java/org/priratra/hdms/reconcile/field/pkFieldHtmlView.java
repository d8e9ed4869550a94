/*
 * Builds a one-row HTML table for a record's key. It has three cells: a lead cell holding the
 * browse anchor, a cell with the key name, and a cell with the incoming id. When the matched and
 * incoming ids differ, the name and id cells get a light blue background. A positive matched id is
 * then appended in blue brackets, so incoming 12 matched to 40 shows "12[40]".
 */
package org.priratra.hdms.reconcile.field;

import org.priratra.hdms.reconcile.Field;
import org.priratra.hdms.reconcile.HtmlBase;
import org.priratra.hdms.reconcile.Record;

/**
 * Builds the HTML row showing a record's primary key, with the matched id
 * highlighted when it differs from the incoming id.
 **/
public class pkFieldHtmlView extends HtmlBase
{


	public String getSubtypeSupportingPKHtml(Record rec, Field field) {
		long _mid = rec.getMatchedId();
		long _iid = rec.getIncomingId();
		StringBuffer htmlBuf = new StringBuffer();
		htmlBuf.append("<table cellpadding ='0'><tr>");
		// Committed records get a narrow 20-pixel lead cell with no spacers. Uncommitted ones get
		// 90 pixels with two emptyImage spacers before the anchor.
		if (rec.isCommitted()) {
			htmlBuf.append("<td valign = 'top' width = '20'>");
		} else {
			htmlBuf.append("<td valign = 'top' width = '90'>" + emptyImage);
			htmlBuf.append(emptyImage);
		}
		htmlBuf.append(super.getAnchorTag(field.getName(), 23, "browse.gif", null));

		htmlBuf.append("</td>");
		if (_mid == _iid)
			htmlBuf.append("<td width = '270' align = 'left'  valign = 'top'>");
		else
			htmlBuf.append("<td width = '270' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>");
		htmlBuf.append( rec.getKeyName() + ":</td>");

		if (_mid == _iid) {
			htmlBuf.append("<td width = '500' align = 'left'  valign = 'top'>");
			htmlBuf.append(_iid + "</td>");
		} else {
			htmlBuf.append("<td width = '500' align = 'left'  valign = 'top' bgcolor = '#E5F4FA'>" + _iid);

			// A matched id of zero or less is left out, so the row shows only the incoming id on
			// the highlighted background.
			if (_mid > 0) {
				htmlBuf.append("<font color='blue'>[</font>" + _mid);
				htmlBuf.append("<font color='blue'>]</font>");
			}
		}

		htmlBuf.append("</td></tr></table>");
		return htmlBuf.toString();
	}
}
