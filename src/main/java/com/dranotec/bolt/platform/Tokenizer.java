package com.dranotec.bolt.platform;

import java.util.LinkedList;

/**
 * Tool for splitting up a String into a LinkedList of its component tokens.
 */
public final class Tokenizer {
	private String source;
	private String delimiter;
	private int tokenCount;
	private int consumedLength;
	private LinkedList tokens;
	
	/**
	 * Constructor
	 * 
	 * @param source	A string to parse
	 */
	public Tokenizer(String source) {
		this.source = source;
		this.delimiter = " ";
		this.tokenCount = 0;
		this.consumedLength = 0;
		this.tokens = new LinkedList();
		
		tokenize();
	}
	
	/**
	 * Constructor (long)
	 * 
	 * @param source		A string to parse
	 * @param delimiter		Token delimiter
	 */
	public Tokenizer(String source, String delimiter) {
		this.source = source;
		this.delimiter = delimiter;
		this.tokenCount = 0;
		this.consumedLength = 0;
		this.tokens = new LinkedList();
		
		tokenize();
	}
	
	/** 
	 * Tokenizes the source string.
	 */
	private void tokenize() {
		tokens.clear();
		int finger, nextMatch;
		finger = 0;
		
		while (finger < source.length()) {
			nextMatch = source.indexOf(delimiter, finger);
			
			if (nextMatch == -1) {
				nextMatch = source.length();
				
			}
			
			String token = source.substring(finger, nextMatch);
			
			if (!token.equals("")) {
				tokens.add(token);
			}
			
			finger = nextMatch + delimiter.length();
		}
		
		if (tokenCount != 0) {
			// Need to update positions
			int len = consumedLength;
			tokenCount = 0;
			consumedLength = 0;
			
			while (consumedLength < len && hasMore()) {
				next();
			}
		}
	}
	
	/**
	 * Sets the token delimiter.
	 * 
	 * @param delimiter	The new token delimiter to use
	 */
	public final void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
		tokenize();
	}
	
	/**
	 * Checks to see if there are any remaining tokens in the current string.
	 * 
	 * @return	True if there are unconsumed tokens, otherwise false
	 */
	public final boolean hasMore() {
		return (tokens.size() != 0);
	}
	
	/**
	 * Returns the next token.
	 * 
	 * @return	The next token, "" if no tokens are available
	 */
	public final String next() {
		if (hasMore()) {
			String token = (String)tokens.poll();
			tokenCount++;
			consumedLength += (token.length() + delimiter.length());
			return token;
		}
		
		return "";
	}
	
	/**
	 * Returns the next token as an integer
	 * 
	 * @return	The next token as an integer, 0 if no more tokens
	 */
	public final int nextInt() {
		String token = next();
		
		if (token.equals("")) {
			return 0;
		}
		
		return Integer.parseInt(token);
	}
	
	/**
	 * Returns the next token as a float
	 * 
	 * @return	The next token as a float, 0 if no more tokens
	 */
	public final float nextFloat() {
		String token = next();
		
		if (token.equals("")) {
			return 0;
		}
		
		return Float.parseFloat(token);
	}
}
