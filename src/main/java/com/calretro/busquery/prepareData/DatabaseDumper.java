/*
 * Exports selected tables with the mysqldump command into timestamped .sql files under a dump
 * folder and packs them into one zip file. dumpDatabase builds a file name per table, runs each
 * dump through runDumpToFile and stops at the first failed dump. Only when all dumps succeed does
 * it delete any old zip at the target path and zip the files. getFileName and countRows are
 * standalone helpers for a path's last name and a table's row count.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

/**
 * 使用 mysqldump 將 database 內容匯出成檔案，並將其壓縮打包
 */
public class DatabaseDumper {

  /**
   * Returns the last name in the path, e.g. "dump/stops.sql" gives "stops.sql", or "" on error.
   */
  public static String getFileName(String fileName) {
    try {
      File f = new File(fileName);
      return f.getName();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns the table's row count as text, or "" if the query fails.
   */
  public static String countRows(Connection conn, String table) {
    try {
      ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + table);
      int rowCount = 0;
      while (rs.next()) {
        rowCount = rs.getInt(1);
      }
      rs.close();
      return rowCount + "";
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * dbUser, dbPassword and dbName are placed into each mysqldump command line.
   */
  private static String dbUser = "sample_user", dbPassword = "YOUR_DB_PASSWORD", dbPort = "3306", dbHost = "127.0.0.1", dbName = "sample_db";

  /**
   * Returns table name and dump path pairs, then the zip path last. The zip path is missing if a
   * dump fails (the pairs then end with that table) or if deleting or zipping throws.
   */
  public static ArrayList<String> dumpDatabase(String dumpRoot, String additionalSuffix, String tableNames[], String zipFileName) {
    ArrayList<String> returnList = new ArrayList<String>();
    try {
      Date date = new Date();
      // Builds year, month, day, hour, minute and second from the local clock as yyyyMMddHHmmss,
      // so all files of one call share one stamp.
      String timeStr = String.format("%04d", date.getYear() + 1900) + String.format("%02d", date.getMonth() + 1) + String.format("%02d", date.getDate()) + String.format("%02d", date.getHours()) + String.format("%02d", date.getMinutes()) + String.format("%02d", date.getSeconds());

      ArrayList<String> fileList = new ArrayList<String>();

      for (String tableName : tableNames) {
        // E.g. table stops with suffix _a gives <dumpRoot>/stops_<timestamp>_a.sql.
        String outputFileName = dumpRoot + "/" + tableName + "_" + timeStr + additionalSuffix + ".sql";
        String[] command = {"mysqldump", "-u" + dbUser, "-p" + dbPassword, dbName, tableName};

        returnList.add(tableName);
        returnList.add(outputFileName);

        // A failed dump returns at once, leaving the files of earlier tables on disk unzipped.
        if (!runDumpToFile(command, outputFileName)) {
          return returnList;
        }
        fileList.add(outputFileName);
      }

      String savePath = dumpRoot + "/" + zipFileName;
      FileUtil.delete(savePath, false);
      ZipUtil.zipFiles(fileList, savePath);
      returnList.add(savePath);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return returnList;
  }

  // 執行外部指令並將其輸出寫入檔案
  private static boolean runDumpToFile(String[] command, String outputFile) {
    try {
      // Copies only the child's standard output, line by line with CRLF endings in UTF-8; success
      // needs exit status 0 once the output has ended.
      Process child = new ProcessBuilder(command).start();

      BufferedReader cmdResult = new BufferedReader(new InputStreamReader(child.getInputStream()));

      FileOutputStream fos = new FileOutputStream(new File(outputFile));
      BufferedWriter output = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

      String line = "";
      while ((line = cmdResult.readLine()) != null) {
        output.write(line + "\r\n");
      }
      cmdResult.close();
      output.close();
      fos.close();
      return child.waitFor() == 0;

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

}
