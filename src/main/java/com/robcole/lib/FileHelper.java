package com.robcole.lib;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileHelper {
   
   /**
    * The folder named by the APPDATA environment variable where it is set, else the user's home.
    */
   public static File getAppDataDir() {
      String appData = System.getenv("APPDATA");
      if (appData != null && !appData.isEmpty()) {
         return new File(appData);
      }
      return new File(System.getProperty("user.home"));
   }
   
   public static byte[] readFile(File f) {
      try {
         return Files.readAllBytes(f.toPath());
      } catch (IOException x) {
         throw new UncheckedIOException(x);
      }
   }
   
}
