/*
 * Runs the app's FTP jobs end to end against an in-process Apache FtpServer bound to loopback,
 * whose single user has write rights and a home folder under the shared temporary folder. Each
 * test sets up local and remote files directly on disk and then inspects the server's folder to
 * see what the job did. Requests go through process, which calls the app's queue handler on the
 * test thread and reads the reply that the app's intercom writes into the sender's inbox. The
 * three tests share one server and app, and each works in its own remote subfolder.
 */
package garsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.robcole.intercom.Intercom;
import com.robcole.lib.AsciiHelper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP jobs against Apache FtpServer on a free loopback port, serving a temporary folder.
 */
class FtpJobsTest {
   
   /**
    * One folder for the whole class, made before startServer runs; it holds the server's files,
    * the intercom folders and the local files.
    */
   @TempDir
   static Path tmp;
   /**
    * The FTP user's home folder, so the FTP path "/pics/2026" is the folder remote/pics/2026 on
    * disk.
    */
   static Path remote;
   static int port;
   static FtpServer server;
   static GarsaVex app;
   static File senderInbox;
   
   @BeforeAll
   static void startServer() throws Exception {
      // Platform.startup throws IllegalStateException when the FX toolkit already runs in this
      // JVM, as after IntercomTest, so swallowing it lets test classes run in any order.
      try {
         Platform.startup(() -> {});
      } catch (IllegalStateException alreadyStarted) {
      }
      remote = Files.createDirectory(tmp.resolve("remote"));
      // Port 0 lets the system choose a free port; the socket is closed before the server binds
      // that port.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      FtpServerFactory serverFactory = new FtpServerFactory();
      ListenerFactory listenerFactory = new ListenerFactory();
      listenerFactory.setServerAddress("127.0.0.1");
      listenerFactory.setPort(port);
      serverFactory.addListener("default", listenerFactory.createListener());
      // The user needs WritePermission, because without it the server refuses uploads, new folders
      // and deletions.
      UserManager users = new PropertiesUserManagerFactory().createUserManager();
      BaseUser user = new BaseUser();
      user.setName("user");
      user.setPassword("secret");
      user.setHomeDirectory(remote.toString());
      user.setAuthorities(List.of(new WritePermission()));
      users.save(user);
      serverFactory.setUserManager(users);
      server = serverFactory.createServer();
      server.start();
      
      AsciiHelper.initRandomStr(FtpPasswordTest.KEY);
      app = new GarsaVex();
      // listen is never called, so nothing polls this inbox; replies that sendMessage writes to
      // "com.example.plugin" land in senderInbox.
      app.intercom = new Intercom(tmp.resolve("intercom").toString(), "com.example.FTPAggregatorApp");
      senderInbox = tmp.resolve("intercom/com.example.plugin").toFile();
   }
   
   @AfterAll
   static void stopServer() {
      server.stop();
   }
   
   /**
    * Settings for the local server; path is the remote folder a job works on. FtpPasswordTest uses
    * this as well.
    */
   static FtpSettings settings(String path) {
      FtpSettings settings = new FtpSettings();
      settings.server = "127.0.0.1";
      settings.username = "user";
      settings.path = path;
      settings.port = port;
      settings.passive = "no";
      settings.protocol = "ftp";
      return settings;
   }
   
   static FtpMessage request(String name, long seqNum, String localPath, String remotePath, String password) {
      FtpMessage msg = new FtpMessage();
      msg.name = name;
      msg.from = "com.example.plugin";
      msg.to = "com.example.FTPAggregatorApp";
      msg.seqNum = seqNum;
      msg.localPath = localPath;
      msg.ftpSettings = settings(remotePath);
      msg.ftpPassword = new FtpPassword();
      msg.ftpPassword.putDecoded(password);
      return msg;
   }
   
   /**
    * Connections that the server holds without a logged-in user, once closing ones are gone.
    */
   static int connectionsNotLoggedIn() throws InterruptedException {
      // The cast reaches the statistics, which the FtpServer interface does not expose.
      FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
      // Waits up to 50 rounds of 100 ms, about 5 s, for connections that are still closing; a
      // result of 0 means every open connection has a logged-in user.
      for (int i = 0; i < 50 && stats.getCurrentConnectionNumber() > stats.getCurrentLoginNumber(); i++) {
         Thread.sleep(100);
      }
      return stats.getCurrentConnectionNumber() - stats.getCurrentLoginNumber();
   }
   
   /**
    * Processes the request as the intercom's queue does and returns the result message sent.
    */
   static String process(FtpMessage msg) throws Exception {
      // Old replies are cleared so that the one file read below belongs to this request; listFiles
      // returns null for a missing folder, hence the exists check.
      for (File f : senderInbox.exists() ? senderInbox.listFiles() : new File[0]) {
         f.delete();
      }
      // Runs synchronously, so the reply must already be written when this returns.
      app.processMessageFromQueue(msg);
      File[] sent = senderInbox.listFiles();
      return (sent == null || sent.length == 0) ? null : Files.readString(sent[0].toPath());
   }
   
   @Test
   void uploadFileMessageStoresFileOrReportsRefusedLogin() throws Exception {
      // The CRLF ending lets the check below see whether the bytes arrive on the server unchanged.
      Path local = Files.writeString(tmp.resolve("photo.jpg"), "jpeg bytes\r\n");
      // Neither "pics" nor "2026" exists remotely yet, so the job must create both levels before
      // storing.
      String result = process(request("uploadFile", 1, local.toString(), "/pics/2026", "secret"));
      assertTrue(result.contains("name=\"uploaded\"") && result.contains("to=\"com.example.plugin\""), result);
      assertEquals("jpeg bytes\r\n", Files.readString(remote.resolve("pics/2026/photo.jpg")));
      
      // A wrong password must give an error reply naming the server and user, and must store
      // nothing.
      result = process(request("uploadFile", 2, local.toString(), "/other", "wrong"));
      assertTrue(result.contains("name=\"error\"") && result.contains("Unable to login to 127.0.0.1 as user"), result);
      assertFalse(Files.exists(remote.resolve("other/photo.jpg")));
   }
   
