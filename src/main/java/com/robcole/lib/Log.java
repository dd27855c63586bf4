package com.robcole.lib;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Logs to standard output and, once redirectToGui is called, to a TextArea too. Text logged
 * before that, or while suspended, is held and shown when the pane is attached, or on resume.
 */
public class Log {
   
   static volatile boolean verbose = false;
   static boolean paused = false;
   static TextArea textArea = null;
   static int maxChars;
   static StringBuilder held = new StringBuilder();
   
   public static void logLn(String s) {
      log(s + "\n");
   }
   
   public static void logVLn(String s) {
      if (verbose) {
         logLn(s);
      }
   }
   
   public static synchronized void log(String s) {
      System.out.print(s);
      held.append(s);
      flush();
   }
   
   public static boolean isVerbose() {
      return verbose;
   }
   
   public static void setVerbose(boolean v) {
      verbose = v;
   }
   
   public static synchronized void suspend() {
      paused = true;
   }
   
   public static synchronized void resume() {
      paused = false;
      flush();
   }
   
   public static boolean isPaused() {
      return paused;
   }
   
   public static synchronized void redirectToGui(TextArea ta, int max) {
      textArea = ta;
      maxChars = max;
      flush();
   }
   
   /**
    * Hands the held text to the FX thread, which appends it and trims the oldest characters.
    */
   private static void flush() {
      if (textArea == null || paused || held.length() == 0) {
         return;
      }
      final String text = held.toString();
      held.setLength(0);
      final TextArea ta = textArea;
      final int max = maxChars;
      Platform.runLater(() -> {
         ta.appendText(text);
         int len = ta.getLength();
         if (len > max) {
            ta.deleteText(0, len - max);
         }
      });
   }
   
}
