package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoundingBoxNode;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.HitType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.Location;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.ResponseTarget;
import com.dranotec.bolt.Shape;
import com.dranotec.bolt.ShapeType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TransferMode;

public abstract class BoardObject extends DrawableObject {

	protected int		upLimit		= 1;
	protected int		downLimit	= 1;
	protected int		leftLimit	= 1;
	protected int		rightLimit	= 1;
	protected int		baseUpLimit	= 1;
	protected int		baseDownLimit	= 1;
	protected int		baseLeftLimit	= 1;
	protected int		baseRightLimit	= 1;
	
	public static boolean freeSwap = false;

	protected final float		fallSpeed	= 8.0f;
	protected ObjectType		type2;
	public int	column;
	public int	row;
	protected ObjectState	state;
	public ButtonNode	behavior;
	
	public Location anchorPoint;
	public boolean selected;

	public boolean		finished		= false;
	public boolean		locked			= false;
	public boolean		cleared			= false;
	private boolean		lockX;
	private boolean		lockY;
	private BoardObject	swapPartner;
	private long		createdTime		= System.nanoTime();
	public int			bounceCount		= 0;
	private static float	lastSoundTime	= -1;
	private float	volume;
	
	protected BoardObject(String name) {
		super(name);
		state = ObjectState.FALLING;
		standalone = true;
		volume = 1f + MathUtil.randomBalanced() * 0.075f;
		
	}

	/**
	 * Codes 0-5 map to coloured stars by ObjectType ordinal, and 6 is a rock. 10-13 are bombs that
	 * cannot be dragged in endless mode, 14 is an hourglass, 15 colourless and 101 the tutorial
	 * piece. -1 means an empty cell. Any other code is logged and yields null.
	 */
	public static BoardObject create(int i) {
		BoardObject obj = null;
		boolean embedded = true;
		boolean draggable = true;

		if (i == -1) {
			return null;
		} else if (i >= 0 && i < 6) {
			obj = new Star(ObjectType.values()[i]);
		} else if (i == 6) {
			obj = new RockStar();
			embedded = false;
		} else if (i == 7 || i >= 700) {
			// 700 and above wrap the base type (last two digits) in ice, 800 and above also tint it
			if (i >= 700) {
				int baseType = i;
				while (baseType >= 100)
					baseType -= 100;
				obj = BoardObject.create(baseType);
			}
			final IceBlockPiece piece = new IceBlockPiece(obj);
			if (i >= 800) {
				piece.color.set(210, 170, 255, 1);
				piece.frozen3 = true;
			}
			return piece;
		} else if (i == 10) {
			obj = new BombStar(ObjectType.BOMB1);
			draggable = GameController.gameMode != GameMode.ENDLESS;
		} else if (i == 11) {
			obj = new BombStar(ObjectType.BOMB1);
			draggable = GameController.gameMode != GameMode.ENDLESS;
		} else if (i == 12) {
			obj = new BombStar(ObjectType.BOMB2);
			draggable = GameController.gameMode != GameMode.ENDLESS;
		} else if (i == 13) {
			obj = new BombStar(ObjectType.BOMB3);
			draggable = GameController.gameMode != GameMode.ENDLESS;
		} else if (i == 14) {
			obj = new HourglassPiece();
		} else if (i == 15) {
			obj = new Star(ObjectType.COLORLESS);
		} else if (i == 101) {
			obj = new TutorialObject();
			embedded = false;
		}

		if (obj == null)
			Logger.log(LogLevel.MAJOR, "INVALID BOARD OBJECT TYPE: " + i);
		else if (embedded) {
			ButtonNode button = ButtonNode.createDefault();
			button.draggable = draggable;
			obj.behavior = button;
			obj.attach(button);

			// The circular hit area is 118 across, one board cell, so it covers exactly the star's
			// slot.
			BoundingBoxNode bounds = new BoundingBoxNode("button_bounding_box");
			Shape shape2 = Shape.create(ShapeType.CIRCLE);
			shape2.size.setXY(118, 118);
			bounds.setShape(shape2);
			obj.attach(bounds);
		}

		return obj;
	}

	public final long getCreatedTime() {
		return createdTime;
	}

	public final void setFalling() {
		this.state = ObjectState.FALLING;
	}

	public final void setEffect() {
		this.state = ObjectState.EFFECT;
	}

	public final void setRest() {
		this.state = ObjectState.REST;
	}

