/*
 * Drives the app through a real Intercom: message files are dropped into the app's inbox, the
 * listener and queue threads started in listen handle them, and the test polls the sender's inbox
 * for the reply text. It checks that a ready check is answered with the current online state, and
 * that expired messages and unknown names get no answer while every message file is still removed.
 */
package garsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.robcole.ftp.FtpHelper;
import com.robcole.intercom.Intercom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntercomTest {
   
   @TempDir
   static Path root;
   static GarsaVex app;
   static File inbox;
   static File senderInbox;
   
   @BeforeAll
   static void listen() throws Exception {
      // Startup fails with IllegalStateException if the FX toolkit already runs from FtpJobsTest,
      // and that is ignored.
      try {
         Platform.startup(() -> {});
      } catch (IllegalStateException alreadyStarted) {
      }
      app = new GarsaVex();
      app.intercom = new Intercom(root.toString(), "com.example.FTPAggregatorApp");
      // Starts daemon threads that poll the inbox every 200 ms for the rest of the JVM's life.
      app.intercom.listen(app, FtpMessage.class);
      inbox = root.resolve("com.example.FTPAggregatorApp").toFile();
      senderInbox = root.resolve("com.example.plugin").toFile();
   }
   
   /**
    * Files are named msg<seqNum>.xml, so the listener, which sorts each listing by name, takes
    * msg21 and msg22 before msg23.
    */
   static File drop(String name, long seqNum) throws Exception {
      File file = new File(inbox, "msg" + seqNum + ".xml");
      Files.writeString(file.toPath(), "<message><name>" + name + "</name><from>com.example.plugin</from>"
            + "<to>com.example.FTPAggregatorApp</to><expiresInSeconds>60</expiresInSeconds>"
            + "<seqNum>" + seqNum + "</seqNum><version>1</version></message>");
      return file;
   }
   
   /**
    * Polls up to tries times at 50 ms; the trailing comma keeps "seqNum=2" from matching a reply
    * with "seqNum=21".
    */
   static String awaitReply(long seqNum, int tries) throws Exception {
      for (int i = 0; i < tries; i++) {
         File[] files = senderInbox.listFiles();
         if (files != null) {
            for (File f : files) {
               String text = Files.readString(f.toPath());
               if (text.contains("seqNum=" + seqNum + ",")) {
                  return text;
               }
            }
         }
         Thread.sleep(50);
      }
      return null;
   }
   
   @Test
   void readyCheckIsAnsweredWithOnlineState() throws Exception {
      drop("areYouReady?", 11);
      // The reply is expected to start "return {" and to carry the comment "online" while the flag
      // is set.
      String reply = awaitReply(11, 100);
      assertTrue(reply.startsWith("return {") && reply.contains("name=\"areYouReady?\"")
            && reply.contains("to=\"com.example.plugin\"") && reply.contains("comment=\"online\""), reply);
      // The online flag is static and shared, so finally restores it for the other test.
      FtpHelper.setOnline(false);
      try {
         drop("areYouReady?", 12);
         assertTrue(awaitReply(12, 100).contains("comment=\"offline\""));
      } finally {
         FtpHelper.setOnline(true);
      }
   }
   
   @Test
   void expiredMessageIsDroppedUnanswered() throws Exception {
      File file = drop("areYouReady?", 21);
      // The file is set to 120 s old against its 60-second lifetime, and the test expects it to
      // count as expired.
      file.setLastModified(System.currentTimeMillis() - 120000);
      drop("noSuchMessage", 22);
      drop("areYouReady?", 23);
      // 21 and 22 sort before 23 in any listing that holds all three, so after 23's reply a single
      // look for the other two suffices.
      assertTrue(awaitReply(23, 100) != null);
      assertEquals(null, awaitReply(21, 1));
      assertEquals(null, awaitReply(22, 1));
      // The listener deletes each file it reads before handling it, so expired, unknown and
      // answered messages all leave the inbox.
      assertEquals(0, inbox.list().length);
   }
   
}
