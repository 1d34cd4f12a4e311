/*
 * Builds tag text in a string buffer. openTag writes a tag line and pushes its name, writeValue
 * and writeKey write key lines, and closeTag pops the name and writes the closing line. Each line
 * is indented with one tab per open tag and ends with \r\n. Empty names, keys or values are logged
 * on desktop or in debug mode and posted as data_write_fail, but they are still written.
 */
package com.dranotec.bolt;

import java.util.Stack;

public final class TagDataWriter {

	private String buffer;
	private Stack tagStack;
	private static boolean debug = false;
	
	public TagDataWriter() {
		this.buffer = "";
		this.tagStack = new Stack();
	}
	
	public final void closeTag() {
		if (this.tagStack.size() == 0) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.logMessage("TagDataWriter: no tag to close");
			}
			Event.post(EventType.ERROR, "data_write_fail", GameError.fromKey("data_write_fail"));
		}
		// The indent is counted before the pop, at size minus one, so the closing line lines up
		// with its opening line. With nothing open, the error is posted and pop then throws
		// EmptyStackException.
		for (int i = 0; i < this.tagStack.size()-1; i++) this.buffer += "\t";
		this.buffer += "</"+this.tagStack.pop()+">\r\n";
	}
	
	public final void openTag(String tagName) {
		if (tagName.length() == 0) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.logMessage("TagDataWriter: Attempt to open zero-length tag.");
			}
			Event.post(EventType.ERROR, "data_write_fail", GameError.fromKey("data_write_fail"));
		}
		for (int i = 0; i < this.tagStack.size(); i++) this.buffer += "\t";
		this.buffer += "<"+tagName+">\r\n";
		this.tagStack.push(tagName);
	}
	
	public final void writeFloat(String key, float value) {
		this.writeValue(key, ""+value);
	}
	
	public final void writeInt(String key, int value) {
		this.writeValue(key, ""+value);
	}
	
	public final void writeValue(String key, String value) {
		if (key.length() == 0) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.logMessage("TagDataWriter: Attempt to write zero-length key.");
			}
			Event.post(EventType.ERROR, "data_write_fail", GameError.fromKey("data_write_fail"));
		}
		if (value.length() == 0) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.logMessage("TagDataWriter: Attempt to write zero-length value. (Key: "+key+")");
			}
			Event.post(EventType.ERROR, "data_write_fail", GameError.fromKey("data_write_fail"));
		}
		for (int i = 0; i < this.tagStack.size(); i++) this.buffer += "\t";
		this.buffer += key+" "+value+"\r\n";
	}
	
	public final void writeBoolean(String key, boolean value) {
		String val = ""+value;
		// Capitalises the first letter, so true is written as True, the form
		// TagDataReader.nextBoolean also accepts.
		val = val.substring(0, 1).toUpperCase() + val.substring(1);
		this.writeValue(key, val);
	}
	
	/**
	 * Cuts the final \r\n, then everything after the previous \n: a\r\nb\r\n becomes a\r\n, and a
	 * single line becomes empty. An empty buffer makes the first substring throw.
	 */
	public final void removeLastLine() {
		this.buffer = this.buffer.substring(0, this.buffer.length()-2);
		this.buffer = this.buffer.substring(0, this.buffer.lastIndexOf("\n")+1);
	}
	
	public final void writeKey(String key) {
		if (key.length() == 0) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.logMessage("TagDataWriter: Attempt to write single zero-length key.");
			}
			Event.post(EventType.ERROR, "data_write_fail", GameError.fromKey("data_write_fail"));
		}
		for (int i = 0; i < this.tagStack.size(); i++) this.buffer += "\t";
		this.buffer += key+"\r\n";
	}

	public final String getText() {
		return this.buffer;
	}
	
}
