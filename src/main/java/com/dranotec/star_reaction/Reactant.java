/*
 * Tracks one goal's progress toward a target; progress is the only publicly writable field. The
 * short constructor makes a hidden goal with target 1. The long one makes a visible goal with a
 * description, count and target.
 */
package com.dranotec.star_reaction;

public final class Reactant {
	private String label;
	private String description;
	private int index;
	private int count;
	public float progress;
	private float target;
	private boolean hidden;
	
	public Reactant(int index, String label) {
		this.index = index;
		this.label = label;
		this.hidden = true;
		this.target = 1;
		this.progress = 0;
	}
	
	public Reactant(int index, String label, String description, int count, int target) {
		this.index = index;
		this.label = label;
		this.description = description;
		this.count = count;
		this.target = target;
		this.progress = 0;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final int getCount() {
		return count;
	}
	
	public final float getTarget() {
		return target;
	}
	
	public final boolean isComplete() {
		// A goal is complete once progress reaches target: with target 4, a progress of 3 gives
		// 0.75, which is not complete.
		return progress / target >= 1;
	}
	
	public final boolean isHidden() {
		return hidden;
	}
}
