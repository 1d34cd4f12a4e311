/*
 * Animates a sprite from a list of texture frames and draws it through the shared
 * Engine.spriteBatch. A sprite is built by parse from tag text, by create from a texture or sprite
 * asset, or by copying another sprite; save writes the tag text that parse reads back, apart from
 * frame_data entries. advance moves a fractional frame index by elapsed time, wraps or stops at
 * the ends, and sends loop and frame events to the owner, optionally dispatching them as well;
 * play and stop send their own events. The draw methods keep per-frame texture, size, origin and
 * scale in fields that are refilled whenever currentFrameData is null or advance sees the whole
 * frame index change. draw, drawWithTransform and save read owner without a null check, so owner
 * must be set first.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class Sprite extends Copyable {
	
	/**
	 * One TextureHolder per frame, in play order: a single entry for a texture asset, otherwise
	 * filled by parse from frame_data entries or by copyInto.
	 */
	private List frames;
	public String name;
	/**
	 * currentFrame is fractional and its whole part is the frame index; frameDuration is the
	 * duration last looked up, and advance divides elapsed time by it.
	 */
	private float frameDuration, currentFrame;
	/**
	 * Durations run parallel to frames; the list is null for a sprite made from a single texture,
	 * which play reports and advance never reads because it stops at one frame.
	 */
	private List frameDurations;
	private Asset asset;
	/**
	 * Whole frame index that advance last filled the cached frame fields for.
	 */
	private int lastFrameIndex;
	/**
	 * Cached data for the drawn frame; null makes the next draw or drawWithTransform refill it
	 * from currentFrame.
	 */
	private TextureHolder currentFrameData;
	private Texture texture;
	private int frameWidth, frameHeight;
	/**
	 * Origin in zoomed pixels, half the frame size, except on an axis one pixel thick, following
	 * the same rule as drawAsset.
	 */
	private float originX, originY;
	/**
	 * Zoom applied per axis and overall; each drops to 1 for one-pixel-thick frames.
	 */
	float scaleX, scaleY, scale;
	/**
	 * Reused by drawWithTransform to hold the matrix translation without allocating on each draw.
	 */
	private Vector3 translation;
	public float playSpeed;
	private boolean playing;
	public boolean looping;
	public boolean broadcastEvents;
	public DrawableObject owner;
	public boolean advanceOnDraw;
	/**
	 * Maps a frame index to the list of event names fired when advance moves onto that frame; null
	 * until addFrameEvent.
	 */
	private HashMap frameEvents;
	
	/**
	 * A texture asset yields a one-frame sprite with null durations; any other asset, or none,
	 * yields empty lists for parse to fill. Playback starts stopped and looping, at frame 0, with
	 * speed 1.
	 */
	private Sprite(String name, Asset asset) {
		this.name = name;
		this.asset = asset;
		if (asset != null) {
			if (asset.getType() == AssetType.TEXTURE) {
				this.frames = new ArrayList();
				this.frames.add((TextureHolder)asset.getItem(0));
				this.frameDurations = null;
			} else {
				this.frames = new ArrayList();
				this.frameDurations = new ArrayList();
			}
		} else {
			this.frames = new ArrayList();
			this.frameDurations = new ArrayList();
		}
		this.currentFrame = 0;
		this.frameDuration = 1f;
		this.lastFrameIndex = 0;
		this.currentFrameData = null;
		this.texture = null;
		this.frameHeight = this.frameWidth = 0;
		this.originX = this.originY = 0;
		this.scaleX=this.scaleY=this.scale = 1;
		this.translation = new Vector3();
		this.playSpeed = 1;
		this.playing = false;
		this.looping = true;
		this.owner = null;
		this.advanceOnDraw = false;
		this.frameEvents = null;
		this.broadcastEvents = false;
	}
	
	/**
	 * Reads key/value tokens in order and applies each one to the sprite built so far. The sprite
	 * exists only after an asset or frame_data key, so name must come before them to be used, and
	 * the playback keys must come after one of them. Returns null if neither key appears.
	 */
	public static Sprite parse(String data) {
		TagDataReader reader = new TagDataReader(data);
		
		// A wrong root tag is reported, but parsing still goes on.
		if (!reader.getRootTag().equals("<Sprite>")) {
			GameError err = GameError.fromKey("data_cast_fail");
			err.addDetail(reader.getRootTag() + " =/= <Sprite>");
			Event.post(EventType.ERROR, "data_cast_fail", err);
		}
		
		Sprite ret = null;
		String name = "";
		
		// A token that matches no key is skipped on its own, so the value of an unknown key is
		// then tested as a key too.
		while (reader.hasNext()) {
			String curKey = reader.next();
			if (curKey.equals("name")) {
				name = reader.next();
				continue;
			} else if (curKey.equals("asset")) {
				// Replaces any sprite built earlier from frame_data entries.
				ret = Sprite.create(name, Asset.load(reader.next()));
				continue;
			} else if (curKey.equals("frame_data")) {
				if (ret == null) {
					ret = new Sprite(name, null);
				}
				// The value is a duration, an underscore, then a frame name: with name hero,
				// 0.25_idle adds a frame of duration 0.25 loaded from hero/idle.
				String data1 = reader.next();
				try {
					// Without an underscore, indexOf gives -1 and substring throws; that, a bad
					// number or a failed asset all land in the catch, which skips only this frame.
					float duration = Float.parseFloat(data1.substring(0, data1.indexOf("_")));
					String frameName = data1.substring(data1.indexOf("_")+1);
					Asset tmpAsset = Asset.load(name + "/" + frameName);
					if (tmpAsset.isFailed()) throw new Exception();
					ret.frames.add((TextureHolder)tmpAsset.getItem(0));
					ret.frameDurations.add(duration);
					// Before the first play, the current frame is the first, so its duration is known.
					if (ret.frameDurations.size() == 1) ret.frameDuration = duration;
				} catch (Exception e) {
					e.printStackTrace();
					Event.post(EventType.ERROR, "bad_frame_data", GameError.fromKey("bad_frame_data"));
				}
				continue;
			} else if (curKey.equals("is_playing")) {
				ret.playing = reader.nextBoolean();
				continue;
			} else if (curKey.equals("current_frame")) {
				ret.currentFrame = reader.nextFloat();
				continue;
			} else if (curKey.equals("is_looping")) {
				ret.looping = reader.nextBoolean();
				continue;
			} else if (curKey.equals("play_speed")) {
				ret.playSpeed = reader.nextFloat();
				continue;
			} else if (curKey.equals("advance_on_draw")) {
				ret.advanceOnDraw = reader.nextBoolean();
				continue;
			}
		}
		
		return ret;
		
	}
	
	/**
	 * A texture asset gives a new one-frame sprite, and a sprite asset gives a copy of the asset's
	 * first item renamed to name. A null asset or any other type is logged and yields null.
	 */
	public static Sprite create(String name, Asset asset) {
		if (asset != null) {
			if (asset.getType() == AssetType.TEXTURE) {
				return new Sprite(name, asset);
			} else if (asset.getType() == AssetType.SPRITE) {
				Sprite sprite = (Sprite)((Sprite)asset.getItem(0)).copyInto(null);
				sprite.name = name;
				return sprite;
			}
		}
		System.err.println("ATTEMPT TO CREATE SPRITE WITH NULL ASSET!");
		Logger.logMessage("ATTEMPT TO CREATE SPRITE WITH NULL ASSET! (Sprite name: "+name+")");
		return null;
	}
	
	/**
	 * Draws the asset's first TextureHolder centred on (x, y) without a Sprite instance, using the
	 * same origin and zoom rules that advance and draw cache.
	 */
	public static void drawAsset(Asset asset, float x, float y, float rotation, float scaleX, float scaleY, float originX, float originY, float[] color) {
		if (asset.isFailed()) {
			Logger.logMessage("Can't draw bad asset!");
			return;
		}
		TextureHolder holder = (TextureHolder)asset.getItem(0);
		Texture t = holder.getTexture();
		float zoom = DisplaySettings.zoom;
		int frameWidth = holder.getWidth();
		int frameHeight = holder.getHeight();
		// The origin is half the frame in zoomed pixels, but zoom is dropped on an axis only one
		// pixel thick. With zoom 2, a 32x1 texture ends with oX 16, oY 0.5 and scale 1, so it
		// draws at natural size.
		float oX = 0.5f * frameWidth * zoom;
		float oY = 0.5f * frameHeight * zoom;
		float sX = zoom;
		float sY = zoom;
		float scale = zoom;
		
		if (frameWidth == 1) {
			oX=0.5f;
			sX=1;
			scale=1;
			if (frameHeight != 1) oY/=zoom;
		}
		if (frameHeight == 1) {
			oY=0.5f;
			sY=1;
			scale=1;
			if (frameWidth != 1) oX/=zoom;
		}
		// color is read as RGBA, so it needs at least four entries; the tint stays set on the
		// batch after this call.
		Engine.spriteBatch.setColor(color[0], color[1], color[2], color[3]);

		// y is negated when placed, and the origin offset is divided by zoom so the centre lands
		// on (x, y); rotation is converted from radians to degrees and negated.
		float oriX = oX - originX;
		float oriY = oY - (-1 * originY);
		// A channel of -1 draws the whole texture; any other value passes the holder's channel,
		// depth, width and height as the source rectangle's x, y, width and height.
		if (holder.channel != -1)
			Engine.spriteBatch.draw(t, x - oriX/zoom, -y - oriY/zoom, (oX+originX)/sX, (oY-originY)/sY,
					frameWidth, frameHeight,
					scale * scaleX, scale * scaleY,
					-rotation * 180f/3.1415927f,
					holder.channel, holder.depth, holder.width, holder.height,
					false, false);
		else
			Engine.spriteBatch.draw(t, x - oriX/zoom, -y - oriY/zoom, (oX+originX)/sX, (oY-originY)/sY,
					frameWidth, frameHeight,
					scale * scaleX, scale * scaleY,
					-rotation * 180f/3.1415927f,
					0, 0, frameWidth, frameHeight,
					false, false);
	}
	
	public final Asset getAsset() {
		return asset;
	}
	
	/**
	 * Fills base, or a new sprite when base is null. Frames are the same TextureHolder objects in
	 * a new list. Durations and playback settings are copied, but frame events are not, and the
	 * frame cache is cleared so the copy's first draw reloads its frame.
	 */
	@Override
	public final Copyable copyInto(Copyable base) {
		Sprite ret = null;
		if (base == null) {
			ret = new Sprite(this.name, this.asset);
		} else {
			ret = (Sprite)base;
		}
		ret.asset = this.asset;
		ret.frames.clear();
		for (int i = 0; i < this.frames.size(); i++) {
			ret.frames.add(this.frames.get(i));
		}
		
		if (this.frameDurations == null) {
			ret.frameDurations = null;
		} else {
			if (ret.frameDurations == null) {
				ret.frameDurations = new ArrayList();
			}
			ret.frameDurations.clear();
			for (int i = 0; i < this.frameDurations.size(); i++) {
				ret.frameDurations.add(this.frameDurations.get(i));
			}
		}
		
		ret.playing = this.playing;
		ret.currentFrame = this.currentFrame;
		ret.frameDuration = this.frameDuration;
		ret.owner = null; //AVOID COPYING OWNER!
		ret.name = this.name;
		ret.looping = this.looping;
		ret.playSpeed = this.playSpeed;
		ret.advanceOnDraw = this.advanceOnDraw;
		ret.currentFrameData = null;
		ret.broadcastEvents = this.broadcastEvents;
		ret.frameEvents = null;
		
		return ret;
	}
	
	/**
	 * f is elapsed time, scaled by playSpeed and divided by the frame duration to give the number
	 * of frames moved: f 0.05, speed 1 and duration 0.1 give 0.5 frames. A negative playSpeed runs
	 * the animation backwards.
	 */
	public final void advance(float f) {
		if (this.frames == null) return;
		int frameCount = this.frames.size();
		// Nothing moves for a stopped sprite or one with a single frame, which is why
		// single-texture sprites never read their null durations.
		if (frameCount <= 1 || !this.playing) return;
		int currentFrame = (int)this.currentFrame;
		// d uses the stored duration; the next line then replaces it with the entry for the frame
		// that was current before this step.
		float d = f * this.playSpeed / this.frameDuration;
		if (playing) {
			// frameDurations needs an entry for every frame index here.
			this.frameDuration = (Float)this.frameDurations.get((int)this.currentFrame);
			this.currentFrame += d;
		}
		// This is a loop, not an if, so a large step wraps several times and sends one
		// animation_loop event per wrap. Without looping, the index clamps to the last frame and
		// stop ends playback, which also ends this loop.
		while (this.currentFrame >= frameCount) {
			if (this.looping) {
				this.currentFrame -= frameCount;
				if (this.owner != null) {
					Event e = new Event(this.owner, EventType.GAME, "animation_loop", this.name);
					this.owner.handleMessage(e);
					if (broadcastEvents) {
						Event.dispatch(e);
					}
				}
			}
			else {
				this.currentFrame = frameCount - 1;
				this.stop();
			}
		}
		// Backward play is handled the same way at the start: wrap up by frameCount, or clamp to 0
		// and stop.
		while (this.currentFrame < 0) {
			if (this.looping) {
				this.currentFrame += frameCount;
				if (this.owner != null) {
					Event e = new Event(this.owner, EventType.GAME, "animation_loop", this.name);
					this.owner.handleMessage(e);
					if (broadcastEvents) {
						Event.dispatch(e);
					}
				}
			}
			else {
				this.currentFrame = 0;
				this.stop();
			}
		}
		// Frame events fire only when the whole index rises, once for each index passed, including
		// the one landed on: going from 2.7 to 4.1 fires frames 3 and 4. A step that wraps to a
		// lower index fires none. owner must be set once any event is registered.
		if (this.frameEvents != null) {
			if ((int)this.currentFrame > currentFrame) {
				for (int i = currentFrame + 1; i <= (int)this.currentFrame; i++) {
					ArrayList aList = (ArrayList)this.frameEvents.get(i);
					if (aList != null) {
						Iterator it = aList.iterator();
						while (it.hasNext()) {
							String eName = (String)it.next();
							Event e = new Event(this.owner, EventType.GAME, "animation_frame_" + eName, this.name);
							this.owner.handleMessage(e);
							if (broadcastEvents) {
								Event.dispatch(e);
							}
						}
					}
				}
			}
		}
		// Refills the cached frame fields when the whole index changes, using the same one-pixel
		// axis rule as drawAsset.
		int cFrame = (int)this.currentFrame;
		if (cFrame != this.lastFrameIndex) {
			float zoom = DisplaySettings.zoom;
			this.lastFrameIndex = cFrame;
			this.currentFrameData = (TextureHolder)this.frames.get(cFrame);
			this.texture = this.currentFrameData.getTexture();
			this.frameWidth = this.currentFrameData.getWidth();
			this.frameHeight = this.currentFrameData.getHeight();
			this.originX = 0.5f * this.frameWidth * zoom;
			this.originY = 0.5f * this.frameHeight * zoom;
			this.scaleX = zoom;
			this.scaleY = zoom;
			this.scale = zoom;
			if (this.frameWidth == 1) {
				this.originX=0.5f;
				this.scaleX=1;
				this.scale=1;
				if (this.frameHeight != 1) this.originY/=zoom;
			}
			if (this.frameHeight == 1) {
				this.originY=0.5f;
				this.scaleY=1;
				this.scale=1;
				if (this.frameWidth != 1) this.originX/=zoom;
			}
		}		
	}
	
	/**
	 * Draws the current frame centred on (x, y). r is rotation in radians, sx and sy are extra
	 * scale, ox and oy shift the origin, and color is RGBA. owner must be non-null.
	 */
	public final void draw(float x, float y, float r, float sx, float sy, float ox, float oy, float[] color) {
		if (this.frames == null) return;
		float zoom = DisplaySettings.zoom;
		// Lazy refill for a cleared cache, such as after copyInto, stopAtFrame or an advanceOnDraw
		// step.
		if (this.currentFrameData == null) {
			this.currentFrameData = (TextureHolder)this.frames.get((int)this.currentFrame);
			this.texture = this.currentFrameData.getTexture();
			this.frameWidth = this.currentFrameData.getWidth();
			this.frameHeight = this.currentFrameData.getHeight();
			this.originX = 0.5f * this.frameWidth * zoom;
			this.originY = 0.5f * this.frameHeight * zoom;
			this.scaleX = zoom;
			this.scaleY = zoom;
			this.scale = zoom;
			if (this.frameWidth == 1) {
				this.originX=0.5f;
				this.scaleX=1;
				this.scale=1;
				if (this.frameHeight != 1) this.originY/=zoom;
			}
			if (this.frameHeight == 1) {
				this.originY=0.5f;
				this.scaleY=1;
				this.scale=1;
				if (this.frameWidth != 1) this.originX/=zoom;
			}
		}
		this.texture = this.currentFrameData.getTexture();
		Engine.spriteBatch.setColor(color[0], color[1], color[2], color[3]);

		float oX = originX - (ox);
		float oY = originY - (oy);
		// With zoom 2, a 16x16 frame and ox 0, originX is 16, so dX is x - 8; scaled by 2 about
		// the batch origin 16/2 = 8, the frame's centre lands on x.
		float dX = x - oX/zoom;
		float dY = -y - oY/zoom;
		// cachedDrawing truncates the position toward zero to whole pixels before the owner's
		// offset is added.
		if (owner.cachedDrawing) {
			dX = (int)dX;
			dY = (int)dY;
		}
		dX += this.owner.offsetX;
		dY += this.owner.offsetY;
		if (currentFrameData.channel != -1)
			Engine.spriteBatch.draw(this.texture, dX, dY, (originX+ox)/scaleX, (originY-oy)/scaleY,
					frameWidth, frameHeight,
					scale * sx, scale * sy,
					-r * 180f/3.1415927f,
					currentFrameData.channel, currentFrameData.depth, currentFrameData.width, currentFrameData.height,
					false, false);
		else
			Engine.spriteBatch.draw(this.texture, dX, dY, (originX+ox)/scaleX, (originY-oy)/scaleY,
					frameWidth, frameHeight,
					scale * sx, scale * sy,
					-r * 180f/3.1415927f,
					0, 0, frameWidth, frameHeight,
					false, false);
		// advanceOnDraw steps one whole frame per draw and wraps to 0, whether or not the sprite
		// is playing or looping, and sends no events; clearing the cache makes the next draw load
		// the new frame.
		if (!this.advanceOnDraw) return;
		this.currentFrameData = null;
		this.currentFrame += 1;
		if (this.currentFrame >= frames.size()) this.currentFrame = 0;
	}
	
	/**
	 * Jumps to frame i when it is in range and takes that frame's duration; an out-of-range i
	 * changes nothing, but animation_play is still sent. playing is left as is and the cache is
	 * not cleared, so a filled cache keeps showing the old frame until advance sees the index
	 * change.
	 */
	public final void playAnimation(int i) {
		if (i >= 0 && i < this.frames.size()) {
			this.currentFrame = i;
			if (this.frameDurations != null) this.frameDuration = (Float)this.frameDurations.get(i);
		}
		if (this.owner != null) {
			Event e = new Event(this.owner, EventType.GAME, "animation_play", this.name);
			this.owner.handleMessage(e);
			if (broadcastEvents) {
				Event.dispatch(e);
			}
		}
	}
	
	/**
	 * Registers an event name for a frame. Names stack per frame and fire in the order added, so
	 * adding the same name twice fires it twice.
	 */
	public final void addFrameEvent(int frame, String eventName) {
		if (this.frameEvents == null) {
			this.frameEvents = new HashMap();
		}
		ArrayList aList = (ArrayList)this.frameEvents.get(frame);
		if (aList == null) {
			aList = new ArrayList();
			this.frameEvents.put(frame, aList);
		}
		aList.add(eventName);
	}
	
	/**
	 * Sets the asset only when none is set yet; later calls are ignored.
	 */
	public final void setAsset(Asset asset) {
		if (this.asset == null) {
			this.asset = asset;
		}
	}
	
	/**
	 * Draws at the position held by history's current matrix, shifted back by the frame origin.
	 * The owner's world rotation and scale are applied unless ignoreScaleRotation is set. owner
	 * must be non-null.
	 */
	public final void drawWithTransform(StateHistory history, float[] color, float finalScale) {
		if (this.frames == null) return;
		float zoom = DisplaySettings.zoom;
		if (this.currentFrameData == null) {
			this.currentFrameData = (TextureHolder)this.frames.get((int)this.currentFrame);
			this.texture = this.currentFrameData.getTexture();
			this.frameWidth = this.currentFrameData.getWidth();
			this.frameHeight = this.currentFrameData.getHeight();
			this.originX = 0.5f * this.frameWidth * zoom;
			this.originY = 0.5f * this.frameHeight * zoom;
			this.scaleX = zoom;
			this.scaleY = zoom;
			this.scale = zoom;
			if (this.frameWidth == 1) {
				this.originX=0.5f;
				this.scaleX=1;
				this.scale=1;
				if (this.frameHeight != 1) this.originY/=zoom;
			}
			if (this.frameHeight == 1) {
				this.originY=0.5f;
				this.scaleY=1;
				this.scale=1;
				if (this.frameWidth != 1) this.originX/=zoom;
			}
		}
		this.texture = this.currentFrameData.getTexture();
		Engine.spriteBatch.setColor(color[0], color[1], color[2], color[3]);
		float rotZ = 0;
		float scaleX = 1;
		float scaleY = 1;
		
		if (!this.owner.ignoreScaleRotation) {
			rotZ = -1*this.owner.rotation.getWorldAngle();
			// The world angle is in radians; it is negated and converted to degrees for the batch.
			if (rotZ != 0) rotZ = rotZ * 57.295776f;
			float[] scaleVector = this.owner.scale.getWorldScale();
			scaleX = scaleVector[0];
			scaleY = scaleVector[1];
		}
		
		// finalScale divides the world scale, so a finalScale of 2 halves the drawn size.
		if (finalScale != 1) {
			scaleY /= finalScale;
			scaleX /= finalScale;
		}
		
		// The origin shift is applied to the current matrix and its translation read out before
		// history.restore() is called. The draw then uses origin 0,0 because the shift is already
		// in the position.
		history.current.matrix.translate(-this.originX, -this.originY, 0);
		history.current.matrix.getTranslation(this.translation);
		history.restore();
		
		// Same whole-pixel truncation and owner offset as draw.
		if (this.owner.cachedDrawing) {
			this.translation.x = (int)this.translation.x;
			this.translation.y = (int)this.translation.y;
		}
		
		this.translation.x += this.owner.offsetX;
		this.translation.y += this.owner.offsetY;
		
		if (currentFrameData.channel != -1)
			Engine.spriteBatch.draw(this.texture, this.translation.x, this.translation.y, 0, 0, currentFrameData.width, currentFrameData.height, scaleX * this.scale, scaleY * this.scale, rotZ, currentFrameData.channel, currentFrameData.depth, currentFrameData.width, currentFrameData.height, false, false);
		else
			Engine.spriteBatch.draw(this.texture, this.translation.x, this.translation.y, 0, 0, frameWidth, frameHeight, scaleX * this.scale, scaleY * this.scale, rotZ, 0, 0, frameWidth, frameHeight, false, false);
		// Same per-draw frame step as draw.
		if (!this.advanceOnDraw) return;
		this.currentFrameData = null;
		this.currentFrame += 1;
		if (this.currentFrame >= frames.size()) this.currentFrame = 0;
	}
	
	/**
	 * Writes the keys that parse reads, except frame_data, so frames come back only through the
	 * asset; owner and asset must be non-null.
	 */
	public final void save(TagDataWriter writer) {
		writer.openTag("Sprite");
		writer.writeValue("name", this.name);
		writer.writeValue("asset", this.asset.getName());
		// Owners tagged simple_serialize keep only name and asset, so a reloaded sprite starts
		// with default playback. Booleans are written as True or False, both of which nextBoolean
		// accepts.
		if (!this.owner.hasTag("simple_serialize")) {
			writer.writeBoolean("is_playing", this.playing);
			writer.writeFloat("current_frame", this.currentFrame);
			writer.writeBoolean("is_looping", this.looping);
			writer.writeFloat("play_speed", this.playSpeed);
			writer.writeBoolean("advance_on_draw", this.advanceOnDraw);
		}
		writer.closeTag();
	}
	
	/**
	 * Width of the current frame in zoomed pixels, except that a frame one pixel high has its
	 * width divided by zoom: with zoom 2, a 16x16 frame gives 32 and a 32x1 frame gives 16.
	 */
	public final int getWidth() {
		TextureHolder tex = (TextureHolder)this.frames.get((int)Math.floor(this.currentFrame));
		int w = tex.getWidth();
		if (tex.getHeight() == 1 && w != 1) {
			return (int)(w / DisplaySettings.zoom);
		}
		return (int)(w * DisplaySettings.zoom);
	}
	
	/**
	 * Moves to frame i when it is in range and clears the cache so the next draw shows it;
	 * frameDuration is not updated. Playback stops and animation_stop is sent even for an
	 * out-of-range i.
	 */
	public final void stopAtFrame(int i) {
		if (i >= 0 && i < this.frames.size()) {
			this.currentFrame = i;
			this.currentFrameData = null;
		}
		this.playing = false;
		if (this.owner != null) {
			Event e = new Event(this.owner, EventType.GAME, "animation_stop", this.name);
			this.owner.handleMessage(e);
			if (broadcastEvents) {
				Event.dispatch(e);
			}
		}
	}
	
	/**
	 * Mirror of getWidth: a frame one pixel wide has its height divided by zoom.
	 */
	public final int getHeight() {
		TextureHolder tex = (TextureHolder)this.frames.get((int)Math.floor(this.currentFrame));
		int w = tex.getWidth();
		int h = tex.getHeight();
		if (w == 1 && h != 1) {
			return (int)(h / DisplaySettings.zoom);
		}
		return (int)(h * DisplaySettings.zoom);
	}
	
	/**
	 * Whole part of the fractional index, so a currentFrame of 2.9 gives 2.
	 */
	public final int getCurrentFrameIndex() {
		return (int)this.currentFrame;
	}
	
	/**
	 * Duration of the current frame, in the time units advance() takes.
	 */
	public final float getFrameDuration() {
		return this.frameDuration;
	}

	/**
	 * Frames shown per second at the current frame's duration and the play speed.
	 */
	public final float getFrameRate() {
		return this.playSpeed / this.frameDuration;
	}
	
	@Override
	public final Copyable createCopy() {
		return this.copyInto(null);
	}
	
	public final boolean isPlaying() {
		return this.playing;
	}
	
	/**
	 * True once a non-looping animation has run to its last frame and stopped. A looping one
	 * never finishes.
	 */
	public final boolean isFinished() {
		// With four frames, this holds once the index reaches 3, where advance clamps it before
		// stopping.
		return !this.looping && !this.playing && this.frames != null && (int)this.currentFrame >= this.frames.size() - 1;
	}
	
	/**
	 * Sets playing and sends animation_play. An index at or past the frame count is brought back
	 * by one frame count only, so 5.5 with four frames becomes 1.5. A single-texture sprite has
	 * null durations and only prints a diagnostic.
	 */
	public final void play() {
		this.playing = true;
		if (this.currentFrame >= this.frames.size()) {
			this.currentFrame -= this.frames.size();
		}
		if (this.frameDurations == null) {
			System.err.println("PLAY ON "+this.asset.getName());
		} else if ((int)this.currentFrame < this.frameDurations.size()) {
			this.frameDuration = (Float)this.frameDurations.get((int)this.currentFrame);
		}
		if (this.owner != null) {
			Event e = new Event(this.owner, EventType.GAME, "animation_play", this.name);
			this.owner.handleMessage(e);
			if (broadcastEvents) {
				Event.dispatch(e);
			}
		}
	}
	
	/**
	 * Clears playing and sends animation_stop to the owner, also dispatching it when
	 * broadcastEvents is set; advance calls this when a non-looping animation reaches an end.
	 */
	public final void stop() {
		this.playing = false;
		if (this.owner != null) {
			Event e = new Event(this.owner, EventType.GAME, "animation_stop", this.name);
			this.owner.handleMessage(e);
			if (broadcastEvents) {
				Event.dispatch(e);
			}
		}
	}
	
}
