package org.priratra.hdms.ruleConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.util.HtmlEscaper;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;

public class ImportCriteria {
    /**
     * Logger registered under the import tool's category name; this class writes only SEVERE
     * entries to it.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    /**
     * Relative directory name; new File resolves it against the process working directory, so both
     * loading and saving depend on where the program was started.
     */
    public static final String CRITERIA_DIR = "rulecriteria";

    /**
     * Criteria text as held in memory, already passed through HtmlEscaper.unescape by setCriteria;
     * it starts empty.
     */
    private String _criteria = "";
    private String _criteriaFilename = "<none>";
    /**
     * Set to true by setCriteria and never cleared inside this class; callers reset it with
     * setDirtyFlag(false).
     */
    private boolean _dirtyFlag = false;

    /**
     * Class constructor
     */
    public ImportCriteria() {
    } // ImportCriteria

    /**
     * Class constructor
     */
    public ImportCriteria(String critFile) {
        setCriteriaFilename(critFile);
        unmarshall();
    } // ImportCriteria

    // *** ACCESS METHODS

    public String getCriteria() {
        return _criteria;
    }

    public boolean isDirty() {
        return _dirtyFlag;
    }

    public String getCriteriaFilename() {
        return _criteriaFilename;
    }

    public void setCriteria(String txt) {
        // Text is unescaped before storage and the object is marked dirty; because unmarshall
        // loads through here, a freshly loaded object also reports isDirty() true.
        _criteria = HtmlEscaper.unescape(txt);
        setDirtyFlag(true);
    }

    public void setCriteriaFilename(String fname) {
        if (fname == null) {fname = "<none>";}
        _criteriaFilename = fname;
    }

    public void setDirtyFlag(boolean state) {
        _dirtyFlag = state;
    }

    // *** MARSHALL/UN-MARSHALL METHODS.

