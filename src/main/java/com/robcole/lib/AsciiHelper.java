package com.robcole.lib;

/**
 * Substitution over the printable ASCII characters (' ' to '~'): the n-th of them stands for the
 * n-th character of the key. Other characters stay as they are. Used for stored passwords.
 */
public class AsciiHelper {
   
   static String randomStr;
   
   public static void initRandomStr(String key) {
      randomStr = key;
   }
   
   public static String obfuscate(String s) {
      StringBuilder sb = new StringBuilder();
      for (char c : s.toCharArray()) {
         sb.append((c >= ' ' && c <= '~') ? randomStr.charAt(c - ' ') : c);
      }
      return sb.toString();
   }
   
   public static String unobfuscate(String s) {
      StringBuilder sb = new StringBuilder();
      for (char c : s.toCharArray()) {
         int i = randomStr.indexOf(c);
         sb.append((i >= 0) ? (char)(' ' + i) : c);
      }
      return sb.toString();
   }
   
}
