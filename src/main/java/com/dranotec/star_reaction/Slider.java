package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.TagDataReader;

/**
 * Horizontal slider. The knob's x in [-250, 250] maps to a value in [0, 1].
 */
public final class Slider extends DrawableObject {
	/** Private properties. */
	private ToggleButton knob;
	private float value;
	
	/** Simple constructor. */
	private Slider(String name) {
		super(name);
		
		// Set data.
		this.value = 0.5f;
		
		// Load base data.
		this.link(Asset.load("dat/slider"));
	}
	
	/** Parses tag data and returns the result as a new Slider object. */
	public static Slider parse(String data) {
		// Cast to reader and verify tag.
		TagDataReader reader = new TagDataReader(data);
		if (!reader.getRootTag().equals("<Slider>")) {
			GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(reader.getRootTag() + " =/= <Slider>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}
		
		// Create the object to parse into.
		Slider slider = new Slider("slider");
		
		// Parse tag data.
		String key;
		while (reader.hasNext()) {
			key = reader.next();
			if (key.equals("base")) {
				DrawableObject.fromData(reader.next(), slider);
			} else if (key.equals("deserialize_action")) {
				slider.addAction("<Slider>", reader.next());
			}
		}
		
		return slider;
	}
	
	/** Creates a new Slider, copying all data into it. */
	@Override
	public Copyable createCopy() {
		return this.copyInto(new Slider(this.name));
	}
	
	/** Copies the object's data into the given empty object. */
	@Override
	public Copyable copyInto(Copyable data) {
		// Create a blank object if one wasn't passed.
		if (data == null) {
			data = new Slider(new String(this.name));
		}
		Slider slider = (Slider)data;
		
		super.copyInto(data);
		return slider;
	}
	
	// ----------
	// INHERITED
	// ----------
	
	/** Responds to events. */
	@Override
	public void handleMessage(Event event) {
		// Knob dragged.
		if (event.type == EventType.GUI && event.source == this.knob && event.message.equals("drag")) {
			event.consume();
			
			// Determine value.
			this.value = (this.knob.position.getX() + 250) / 500;
			
			// Notify parent.
			if (this.parent != null) {
				this.parent.handleMessage(new Event(this, EventType.GUI, "change", this.value));
			} else {
				Event.dispatch(new Event(this, EventType.GUI, "change", this.value));
			}
		}
		
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}
	
	/** Initializes the object. */
	@Override
	public void init() {
		// Initialize children, etc. first.
		super.init();
		
		// Locate knob.
		this.knob = (ToggleButton)this.findEmbedded("button");
		((ButtonNode)this.knob.getChild("CButton")).draggable = true;
		// Limiting y to 0 keeps the drag horizontal.
		this.knob.position.xLimit = Limit.obtain(-250, 250);
		this.knob.position.yLimit = Limit.obtain(0, 0);
	}
	
	/** Sets the knob to the given position. */
	public void setValue(float value) {
		// The knob is set only in init, so this must run after init. The value is stored as given,
		// for example 0.5 puts the knob at x 0.
		this.value = value;
		this.knob.position.set(value * 500 - 250, 0);
	}
	
	/** Returns the slider's value, or where the knob currently is. */
	public float getValue() {
		// Updated only by a drag or by setValue.
		return this.value;
	}
}