    public void unmarshall() {
        Document xmlData = null;
        File crdir = null;
        File critFile = null;
        // No file is chosen, so return quietly with no dialog and leave the criteria text
        // unchanged.
        if ("<none>".equalsIgnoreCase(_criteriaFilename)) {
            return;}

        crdir = new File(ImportCriteria.CRITERIA_DIR);
        // There are three failure outcomes, each reported by a dialog: a missing directory, a
        // missing file, or a parse error. In all of them _criteria keeps its previous value.
        if (crdir.exists()){
            critFile = new File(crdir, _criteriaFilename);
            if (critFile.exists()){
                // open XML data file
                try {
                    xmlData = JdomUtils.openDocument(critFile);
                    // Reads the trimmed text of the root's CriteriaText child, the element toXml
                    // writes, so any leading or trailing whitespace saved with the text is lost on
                    // reload.
                    setCriteria(xmlData.getRootElement().getChildTextTrim("CriteriaText"));
                }
                catch (org.jdom.JDOMException jdme) {
                    _log.log(Level.SEVERE, "Error parsing criteria file " + jdme.getMessage(), jdme);
                    javax.swing.JOptionPane.showMessageDialog(
                                    null, "Error Parsing Criteria file " +
                                               _criteriaFilename + "\n" +
                                               jdme.getMessage(),
                                          "Error Parsing Criteria File\n",
                                          javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                javax.swing.JOptionPane.showMessageDialog(
                                    null, "Criteria file " + _criteriaFilename + " does not exist in directory " + crdir,
                                          "Missing Criteria File", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
        else{
            javax.swing.JOptionPane.showMessageDialog(
                                    null, "Criteria directory " + crdir + " not found.",
                                          "System Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    } // unmarshall

    /**
     * Builds <Criteria><CriteriaText>text</CriteriaText></Criteria>, the exact shape unmarshall
     * reads back; a new Document is created on every call.
     */
    public org.jdom.Document toXml() {
        org.jdom.Document tmp_xml = null;
        org.jdom.Element topElement = null;
        org.jdom.Element elem = null;

        topElement = new org.jdom.Element("Criteria");
        elem = new org.jdom.Element("CriteriaText");
        elem.addContent(_criteria);
        topElement.addContent(elem);
        tmp_xml = new org.jdom.Document(topElement);
        return tmp_xml;
    }

    /**
     * Saves the criteria to CRITERIA_DIR/filename. A backup of the current file is attempted
     * first; if the backup fails, the error is shown but the save still goes ahead and overwrites
     * the file.
     */
    public void marshall() {
        File crdir = null;
        File critFile = null;
        if ("<none>".equalsIgnoreCase(_criteriaFilename)) {
            javax.swing.JOptionPane.showMessageDialog(
                                null, "Please specify a filename for your criteria",
                                      "Criteria Manager", javax.swing.JOptionPane.ERROR_MESSAGE);
        } else {
            crdir = new File(ImportCriteria.CRITERIA_DIR);
            if (crdir.exists()){
                critFile = new File(crdir, _criteriaFilename);
                try {
                    backupCriteriaFile(crdir, critFile);
                } catch (Exception e) {
                    _log.log(Level.SEVERE, "Error making a backup of criteria before saving.\n" + e.getMessage(), e);
                    javax.swing.JOptionPane.showMessageDialog(
                                      null, "Error making a backup of criteria before saving.\n" + e.getMessage(),
                                      "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                }
                Document mdmToXml = toXml();
                // write the criteria XML to the criteria file.
                XMLOutputter myOutputter = new XMLOutputter();
                // Output uses ISO-8859-1 with an XML declaration naming that encoding and newlines
                // between elements. Text is not normalized, so inner whitespace in the criteria
                // text is kept as stored.
                myOutputter.setEncoding("ISO-8859-1");
                myOutputter.setOmitDeclaration(false);
                myOutputter.setNewlines(true);
                myOutputter.setTextNormalize(false);
                FileOutputStream fos = null;
                try {
                    // FileOutputStream truncates any existing file, which is why the backup copy
                    // is made before this point.
                    fos = new FileOutputStream(critFile);
                    myOutputter.output(mdmToXml, fos);
                } catch (IOException ioe) {
                    _log.log(Level.SEVERE, "Error saving criteria.\n" + ioe.getMessage(), ioe);
                    javax.swing.JOptionPane.showMessageDialog(
                            null, "Error saving criteria.\n" + ioe.getMessage(),
                            "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Closing in finally releases the file whether or not output failed; a failure
                    // to close is only logged.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException cioe) {
                            _log.log(Level.SEVERE, "Error closing criteria file.\n" + cioe.getMessage(), cioe);
                        }
                    }
                }
            }
            else {
                javax.swing.JOptionPane.showMessageDialog(
                        null, "Criteria directory " + crdir + " not found.",
                        "System Error.", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    } // marshall

/**
 * Code to backup output file criteria
 */
    public void backupCriteriaFile(File crdir, File sourceFile) throws Exception {
        if (sourceFile.exists()) {
            File backupDir = new File(crdir, "CriteriaFileBackups");
            String backup_name = "";
            File backupfile = null;
            // The pattern gives year-month-day-hour(1–24)-minute-second-millisecond. Two backups
            // of one file made within the same millisecond therefore share a name, and the second
            // one reaches the already-exists branch.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS");
            String timestamp = "";
            int j = 0;

            // Created on first use; mkdir makes only one directory level, so crdir must already
            // exist, which marshall checks before calling here.
            if (!backupDir.exists()) {
               backupDir.mkdir();
            }

            timestamp = sdf.format(new java.util.Date());
            backup_name = sourceFile.getName()+".bk"+timestamp;
            backupfile = new File(backupDir, backup_name);
            if (!(backupfile.exists())) {
                // createNewFile returns false if the file appeared in the meantime; the copy still
                // runs, and the dialog at the end reports the result.
                boolean success = backupfile.createNewFile();
                String line = "";

                InputStreamReader fr = new InputStreamReader(new FileInputStream(sourceFile), "ISO-8859-1");
                OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(backupfile), "ISO-8859-1");
                BufferedReader br = new BufferedReader(fr);
                BufferedWriter bw = new BufferedWriter(fw);

                // Copies line by line with ISO-8859-1 on both sides, so characters pass through
                // unchanged. Each line ending is replaced by the platform line separator, and the
                // last line always gets one.
                while ((line = br.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                }
                
                bw.flush();
                bw.close();
                br.close();
                fw.close();
                fr.close();
                if (!success) {
                    javax.swing.JOptionPane.showMessageDialog(
                                              null, "backup operation failed. File is " + backupfile.getName(),
                                              "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                javax.swing.JOptionPane.showMessageDialog(
                        null, "Backup operation failed because the backup file already exists." + backupfile.getName(),
                        "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    }
} // class ImportCriteria
