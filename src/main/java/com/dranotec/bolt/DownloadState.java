package com.dranotec.bolt;

/**
 * States of file download progression.
 * */
public enum DownloadState
{
	/** Download did not start. */
	NONE,
	/** Download is running. */
	DOWNLOADING,
	/** Stopped because of an error. */
	ERROR,
	/** Download has finished. */
	FINISHED
}
