/*
 * Static logger with five levels, ERROR 0 up to VERBOSE 4, that writes through log4j to a file
 * when a file name has been set and otherwise to System.out, or System.err for errors. Each log
 * method compares the message level with the global level, builds the file logger if none exists
 * yet, and writes a line of timestamp, level tag, caller tag and text. Because initFileLogger runs
 * only while gLogger is null, setLogFile and setLevel take effect in log4j only if called before
 * the first message that builds the file logger; later calls change the filter and path but not
 * the configured file.
 */
package xpod.longtooth;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.json.JSONArray;

public class Logger {
  
  /**
   * Higher numbers mean more output: a message is kept when the global level is at least its own.
   */
  public static int VERBOSE = 4;
  public static int DEBUG = 3;
  public static int INFORM = 2;
  public static int WARN = 1;
  public static int ERROR = 0;
  
  /**
   * Starts at WARN, so inform, debug and verbose messages are dropped until setLevel raises it.
   */
  private static int level = WARN;
  
  public static int getLoggerLevel() {
    return level;
  }
  
  /**
   * INFORM (2) and any value outside 0..4 fall through to INFO; VERBOSE maps to ALL because log4j
   * has no verbose level.
   */
  private static Level toLog4jLevel() {
    Level lvl = Level.INFO; 
    switch (level) {
    case 0:
      lvl = Level.ERROR;
      break;
    case 1:
      lvl = Level.WARN;
      break;
    case 3:
      lvl = Level.DEBUG;
      break;
    case 4:
      lvl = Level.ALL;
      break;
    }
    return lvl;
  }
  
  private static String logDirectory = null;
  private static String logFile = null;
  
  /**
   * A null or blank directory puts the file in the external storage root; a directory ending in
   * the separator is not given a second one, so "/logs/" and "/logs" both give "/logs/app.log" for
   * "app.log".
   */
  public static String logFileName() {
    if ((logDirectory == null) || (logDirectory.trim().length() == 0)) {
      return Environment.getExternalStorageDirectory() + File.separator + logFile;
    } else if (logDirectory.endsWith(File.separator)) {
      return logDirectory + logFile;
    }
    return logDirectory + File.separator + logFile;
  }
  
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  
  /**
   * Null means messages go to the console; it stays null while no file name is set.
   */
  protected static org.apache.log4j.Logger gLogger = null;
  
  /**
   * When setup throws, the failure goes to the Android log and gLogger stays null, so the next
   * message tries again.
   */
  private static void initFileLogger() {
    if (logFile == null) {
      gLogger = null;
      return;
    }
    try {
      final LogConfigurator logConfigurator = new LogConfigurator();
      logConfigurator.setFileName(logFileName());
      logConfigurator.setRootLevel(toLog4jLevel());
      logConfigurator.setLevel("org.apache", toLog4jLevel());
      logConfigurator.configure();
      // Uses the logger named after LogConfigurator's class, which inherits the root level set
      // above.
      gLogger = org.apache.log4j.Logger.getLogger(logConfigurator.getClass());
    } catch (Exception e) {
      Log.i("LongTooth", "Write log file failed!");
    }
  }
  
  public static void setLogFile(String logfile) {
    setLogFile(null, logfile);
  }
  
  public static void setLogFile(String path, String logfile) {
    logDirectory = path;
    logFile = logfile;
  }
  
  /**
   * Also publishes the level as a decimal string in the system property "longtooth.log.level"; an
   * existing log4j logger keeps the level it was configured with.
   */
  public static void setLevel(int value) {
    level = value;
    System.setProperty("longtooth.log.level", String.valueOf(level));
  }
  
  public static void debug(String tag, String text) {
    if (level >= DEBUG) {
      try {
        // The empty catch means a failing setup never stops the message; it falls back to the
        // console.
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        // Line format is "<timestamp>[DEBUG][tag] text", with the timestamp to the millisecond.
        gLogger.debug(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + text);
      } else {
        System.out.println(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + text);
      }
    }
  }
  
  public static void debug(String tag, String text, Throwable exp) {
    if (level >= DEBUG) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.debug(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + text);
        // The stack trace follows on its own line as a JSON array of frame strings; exp must not
        // be null, as getStackTrace is called on it.
        gLogger.debug(stackTraceToJson(exp.getStackTrace()).toString());
      } else {
        System.out.println(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + text);
        System.out.println(stackTraceToJson(exp.getStackTrace()).toString());
      }
    }
  }
  
  public static void inform(String tag, String text) {
    if (level >= INFORM) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.info(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + text);
      } else {
        System.out.println(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + text);
      }
    }
  }
  
  public static void inform(String tag, String text, Throwable exp) {
    if (level >= INFORM) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.info(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + text);
        gLogger.info(stackTraceToJson(exp.getStackTrace()).toString());
      } else {
        System.out.println(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + text);
        System.out.println(stackTraceToJson(exp.getStackTrace()).toString());
      }
    }
  }
  
  public static void error(String tag, String text) {
    // ERROR is 0, so errors are dropped only when the level has been set negative.
    if (level >= ERROR) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.error(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + text);
      } else {
        // Without a file logger, errors go to standard error, unlike every other level.
        System.err.println(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + text);
      }
    }
  }
  
  public static void error(String tag, String text, Throwable exp) {
    if (level >= ERROR) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.error(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + text);
        gLogger.error(stackTraceToJson(exp.getStackTrace()).toString());
      } else {
        System.err.println(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + text);
        System.err.println(stackTraceToJson(exp.getStackTrace()).toString());
      }
    }
  }
  
  public static void warn(String tag, String text) {
    if (level >= WARN) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.warn(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + text);
      } else {
        System.out.println(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + text);
      }
    }
  }
  
  public static void warn(String tag, String text, Throwable exp) {
    if (level >= WARN) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.warn(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + text);
        gLogger.warn(stackTraceToJson(exp.getStackTrace()).toString());
      } else {
        System.out.println(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + text);
        System.out.println(stackTraceToJson(exp.getStackTrace()).toString());
      }
    }
  }
  
  public static void verbose(String tag, String text) {
    if (level >= VERBOSE) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        // Verbose text is written with log4j's debug level and the VERBOSE tag, since log4j has no
        // matching level.
        gLogger.debug(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + text);
      } else {
        System.out.println(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + text);
      }
    }
  }
  
  public static void verbose(String tag, String text, Throwable exp) {
    if (level >= VERBOSE) {
      try {
        if (gLogger == null) initFileLogger();
      } catch (Exception ex) {
      }
      if (gLogger != null) {
        gLogger.debug(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + text);
        gLogger.debug(stackTraceToJson(exp.getStackTrace()).toString());
      } else {
        System.out.println(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + text);
        System.out.println(stackTraceToJson(exp.getStackTrace()).toString());
      }
    }
  }
  
  /**
   * Each frame becomes one string element, in the order getStackTrace gives them, innermost call
   * first.
   */
  private static JSONArray stackTraceToJson(StackTraceElement[] elements) {
    JSONArray array = new JSONArray();
    for (StackTraceElement element : elements) {
      array.put(element.toString());
    }
    return array;
  }
  
}
