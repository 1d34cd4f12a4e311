package com.dranotec.bolt.platform;

import java.util.ArrayList;

public abstract class Platform {
	
	/**
	 * Encodes binary data into a string.
	 * 
	 * @param data 	Binary data to encode
	 * 
	 * @return 		Encoded string
	 */
	public abstract String encode(byte[] data);
	
	/**
	 * Retrieves a list of pending requests
	 * 
	 * @return		The pending requests
	 */
	public abstract ArrayList getPendingRequests();
	
	/**
	 * Opens a URL in a browser.
	 * 
	 * @param url	The URL to open
	 */
	public abstract void openUrl(String url);
	
	/**
	 * Handles a platform command.
	 * 
	 * @param command	The command to handle
	 */
	public abstract void handleCommand(Object[] command);
	
	/**
	 * Decodes a string into binary data.
	 * 
	 * @param data 	String containing encoded data
	 * 
	 * @return 		Decoded binary data
	 */
	public abstract byte[] decode(String data);
	
	/**
	 * Loads strings for the given file name.
	 * @param 	filename	Name of the file
	 * @return				The loaded strings
	 */
	public abstract String[] loadStrings(String filename);
}