	/**
	 * Keeps a dragged piece near its anchor. With no axis locked, it is pulled back inside a 39.33
	 * px radius. A locked axis is snapped to the anchor. Each direction is then clamped to its
	 * limit times 118 px.
	 */
	public final void constrainToAnchor() {
		if (anchorPoint != null) {
			if (!lockX && !lockY) {
				HitType type2 = HitType.POINT;

				DrawableObject object = this;
				DrawableObject other = null;
				HitType hit = type2;
				Location location = anchorPoint;
				TransferMode transfer = TransferMode.PULL;
				ResponseTarget response = ResponseTarget.FIRST;
				ResponseTarget link = ResponseTarget.NONE;
				
				if (object != null && hit != HitType.OBJECT) {
					float combinedRadius = 39.333332f;

					float distance;
					if (hit == HitType.OBJECT) {
						distance = MathUtil.distance(transform.getPosX(), transform.getPosY(), other.transform.getPosX(), other.transform.getPosY());
					} else {
						distance = MathUtil.distance(transform.getPosX(), transform.getPosY(), location.getPosX(), location.getPosY());
					}
					// Guards the division in the correction below when the piece sits exactly on
					// the anchor.
					if (distance == 0) {
						distance = 1;
					}

					
					int flag = 0;
					float multiplier = 0;

					if (transfer == TransferMode.PUSH) {
						if (distance < combinedRadius) {
							flag = 1;
						}
						multiplier = 1;
					} else if (transfer == TransferMode.PULL) {
						if (distance > combinedRadius) {
							flag = 1;
						}
						multiplier = 1;
					} else if (transfer == TransferMode.EXACT) {
						flag = 1;
						multiplier = 1;
					}

					if (flag != 0) {
						float dx = 0, dy = 0;

						if (hit == HitType.OBJECT) {
							dx = transform.getPosX() - other.transform.getPosX();
							dy = transform.getPosY() - other.transform.getPosY();
						} else {
							dx = (transform.getPosX()) - location.getPosX();
							dy = (transform.getPosY()) - location.getPosY();
						}

						// This scales the offset so the piece lands on the radius. For example,
						// with dx 30, dy 40 and distance 50, correction is (50 - 39.33) / 50 ≈
						// 0.213. The shift is then about (-6.4, -8.5), leaving it 39.33 px away.
						float correction = 1f * (distance - combinedRadius) / distance;
						float result_x = 1 * dx * correction;
						float result_y = 1 * dy * correction;
						
						result_x *= multiplier;
						result_y *= multiplier;

						if (link == ResponseTarget.FIRST || link == ResponseTarget.BOTH) {
							// Offsets that round to zero pixels are ignored, which avoids jitter
							// at the boundary.
							if (Math.abs(Math.round(result_x)) != 0) {
								transform.motion.addVelocity(result_x * -0.1f, 0);
								if (link == ResponseTarget.BOTH)
									other.transform.motion.addVelocity(result_x * 0.1f, 0);
								else
									transform.motion.addVelocity(result_x * -0.1f, 0);
							}

							if (Math.abs(Math.round(result_y)) != 0) {
								transform.motion.addVelocity(0, result_y * -0.1f);
								if (link == ResponseTarget.BOTH)
									other.transform.motion.addVelocity(0, result_y * 0.1f);
								else
									transform.motion.addVelocity(0, result_y * -0.1f);
							}

						} else {
							if (Math.abs(Math.round(result_x)) != 0) {
								
								if (response == ResponseTarget.BOTH) {
									transform.translate(-result_x / 2f, 0, 0);
									other.transform.translate(result_x / 2f, 0, 0);
								} else if (response == ResponseTarget.FIRST)
									transform.translate(-result_x, 0, 0);
								else if (response == ResponseTarget.SECOND)
									other.transform.translate(result_x, 0, 0);

							}

							if (Math.abs(Math.round(result_y)) != 0) {
								if (response == ResponseTarget.BOTH) {
									transform.translate(0, -result_y / 2f, 0);
									other.transform.translate(0, result_y / 2f, 0);
								} else if (response == ResponseTarget.FIRST)
									transform.translate(0, -result_y, 0);
								else if (response == ResponseTarget.SECOND)
									other.transform.translate(0, result_y, 0);
							}

						}
					}
				}
			}
			
			if (lockX) {
				transform.tweenTo(anchorPoint.getPosX(), transform.getPosY(), transform.getPosZ(), 0, Easing.CONSTANT);
			}
			if (lockY)
				transform.tweenTo(transform.getPosX(), anchorPoint.getPosY(), transform.getPosZ(), 0, Easing.CONSTANT);

			if (transform.getPosX() - anchorPoint.getPosX() < -leftLimit * 118)
				transform.tweenTo(anchorPoint.getPosX() - leftLimit * 118, transform.getPosY(), transform.getPosZ(), 0, Easing.CONSTANT);
			if (transform.getPosX() -  anchorPoint.getPosX() > rightLimit * 118)
				transform.tweenTo(anchorPoint.getPosX() + rightLimit * 118, transform.getPosY(), transform.getPosZ(), 0, Easing.CONSTANT);
			if (transform.getPosY() - anchorPoint.getPosY() < -upLimit * 118)
				transform.tweenTo(transform.getPosX(), anchorPoint.getPosY() - upLimit * 118, transform.getPosZ(), 0, Easing.CONSTANT);
			if (transform.getPosY() - anchorPoint.getPosY() > downLimit * 118)
				transform.tweenTo(transform.getPosX(), anchorPoint.getPosY() + downLimit * 118, transform.getPosZ(), 0, Easing.CONSTANT);
		}

	}
	
