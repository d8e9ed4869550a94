package org.priratra.hdms.export;

import org.jdom.Element;

/**
 * This is only a part of Information
 */
public class ProjectInfo extends ExportElementInfo{

  private Element _auditDate;

    /** audit date */
    public static final String AUDIT_DATE_TAG = "AuditDate";
	
    /**
	 * Contructor for creating a new export schematic
	 *
	 */
    public ProjectInfo(String schematicName_){
      // A new schematic starts with an empty audit date element.
      super(schematicName_);
	  _auditDate = new Element(AUDIT_DATE_TAG);

	  addContent(_auditDate);
    }
	
	/**
	 * Contructor for a exist export schematic
	 *
	 */
	public ProjectInfo(Element projectInfo_){
	  // projectInfo_ must have an AUDIT_DATE_TAG child. A clone is added, so setAuditDate changes
	  // this copy, not projectInfo_.
	  super(projectInfo_);
	  _auditDate = (Element)projectInfo_.getChild(AUDIT_DATE_TAG).clone();
	  addContent(_auditDate);
	}

    /**
     * Get audit date
	 */
    public String getAuditDate(){
      return _auditDate.getTextTrim();
    }

    public void setAuditDate(String aDate_){
      _auditDate.setText(aDate_);
    }    
}
