package com.robcole.intercom;

import com.robcole.lib.Log;
import com.robcole.lib.ThreadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.simpleframework.xml.core.Persister;

/**
 * Messages between programs as files: every address has an inbox folder under the root folder.
 * Files being written carry the ".tmp" ending and are skipped by readers.
 */
public class Intercom {
   
   public interface ListenerCallback {
      /**
       * Returns false to have the message queued for processMessageFromQueue.
       */
      boolean processReceivedMessage(Message msg);
      void processMessageFromQueue(Message msg);
   }
   
   static final String TMP_SUFFIX = ".tmp";
   
   String rootDirPath;
   String myAddress;
   File inbox;
   long seqNum = 0;
   LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
   
   public Intercom(String rootDirPath, String myAddress) throws Exception {
      this.rootDirPath = rootDirPath;
      this.myAddress = myAddress;
      inbox = new File(rootDirPath, myAddress);
      inbox.mkdirs();
      if (!inbox.isDirectory()) {
         throw new Exception("Unable to make inbox: " + inbox.getAbsolutePath());
      }
   }
   
   /**
    * Polls the inbox on one thread and hands the queued messages to the callback on another.
    */
   public void listen(ListenerCallback callback, Class<? extends Message> messageClass) {
      Thread listener = new Thread(() -> {
         Persister persister = new Persister();
         while (true) {
            File[] files = inbox.listFiles();
            Arrays.sort(files);
            for (File file : files) {
               if (!file.isFile() || file.getName().endsWith(TMP_SUFFIX)) {
                  continue;
               }
               Message msg;
               try {
                  msg = persister.read(messageClass, file);
               } catch (Exception x) {
                  Log.logLn("*** Unable to read message file: " + file.getName() + " - " + x);
                  file.delete();
                  continue;
               }
               boolean expired = msg.isExpired(file);
               file.delete();
               if (expired) {
                  Log.logLn("*** Message expired: " + file.getName() + " (" + msg.name + ") - dropped.");
               } else if (!callback.processReceivedMessage(msg) && !queue.contains(msg)) {
                  queue.add(msg);
               }
            }
            ThreadHelper.sleep(200);
         }
      }, "intercom-listener");
      Thread worker = new Thread(() -> {
         while (true) {
            try {
               callback.processMessageFromQueue(queue.take());
            } catch (InterruptedException x) {
               return;
            }
         }
      }, "intercom-queue");
      listener.setDaemon(true);
      worker.setDaemon(true);
      listener.start();
      worker.start();
   }
   
   /**
    * Writes the message's text into the recipient's inbox, under a name no file there has.
    */
   public synchronized void sendMessage(Message msg, int expiresInSeconds) throws Exception {
      msg.from = myAddress;
      msg.expiresInSeconds = expiresInSeconds;
      if (msg.version == 0) {
         msg.version = 1;
      }
      if (msg.seqNum == 0) {
         msg.seqNum = ++seqNum;
      }
      File dir = new File(rootDirPath, msg.to);
      dir.mkdirs();
      String base = msg.from + "_" + msg.seqNum;
      msg.filename = base + ".lua";
      for (int n = 1; new File(dir, msg.filename).exists() || new File(dir, msg.filename + TMP_SUFFIX).exists(); n++) {
         msg.filename = base + "_" + n + ".lua";
      }
      File tmp = new File(dir, msg.filename + TMP_SUFFIX);
      Files.write(tmp.toPath(), msg.serialize().getBytes(StandardCharsets.UTF_8));
      Files.move(tmp.toPath(), new File(dir, msg.filename).toPath(), StandardCopyOption.ATOMIC_MOVE);
   }
   
   /**
    * Sends a copy of the message back to its sender, with its name, seqNum and comment.
    */
   public void sendReply(Message msg) throws Exception {
      Message reply = msg.copy();
      reply.to = msg.from;
      sendMessage(reply, msg.expiresInSeconds);
   }
   
}
