/*
 * Console step that asks for confirmation and, on any answer starting with lowercase "y", calls
 * GetTpeNtpTrafficImageData.uploadFontFile.
 */
package com.calretro.busquery.prepareData;

import java.util.Scanner;

/**
 * 將字型檔上傳到伺服器
 */
public class FontUploader {
  public static void main(String[] arguments) {
    System.out.println("This class upload font/*.ttf, font/*.otf and zip as a font.zip to server");
    Scanner scan = new Scanner(System.in);
    System.out.println("upload font data to server?(y/n)");
    String cmd = scan.nextLine();

    if (cmd.startsWith("y")) {
      GetTpeNtpTrafficImageData.uploadFontFile();
      System.out.println("New font data are uploaded");
    }


  }

}
