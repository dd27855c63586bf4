/*
 * Holds the FTP server, username and a password that is kept either in plain form (Decoded) or in
 * encoded form (Encoded), and maps them to XML with the Simple framework. The runtime class of
 * password records which form is present. After a read, commit turns a plain password into the
 * encoded form in memory, so a later writeToFile saves it encoded. getUnencoded and getEncoded
 * give either form from whichever holder is present, and putEncoded and putDecoded replace the
 * holder.
 */
package garsavex;

import com.robcole.lib.AsciiHelper;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;

@Root()
public class FtpPassword
{
	@Element()
	String server;
	@Element
	String username;
	/**
	 * Simple picks the holder class from the element name, so the XML may carry either a decoded
	 * or an encoded element.
	 */
	@ElementUnion(
		{ @Element(name = "decoded", type = FtpPassword.Decoded.class), @Element(name = "encoded", type = FtpPassword.Encoded.class) }
	)
	public Object password;

	private static class Decoded
	{
		public String password;

		@Override
		public String toString()
		{
			if (password != null)
				return (password);
			return ("");
		}
	}

	private static class Encoded
	{
		public String password;

		@Override
		public String toString()
		{
			if (password != null)
				return (password);
			return ("");
		}
	}

	/**
	 * Simple runs this after read fills the fields. A blank decoded password or an unknown holder
	 * class throws, which makes the read fail.
	 */
	@Commit()
	public void commit() throws Exception
	{

		// The dispatch works on simple class names, so only the two nested holder names are
		// accepted.
		String className = password.getClass().getSimpleName();
		switch (className)
		{
			case "Encoded":

				break;

			case "Decoded":
				String decoded = password.toString();
				if (decoded.isEmpty())
					throw (new Exception("Decoded password is blank."));
				password = new Encoded();
				String encoded = AsciiHelper.obfuscate(decoded);
				((Encoded) password).password = encoded;
				break;
			default:
				throw (new Exception("Bad class"));
		}
	}

	@Override
	public String toString()
	{
		String ret = "";
		switch (password.getClass().getSimpleName())
		{
			case "Encoded":
				ret = "(password is encoded)";
				break;
			case "Decoded":
				ret = "(password is not encoded)";
				break;
			default:
				ret = "*** Bad password class";
		}
		return (ret);
	}

	public String getUnencoded() throws Exception
	{
		String ret = null;

		switch (password.getClass().getSimpleName())
		{
			case "Decoded":
				String pwDec = password.toString();
				if (pwDec.isEmpty())
					throw (new Exception("Decoded password is blank."));
				ret = pwDec;
				break;

			case "Encoded":
				String pwEnc = password.toString();
				if (pwEnc.isEmpty())
					throw (new Exception("Encoded password is blank."));
				ret = AsciiHelper.unobfuscate(pwEnc);
				break;

			default:
				break;
		}
		return (ret);
	}

	public String getEncoded() throws Exception
	{
		String ret = null;

		switch (password.getClass().getSimpleName())
		{
			case "Encoded":
				String pwEnc = password.toString();
				if (pwEnc.isEmpty())
					throw (new Exception("Encoded password is blank."));
				ret = pwEnc;
				break;

			case "Decoded":
				String pwDec = password.toString();
				if (pwDec.isEmpty())
					throw (new Exception("Decoded password is blank."));
				ret = AsciiHelper.obfuscate(pwDec);
				break;

			default:
				break;
		}
		return (ret);
	}

	/**
	 * No blank check is done here. A blank value is caught later, by commit or by the getters.
	 */
	public void putEncoded(String encPw)
	{
		password = new Encoded();
		((Encoded) password).password = encPw;
	}

	public void putDecoded(String decPw)
	{
		password = new Decoded();
		((Decoded) password).password = decPw;
	}
	public void readFromFile(File f) throws Exception
	{
		Serializer s = new Persister();
		s.read(this, f);
	}

	/**
	 * Missing parent directories are created before writing, and a failed mkdirs throws. A file
	 * with no parent skips this step.
	 */
	public void writeToFile(File f) throws Exception
	{
		File dir = f.getParentFile();
		if (dir != null && !dir.exists())
			if (!dir.mkdirs())
				throw (new Exception("Can't make directory: " + dir.getAbsolutePath()));
		Serializer s = new Persister();
		s.write(this, f);
	}
}
