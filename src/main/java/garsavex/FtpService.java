/*
 * Processes one service directory. It reads service_settings.txt, loads the password file named
 * after the server and username, and gets a connection from the static pool. It then runs each job
 * subdirectory under jobs. Each job is a directory of task files: the name picks upload, file
 * purge or folder purge, and the content is a local path that is mapped under the remote root. A
 * task file is deleted when its task succeeds, and a job is deleted once only its end_of_job
 * marker remained. doService must run first, because it sets settings and ftpHelper for the task
 * methods. Static sets limit each warning to once per directory, and a shared counter prints idle
 * dots.
 */
package garsavex;

import com.robcole.ftp.FtpHelper;
import com.robcole.lib.FileHelper;
import com.robcole.lib.Log;
import com.robcole.lib.ThreadHelper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * An object of this type should be instantiated for a particular directory
 * containing an FTP service specification. That directory is checked for
 * various files necessary to be processed as an FTP service.
 */
public class FtpService
{
	File srvcDir;
	File pswdDir;
	File jobsDir;
	FtpServiceSettings settings;
	FtpPassword password;
	/**
	 * Counts the dots printed on the current line, across all services. A newline is written at
	 * 120.
	 */
	static long dotCount = 0;
	/**
	 * The connection pool is shared by every instance. doService closes a connection only when its
	 * jobs directory is left empty.
	 */
	public static FtpConnections ftpConns = new FtpConnections();
	/**
	 * Holds directories already warned about, so that repeated polls print dots instead of
	 * repeating the message.
	 */
	static HashSet<File> srvcPrompted = new HashSet<>();
	static HashSet<File> connPrompted = new HashSet<>();

	/**
	 * Set by doService once a connection exists. The do* task methods dereference it.
	 */
	FtpHelper ftpHelper = null;

	public FtpService(File _srvcDir, File _pswdDir) throws Exception
	{
		srvcDir = _srvcDir;
		pswdDir = _pswdDir;

		jobsDir = new File(srvcDir + File.separator + "jobs");
	}

	/**
	 * Example: remote path "/site", localRootPath "C:\data", local "C:\data\img\a.png". The
	 * relative path is "img\a.png", which becomes "img/a.png", giving "/site/img/a.png". A local
	 * path outside the root gives ".." segments.
	 */
	private String computeRemotePath(String localPath)
	{
		String remoteRootPath = settings.ftpSettings.path;
		if (!remoteRootPath.endsWith("/"))
			remoteRootPath += "/";

		Path absPath = Paths.get(localPath);

		// Make the local path relative to the local root path
		Path rootPath = Paths.get(settings.localRootPath);
		Path relPath = rootPath.relativize(absPath);
		String remoteSubPath = relPath.toString();
		remoteSubPath = remoteSubPath.replace("\\", "/");

		String remoteFilePath = remoteRootPath + remoteSubPath;
		return (remoteFilePath);
	}

	/**
	 * The task file's bytes, decoded with the platform charset, are the local path. When offline,
	 * this returns false without touching the task.
	 */
	public boolean doUploadFile(File task)
	{
		if (!FtpHelper.assureOnline())
			return (false);

		Log.logVLn("\nDoing upload file (job task): " + task.getName());

		String localPath = new String(FileHelper.readFile(task));

		String remoteFilePath = computeRemotePath(localPath);

		boolean uploaded = ftpHelper.uploadFile(localPath, remoteFilePath);

		return (uploaded);
	}

	public boolean doPurgeFile(File task)
	{
		if (!FtpHelper.assureOnline())
			return (false);

		Log.logVLn("\nDoing purge file (job task): " + task.getName());

		String localPath = new String(FileHelper.readFile(task));

		String remoteFilePath = computeRemotePath(localPath);

		boolean deleted = ftpHelper.deleteRemoteFile(remoteFilePath);

		return (deleted);
	}

	/**
	 * Unlike the task methods, this takes a remote path directly.
	 */
	public boolean deleteRemoteTree(String remoteTreePath)
	{
		if (!FtpHelper.assureOnline())
			return (false);

		Log.logLn("Deleting remote tree: " + remoteTreePath);

		return (ftpHelper.deleteRemoteTree(remoteTreePath));
	}

