package com.dranotec.bolt;

/**
 * Types of file downloading.
 * */
public enum DownloadMode
{
	/** Synchronous download. */
	SYNCHRONOUS,
	/** Asynchronous download. */
	ASYNCHRONOUS
}
