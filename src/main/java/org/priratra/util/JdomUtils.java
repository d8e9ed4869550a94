/*
 * Reads XML into JDOM documents from files, URLs, streams, readers or zip entries, and writes
 * whole documents or single elements to files or streams. It also offers two recursive text
 * searches over an element tree. Every read goes through one shared SAXBuilder, configured once in
 * the static block. Most writes go through one shared XMLOutputter set to ISO-8859-1 with the XML
 * declaration kept. Each method that opens a file or entry stream itself closes it in a finally
 * block, even when parsing or writing throws.
 */
package org.priratra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JdomUtils {
   private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";

   /**
    * Shared by every openDocument overload, so the entity settings below apply to all reads.
    */
   private static final SAXBuilder _builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);

   /**
    * Used by saveDocument(File, Document) and by the OutputStream saveElement, which the other
    * saveElement overloads reach; the pretty saveDocument overload builds its own.
    */
   private static final XMLOutputter _xmlOut = new XMLOutputter();

   static {
      // External entities are never resolved while parsing.
      _builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      _builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      _xmlOut.setEncoding("ISO-8859-1");
      _xmlOut.setOmitDeclaration(false);
   }

   public static Document openDocument(String path) throws JDOMException {
      // The string is taken as a file system path, not as a URL.
      return openDocument(new File(path));
   }

   public static Document openDocument(File f) throws JDOMException {
      return _builder.build(f);
   }

   public static Document openDocument(URL url) throws JDOMException {
      return _builder.build(url);
   }

   public static Document openDocument(InputStream inputStream)
      throws JDOMException
   {
      return _builder.build(inputStream);
   }

   public static Document openDocument(Reader reader) throws JDOMException {
      return _builder.build(reader);
   }

   public static Document openDocument(ZipFile zip, String entryName)
      throws IOException, JDOMException
   {
      // A missing entry gives null rather than an exception, so callers must check the result.
      ZipEntry ze = zip.getEntry(entryName);
      if (ze == null) {
         return null;
      }

      InputStream inputStream = zip.getInputStream(ze);

      try {
         return JdomUtils.openDocument(inputStream);
      } finally {
         // Closing in finally releases the entry stream even when parsing throws JDOMException.
         inputStream.close();
      }
   }

   public static void saveDocument(File docFile, Document model)
      throws IOException
   {
      // FileOutputStream creates the file or truncates an existing one before anything is written,
      // so a failed output leaves it empty or partial.
      FileOutputStream fout = new FileOutputStream(docFile);

      try {
         _xmlOut.output(model, fout);
      } finally {
         fout.close();
      }
   }

   public static void saveDocument(File docFile,
                                   Document model,
                                   boolean formatPretty)
      throws IOException
   {
      FileOutputStream fout = new FileOutputStream(docFile);
      // A fresh outputter with an empty indent and formatPretty as its newline flag; it does not
      // carry the ISO-8859-1 encoding or declaration settings of the shared one.
      XMLOutputter out = new XMLOutputter("", formatPretty);

      try {
         out.output(model, fout);
      } finally {
         fout.close();
      }
   }


   public static void saveElement(File docFile,
                                  Element model,
                                  boolean formatPretty)
      throws IOException
   {
      FileOutputStream fout = new FileOutputStream(docFile);
      try {
         saveElement(fout, model, formatPretty);
      } finally {
         fout.close();
      }
   }

   public static void saveElement(File f, Element globalRuleMode)
      throws IOException
   {
      saveElement(f, globalRuleMode, true);
   }

   public static void saveElement(String docFileName, Element model)
      throws IOException
   {
      FileOutputStream fout = new FileOutputStream(docFileName);
      try {
         saveElement(fout, model, true);
      } finally {
         fout.close();
      }
   }


   public static void saveElement(OutputStream outputStream,
                                  Element model,
                                  boolean formatPretty)
      throws IOException
   {
      // JDOM refuses to make an element that already has a parent the root of a new Document, so
      // an element taken from a loaded tree is cloned and the clone is written, leaving the
      // original where it was.
      if (model.getParent() != null) {
         model = (Element)model.clone();
      }

      Document modelWrapperDocument = new Document(model);

      _xmlOut.output(modelWrapperDocument, outputStream);
   }

   public static void saveElement(OutputStream outputStream, Element model)
      throws IOException
   {
      saveElement(outputStream, model, true);
   }

   /**
    * Disgustingly inefficient text search in an XML document.
    */
   public static Element findFirstTextMatch(Element root, String textToFind) {
      // getText is only the element's own text, not its descendants'; an empty textToFind matches
      // at index 0, so the root itself is returned.
      if (root.getText().indexOf(textToFind) >= 0) {
         return root;
      }
      // Depth-first with children in document order, so the first hit in pre-order wins; null
      // means no element in the subtree contains the text.
      Iterator childItr = root.getChildren().iterator();
      while (childItr.hasNext()) {
         Element child = (Element)childItr.next();
         Element matchingDescendant = findFirstTextMatch(child, textToFind);
         if (matchingDescendant != null) {
            return matchingDescendant;
         }
      }

      return null;
   }

   /**
    * Disgustingly inefficient text search in an XML document.
    */
   private static void _findAll(List textMatches,
                                Element root,
                                String textToFind)
   {
      // An element is added before its children are visited, so the list ends up in document
      // pre-order, and it is added once however often the text occurs in it.
      if (root.getText().indexOf(textToFind) >= 0) {
         textMatches.add(root);
      }

      if (root.hasChildren()) {
         Iterator childItr = root.getChildren().iterator();
         while (childItr.hasNext()) {
            Element child = (Element)childItr.next();
            _findAll(textMatches, child, textToFind);
         }
      }
   }


   /**
    * Gives an empty list when nothing matches; an empty textToFind matches every element in the
    * subtree.
    */
   public static List findAllTextMatches(Element root, String textToFind) {
      List matches = new ArrayList();
      _findAll(matches, root, textToFind);
      return matches;
   }

   public static String getTextOrNull(Element e) {
      // Lets a caller pass a lookup result that may be null without checking it first.
      return (e == null) ? null : e.getText();
   }
}
