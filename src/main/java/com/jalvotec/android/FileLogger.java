/*
 * Appends timestamped, tab-separated log lines to a per-day text file in a SCiO folder on external
 * storage. The constructor builds the file name from the tag and today's date and creates the
 * folder and file if absent. Each writeLog call opens the file for appending, writes one line plus
 * any stack trace, and closes it again.
 */
package com.jalvotec.android;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings ("ResultOfMethodCallIgnored")
public class FileLogger {

  private String logFileName;
  private File logFile;

  public FileLogger(String tag) {

    // The date is fixed at construction, so a logger kept past midnight keeps writing to the
    // earlier day's file.
    String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());

    if (tag != null) {
      logFileName = "log_" + tag + "_" + timeStamp + ".txt";
    } else {
      logFileName = "log_" + timeStamp + ".txt";
    }

    logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator + logFileName);

    if (!logFile.exists()) {
      try {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator);
        if (!dir.exists())
          dir.mkdirs();
        logFile.createNewFile();
      } catch (IOException e) {
        // Creation failures are only printed; writeLog's FileWriter creates the file later if the
        // folder exists.
        e.printStackTrace();
      }
    }

  }

  public void writeLog(LogLevel level, String tag, String message, Throwable e) {
    try {
      String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
      // Append mode keeps earlier lines; the file is reopened and closed on every call.
      PrintWriter fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
      //format and output the date and the log message
      fileWriter.println(timeStamp + "\t" + level.name() + "\t" + tag + "\t" + message);
      if (e != null) {
        e.printStackTrace(fileWriter);
      }
      //close the file
      fileWriter.close();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR

  }


}
