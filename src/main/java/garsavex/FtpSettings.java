package garsavex;

import com.robcole.lib.Log;

import java.io.File;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * All six fields are required elements when read by Simple.
 */
@Root()
public class FtpSettings
{

	@Element()
	public String server;
	@Element
	public String username;
	@Element
	public String path;
	@Element
	public int port;
	@Element
	public String passive;
	@Element
	public String protocol;

	/**
	 * Equal when all six fields that hashCode uses are equal. Only objects whose class is exactly
	 * FtpSettings can be equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o.getClass().equals(FtpSettings.class))
		{
			FtpSettings fs = (FtpSettings) o;
			return (Objects.equals(fs.server, server) && Objects.equals(fs.username, username) && Objects.equals(fs.path, path)
				&& fs.port == port && Objects.equals(fs.passive, passive) && Objects.equals(fs.protocol, protocol));
		} else
		{
			return (false);
		}
	}

	/**
	 * Uses all six fields in a fixed order with multiplier 97 from seed 7. Null strings count as 0
	 * through Objects.hashCode, and int overflow wraps silently. A field added here must be added
	 * to equals too.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.server);
		hash = 97 * hash + Objects.hashCode(this.username);
		hash = 97 * hash + Objects.hashCode(this.path);
		hash = 97 * hash + this.port;
		hash = 97 * hash + Objects.hashCode(this.passive);
		hash = 97 * hash + Objects.hashCode(this.protocol);
		return hash;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("FTP Settings:\n");

		sb.append("server: " + server + "\n");
		sb.append("username: " + username + "\n");
		sb.append("path: " + path + "\n");
		sb.append("port: " + port + "\n");
		sb.append("passive: " + passive + "\n");
		sb.append("protocol: " + protocol + "\n");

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