	/**
	 * Confines the centre to at least half a cell (59 px) from each board edge. With 8 columns,
	 * that is 59 to 885.
	 */
	public final void updateBounds2() {
		float max_y = GameBoard.columnCount * 118;
		if (transform.limitX == null)
			transform.limitX = Limit.obtain(59, max_y-59);
		else {
			transform.limitX.min = 59;
			transform.limitX.max = max_y - 59;
		}
		if (transform.limitY == null)
			transform.limitY = Limit.obtain(59, max_y-59);
		else {
			transform.limitY.min = 59;
			transform.limitY.max = max_y-59;
		}
	}

	protected void playSound() {
		// lastSoundTime is static, so only one piece plays the landing sound per engine tick,
		// however many land together.
		if (lastSoundTime != Engine.elapsedTime) {
			lastSoundTime = Engine.elapsedTime;
			// Loudness falls with each bounce: bounces 0-1 give 1, bounce 2 gives 0.67 and bounce
			// 3 gives 0.33. Quieter hits only play if the settings allow quiet sounds.
			float volume = (4 - bounceCount) / 3f;
			if (volume > 1)
				volume = 1;
			if (volume >= 1 || GameSettings.getInstance().allowsQuietSounds()) {
				SoundInstance snd = SoundInstance.create("tak", Asset.load("snd/sfx/tak"));
				// The pitch uses the per-object value chosen in the constructor, so pieces sound
				// slightly different from one another.
				snd.pitch = this.volume;
				snd.setVolume2(volume);
				SoundInstance.play(snd);
			}
			
		}
	}

	public final void moveBack() {
		transform.spring.strength = 0.1f;
		state = ObjectState.MOVINGBACK;
	}

	public final ObjectState getState() {
		return this.state;
	}

	public final ObjectType getType() {
		return type2;
	}

