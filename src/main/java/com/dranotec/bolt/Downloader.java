package com.dranotec.bolt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/** Contains methods to start downloads on DownloadThreads.
 * 
 * @see DownloadThread */
public final class Downloader {
	/** Sets up a download of the resource at address into the file at filepath, replacing any existing file.
	 * 
	 * @param mode
	 *            With DownloadMode.SYNCHRONOUS the download is run before this method returns.
	 * @return The DownloadThread for the download, a failed one if the download could not be set up, or null if the
	 *         address is not a valid URL.
	 * @see DownloadThread
	 * @see DownloadMode
	 * @see #downloadTemp(String, String, String, DownloadMode) downloadTemp */
	public static DownloadThread download(final String address, final String filepath, final DownloadMode mode)
	{
		// Attempt to form the specified URL.
		URL url;
		try
		{
			Logger.log(LogLevel.VERBOSE, "Forming URL");
			// An invalid address returns null rather than a failed DownloadThread, so callers have
			// to handle both outcomes.
			url = new URL(address);
		}
		catch (final MalformedURLException exc)
		{
			// For a number of possible reasons, the URL isn't valid. We can't download the resource.
			Logger.log(LogLevel.MAJOR, "Malformed URL while downloading file.");
			return null;
		}

		// Try to establish a connection and download the specified file to the specified path.
		DownloadThread threadID;
		try
		{
			Logger.log(LogLevel.VERBOSE, "Opening connection");
			final URLConnection urlConnection = url.openConnection();
			final long fileSize;
			Logger.log(LogLevel.VERBOSE, "Getting size");
			// getContentLengthLong exists only from Java 7. getContentLength returns -1 for
			// lengths above Integer.MAX_VALUE. Either way, -1 means the size is unknown and is
			// passed on to the thread unchanged.
			if (Engine.javaVersion >= 1.7)
			{
				fileSize = urlConnection.getContentLengthLong();
			}
			else if (Engine.javaVersion >= 1.5)
			{
				fileSize = urlConnection.getContentLength();
			}
			else
			{
				fileSize = -1;
			}
			Logger.log(LogLevel.VERBOSE, "Size: " + fileSize);
			// Get a channel to the specified url and open a file for writing.
			Logger.log(LogLevel.VERBOSE, "Creating file");
			final File downloadFile = new File(filepath);
			// The old file is deleted before the input stream is opened, so if the connection then
			// fails, nothing is left at filepath.
			if (downloadFile.exists())
			{
				downloadFile.delete();
			}
			Logger.log(LogLevel.VERBOSE, "Setting up for download");
			// The channel and the file stream are only opened here; DownloadThread receives both
			// and does the transfer.
			final ReadableByteChannel webChannel = Channels.newChannel(urlConnection.getInputStream());
			final FileOutputStream writerStream;
			try
			{
				writerStream = new FileOutputStream(downloadFile);
			}
			catch (final Exception exc)
			{
				webChannel.close();
				throw exc;
			}
			// Hand off to a thread to perform the download itself.
			threadID = new DownloadThread(mode, fileSize, downloadFile, webChannel, writerStream);
			if (mode == DownloadMode.SYNCHRONOUS)
			{
				// run() is called directly, not start(), so a synchronous transfer happens on the
				// calling thread.
				threadID.run();
			}
		}
		catch (final Exception exc)
		{
			// The download has failed. Log it and return a failed thread ID.
			final StringWriter writer = new StringWriter();
			exc.printStackTrace(new PrintWriter(writer));
			Logger.log(LogLevel.MAJOR, "Exception while downloading file:");
			Logger.log(LogLevel.MAJOR, writer.toString());
			// A failed download is a DownloadThread with size -1 and a null file, channel and
			// stream.
			threadID = new DownloadThread(mode, -1, null, null, null);
		}
		return threadID;
	}

	/** Sets up a download of the resource at address into a new temporary file named with prefix and suffix.
	 * 
	 * @param mode
	 *            With DownloadMode.SYNCHRONOUS the download is run before this method returns.
	 * @return The DownloadThread for the download, a failed one if the download could not be set up, or null if the
	 *         address is not a valid URL.
	 * @see DownloadThread
	 * @see DownloadMode
	 * @see #download(String, String, DownloadMode) download */
	public static DownloadThread downloadTemp(final String address, final String prefix, final String suffix, final DownloadMode mode)
	{
		// Attempt to form the specified URL.
		URL url;
		try
		{
			Logger.log(LogLevel.VERBOSE, "Forming URL");
			url = new URL(address);
		}
		catch (final MalformedURLException exc)
		{
			// For a number of possible reasons, the URL isn't valid. We can't download the resource.
			Logger.log(LogLevel.MAJOR, "Malformed URL while downloading temp file.");
			return null;
		}

		// Try to establish a connection and download the resource to a temporary file.
		DownloadThread threadID;
		try
		{
			Logger.log(LogLevel.VERBOSE, "Opening connection");
			final URLConnection urlConnection = url.openConnection();
			final long fileSize;
			Logger.log(LogLevel.VERBOSE, "Getting size");
			// Same version check as in download(); -1 passes on an unknown size.
			if (Engine.javaVersion >= 1.7)
			{
				fileSize = urlConnection.getContentLengthLong();
			}
			else if (Engine.javaVersion >= 1.5)
			{
				fileSize = urlConnection.getContentLength();
			}
			else
			{
				fileSize = -1;
			}
			Logger.log(LogLevel.VERBOSE, "Size: " + fileSize);
			// Get a channel to the specified url and open a file for writing.
			Logger.log(LogLevel.VERBOSE, "Creating temp file");
			// The file is created in the default temporary directory. A prefix shorter than three
			// characters makes createTempFile throw, and the catch below turns that into a failed
			// thread.
			final File downloadFile = File.createTempFile(prefix, suffix);
			Logger.log(LogLevel.VERBOSE, "Setting up for download");
			final ReadableByteChannel webChannel = Channels.newChannel(urlConnection.getInputStream());
			final FileOutputStream writerStream;
			try
			{
				writerStream = new FileOutputStream(downloadFile);
			}
			catch (final Exception exc)
			{
				webChannel.close();
				throw exc;
			}
			// Hand off to a thread to perform the download itself.
			threadID = new DownloadThread(mode, fileSize, downloadFile, webChannel, writerStream);
			if (mode == DownloadMode.SYNCHRONOUS)
			{
				threadID.run();
			}
		}
		catch (final Exception exc)
		{
			// The download has failed. Log it and return a failed thread ID.
			final StringWriter writer = new StringWriter();
			exc.printStackTrace(new PrintWriter(writer));
			Logger.log(LogLevel.MAJOR, "Exception while downloading temp file:");
			Logger.log(LogLevel.MAJOR, writer.toString());
			threadID = new DownloadThread(mode, -1, null, null, null);
		}

		return threadID;
	}

}
