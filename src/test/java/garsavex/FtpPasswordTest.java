/*
 * Checks that an FtpPassword written from plain text reads back and rewrites only in encoded form,
 * and that settings files can be written to a bare file name.
 */
package garsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.robcole.lib.AsciiHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpPasswordTest {
   
   /**
    * The key that GarsaVex.start passes.
    */
   static final String KEY = "Urg2%u[N,dQL\\GbHemSx{Vv`n~\"B o}!p/CPtsZM<@h50c'yA^=84+WY;7l:iX6?9OEDk3|IT*qzRajJ1>#F.-]f(_wK$&)";
   
   @Test
   void decodedPasswordFileReadsBackEncoded(@TempDir Path dir) throws Exception {
      // The encoding reads AsciiHelper's static key, so it is set before putDecoded.
      AsciiHelper.initRandomStr(KEY);
      // FtpPasswords does not exist yet, so the test expects writeToFile to create it.
      File file = dir.resolve("FtpPasswords/ftp.example.com_user.txt").toFile();
      FtpPassword written = new FtpPassword();
      written.server = "ftp.example.com";
      written.username = "user";
      // The space and the '$' signs are printable ASCII, so they go through the substitution too.
      written.putDecoded("s3cret Pa$$");
      written.writeToFile(file);
      
      FtpPassword read = new FtpPassword();
      read.readFromFile(file);
      assertEquals("s3cret Pa$$", read.getUnencoded());
      assertNotEquals("s3cret Pa$$", read.getEncoded());
      
      // Writing back a read password must store the <encoded> element without the plain text, and
      // reading it again must give the same values.
      read.writeToFile(file);
      String text = Files.readString(file.toPath());
      assertTrue(text.contains("<encoded>") && !text.contains("s3cret"), text);
      FtpPassword reread = new FtpPassword();
      reread.readFromFile(file);
      assertEquals(read.getEncoded(), reread.getEncoded());
      assertEquals("s3cret Pa$$", reread.getUnencoded());
   }
   
   @Test
   void settingsFilesWriteToABareFileName() throws Exception {
      // A bare name has a null getParentFile(), so any folder creation in writeToFile must cope
      // with that.
      File file = new File("garsavex_test_settings.txt");
      try {
         FtpServiceSettings written = new FtpServiceSettings();
         written.serviceName = "web";
         written.localRootPath = "/home/me/site";
         written.ftpSettings = FtpJobsTest.settings("/www");
         written.writeToFile(file);
         FtpServiceSettings read = new FtpServiceSettings();
         read.readFromFile(file);
         assertEquals(written.ftpSettings, read.ftpSettings);
         written.ftpSettings.writeToFile(file);
      } finally {
         // The file sits in the working directory, so it is deleted even when an assertion fails.
         file.delete();
      }
   }
   
}