   @Test
   void syncDirMirrorsAndPurgesOnlyOnFullSync() throws Exception {
      // local is site/img, so "../index.html" writes site/index.html; the remote site gets
      // old/x.txt and extra.txt, which have no local counterparts.
      Path local = Files.createDirectories(tmp.resolve("site/img"));
      Files.writeString(local.resolve("p.png"), "png");
      Files.writeString(local.resolve("../index.html"), "v1");
      Files.createDirectories(remote.resolve("site/old"));
      Files.writeString(remote.resolve("site/old/x.txt"), "x");
      Files.writeString(remote.resolve("site/extra.txt"), "extra");
      String localDir = tmp.resolve("site").toString();
      
      // With "noPurge" the missing files are uploaded and the remote extras are kept.
      FtpMessage noPurge = request("syncDir", 3, localDir, "/site", "secret");
      noPurge.comment = "noPurge";
      String result = process(noPurge);
      assertTrue(result.contains("name=\"synced\""), result);
      assertEquals("png", Files.readString(remote.resolve("site/img/p.png")));
      assertTrue(Files.exists(remote.resolve("site/extra.txt")) && Files.exists(remote.resolve("site/old/x.txt")));
      
      // "version 2" is longer than "v1", so the change shows in the file size and does not depend
      // on file times.
      Files.writeString(local.resolve("../index.html"), "version 2");
      // "fullSync" also deletes the extras, including the whole "old" folder and its file.
      FtpMessage fullSync = request("syncDir", 4, localDir, "/site", "secret");
      fullSync.comment = "fullSync";
      assertTrue(process(fullSync).contains("name=\"synced\""));
      assertEquals("version 2", Files.readString(remote.resolve("site/index.html")));
      assertFalse(Files.exists(remote.resolve("site/extra.txt")) || Files.exists(remote.resolve("site/old")));
      
      // Any other comment is expected to get no reply at all.
      FtpMessage neither = request("syncDir", 5, localDir, "/site", "secret");
      neither.comment = "purge?";
      assertEquals(null, process(neither));
   }
   
   @Test
   void serviceRunsFinishedJobsAndKeepsUnfinishedOnes() throws Exception {
      Path localRoot = Files.createDirectories(tmp.resolve("album/img"));
      Files.writeString(localRoot.resolve("a.jpg"), "a");
      Files.createDirectories(remote.resolve("srv/olddir/sub"));
      Files.writeString(remote.resolve("srv/olddir/sub/s.txt"), "s");
      Files.writeString(remote.resolve("srv/gone.txt"), "g");
      
      // Service settings live in FtpServices/<service>, and passwords live in FtpPasswords under
      // "<server>_<user>.txt".
      File srvcDir = tmp.resolve("FtpServices/album").toFile();
      File pswdDir = tmp.resolve("FtpPasswords").toFile();
      FtpServiceSettings serviceSettings = new FtpServiceSettings();
      serviceSettings.serviceName = "album";
      serviceSettings.localRootPath = tmp.resolve("album").toString();
      serviceSettings.ftpSettings = settings("/srv");
      serviceSettings.writeToFile(new File(srvcDir, "service_settings.txt"));
      FtpPassword password = new FtpPassword();
      password.server = "127.0.0.1";
      password.username = "user";
      password.putDecoded("secret");
      password.writeToFile(new File(pswdDir, "127.0.0.1_user.txt"));
      
      // job1 lists local paths under the local root, which map to /srv remotely (album/gone.txt to
      // srv/gone.txt); end_of_job marks it finished.
      Path job = Files.createDirectories(srvcDir.toPath().resolve("jobs/job1"));
      Files.writeString(job.resolve("upload_file_1"), localRoot.resolve("a.jpg").toString());
      Files.writeString(job.resolve("purge_file_1"), tmp.resolve("album/gone.txt").toString());
      Files.writeString(job.resolve("purge_folder_1"), tmp.resolve("album/olddir").toString());
      Files.writeString(job.resolve("end_of_job"), "");
      // job2 has no end_of_job; afterwards its folder must still exist but with no entries left.
      Path unfinished = Files.createDirectories(srvcDir.toPath().resolve("jobs/job2"));
      Files.writeString(unfinished.resolve("purge_file_2"), tmp.resolve("album/img/none.jpg").toString());
      
      // The file on disk already holds "secret", so only this object carries the wrong password
      // for the direct login check.
      password.putDecoded("wrong");
      assertEquals(null, new FtpConnections().getFtpConn(serviceSettings.ftpSettings, password));
      // The refused login must not leave a connection open without a user.
      assertEquals(0, connectionsNotLoggedIn());
      
      new FtpService(srvcDir, pswdDir).doService();
      assertEquals("a", Files.readString(remote.resolve("srv/img/a.jpg")));
      assertFalse(Files.exists(remote.resolve("srv/gone.txt")) || Files.exists(remote.resolve("srv/olddir")));
      // The finished job's folder is removed once its entries are done.
      assertFalse(Files.exists(job));
      assertTrue(Files.exists(unfinished) && unfinished.toFile().list().length == 0);
   }
   
}
