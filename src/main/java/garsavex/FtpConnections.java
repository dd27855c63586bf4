/*
 * Keeps a map of logged-in FTP clients keyed by connection settings. getFtpConn returns the stored
 * entry for equal settings, logging its client in again if it has dropped, or else creates, logs
 * in and stores a new entry; a refused login yields null and stores nothing new. close clears the
 * entry for its settings and disconnects its client.
 */
package garsavex;

import com.robcole.lib.Log;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Pool of logged-in FTP clients keyed by FtpSettings.
 */
public class FtpConnections {
   
   public FtpConnections() {
      
   }
   
   /**
    * One pooled entry: its FTPClient is made once here and is reused by any later connect call
    * after a disconnect.
    */
   public class FtpConnection {
      public FtpSettings settings;
      public FtpPassword password;
      public FTPClient ftp;
      public FtpConnection(FtpSettings _settings, FtpPassword _password) {
         settings = _settings;
         password = _password;
         ftp = new FTPClient();
      }
      
      /**
       * Connect and login I/O errors propagate as exceptions; a refused login disconnects and
       * returns false, while success switches to binary transfers so file bytes are sent
       * unchanged.
       */
      public boolean connect() throws Exception {
         String pw = password.getUnencoded();
         ftp.connect(settings.server, settings.port);
         if (ftp.login(settings.username, pw)) {
            Log.logLn("Logged in to '" + settings.server + "' as '" + settings.username + "'");
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return true;
         } else {
            Log.logLn("Cant log in to '" + settings.server + "' as '" + settings.username + "'");
            ftp.disconnect();
            return false;
         }
      }
   }
   
   HashMap<FtpSettings,FtpConnection> connPool = new HashMap<>();
   
   public FtpConnection getFtpConn(FtpSettings settings, FtpPassword password) throws Exception {
      // Equal settings share one pooled entry. Reconnects use the password stored
      // when the entry was created, not the one passed in.
      FtpConnection conn = connPool.get(settings);
      if (conn != null) {
         if (conn.ftp.isConnected() == false) {
            boolean connected = conn.connect();
            if (connected == false) {
               conn = null;
            }
         }
      } else {
         conn = new FtpConnection(settings, password);
         boolean connected = conn.connect();
         if (connected) {
            connPool.put(settings, conn);
         } else {
            conn = null;
         }
      }
      return conn;
   }
   
   
   public void close(FtpConnection conn) {
      // Stores null instead of removing the key, so the next getFtpConn for equal settings sees
      // null and builds a fresh entry.
      connPool.put(conn.settings, null);
      if (conn.ftp.isConnected()) {
         try {
            conn.ftp.disconnect();
            Log.logLn("\nDisconnected gracefully from " + conn.settings.server);
         } catch (IOException iox) {
            Log.logLn("\n***Unable to disconnect gracefully from" + conn.settings.server);
         }
      } else {
         Log.logVLn("\nNo longer connected to " + conn.settings.server + " as " + conn.settings.username);
      }
   }
}
