/*
 * Runs the HDMSConfig command-line tool against a freshly emptied test database and reads back the
 * XML it writes. The root's Entity children must be exactly the six entities of the primary entity
 * list, and CONSERVATION_SITE must name CONSERVATION_SITE_ID as its primary key.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.util.JdomUtils;

public class HDMSConfigTest {

    @Test
    public void writesTheEntitiesOfThePrimaryEntityList() throws Exception {
        // the tool takes only an Oracle thin URL, which the database stand-in opens as ./data/<sid>
        new File("data/hdmsconfig_test.mv.db").delete();
        File out = File.createTempFile("hdmsconfig", ".xml");

        // The output file is the first argument and the -L flag comes last.
        HDMSConfig.main(new String[] {out.getPath(), "HDMS", "hdms", "hdmsconfig_test", "localhost", "1521", "-L"});

        List entities = JdomUtils.openDocument(out).getRootElement().getChildren("Entity");
        List names = new ArrayList();
        Element site = null;
        for (int i = 0; i < entities.size(); i++) {
            Element entity = (Element) entities.get(i);
            names.add(entity.getAttributeValue("name"));
            if (entity.getAttributeValue("name").equals("CONSERVATION_SITE")) {
                site = entity;
            }
        }
        // Sorting makes the check independent of the order in which the tool writes its entities.
        Collections.sort(names);
        assertEquals(Arrays.asList(new String[] {"CONSERVATION_SITE", "ELEMENT_GLOBAL", "EO", "MA", "REFERENCE",
            "SOURCE_FEATURE"}), names);
        // site stays null if CONSERVATION_SITE is missing, but the names assertion above fails
        // first in that case.
        assertEquals("CONSERVATION_SITE_ID", site.getAttributeValue("primaryKey"));
    }
}
