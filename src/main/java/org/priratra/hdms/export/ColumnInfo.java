/*
 * Plain holder for a column's name, integer data type, optional data name and an index; neither
 * constructor sets the index, so it stays 0.
 */
package org.priratra.hdms.export;

public class ColumnInfo{
  protected int index;
  protected int columnDataType;
  protected String columnDataName;
  protected String columnName;

  public ColumnInfo( String cName, int dataType ){
      this.columnDataType = dataType;
      this.columnName = cName;
  }
  public ColumnInfo( String cName, String dataName, int dataType ){
      this.columnDataType = dataType;
      this.columnName = cName;
      this.columnDataName = dataName;
  }

}
