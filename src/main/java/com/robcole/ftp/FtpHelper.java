package com.robcole.ftp;

import com.robcole.lib.Globals;
import com.robcole.lib.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP work on a logged-in client, and the program-wide online flag.
 */
public class FtpHelper {
   
   static volatile boolean online = true;
   
   public static boolean isOnline() {
      return online;
   }
   
   public static void setOnline(boolean on) {
      online = on;
   }
   
   /**
    * True when FTP is enabled; callers skip their work otherwise.
    */
   public static boolean assureOnline() {
      return online;
   }
   
   FTPClient ftp;
   
   public FtpHelper(FTPClient ftp) {
      this.ftp = ftp;
   }
   
   /**
    * Makes path the working folder, creating each missing folder on the way.
    */
   public boolean assureRemoteDir(String path) {
      try {
         if (path.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
            Log.logLn("*** Unable to change to remote root folder - " + ftp.getReplyString().trim());
            return false;
         }
         for (String dir : path.split("/")) {
            if (dir.isEmpty() || ftp.changeWorkingDirectory(dir)) {
               continue;
            }
            if (!ftp.makeDirectory(dir) || !ftp.changeWorkingDirectory(dir)) {
               Log.logLn("*** Unable to make remote folder '" + path + "' - " + ftp.getReplyString().trim());
               return false;
            }
         }
         return true;
      } catch (IOException x) {
         Log.logLn("*** Unable to make remote folder '" + path + "' - " + x);
         return false;
      }
   }
   
   public boolean uploadFile(String localPath, String remotePath) {
      int slash = remotePath.lastIndexOf('/');
      return uploadFile(localPath, remotePath, (slash > 0) ? remotePath.substring(0, slash) : null);
   }
   
   /**
    * Makes sure remoteDir exists first, unless it is null because the caller already did.
    */
   private boolean uploadFile(String localPath, String remotePath, String remoteDir) {
      File localFile = new File(localPath);
      if (!localFile.isFile()) {
         Log.logLn("*** Local file to upload does not exist: " + localPath);
         return false;
      }
      if (remoteDir != null && !assureRemoteDir(remoteDir)) {
         return false;
      }
      try (InputStream in = new FileInputStream(localFile)) {
         if (ftp.storeFile(remotePath, in)) {
            Log.logVLn("Uploaded '" + localPath + "' to '" + remotePath + "'");
            return true;
         }
         Log.logLn("*** Unable to upload '" + localPath + "' to '" + remotePath + "' - " + ftp.getReplyString().trim());
      } catch (IOException x) {
         Log.logLn("*** Unable to upload '" + localPath + "' to '" + remotePath + "' - " + x);
      }
      return false;
   }
   
   /**
    * True when the remote file is gone afterwards, also when it was not there.
    */
   public boolean deleteRemoteFile(String remotePath) {
      try {
         return ftp.deleteFile(remotePath) || isGone(remotePath);
      } catch (IOException x) {
         Log.logLn("*** Unable to delete remote file '" + remotePath + "' - " + x);
         return false;
      }
   }
   
   /**
    * Deletes a remote folder with all under it. True when it is gone afterwards.
    */
   public boolean deleteRemoteTree(String remotePath) {
      try {
         for (FTPFile entry : list(remotePath).values()) {
            String path = remotePath + "/" + entry.getName();
            if (entry.isDirectory()) {
               deleteRemoteTree(path);
            } else {
               ftp.deleteFile(path);
            }
         }
         return ftp.removeDirectory(remotePath) || isGone(remotePath);
      } catch (IOException x) {
         Log.logLn("*** Unable to delete remote folder '" + remotePath + "' - " + x);
         return false;
      }
   }
   
   /**
    * Uploads each file under localDir that is missing remotely or changed. With purgeToo, remote
    * files and folders with no local counterpart are deleted. True when every step succeeded.
    */
   public boolean syncDir(String localDir, String remoteDir, boolean purgeToo) {
      File dir = new File(localDir);
      if (!dir.isDirectory()) {
         Log.logLn("*** Local folder to sync does not exist: " + localDir);
         return false;
      }
      try {
         return syncTree(dir, remoteDir, purgeToo);
      } catch (IOException x) {
         Log.logLn("*** Unable to sync '" + localDir + "' to '" + remoteDir + "' - " + x);
         return false;
      }
   }
   
   private boolean syncTree(File dir, String remoteDir, boolean purgeToo) throws IOException {
      if (!assureRemoteDir(remoteDir)) {
         return false;
      }
      String prefix = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
      boolean ok = true;
      HashMap<String, FTPFile> remote = list(remoteDir);
      File[] files = dir.listFiles();
      if (files == null) {
         throw new IOException("Unable to list local folder " + dir);
      }
      for (File file : files) {
         String path = prefix + file.getName();
         FTPFile remoteFile = remote.remove(file.getName());
         if (file.isDirectory()) {
            ok &= syncTree(file, path, purgeToo);
         } else if (remoteFile == null || isChanged(file, remoteFile)) {
            ok &= uploadFile(file.getPath(), path, null);
         }
      }
      if (purgeToo) {
         for (FTPFile extra : remote.values()) {
            String path = prefix + extra.getName();
            Log.logVLn("Deleting remote extra: " + path);
            ok &= extra.isDirectory() ? deleteRemoteTree(path) : deleteRemoteFile(path);
         }
      }
      return ok;
   }
   
   /**
    * Another size, or, unless the "dateTol" percent is 0, a local time later than the remote one
    * by more than that percent of the local file's age.
    */
   private boolean isChanged(File file, FTPFile remoteFile) {
      if (file.length() != remoteFile.getSize()) {
         return true;
      }
      Object dateTolObj = Globals.get("dateTol");
      long dateTol = (dateTolObj != null) ? (Long)dateTolObj : 30;
      if (dateTol == 0 || remoteFile.getTimestamp() == null) {
         return false;
      }
      long localTime = file.lastModified();
      long age = System.currentTimeMillis() - localTime;
      return localTime - remoteFile.getTimestamp().getTimeInMillis() > age * dateTol / 100;
   }
   
   /**
    * The entries of a remote folder by name, without "." and "..".
    */
   private HashMap<String, FTPFile> list(String remoteDir) throws IOException {
      HashMap<String, FTPFile> entries = new HashMap<>();
      for (FTPFile entry : ftp.mlistDir(remoteDir)) {
         if (!entry.getName().equals(".") && !entry.getName().equals("..")) {
            entries.put(entry.getName(), entry);
         }
      }
      return entries;
   }
   
   private boolean isGone(String remotePath) throws IOException {
      return ftp.mlistFile(remotePath) == null;
   }
   
}
