/*
 * Sleeps without a checked exception, ending early on interrupt and keeping the thread's interrupt
 * flag set.
 */
package com.robcole.lib;

public class ThreadHelper {
   
   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException x) {
         Thread.currentThread().interrupt();
      }
   }
   
}
