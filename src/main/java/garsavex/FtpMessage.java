/*
 * Intercom message that carries an FTP job: a service name, a local path, connection settings and
 * a password, all optional elements for Simple XML. serialize writes the inherited header fields
 * as a 'return { ... }' text, isExpired ages the message by its file's timestamp, and equality is
 * decided by hashCode alone.
 */
package garsavex;

import com.robcole.intercom.Message;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;

@Default
public class FtpMessage extends Message {
   
   @Element(required = false)
   public String serviceName;
   
   @Element(required = false)
   public String localPath;
   
   @Element(required = false)
   public FtpSettings ftpSettings;
   
   @Element(required = false)
   public FtpPassword ftpPassword;
   
      
   /**
    * Checks the inherited fields in a fixed order and throws on the first that is null or zero, so
    * only comment may be absent; the four fields declared in this class are never written. The
    * final replace doubles every backslash in the whole text, so a filename C:\a.txt comes out as
    * C:\\a.txt.
    */
   public String serialize() throws Exception {
      StringBuilder buf = new StringBuilder();
      buf.append("return {\n");
      if (name != null) {
         buf.append("name=\"" + name + "\",");
         if (from != null) {
            buf.append("from=\"" + from + "\",");
            if (to != null) {
               buf.append("to=\"" + to + "\",");
               if (expiresInSeconds != 0) {
                  buf.append("expiresInSeconds=" + expiresInSeconds + ",");
                  if (seqNum != 0) {
                     buf.append("seqNum=" + seqNum + ",");
                     if (version != 0) {
                        buf.append("version=" + version + ",");
                        if (filename != null) {
                           buf.append("filename=\"" + filename + "\",");
                           // fixed elements above, variable below:
                           if (comment != null) {
                              buf.append("comment=\"" + comment + "\",");
                           } // else nil ok
                           buf.append("}\n");
                           return buf.toString().replace("\\", "\\\\"); // escape backslashes
                        } else {
                           throw new Exception("message filename is null");
                        }
                     } else {
                        throw new Exception("message version is zero");
                     }
                  } else {
                     throw new Exception("message seq-num is zero");
                  }
               } else {
                  throw new Exception("message expires is un-assigned");
               }
            } else {
               throw new Exception("message to is null");
            }
         } else {
            throw new Exception("message from is null");
         }
      } else {
         throw new Exception("message name is null");
      }
   }
   
   
   /**
    * Age is whole seconds since the file was last modified, truncated, so 60.9 s counts as 60,
    * which with expiresInSeconds 60 is not yet expired; only 61 is. A missing file reports
    * lastModified 0, so it counts as expired for any ordinary expiry.
    */
   public boolean isExpired(File msgFile) {
      long nowTime = Calendar.getInstance().getTimeInMillis();
      long rcvTime = msgFile.lastModified();
      long diff = ((nowTime - rcvTime) / 1000);
      return diff > expiresInSeconds;
   }
   
   
   @Override
   public boolean equals(Object m) {
      // Two FtpMessage objects are equal when their hash codes match, so only from, name,
      // serviceName, localPath and ftpSettings matter; to, seqNum, comment and the password are
      // ignored.
      if (m.getClass() == FtpMessage.class) {
         FtpMessage msg = (FtpMessage)m;
         if (this.hashCode() == msg.hashCode()) {
            return true;
         } else {
            return false;
         }
      }
      return false;
   }
   
   
   @Override
   public int hashCode() {
      // Starts at 3 and folds in each field as 17 * hash + field hash, with null counting as 0;
      // with all five fields null the result is 3 * 17^5 = 4259571.
      int hash = 3;
      hash = 17 * hash + Objects.hashCode(this.from);
      hash = 17 * hash + Objects.hashCode(this.name);
      hash = 17 * hash + Objects.hashCode(this.serviceName);
      hash = 17 * hash + Objects.hashCode(this.localPath);
      hash = 17 * hash + Objects.hashCode(this.ftpSettings);
      return hash;
   }
   
   
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("name: ").append(this.name).append("\n");
      sb.append("from: ").append(this.from).append("\n");
      sb.append("to: ").append(this.to).append("\n");
      sb.append("filename: ").append(this.filename).append("\n");
      sb.append("seqNum: ").append(this.seqNum).append("\n");
      sb.append("expiresInSeconds: ").append(this.expiresInSeconds).append("\n");
      sb.append("version: ").append(this.version).append("\n");
      if (this.comment != null) {
         sb.append("comment: ").append(this.comment).append("\n");
      }
      if (this.ftpSettings != null) {
         sb.append(this.ftpSettings.toString());
      }
      if (this.ftpPassword != null) {
         sb.append(this.ftpPassword.toString());
      }
      return sb.toString();
   }
   
}
