package com.dranotec.star_reaction;

/** Key ordered by row, then by column. */
public final class SortKey implements Comparable {
	/** Public properties. */
	public int column;
	public int row;
	public int layer;
	public String tag;
	
	/** Simple constructor. */
	public SortKey(int column, int row, int layer) {
		this.column = column;
		this.row = row;
		this.layer = layer;
		this.tag = null;
	}
	
	/** Compares to given object. */
	@Override
	public int compareTo(Object arg) {
		int result = -1;
		
		SortKey key = (SortKey)arg;
		// Higher rows sort first. Within a row, lower columns sort first. Layer and tag take no
		// part in the order.
		if (this.row <= key.row) {
			if (this.row == key.row) {
				if (this.column >= key.column) {
					result = (this.column == key.column) ? 0 : 1;
				} else {
					result = -1;
				}
			} else {
				result = 1;
			}
		}
		
		return result;
	}
}