	@Override
	public void handleMessage(Event e) {

	    if (e.isConsumed())
	    	return;
	    
		if (e.type == EventType.GUI) {
			if (e.source == this) {
				e.consume();

				if (behavior.draggable) {
					if (e.message.equals("mousedown")) {
						GameBoard.getInstance().stopOtherTweens(this);
						state = ObjectState.SWAPPING;
						transform.tweenTo(transform.getPosX(), transform.getPosY(),
								-4, 0, Easing.CONSTANT);

						if (anchorPoint == null)
							anchorPoint = Location.obtain(transform.getPosX(), transform.getPosY(), -5);

					} else if (e.message.equals("mouseup")) {
						GameBoard board = GameBoard.getInstance();
						lockY = false;
						lockX = false;
						anchorPoint = null;
						transform.tweenTo(transform.getPosX(), transform.getPosY(), -5, 0, Easing.CONSTANT);

						boolean swap = false;

						if (swapPartner != null || freeSwap) {
							swap = true;
						} 

						if (swapPartner != null) {
							
							swapPartner.state = ObjectState.MOVINGBACK;
							int old_column = swapPartner.column;
							int old_row = swapPartner.row;

							// Both cells are swapped first so that getMatches sees the new layout.
							// If no match results and freeSwap is off, the same two placements run
							// again to undo it.
							board.placeObject(swapPartner, this.column, row);
							board.placeObject(this, old_column, old_row);

							// check new match
							if (!freeSwap) {
								if (board.getMatches().size() == 0) {
									swapPartner.transform.setTo(swapPartner.anchorPoint);
									old_column = swapPartner.column;
									old_row = swapPartner.row;
									board.placeObject(swapPartner, this.column, row);
									board.placeObject(this, old_column, old_row);
									state = ObjectState.MOVINGBACK;
									swapPartner.state = ObjectState.MOVINGBACK;
									swap = false;
								}
							}
						} else if (freeSwap) {
							// With freeSwap, the piece may drop into whatever cell it is released
							// over, but never into a row above its own or back onto its own cell.
							int column = (int) (transform.getPosX() / 118f);
							int row = (int) (transform.getPosY() / 118f);
							if (row < this.row) {
								swap = false;
							}
							if (column == this.column && row == this.row)
								swap = false;
							
							if (swap) {
								board.placeObject(null, this.column, this.row);
								board.placeObject(this, column, row);
							}
						}

						state = ObjectState.MOVINGBACK;

						// resolve
						if (swap) {
							if (board.tutorialObject != null) {
								if (hasProperty("has_tutorial_limits")) {
									updateBounds2();
									removeProperty("has_tutorial_limits");
								}
							}
							// Only an accepted swap counts as a move and is queued; a rejected one
							// clears boardChanged.
							board.moveCount++;

							ActionHistory action = new ActionHistory(ActionType.STAR_SWAP);
							board.queueMove(action);
						} else {
							board.boardChanged = false;
						}
					
						transform.tweenTo(
									((this.column + 0.5f) * 118f),
									((this.row + 0.5f) * 118f),
									transform.getPosZ(), 0.15f, Easing.CONSTANT);
						anchorPoint = Location.obtain(((this.column + 0.5f) * 118f),
									((this.row + 0.5f) * 118f), -5);

						swapPartner = null;
					
						
					} else if (e.message.equals("drag")) {
						if (anchorPoint == null)
							return;
						
						GameBoard board = GameBoard.getInstance();
						transform.spring.strength = 0f;

						float radius = MathUtil.distance(transform.getPosX(), transform.getPosY(), anchorPoint.getPosX(), anchorPoint.getPosY());

						// Inside half a cell there is no axis lock. Beyond it, an axis whose
						// offset is under a third of that (19.67 px) is locked. If both or neither
						// end up locked, the dragged piece keeps only its dominant direction.
						if (radius >= 59) {
							if (Math.abs(transform.getPosX() - anchorPoint.getPosX()) < 59 / 3f)
								lockX = true;
							if (Math.abs(transform.getPosY() - anchorPoint.getPosY()) < 59 / 3f)
								lockY = true;
						} else {
							lockY = false;
							lockX = false;
						}

						if ((lockX && lockY) || (!lockX && !lockY && radius >= 59)) {
							lockY = false;
							lockX = false;
							if (Math.abs(transform.getPosX() - anchorPoint.getPosX()) > Math.abs(transform.getPosY() - anchorPoint.getPosY()))
								lockY = true;
							else
								lockX = true;
						}

						// Limit movement
						leftLimit = baseLeftLimit;
						rightLimit = baseRightLimit;
						upLimit = baseUpLimit;
						downLimit = baseDownLimit;

						if (column > 0) {
							BoardObject obj = board.getObjectAt(column - 1,
									row);
							if (obj != null && !obj.cleared) {
								leftLimit = 0;
							}
						}
						if (column < GameBoard.columnCount - 1) {
							BoardObject obj = board.getObjectAt(column + 1,
									row);
							if (obj != null && !obj.cleared) {
								rightLimit = 0;
							}
						}

						if (row > 0) {
							BoardObject obj = board.getObjectAt(column,
									row - 1);
							if (obj != null && !obj.cleared) {
								upLimit = 0;
							}
						}
						if (row < GameBoard.rowCount - 1) {
							BoardObject obj = board.getObjectAt(column,
									row + 1);
							if (obj != null && !obj.cleared) {
								downLimit = 0;
							}
						}

						// Move
						constrainToAnchor();

						// The cell under the piece's centre decides the swap partner. Leaving a
						// partner's cell snaps that partner back and disables its button. A new
						// partner glides to this piece's anchor.
						BoardObject obj2 = board
								.getObjectAt((int) Math.floor(transform.getPosX() / 118f),
										(int) Math.floor(transform.getPosY() / 118f));

						if (obj2 != null) {
							if (obj2 == this) {
								if (swapPartner != null) {
									if (swapPartner.anchorPoint != null)
										swapPartner.transform.setTo(swapPartner.anchorPoint);
									else {
										float location_x = ((swapPartner.column + 0.5f) * 118f);
										float location_y = ((swapPartner.row + 0.5f) * 118f);

										swapPartner.transform.setXY(location_x, location_y);
									}
									swapPartner.state = ObjectState.MOVINGBACK;
									swapPartner.behavior.disable();
									swapPartner = null;
								}
							} else {
								if (swapPartner != null && swapPartner != obj2) {
									swapPartner.transform.setTo(swapPartner.anchorPoint);
									swapPartner.state = ObjectState.MOVINGBACK;
									swapPartner.behavior.disable();
								}

								if (obj2.anchorPoint == null)
									obj2.anchorPoint = Location.obtain(obj2.transform.getPosX(), obj2.transform.getPosY(), -5);
								obj2.transform.moveTo(anchorPoint, Easing.CONSTANT);
								swapPartner = (BoardObject) obj2;
								swapPartner.state = ObjectState.SWAPPING;
								swapPartner.behavior.disable();
							}
						}
					}
				}
			}
		}
		if (e.type == EventType.GAME) {
			if (e.source == this) {
				if (e.message.equals("reached_target_location")
						&& state == ObjectState.MOVINGBACK) {
					state = ObjectState.REST;
					anchorPoint = null;
					transform.spring.strength = 0;
					transform.motion.setVelocity(0, 0);

					if (GameBoard.getInstance().tutorialObject != null) {
	
						GameBoard.getInstance().tutorialObject.startTutorial();
					}
				}
			}
		}

		super.handleMessage(e);
	}

