package org.priratra.hdms.export;

import org.jdom.Element;

/**
 * The info part of task
 */
public class TaskInfo extends ExportElementInfo
{

    private Element _savedListName;

    /**
     * build a new task info
     */
    public TaskInfo(String type)
    {
        super(type);

        _savedListName = new Element("savedListName");
        addContent(_savedListName);


    }

    /**
     * build from an existing task
     */
    public TaskInfo(Element info)
    {
        super(info);


        // The info element must have a savedListName child, or this throws. It is cloned because a
        // JDOM element already owned by info cannot be added here.
        _savedListName = (Element)info.getChild("savedListName").clone();
        addContent(_savedListName);

    }

    //set the saved list name
      public void setSavedListName(String name)
      {
          _savedListName.setText(name);
      }

      //get the saved list name
      public String getSavedListName()
      {
          return _savedListName.getTextTrim();
      }

      public String toString()
    {
         StringBuffer sb = new StringBuffer().append(super.toString());
         sb.append("\n _savedListName is ").append(_savedListName).append("\n");

         return sb.toString();
    }
}
