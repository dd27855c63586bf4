package com.robcole.intercom;

import java.io.File;

import org.simpleframework.xml.Element;

/**
 * A message between programs: read from an XML file in the receiver's inbox, sent as the text
 * that serialize() makes.
 */
public abstract class Message implements Cloneable {
   
   @Element
   public String name;
   @Element
   public String from;
   @Element
   public String to;
   @Element(required = false)
   public String comment;
   @Element(required = false)
   public String filename;
   @Element
   public int expiresInSeconds;
   @Element
   public long seqNum;
   @Element
   public int version;
   
   public abstract String serialize() throws Exception;
   
   public abstract boolean isExpired(File msgFile);
   
   Message copy() throws CloneNotSupportedException {
      return (Message)clone();
   }
   
}