	@Override
	public void init() {
		if (initialized)
			return;
		
		super.init();
		if (behavior != null) {
			// After base init, the button is taken off raw MOUSE events. Dragging is driven by the
			// GUI messages this class handles, whose source is this object.
			Event.removeListener(EventType.MOUSE, behavior);
		}
	}

	public abstract void stop();

	@Override
	public void step(float time) {
		if (state == ObjectState.EFFECT) {

		} else {
			if (state == ObjectState.FALLING) {

				anchorPoint = null;
				transform.spring.strength = 0f;
				transform.motion.setGravity(2000);

				// On reaching its row centre while moving down, the piece is snapped into the slot
				// and bounced back up at a quarter of its speed. After the fourth bounce it
				// settles and becomes REST.
				if (transform.getPosY() >= (row * 118 + 59) && transform.motion.getVelocityY() > 0) {
					if (transform.motion.getVelocityY() > 0) {
						transform.motion.setVelocity(0f, -transform.motion.getVelocityY() * 0.25f);
					}
					transform.setXY(column * 118 + 59f, row * 118 + 59f);
					playSound();

					bounceCount++;
					if (bounceCount > 3) {
						bounceCount = 0;
						transform.motion.setGravity(0);
						transform.motion.setVelocity(0, 0);
						transform.setXY(column * 118 + 59f, row * 118 + 59f);
						state = ObjectState.REST;
						updateBounds2();
					}
				}
			}

			if (behavior != null && behavior.isDragging())
				constrainToAnchor();

			if (state == ObjectState.MOVINGBACK) {
				float x = ((column + 0.5f) * 118f);
				float y = ((row + 0.5f) * 118f);
				float radius = MathUtil.distance(transform.getPosX(),
						transform.getPosY(), x, y);
				// A returning piece counts as arrived once within 1 px of its cell centre; it is
				// then snapped exactly.
				if (radius <= 1f) {
					state = ObjectState.REST;
					
					anchorPoint = null;
					transform.tweenTo(x, y, transform.getPosZ(), 0, Easing.CONSTANT);
					transform.motion.setVelocity(0, 0);
					if (GameBoard.getInstance().tutorialObject != null) {
	
						GameBoard.getInstance().tutorialObject.startTutorial();
					}
				}
			}

		}

		super.step(time);
		
		// Motion applied in super.step can carry a falling piece past its slot. This clamp keeps
		// it from being drawn below its row.
		if (state == ObjectState.FALLING && transform.getPosY() >= (row * 118 + 59) && transform.motion.getVelocityY() > 0) {
			transform.setXY(column * 118 + 59f, row * 118 + 59f);
		}
	}

	public void markFinished() {
		this.finished = true;

	}

}
