package com.robcole.lib;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class MainHelper {
   
   /**
    * Held until the process exits.
    */
   static FileLock lock;
   
   /**
    * True when another running instance holds the lock of that name, false for the first one.
    */
   public static boolean checkIfAlreadyRunning(String name) throws Exception {
      File lockFile = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
      lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
      return lock == null;
   }
   
}
