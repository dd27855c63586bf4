/*
 * JavaFX application that shows a log window with controls for log mode, online state and the
 * services folder, and answers intercom messages under a per-user app-data folder.
 * processReceivedMessage replies at once to readiness checks and quit, and for the upload and sync
 * job names replies and returns false; processMessageFromQueue dispatches those same names to
 * pmUploadFile and pmSyncDir, which log in, transfer and send a result message back to the sender.
 * Separately, a background thread keeps looping over the subfolders of the services folder and
 * runs an FtpService for each. A second instance shows a notice and exits after a short delay.
 */
package garsavex;

import com.robcole.ftp.FtpHelper;
import com.robcole.intercom.Intercom;
import com.robcole.intercom.Message;
import com.robcole.lib.AsciiHelper;
import com.robcole.lib.FileHelper;
import com.robcole.lib.Globals;
import com.robcole.lib.Log;
import com.robcole.lib.MainHelper;
import com.robcole.lib.ThreadHelper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Map;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class GarsaVex extends Application implements Intercom.ListenerCallback   {
    
   /**
    * Shown in the window title.
    */
   static String appVerStr = "1.0";
   
   /**
    * Readiness checks update time; because time starts at Long.MAX_VALUE, the first difference now
    * - MAX_VALUE is negative, so the first check logs the ready or offline reminder. Later checks
    * log, verbosely, only when more than 4007 ms have passed since the previous one. Every
    * readiness reply carries online or offline in comment.
    */
   @Override
   public boolean processReceivedMessage(Message msg) {
      try {
         // Only checked when the JVM runs with assertions enabled.
         assert msg.seqNum > 0;
         switch (msg.name) {
            case "areYouReady?":
                  long now = Calendar.getInstance().getTimeInMillis();
                  long dif = now - time;
                  time = now;
                  if (dif > 0) {
                     if (dif > 4007) {
                        Log.logVLn("Time since last ready check message: " + dif);
                     }
                  } else {
                     if (FtpHelper.isOnline()) {
                        Log.logLn("Ready for FTP'ing..");
                     } else {
                        Log.logLn("*** Reminder: FTP is disabled (offline).");
                     }
                  }
                  if (FtpHelper.isOnline()) {
                     msg.comment = "online";
                  } else {
                     msg.comment = "offline";
                  }
                  intercom.sendReply(msg);
               return true;
            case "quit":
                  Log.logLn("Bye-bye...");
                  intercom.sendReply(msg);
                  // Exits right after replying, so the return below is never reached.
                  System.exit(0);
               return true;
            case "syncDir":
            case "uploadFile":
            case "etc...":
                  intercom.sendReply(msg);
               return false;
            default:
                  // Unknown names get no reply and still return true through the line after the
                  // switch; exceptions are logged and also return true.
                  Log.logLn("*** Unrecognized message name received: '" + msg.name + "' - not replied to..");
               break;
         }
         return true;
      } catch(Exception x) {
         Log.logLn("*** Error processing received message: " + x);
      }
      return true;
   }
   
   
   @Override
   public void processMessageFromQueue(Message msg) {
      try {
         assert msg.seqNum > 0;
         switch (msg.name) {
            case "areYouReady?":
                  Log.logLn("*** Did not expect are-you-ready message to be queued.");
                  ThreadHelper.sleep(500);
               break;
            case "quit":
                  Log.logLn("*** I thoutht I already said good-bye...");
                  intercom.sendReply(msg);
                  System.exit(0);
               break;
            case "syncDir":
                  pmSyncDir((FtpMessage)msg);
               break;
            case "uploadFile":
                  pmUploadFile((FtpMessage)msg);
               break;
            default:
                  Log.logLn("*** Unrecognized message name received: '" + msg.name + "' - not replied to..");
               break;
         }
      } catch(Exception x) {
         Log.logLn("*** Error: " + x);
      }
   }
   
   
   /**
    * Opens a new client for each job rather than pooling; a refused login disconnects and returns
    * null, while connect errors throw to the job handler.
    */
   private FTPClient _getFtpConn(FtpSettings ftpSettings, FtpPassword ftpPassword) throws Exception {
      FTPClient ftp = new FTPClient();
      String username = ftpSettings.username;
      ftp.connect(ftpSettings.server, ftpSettings.port);
      if (ftp.login(username, ftpPassword.getUnencoded())) {
         ftp.setFileType(FTP.BINARY_FILE_TYPE);
         return ftp;
      } else {
         ftp.disconnect();
         return null;
      }
   }
   
   
   /**
    * Appends the local file's name to the remote folder, adding a slash if missing; e.g.
    * /home/u/a.jpg with /photos gives /photos/a.jpg, and with /photos/ gives the same.
    */
   private String computeRemotePath(String localPath, String remoteDirPath) {
      if (!remoteDirPath.endsWith("/")) {
         remoteDirPath += "/"; // ensure trailing separator
      }
      File localFile = new File(localPath);
      String filename = localFile.getName();
      String remotePath = remoteDirPath + filename; // string concat. not file path composition, intentionally.
      return remotePath;
   }
   
   
   /**
    * Builds the remote path, uploads only when online and logged in, then sends an uploaded or
    * error message back to msg.from and disconnects afterwards, unless an exception escapes first,
    * in which case the caller only logs it.
    */
   private void pmUploadFile(FtpMessage msg) throws Exception {
      Log.logVLn("Processing upload-file message from " + msg.from);
      boolean uploaded = false;
      String errMsg = null;
      FtpSettings settings = msg.ftpSettings;
      FtpPassword password = msg.ftpPassword;
      String localPath = msg.localPath;
      
      String remoteDirPath = settings.path;
      String remotePath = computeRemotePath(localPath, remoteDirPath);
      
      String server = settings.server;
      String username = settings.username;
      
      FTPClient ftp = null;
      if (FtpHelper.isOnline()) {
         ftp = _getFtpConn(settings, password);
         // The helper is built even when ftp is null but is used only in the non-null branch.
         FtpHelper ftpHelper = new FtpHelper(ftp);
         if (ftp != null) {
            uploaded = ftpHelper.uploadFile(localPath, remotePath);
         } else {
            errMsg = "Unable to login to " + server + " as " + username;
         }
      } else {
         errMsg = "FTP is disabled (offline)";
      }
      
      FtpMessage cmsg = new FtpMessage();
      cmsg.to = msg.from;
      if (uploaded) {
         cmsg.name = "uploaded";
         cmsg.comment = "File uploaded from: '" + localPath +"' to '" + remotePath + "'";
         // The completion line is logged here only when not verbose.
         if (Log.isVerbose() == false) {
            Log.logLn("\nUpload complete - from '" + localPath +"' to '" + remotePath + "'.");
         }
      } else {
         cmsg.name = "error";
         cmsg.comment = "Unable to upload file: '" + localPath +"' to '" + remotePath + "'";
         // errMsg stays null when the online and login checks passed but the helper reported
         // failure.
         if (errMsg != null) {
            cmsg.comment += (" - " + errMsg);
            Log.logLn("*** Unable to upload " + localPath + " to " + remotePath + " due to error: " + errMsg);
         } else {
            Log.logLn("*** Unable to upload " + localPath + " to " + remotePath + " - not sure why..");
         }
      }
      intercom.sendMessage(cmsg, 60);
      if (ftp != null && ftp.isConnected()) {
         ftp.disconnect();
      }
   }
   
   
   /**
    * Purge mode comes from the request comment: noPurge is tested first, so a comment holding both
    * words does not purge; a comment with neither throws before any connection, and a null comment
    * throws NullPointerException, both reaching the caller's catch without a reply.
    */
   private void pmSyncDir(FtpMessage msg) throws Exception {
      Log.logVLn("Processing sync-dir message from " + msg.from);
      boolean synced = false;
      String errMsg = null;
      FtpSettings settings = msg.ftpSettings;
      FtpPassword password = msg.ftpPassword;
      String localPath = msg.localPath;
      boolean purgeToo;
      if (msg.comment.contains("noPurge")) {
         purgeToo = false;
      } else if (msg.comment.contains("fullSync")) {
         purgeToo = true;
      } else {
         throw new Exception("Not sure whether to purge too, or not.. - comment: " + msg.comment);
      }
      // The whole folder maps onto settings.path itself, with no file name appended as in uploads.
      String remotePath = settings.path;
      
      String server = settings.server;
      String username = settings.username;
      
      FTPClient ftp = null;
      if (FtpHelper.isOnline()) {
         ftp = _getFtpConn(settings, password);
         FtpHelper ftpHelper = new FtpHelper(ftp);
         if (ftp != null) {
            synced = ftpHelper.syncDir(localPath, remotePath, purgeToo);
         } else {
            errMsg = "Unable to login to " + server + " as " + username;
         }
      } else {
         errMsg = "FTP is disabled (offline)";
      }
      
      Message cmsg = new FtpMessage();
      cmsg.to = msg.from;
      if (synced) {
         cmsg.name = "synced";
         cmsg.comment = "Dir synced from: '" + localPath +"' to '" + remotePath + "'";
         Log.logLn("Sync'd " + localPath + " to " + remotePath);
      } else {
         cmsg.name = "error";
         cmsg.comment = "Unable to sync dir: '" + localPath +"' to '" + remotePath + "'";
         if (errMsg != null) {
            cmsg.comment += (" - " + errMsg);
            Log.logLn("*** Unable to sync " + localPath + " to " + remotePath + " due to error: " + errMsg);
         } else {
            Log.logLn("*** Unable to sync " + localPath + " to " + remotePath + " - presumably some indication of why has already been logged..");
         }
      }
      intercom.sendMessage(cmsg, 60);
      if (ftp != null && ftp.isConnected()) {
         ftp.disconnect();
      }
   }
   
   
   @Override
   public String toString() {
      return "_ftp-agg_";
   }
   
   
   /**
    * Exits the JVM when the application stops, which also ends the non-daemon service thread whose
    * loop never finishes by itself.
    */
   @Override
   public void stop(){
      System.exit(0);
   }
   
   
   /**
    * Created with the instance so the clear handler and the log redirection share the same area.
    */
   TextArea logTextArea = new TextArea();
   
   Intercom intercom;
   String me;
   /**
    * Time of the last readiness check in epoch ms; MAX_VALUE marks that none has arrived yet.
    */
   long time = Long.MAX_VALUE;
   File ftpRootDir;
   File ftpSrvcDir;
   File ftpPswdDir;
   
   /**
    * Reads JavaFX named parameters of the form --key=value: log, online and dateTol.
    */
   @Override
   public void start(Stage primaryStage) throws Exception {
      BorderPane root;
      Map<String, String> argMap = getParameters().getNamed();
      
      // Any value starting with V in any case, such as --log=verbose, turns on verbose logging.
      String logMode = argMap.get("log");
      if ((logMode != null) &&
          (logMode.toUpperCase().startsWith("V")))
      {
         Log.setVerbose(true);
      } // else (not) log verbose
      
      // Only values starting with OFF, such as --online=off, disable FTP; an absent or any other
      // value enables it.
      String onlineMode = argMap.get("online");
      if ((onlineMode != null) &&
          (onlineMode.toUpperCase().startsWith("OFF")))
      {
         FtpHelper.setOnline(false);
         Log.logLn("*** FTP is disabled (offline).");
      } else {
         FtpHelper.setOnline(true);
         Log.logLn("FTP is enabled (online).");
      }
      
      String dateTolStr = argMap.get("dateTol");
      if (dateTolStr != null) {
         // A non-numeric value throws NumberFormatException out of start before the window is
         // built. The value is stored under dateTol in Globals, and 0 means changes are judged by
         // size only.
         final long dateTol = Long.parseLong(dateTolStr);
         if (dateTol != 0) {
            Log.logLn("Date/time tolerance: " + dateTol + "%");
         } else {
            Log.logLn("Change constraint: size only (not timestamp).");
         }
         Globals.set("dateTol", dateTol);
      } else {
         Log.logLn("Date/time tolerance will default (to ~30%)");
      }
      
      Log.redirectToGui(logTextArea, 10000);
      
      boolean exitFlag;
      // On a second instance exitFlag is set, the window shows just the log, and a thread further
      // down exits the process three seconds later.
      if (MainHelper.checkIfAlreadyRunning("FtpAggregatorApp") == false) {
         exitFlag = false;
         
         Log.logVLn("FtpAggregatorApp is starting up - logging verbosely...");
         Label logLabel = new Label("Log: ");
         Button logSuspBtn = new Button();
         logSuspBtn.setText("Suspend");
         // Toggles pausing of the log, with the button label naming the action the next click will
         // take.
         logSuspBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
               if (Log.isPaused()) {
                  Log.resume();
                  logSuspBtn.setText("Suspend");
               } else {
                  Log.suspend();
                  logSuspBtn.setText("Resume");
               }
            }
         });
         
         final Button logModeBtn = new Button();
         if (Log.isVerbose()) {
            logModeBtn.setText("Normal");
         } else {
            logModeBtn.setText("Verbose");
         }
         logModeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
               if (Log.isVerbose()) {
                  Log.setVerbose(false);
                  logModeBtn.setText("Verbose");
               } else {
                  Log.setVerbose(true);
                  logModeBtn.setText("Normal");
               }
            }
         });
         
         Button logClearBtn = new Button();
         logClearBtn.setText("Clear");
         logClearBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
               logTextArea.setText("Log info cleared.\n");
            }
         });
         
         Label spacerLbl_1 = new Label("              ");
         
         Button servicesBtn = new Button();
         servicesBtn.setText("Services");
         servicesBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
               try {
                  Desktop.getDesktop().browse(new URI("file", "///" + ftpSrvcDir.getAbsolutePath().replace("\\", "/"), null));
               } catch (IOException | UnsupportedOperationException x) {
                  Log.logLn("Unable to open services folder via browser - " + x);
               } catch (URISyntaxException y) {
                  Log.logLn("Unable to open services folder via browser (seems like a bug - please report) - " + y);
               }
            }
         });
         
         Label spacerLbl_2 = new Label("              ");
         
         final Button onlineBtn = new Button();
         if (FtpHelper.isOnline()) {
            onlineBtn.setText("Offline");
         } else {
            onlineBtn.setText("Online");
         }
         onlineBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
               // Flips the global online flag read by readiness replies and by both job handlers.
               FtpHelper.setOnline(!FtpHelper.isOnline());
               if (FtpHelper.isOnline()) {
                  Log.logLn("FTP is enabled (online).");
                  onlineBtn.setText("Offline");
               } else {
                  Log.logLn("FTP is disabled (offline).");
                  onlineBtn.setText("Online");
               }
            }
         });
         
         HBox btns = new HBox();
         btns.getChildren().add(logLabel);
         btns.getChildren().add(logClearBtn);
         btns.getChildren().add(logModeBtn);
         btns.getChildren().add(logSuspBtn);
         btns.getChildren().add(spacerLbl_1);
         btns.getChildren().add(servicesBtn);
         btns.getChildren().add(spacerLbl_2);
         btns.getChildren().add(onlineBtn);
         
         root = new BorderPane();
         root.setCenter(logTextArea);
         root.setBottom(btns);
         
         
      } else {
         exitFlag = true;
         root = new BorderPane();
         root.setCenter(logTextArea);
         Log.logLn("FtpAggregator is already running - bye-bye...");
      }
      
      Scene scene = new Scene(root,600,300);
      primaryStage.setTitle("Ftp Aggregator " + appVerStr);
      primaryStage.setScene(scene);
      primaryStage.show();
      
      try {
         AsciiHelper.initRandomStr("Urg2%u[N,dQL\\GbHemSx{Vv`n~\"B o}!p/CPtsZM<@h50c'yA^=84+WY;7l:iX6?9OEDk3|IT*qzRajJ1>#F.-]f(_wK$&)");
         
         File adDir = FileHelper.getAppDataDir();
         // All state lives under the per-user app-data folder: the intercom is rooted here, with
         // the services and passwords folders below it.
         String rootDirPath = adDir.getAbsolutePath() + File.separator + "com.example" + File.separator + "FTPAggregator";
         String meAddr = "com.example.FTPAggregatorApp";
         
         ftpRootDir = new File(rootDirPath);
         
         String ftpSrvcDirPath = rootDirPath + File.separator + "FtpServices";
         ftpSrvcDir = new File(ftpSrvcDirPath);
         // A folder that still does not exist after mkdirs aborts setup with an exception.
         if (ftpSrvcDir.exists()) {
            Log.logVLn("FTP Service directory already exists: " + ftpSrvcDir.getAbsolutePath());
         } else {
            ftpSrvcDir.mkdirs();
            if (!ftpSrvcDir.exists()) {
               throw new Exception("No sirve..");
            }
         }
         
         String ftpPswdDirPath = rootDirPath + File.separator + "FtpPasswords";
         ftpPswdDir = new File(ftpPswdDirPath);
         if (ftpPswdDir.exists()) {
            Log.logVLn("FTP Password directory already exists: " + ftpPswdDir.getAbsolutePath());
         } else {
            ftpPswdDir.mkdirs();
            if (!ftpPswdDir.exists()) {
               throw new Exception("No sirve..");
            }
         }
         
         intercom = new Intercom(rootDirPath, meAddr);
         if (Log.isVerbose()) {
            Log.logVLn("Intercom created w/dirs existing..");
         } else {
            Log.logLn("FtpAggretatorApp is listening (on the intercom) for messages from Lightroom plugins...");
         }
         // Registers this object as the callback for incoming messages, passing FtpMessage as the
         // message class.
         intercom.listen(this, FtpMessage.class);
         
      } catch (Exception x) {
         Log.logLn("*** Error: " + x);
      }
      
      if (exitFlag == false) {
         // Scans the services folder again after each pass, forever; each subfolder becomes an
         // FtpService built with the passwords folder, and a three-second pause follows every
         // subfolder whether or not its service ran.
         new Thread() { @Override public void run() {
            boolean done = false;
            while (!done) {
               for (File dirEnt : ftpSrvcDir.listFiles()) {
                  if (dirEnt.isDirectory()) {
                     FtpService ftpSrvc = null;
                     try {
                        ftpSrvc = new FtpService(dirEnt, ftpPswdDir);
                     } catch (Exception x) {
                        Log.logLn("*** Error processing service: " + x);
                     }
                     // A service that failed to build is skipped for this pass but tried again on
                     // the next.
                     if (ftpSrvc != null) {
                        try {
                           ftpSrvc.doService();
                        } catch (UnknownHostException x) {
                           Log.logLn("*** Got \"Unknown Host\" exception - either host (server) name: \"" + ftpSrvc.settings.ftpSettings.server + "\" is incorrect, or your machine is not able to connect to the internet...");
                           ThreadHelper.sleep(2000);
                        } catch (NullPointerException z) {
                           z.printStackTrace();
                        } catch (Exception y) {
                           Log.logLn("*** FTP service error: " + y);
                           ThreadHelper.sleep(2000);
                        }
                     }
                     try {
                        sleep(3000);
                     } catch (InterruptedException ie) {
                        // Returning on interrupt ends the thread and its loop.
                        Log.logLn("*** Runnus interuptus - returning..");
                        return;
                     }
                  } else if (dirEnt.isFile()) {
                     // Plain files and entries removed during the scan are logged and skipped
                     // without the pause.
                     Log.logLn("*** Unexpected file in service dir: " + dirEnt.getName());
                  } else {
                     Log.logVLn("Directory entry disappeared: " + dirEnt.getName());
                  }
               }
            }
         }} .start();
         
      } else {
         // Leaves the already-running notice on screen for three seconds, then exits with status
         // 2.
         new Thread() { @Override public void run() {
            try {
               sleep(3000);
               System.exit(2);
            } catch(InterruptedException x) {
               // oh well..
            }
         }} .start();
      }
   }
   
   
   /**
    * launch creates an instance of this class and calls start on the JavaFX thread.
    */
   public static void main(String[] args) throws Exception {
      launch(args);
   }
   
}
