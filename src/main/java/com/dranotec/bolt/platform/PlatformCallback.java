package com.dranotec.bolt.platform;

import java.util.ArrayList;

public abstract class PlatformCallback {
	
	/**
	 * Flushes the request queue.
	 */
	public abstract void flush();
	
	/**
	 * Adds a command to the request queue.
	 * 
	 * @param command	The command to add
	 */
	public abstract void sendCommand(Object[] command);
	
	/**
	 * Loads strings for the given file name.
	 * @param 	filename	Name of the file
	 * @return				The loaded strings
	 */
	public abstract String[] loadStrings(String filename);
	
	/**
	 * Retrieves a list of pending requests
	 * 
	 * @return		The pending requests
	 */
	public abstract ArrayList getPendingRequests();
}
