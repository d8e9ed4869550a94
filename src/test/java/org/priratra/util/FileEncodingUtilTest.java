/*
 * Writes an ISO-8859-1 XML file, runs FileEncodingUtil.main with -oUTF-8, and compares the output
 * decoded as UTF-8. The encoding name in the declaration must change, and the declaration's quote
 * style must be kept.
 */
package org.priratra.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileEncodingUtilTest {

  @Test
  public void convertsAnXmlFileAndItsDeclaration() throws Exception {
    File dir = Files.createTempDirectory("encoding").toFile();
    File in = new File(dir, "in.xml");
    File out = new File(dir, "out.xml");
    // é is one byte (E9) in ISO-8859-1 and two bytes in UTF-8. The only place the input's encoding
    // is named is the declaration.
    Files.write(in.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<a>caf\u00e9</a>\n".getBytes("ISO-8859-1"));

    FileEncodingUtil.main(new String[] {"-oUTF-8", in.getPath(), out.getPath()});

    // Decoding the output as UTF-8 and finding é proves the bytes themselves were converted, not
    // only the declaration.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>caf\u00e9</a>\n",
        new String(Files.readAllBytes(out.toPath()), "UTF-8"));
  }

  @Test
  public void convertsAnXmlFileWhoseEncodingIsInSingleQuotes() throws Exception {
    File dir = Files.createTempDirectory("encoding").toFile();
    File in = new File(dir, "in.xml");
    File out = new File(dir, "out.xml");
    Files.write(in.toPath(), "<?xml version=\"1.0\" encoding='ISO-8859-1'?>\n<a>caf\u00e9</a>\n".getBytes("ISO-8859-1"));

    FileEncodingUtil.main(new String[] {"-oUTF-8", in.getPath(), out.getPath()});

    // The single quotes around the encoding survive; only the name between them is replaced.
    assertEquals("<?xml version=\"1.0\" encoding='UTF-8'?>\n<a>caf\u00e9</a>\n",
        new String(Files.readAllBytes(out.toPath()), "UTF-8"));
  }
}
