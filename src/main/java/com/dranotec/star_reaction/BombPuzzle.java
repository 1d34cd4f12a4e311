/*
 * Wire-cutting sequence for one bomb: it builds count hidden WireCutPuzzle children with random
 * cut heights and arms them one at a time, starting with the last. Each "wire_defuse" fades that
 * wire out and arms the next lower one; after index 0 the bomb two levels up gets "defuse" with
 * whether every wire was defused. "start" and "stop" enable or disable the armed wire.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;

public final class BombPuzzle extends DrawableObject {

	private ArrayList<WireCutPuzzle> bombs;
	
	private int remaining;
	private int count;

	public BombPuzzle(int count) {
		super("bombpuzzle");

		this.count = count;
		
		BoltColor[] colors = new BoltColor[] {
				new BoltColor(1.0f, .25f, 1.0f, 1.0f),
				new BoltColor(0.25f, 0.25f, 1.0f, 1.0f),
				new BoltColor(0.25f, 1.0f, 0.25f, 1.0f),
				new BoltColor(1.0f, 1.0f, 0.25f, 1.0f),
				new BoltColor(1.0f, 0.65f, 0.2f, 1.0f),
				new BoltColor(1.0f, 0.25f, 0.25f, 1.0f)
		};
		
		bombs = new ArrayList<>();

		// Wires are armed from count-1 down to 0; e.g. count 3 arms 2, 1, then 0, and the next
		// defuse drops remaining to -1 and ends the puzzle.
		remaining = count-1;
		float cut_x = -860/2f;
		float cut_y;
		float cut_x2 = 860/2f;
		float cut_y2;
		float len;
		
		for (int i = 0; i < count; i++) {
			// Each wire spans 860 units across; its right end height is redrawn until it is at
			// least 200 away from the left end height.
			cut_y = 180 + MathUtil.randomBalanced() * 240;
			do {
				cut_y2 = 180 + MathUtil.randomBalanced() * 240;
			} while (Math.abs(cut_y2 - cut_y) < 200);
			len = MathUtil.distance(cut_x, cut_y, cut_x2, cut_y2);
			WireCutPuzzle wire = new WireCutPuzzle(len, cut_y, cut_y2);
			wire.name += "" + i;
			
			// Later wires get higher z values, 999 + i.
			wire.position.set(0, 0, i + 999);
			embed(wire);
			
			BoltColor color = colors[i % 6];
			
			wire.setData("color", color);
			
			// The full colour is kept as data, and the wire is shown at a tenth of its brightness;
			// it starts hidden and is stepped once at creation.
			wire.color.set(color.red * .1f, color.green * .1f, color.blue * .1f, 1);
			bombs.add(wire);
			wire.visible = false;
			wire.step(1);
		}
		
	}

	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.GAME) {
			if (e.message.equals("wire_defuse")) {
				WireCutPuzzle wire = (WireCutPuzzle) e.source;
				wire.color.tweenTo(wire.color.red, wire.color.green, wire.color.blue, 0, 2, Easing.CONSTANT);
				wire.color.tweenTo(0, 0, 0, 0, 2, Easing.CONSTANT);
				// Once the fade reaches its target colour, a local trigger sends the wire "kill".
				wire.addTrigger(new Trigger("kill", 
						new Event(wire, EventType.GAME, "reached_target_color"), 
						new Event(wire, EventType.GAME, "kill"),
								TriggerScope.LOCAL));
				remaining--;
				
				// Below zero means every wire has been handled. The bomb then gets "defuse" with
				// true only if every wire was cut correctly; otherwise the next lower wire is
				// armed.
				if (remaining < 0) {
					// Defuse complete
					boolean defused = true;
					for (WireCutPuzzle wire2 : bombs) {
						if (!wire2.defused)
							defused = false;
					}
					this.parent.getParent().handleMessage(new Event(this.parent.getParent(),
							EventType.GAME, "defuse", defused));
				} else
					bombs.get(remaining).enable();
				e.consume();
			} else if (e.message.equals("start")) {
				
				if (remaining >= 0)
					bombs.get(remaining).enable();
				e.consume();
			} else if (e.message.equals("stop")) {
				if (remaining >= 0)
					bombs.get(remaining).disable();
				e.consume();
			}
		}
		
		if (!e.isConsumed())
			super.handleMessage(e);
	};
	
	@Override
	public final void init() {
		if (initialized)
			return;
		super.init();
		
	}
	
	/**
	 * Only valid while a wire is armed (remaining at least 0).
	 */
	public final void disableCurrent() {
		bombs.get(remaining).handleMessage(new Event(null, EventType.GAME, "disable"));

	}
	
}
