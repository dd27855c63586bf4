/*
 * Maps a service's settings to XML with the Simple framework. They are the service name, the local
 * root path that task paths are made relative to, and the nested FtpSettings. readFromFile fills
 * this instance in place, and writeToFile creates parent directories, logs the settings, then
 * writes.
 */
package garsavex;

import com.robcole.lib.Log;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root()
public class FtpServiceSettings
{
	@Element()
	public String serviceName;
	@Element
	public String localRootPath; // Root path of local local tree
	@Element
	public FtpSettings ftpSettings; // FTP server settings

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Service name: " + serviceName + "\n");
		sb.append("Local root path: " + localRootPath + "\n");
		// ftpSettings must be set, or building the text fails.
		sb.append(ftpSettings.toString());
		return (sb.toString());
	}

	public void readFromFile(File f) throws Exception
	{
		Serializer s = new Persister();
		s.read(this, f);
	}

	public void writeToFile(File f) throws Exception
	{
		File dir = f.getParentFile();
		if (dir != null && !dir.exists())
			if (!dir.mkdirs())
				throw (new Exception("Can't make directory: " + dir.getAbsolutePath()));
		Log.logVLn(this.toString());
		Serializer s = new Persister();
		s.write(this, f);
	}
}