	public boolean doPurgeFolder(File task)
	{
		if (!FtpHelper.assureOnline())
			return (false);

		Log.logVLn("\nDoing purge folder (job task): " + task.getName());

		String localPath = new String(FileHelper.readFile(task));

		String remoteTreePath = computeRemotePath(localPath);

		Log.logLn("Purging remote folder '" + remoteTreePath
				+ "' corresponding to '" + localPath + "'");

		boolean deleted = ftpHelper.deleteRemoteTree(remoteTreePath);

		return (deleted);
	}

	/**
	 * Lists the job again after its tasks ran. It returns true only if an end_of_job marker
	 * exists, every other file is gone, and the marker was deleted. A failed delete waits 500 ms
	 * and returns false, so the job is tried again on a later pass.
	 */
	private boolean _isJobDone(File job)
	{
		File eoj = null;
		ArrayList<File> tasksNotDone = new ArrayList<>();

		File[] tasks = job.listFiles();
		for (File task : tasks)
		{
			if (task.exists())
			{
				if (task.getName().contains("end_of_job"))
					eoj = task;
				else
					tasksNotDone.add(task);
			}
		}

		if (eoj == null)
		{
			return (false);
		} else
		{
			if (tasksNotDone.isEmpty())
			{
				boolean delEoj = eoj.delete();
				if (!delEoj)
				{
					Log.logLn("*** Unable to delete end-of-job task.");
					ThreadHelper.sleep(500);
					return (false);
				}
			}
			else
			{
				return (false);
			}
		}

		return (true);
	}

	/**
	 * Tasks run in directory listing order. A failed task keeps its file for the next pass.
	 * Returns true only when a marker was seen and _isJobDone confirms the job is finished.
	 */
	public boolean doJob(File job, FtpConnections.FtpConnection ftpConn)
	{
		if (!FtpHelper.assureOnline())
			return (false);

		Log.logLn("\nDoing job: " + job.getName());

		boolean endFlag = false;

		File[] tasks = job.listFiles();
		for (File task : tasks)
		{
			if (task.exists())
			{
				// The marker is checked first and matched by substring, so it wins over the other
				// keywords in a name.
				if (task.getName().contains("end_of_job"))
				{
					endFlag = true;
					continue;
				}

				// Keywords are tested in the order upload_file, purge_file, purge_folder, and the
				// first match wins.
				if (task.getName().contains("upload_file"))
				{
					boolean done = doUploadFile(task);
					if (done)
					{
						boolean deleted = task.delete();
						if (!deleted)
						{
							Log.logLn("Unable to delete task file: " + task.getAbsolutePath());
						}
					}
					continue;
				}

				if (task.getName().contains("purge_file"))
				{
					boolean done = doPurgeFile(task);
					if (done)
					{
						boolean deleted = task.delete();
						if (!deleted)
						{
							Log.logLn("Unable to delete task file: " + task.getAbsolutePath());
						}
					}
					continue;
				}

				if (task.getName().contains("purge_folder"))
				{
					boolean done = doPurgeFolder(task);
					if (done)
					{
						boolean deleted = task.delete();
						if (!deleted)
						{
							Log.logLn("Unable to delete task file: " + task.getAbsolutePath());
						}
					}
					continue;
				}

				// An unrecognized file is left in place, which keeps _isJobDone from reporting the
				// job as finished.
				Log.logLn("*** Unrecognized task file, name: " + task.getName());
			}
		}

		// Seeing the marker is not enough, because earlier tasks in this pass may have failed.
		if (endFlag)
		{
			//
			// Check whether job is really done
			//
			endFlag = _isJobDone(job);
		}

		return (endFlag);
	}

