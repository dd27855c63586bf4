package com.robcole.lib;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by name across the program, e.g. "dateTol" set from the command line.
 */
public class Globals {
   
   static ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();
   
   public static void set(String name, Object value) {
      values.put(name, value);
   }
   
   public static Object get(String name) {
      return values.get(name);
   }
   
}
