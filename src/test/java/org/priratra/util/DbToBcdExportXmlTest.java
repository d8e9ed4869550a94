/*
 * Inserts one NATION row, writes a connection_info.xml for the database StandInTestDb opened, and
 * runs DbToBcdExportXml.main with key=value arguments. The resulting XML is then read back with
 * JdomUtils: the first child of the root is the BCD file element, and under it each record holds
 * fields whose first child carries the value.
 */
package org.priratra.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;

public class DbToBcdExportXmlTest {

  @Test
  public void exportsTheRowsOfAQueryAsBcdRecords() throws Exception {
    // Key 9301 is fixed and is never deleted; the database is emptied only on the first
    // StandInTestDb.open of a run.
    StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd, nation_name) VALUES (9301, 'ZZ', NULL)");
    StandInTestDb.exec("COMMIT");  // the tool reads through a connection of its own
    File dir = Files.createTempDirectory("bcdexport").toFile();
    File info = new File(dir, "connection_info.xml");
    // The same URL, driver and user as StandInTestDb, so the tool reads the same database through
    // its own connection.
    Files.write(info.toPath(), ("<connection_info><url>jdbc:oracle-standin:./target/testdb/hdms</url>"
        + "<jdbcDriver>stubs.oracledb.OracleStandInDriver</jdbcDriver>"
        + "<userid>HDMS</userid><passwd>hdms</passwd></connection_info>").getBytes("UTF-8"));
    File out = new File(dir, "nation.xml");

    // PrimaryKeyCol names the column whose value becomes each record's id attribute, which is
    // checked below as 9301.
    DbToBcdExportXml.main(new String[] {"ConnectionInfo=" + info, "PrimaryKeyCol=NATION_ID", "BCDFile=nation.dbf",
        "Sql=SELECT * FROM nation WHERE nation_id = 9301;", "OutputFile=" + out});

    Element bcdfile = (Element) JdomUtils.openDocument(out).getRootElement().getChildren().get(0);
    assertEquals("nation.dbf", bcdfile.getAttributeValue("name"));
    List records = bcdfile.getChildren();
    assertEquals(1, records.size());
    Element record = (Element) records.get(0);
    assertEquals("9301", record.getAttributeValue("id"));
    StringBuffer fields = new StringBuffer();
    for (int i = 0; i < record.getChildren().size(); i++) {
      Element field = (Element) record.getChildren().get(i);
      // Builds "NAME=value " for each field in document order, so the expected string also fixes
      // the order of the columns.
      fields.append(field.getAttributeValue("name")).append('=')
          .append(((Element) field.getChildren().get(0)).getText()).append(' ');
    }
    // the NULL name gives no field
    assertEquals("NATION_ID=9301 ISO_NATION_CD=ZZ ", fields.toString());
  }
}
