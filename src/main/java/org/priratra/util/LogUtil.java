package org.priratra.util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.PathUtils;

/**
 * Utility for logging.  Creates rotating file logs automatically, rotating
 * every 200,000 bytes and limiting the total number of log files to 20.
 * Creates the log files in the /log directory under the application
 * root directory.
 */
public class LogUtil {
   /**
    * One Logger per application name, created on first request.
    */
   private static Map _loggers = Collections.synchronizedMap(new HashMap());

   /**
    * Every instance gets the same "org.priratra.hdms" logger. Each new application name adds another
    * file handler to it, so messages from any name reach every file opened so far.
    */
   private Logger _log = Logger.getLogger("org.priratra.hdms");
   private String _appName;

   private LogUtil(String appName) {
      _appName = appName;
      _log.setLevel(Level.FINEST);
      try {
         final String logDir = PathUtils.getApplicationRoot() + "log/";
         // %g is the generation number. Each file holds up to 200,000 bytes, with at most 20
         // generations per name.
         FileHandler fh = new FileHandler(logDir + appName + "%g.xml",
                                          200000,
                                          20);

         _log.addHandler(fh);
      }
      catch (IOException e) {
         _log.log(Level.SEVERE, "Failed to open the log file!  Logging will go to the console.", e);
      }
   }

   public static Logger getLogger(String appName) {
      Logger log = (Logger)_loggers.get(appName);
      if (log == null) {
         LogUtil newLog = new LogUtil(appName);
         _loggers.put(appName, newLog._log);
         log = newLog._log;
      }

      return log;
   }


   public static void main(String [] args) {
      Logger log = LogUtil.getLogger("LogUtilTest");
      log.log(Level.INFO, "Test INFO message");
   }

}
