/*
 * Lists the kinds of change that SceneNode.markDirty reacts to.
 */
package com.dranotec.bolt;

public enum ChangeType {
	LOCATION, ROTATION, SCALE, DEPTH, ALL
}
