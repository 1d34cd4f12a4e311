/*
 * Turns tag text into a queue of string tokens that are read front to back. The first token
 * becomes the root tag, and closing tags are dropped. For every other opening tag, the string
 * TagSplitter returns is queued in its place, and tokenizer tokens are skipped until their
 * lengths, each plus one separator, cover it, so a nested block becomes one token. next and the
 * typed readers then consume the queue.
 */
package com.dranotec.bolt;

import com.dranotec.bolt.platform.Tokenizer;

import java.util.LinkedList;
import java.util.Queue;

public final class TagDataReader {
	
	private Queue tokens;
	private int readCount;
	private int charCount;
	private String rootTag;
	private static boolean debug = false;
	
	public TagDataReader(String data) {
		this.tokens = new LinkedList();
		this.readCount = 0;
		this.charCount = 0;
		// \r\n is replaced first so that a Windows line break becomes a single space; tabs, such
		// as TagDataWriter's indentation, are removed entirely.
		data = data.replace("\r\n", " ");
		data = data.replace("\n", " ");
		data = data.replace("\t", "");
		TagSplitter splitter = new TagSplitter(data);
		splitter.next(); //pull out opening tag
		Tokenizer tokenizer = new Tokenizer(data);
		String t = tokenizer.next();
		this.rootTag = t;
		int tokenizerOffset = this.rootTag.length()+1;
		while (tokenizer.hasMore()) {
			t = tokenizer.next();
			int newOffset = tokenizerOffset + (t.length() + 1);
			if (debug) System.out.println("reading "+t);
			boolean isTag=false;
			boolean isCloseTag=false;
			if (t.charAt(0) == '<') isTag=true;
			if (isTag && (t.charAt(1) == '/')) isCloseTag = true;
			if (debug) System.out.println("values set");
			if (isTag && !isCloseTag) {
				t = splitter.next();
				if (debug) System.out.println("found tag, new value is " + t);
				int toff = t.length() + tokenizerOffset;
				while (newOffset < toff) {
					newOffset += tokenizer.next().length() + 1;
				}
				if (debug) System.out.println("looking for " + (toff + 1));
				while (splitter.getOffset() < toff + 1) splitter.next(); //make sure data doesn't stay in splitter
			}
			tokenizerOffset = newOffset;
			if (!isCloseTag) this.tokens.add(t);
		}
	}
	
	public final boolean hasNext() {
		return this.tokens.size() != 0;
	}
	
	/**
	 * Returns an empty string once the queue is empty; nextInt and nextFloat turn that into 0, and
	 * nextBoolean into false.
	 */
	public final String next() {
		String s = "";
		if (this.hasNext()) {
			s = (String)this.tokens.remove();
			this.readCount ++;
			this.charCount += s.length();
		}
		return s;
	}
	
	public final int nextInt() {
		String s = this.next();
		if (s.equals("")) return 0;
		return Integer.parseInt(s);
	}
	
	public final float nextFloat() {
		String s = this.next();
		if (s.equals("")) return 0f;
		return Float.parseFloat(s);
	}
	
	public final boolean nextBoolean() {
		String s = this.next();
		return s.equals("true") || s.equals("True");
	}
	
	public final String getRootTag() {
		return this.rootTag;
	}
	
}