	/**
	 * Process a service (Load settings, check password file, then process jobs)
	 *
	 * @throws Exception
	 */
	public void doService() throws Exception
	{
		if (!FtpHelper.assureOnline())
			return;

		// A missing settings file is reported once, and later calls return silently.
		File sFile = new File(srvcDir + File.separator + "service_settings.txt");
		if (!sFile.exists())
		{
			if (!srvcPrompted.contains(srvcDir))
			{
				Log.logLn("\nService not configured (no service-settings file): " + srvcDir.getAbsolutePath());
				srvcPrompted.add(srvcDir);
			}
			return;
		}

		if (!jobsDir.exists())
		{
			if (!srvcPrompted.contains(srvcDir))
			{
				Log.logLn("\nService not configured (no jobs dir): " + srvcDir.getAbsolutePath());
				srvcPrompted.add(srvcDir);
			}
			return;
		}

		int nJobs = 0;
		if (jobsDir.isDirectory())
		{
			nJobs = jobsDir.list().length;
			// For an empty queue, the first call logs a message. Later calls print one dot each,
			// with a newline every 120 dots.
			if (nJobs == 0)
			{
				if (!srvcPrompted.contains(srvcDir))
				{
					Log.logLn("\nService's job queue is empty: " + srvcDir.getName());
					srvcPrompted.add(srvcDir);
					dotCount = 0;
				}
				else
				{
					Log.log(".");
					dotCount++;
					if (dotCount >= 120)
					{
						Log.log("\n");
						dotCount = 0;
					}
				}
				return;
			}
		} else
		{
			// A jobs path that is a plain file throws to the caller instead of being logged.
			throw (new Exception("Jobs directory is a file! - not good: " + jobsDir.getAbsolutePath()));
		}

		// Clearing the entry lets a later idle or misconfigured state be reported again.
		srvcPrompted.remove(srvcDir); // Remove prompted/complaint when service is active again.
		Log.logLn("\nProcessing " + nJobs + " job(s) for service: " + srvcDir.getName());
		settings = new FtpServiceSettings();
		settings.readFromFile(sFile);

		// Example: server "srv" and username "user1" give the file srv_user1.txt in pswdDir.
		File pFile = new File(pswdDir + File.separator + settings.ftpSettings.server + "_" + settings.ftpSettings.username + ".txt");
		if (!pFile.exists())
		{
			throw (new Exception("Password file is missing: " + pFile.getAbsolutePath()));
		}

		password = new FtpPassword();
		password.readFromFile(pFile);

		FtpConnections.FtpConnection ftpConn = ftpConns.getFtpConn(settings.ftpSettings, password);
		if (ftpConn != null)
		{
			// Create FtpHelper object with connected ftp engine
			ftpHelper = new FtpHelper(ftpConn.ftp);
			connPrompted.remove(srvcDir);

			// Assure connection has correct current remote directory, or change/create to it
			if (!ftpHelper.assureRemoteDir(settings.ftpSettings.path))
			{
				return;
			}
		}
		else
		{
			if (!connPrompted.contains(srvcDir))
			{
				Log.logLn("Unable to get connection.");
				connPrompted.add(srvcDir);
				dotCount = 0;
			}
			else
			{
				Log.log(".");
				dotCount++;
				if (dotCount >= 120)
				{
					Log.log("\n");
					dotCount = 0;
				}
			}
			return;
		}

		// 
		// We have service settings, password and ftp connection.
		// 
		try
		{
			assert (jobsDir != null);

			for (File job : jobsDir.listFiles())
			{
				// Each job has its own try, so one failing job does not stop the others.
				try
				{
					if (job.isDirectory())
					{
						boolean done = doJob(job, ftpConn);
						if (done) // That is, we did all tasks in this job
						{
							// File.delete removes a directory only when it is empty, which holds
							// after _isJobDone has deleted the marker.
							boolean deleted = job.delete();
							if (deleted)
							{
								Log.logLn("\nFinished job: " + job.getName());
							}
							else
							{
								Log.logLn("\n*** Unable to delete job dir: " + job.getAbsolutePath());
							}
						}
						else
						{
							Log.logLn("Job not finished: " + job.getName());
						}
					}
					else
					{
						Log.logLn("\n*** Unexpected file in jobs dir: " + job.getName());
					}
				}
				catch (Exception x)
				{
					Log.logLn("\n***Unable to process job file: " + job.getAbsolutePath());
				}
			}

			// Any entry still present keeps the connection open, including stray non-directory
			// files.
			ArrayList<File> realJobs = new ArrayList<>();
			for (File job : jobsDir.listFiles())
			{
				if (job.exists())
					realJobs.add(job);
			}

			if (realJobs.isEmpty())
			{
				ftpConns.close(ftpConn);
				Log.logVLn("Connection closed.");
			}
			else
			{
				Log.logLn("Connection remaining open - " + realJobs.size() + " job(s) aren't finished in " + jobsDir.getName());
				for (File job : realJobs)
				{
					Log.logLn(job.getName());
				}
			}
		}
		catch (Exception x)
		{
			Log.logLn("*** Error processing service (" + srvcDir.getName() + ") jobs - " + x);
		}
	}
}
