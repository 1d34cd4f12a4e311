package com.dranotec.bolt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * File download controller.
 * */
public final class DownloadThread extends Thread
{
	/** Download mode. */
	private DownloadMode mode;

	/** Content size in bytes. */
	private long totalSize;

	/** Local file. */
	private File file;

	/** Readable byte channel. */
	private ReadableByteChannel source;

	/** Save file stream. */
	private FileOutputStream output;

	/** Current download state. */
	private DownloadState state;

	/** Total bytes downloaded. */
	private long downloaded;

	/** Chunk size in bytes. */
	public long chunkSize;

	/** Was the download terminated already? */
	private boolean closed;

	/** Current chunk index. */
	private int chunkIndex;

	/**
	 * File download controller.
	 * @param mode Download mode.
	 * @param size Download size in bytes.
	 * @param file Stored download file.
	 * @param source Source channel to read from.
	 * @param output Output stream to store file.
	 * */
	public DownloadThread(DownloadMode mode, long size, File file, ReadableByteChannel source,
			FileOutputStream output)
	{
		this.mode = mode;
		this.totalSize = size;
		this.file = file;
		this.source = source;
		this.output = output;
		this.state = DownloadState.NONE;
		this.downloaded = 0;
		// Synchronous mode asks for the whole stream in one transfer; asynchronous mode moves
		// 104857 bytes per call, so 1 MB takes about ten chunks.
		this.chunkSize = Long.MAX_VALUE;
		this.closed = false;
		this.chunkIndex = 0;
		if (mode == DownloadMode.ASYNCHRONOUS)
		{
			// Download chunk in bytes.
			this.chunkSize = 104857;
		}
	}

	/**
	 * Close the file output stream and notify download reception.
	 * */
	private void complete()
	{
		this.closed = true;
		try
		{
			output.close();
		}
		catch (IOException e)
		{
			Logger.log(LogLevel.VERBOSE, "Failed to close file.");
		}
		try
		{
			source.close();
		}
		catch (IOException e)
		{
			Logger.log(LogLevel.VERBOSE, "Failed to close source.");
		}
		// Sent on both error and success.
		Event.dispatch(new Event(null, EventType.NETWORK, "download_complete", this));
	}

	/**
	 * Retrieve linked file.
	 * */
	public final File getFile()
	{
		return file;
	}

	/**
	 * Implements Thread, transfers the source into the file chunk by chunk.
	 * */
	@Override
	public final void run()
	{
		// Also exits on a rerun after complete(); in that case no event is sent.
		if (closed || file == null || source == null || output == null) return;
		while (true)
		{
			Logger.log(LogLevel.VERBOSE, "Downloading chunk " + chunkIndex);
			long incr = 0;
			try
			{
				// Writes at offset downloaded, so each call appends after the previous bytes.
				incr = output.getChannel().transferFrom(source, downloaded, chunkSize);
			}
			catch (IOException e)
			{
				Logger.log(LogLevel.MAJOR, "Download error at chunk " + chunkIndex +
						" for file " + file.getName());
				Logger.log(LogLevel.MAJOR, GameError.stackTraceToString(e));
				state = DownloadState.ERROR;
				complete();
				break;
			}
			downloaded += incr;
			incr += 0;
			// A size of -1 means unknown length: the download ends when a transfer returns no
			// bytes.
			if (totalSize != -1)
			{
				if (downloaded >= totalSize)
				{
					Logger.logMessage("DL finished A, " + downloaded + " / " + totalSize);
					state = DownloadState.FINISHED;
					complete();
					break;
				}
				if (incr <= 0)
				{
					Logger.log(LogLevel.MAJOR, "Download ended early for file " + file.getName() +
							", " + downloaded + " / " + totalSize);
					state = DownloadState.ERROR;
					complete();
					break;
				}
			}
			else if (incr <= 0)
			{
				Logger.logMessage("DL finished B, " + downloaded + " / " + totalSize);
				state = DownloadState.FINISHED;
				complete();
				break;
			}
			// Short transfers loop straight back; only a full chunk advances chunkIndex and raises
			// download_progress.
			if (incr < chunkSize)
			{
				continue;
			}
			if (mode == DownloadMode.SYNCHRONOUS)
				break;
			chunkIndex++;
			Event.dispatch(new Event(null, EventType.NETWORK, "download_progress", this));
		}
		chunkIndex++;
	}

	/**
	 * Start the download thread.
	 * */
	@Override
	public final void start()
	{
		// Only a NONE thread starts, so repeated start calls are ignored.
		if (state == DownloadState.NONE)
		{
			state = DownloadState.DOWNLOADING;
			super.start();
		}
	}
}
