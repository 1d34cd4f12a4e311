/*
 * Base class for board pieces: it builds pieces from numeric level codes, drops them into their
 * cell with bounces, lets the player drag a piece along one row or column and swap it with the
 * piece it covers, and springs pieces back to their cell centre. Cells are 118 units square, so a
 * piece at column c, row r rests at (c*118+59, r*118+59). step drives per-frame motion by
 * ObjectState, while handleMessage reacts to the attached button's mousedown, drag and mouseup and
 * to the piece's own "reached_target_location" event. Swaps go through the GameBoard singleton,
 * which places pieces, checks matches and queues the move.
 */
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

	/**
	 * Per-side drag limits in whole cells, read by constrainToAnchor; each drag event first resets
	 * them from the base values below.
	 */
	protected int		upLimit		= 1;
	protected int		downLimit	= 1;
	protected int		leftLimit	= 1;
	protected int		rightLimit	= 1;
	protected int		baseUpLimit	= 1;
	protected int		baseDownLimit	= 1;
	protected int		baseLeftLimit	= 1;
	protected int		baseRightLimit	= 1;
	
	/**
	 * When set, mouseup keeps a swap without needing a match, and a piece with no partner is moved
	 * into the cell under it unless that cell is its own or in a higher row.
	 */
	public static boolean freeSwap = false;

	protected final float		fallSpeed	= 8.0f;
	protected ObjectType		objectType;
	public int	column;
	public int	row;
	protected ObjectState	state;
	public ButtonNode	behavior;
	
	/**
	 * Home position while dragged or returning; constrainToAnchor measures against it, and a new
	 * swap partner slides onto it.
	 */
	public Location anchorPoint;
	public boolean selected;

	public boolean		finished		= false;
	public boolean		locked			= false;
	public boolean		cleared			= false;
	private boolean		lockX;
	private boolean		lockY;
	/**
	 * Neighbour displaced by the current drag; chosen in the drag handler and exchanged or sent
	 * back on mouseup.
	 */
	private BoardObject	swapPartner;
	private long		createdTime		= System.nanoTime();
	/**
	 * Landings in the current fall; playSound lowers the volume as it grows, and the fourth
	 * landing ends the fall.
	 */
	public int			bounceCount		= 0;
	// Flood-fill mark used by GameBoard's match search; reset at the start of each search.
	public boolean		visited			= false;
	// True while a hint sparkle ("CSparkle") is attached; GameBoard then draws and updates the
	// piece through its own render and step.
	public boolean		sparkling		= false;
	/**
	 * Static, so pieces landing in the same engine time value share a single sound.
	 */
	private static float	lastSoundTime	= -1;
	/**
	 * Per-piece value of 1 plus 0.075 times MathUtil.randomBalanced(); playSound uses it as the
	 * sound's pitch, not its loudness.
	 */
	private float	volume;
	// Share of the remaining distance to its cell centre that a returning (MOVINGBACK) piece
	// covers each step; 0 while falling or dragged.
	protected float	springStrength	= 0;
	
	protected BoardObject(String name) {
		super(name);
		state = ObjectState.FALLING;
		standalone = true;
		volume = 1f + MathUtil.randomBalanced() * 0.075f;
		
	}

	/**
	 * Maps a level code to a piece: 0-5 coloured stars (ObjectType by ordinal), 6 rock, 7 an empty
	 * ice block, 10 and 11 BOMB1, 12 BOMB2, 13 BOMB3, 14 hourglass, 15 colourless star, 101
	 * tutorial object. -1 returns null, and any other code is logged and returns null. Codes 700
	 * and up wrap a base piece in ice, e.g. 803 becomes code 3, a YELLOW star, in a tinted frozen
	 * block.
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
				// Repeated subtraction keeps the last two digits: 745 gives 45, which logs as
				// invalid and leaves the ice block empty.
				while (baseType >= 100)
					baseType -= 100;
				obj = BoardObject.create(baseType);
			}
			// Ice pieces return before the button is attached; a wrapped base piece already got
			// its own from the recursive call.
			final IceBlockPiece piece = new IceBlockPiece(obj);
			if (i >= 800) {
				piece.color.set(210, 170, 255, 1);
				piece.frozen = true;
			}
			return piece;
		} else if (i == 10) {
			obj = new BombStar(ObjectType.BOMB1);
			// Bombs cannot be dragged in endless mode.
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

		// Rock and tutorial pieces skip this, so their behavior stays null; the rest get a default
		// button and a circular hit area one cell (118 units) wide.
		if (obj == null)
			Logger.log(LogLevel.MAJOR, "INVALID BOARD OBJECT TYPE: " + i);
		else if (embedded) {
			ButtonNode button = ButtonNode.createDefault();
			button.draggable = draggable;
			obj.behavior = button;
			obj.addChild(button);

			BoundingBoxNode bounds = new BoundingBoxNode("button_bounding_box");
			Shape shape2 = Shape.create(ShapeType.CIRCLE);
			shape2.scale.set(118, 118);
			bounds.setShape(shape2);
			obj.addChild(bounds);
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
	 * Keeps a dragged piece near its anchor. With the fixed point, pull and first settings below,
	 * a piece with no locked axis that is farther than the pull radius is moved straight back onto
	 * that circle. A locked axis snaps to the anchor, and each side is boxed to its limit in
	 * cells.
	 */
	public final void constrainToAnchor() {
		if (anchorPoint != null) {
			if (!lockX && !lockY) {
				DrawableObject object = this;
				DrawableObject other = null;
				HitType hit = HitType.POINT;
				Location location = anchorPoint;
				TransferMode transfer = TransferMode.PULL;
				ResponseTarget response = ResponseTarget.FIRST;
				ResponseTarget link = ResponseTarget.NONE;
				
				if (object != null && hit != HitType.OBJECT) {
					// Pull radius; inside it the piece moves freely.
					float combinedRadius = 39.333332f;

					float distance;
					if (hit == HitType.OBJECT) {
						distance = MathUtil.distance(position.getX(), position.getY(), other.position.getX(), other.position.getY());
					} else {
						distance = MathUtil.distance(position.getX(), position.getY(), location.getX(), location.getY());
					}
					// Guards the division by distance below.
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
							dx = position.getX() - other.position.getX();
							dy = position.getY() - other.position.getY();
						} else {
							dx = (position.getX()) - location.getX();
							dy = (position.getY()) - location.getY();
						}

						// Example: anchor (59,59), piece at (159,59): distance 100, correction
						// (100-39.33)/100 ≈ 0.607, result_x ≈ 60.7, so the piece moves to x ≈
						// 98.3, exactly the radius away.
						float correction = 1f * (distance - combinedRadius) / distance;
						float result_x = 1 * dx * correction;
						float result_y = 1 * dy * correction;
						
						result_x *= multiplier;
						result_y *= multiplier;

						if (link == ResponseTarget.FIRST || link == ResponseTarget.BOTH) {
							// An axis is corrected only when its shift rounds to a nonzero value,
							// so overshoots under about half a unit are left alone.
							if (Math.abs(Math.round(result_x)) != 0) {
								position.velocity.translate(result_x * -0.1f, 0);
								if (link == ResponseTarget.BOTH)
									other.position.velocity.translate(result_x * 0.1f, 0);
								else
									position.velocity.translate(result_x * -0.1f, 0);
							}

							if (Math.abs(Math.round(result_y)) != 0) {
								position.velocity.translate(0, result_y * -0.1f);
								if (link == ResponseTarget.BOTH)
									other.position.velocity.translate(0, result_y * 0.1f);
								else
									position.velocity.translate(0, result_y * -0.1f);
							}

						} else {
							if (Math.abs(Math.round(result_x)) != 0) {
								
								if (response == ResponseTarget.BOTH) {
									position.translate(-result_x / 2f, 0, 0);
									other.position.translate(result_x / 2f, 0, 0);
								} else if (response == ResponseTarget.FIRST)
									position.translate(-result_x, 0, 0);
								else if (response == ResponseTarget.SECOND)
									other.position.translate(result_x, 0, 0);

							}

							if (Math.abs(Math.round(result_y)) != 0) {
								if (response == ResponseTarget.BOTH) {
									position.translate(0, -result_y / 2f, 0);
									other.position.translate(0, result_y / 2f, 0);
								} else if (response == ResponseTarget.FIRST)
									position.translate(0, -result_y, 0);
								else if (response == ResponseTarget.SECOND)
									other.position.translate(0, result_y, 0);
							}

						}
					}
				}
			}
			
			// Locked axes snap at once through zero-length tweens; a limit of 0 then stops any
			// movement past the anchor on that side.
			if (lockX) {
				position.tweenTo(anchorPoint.getX(), position.getY(), position.getZ(), 0, Easing.CONSTANT);
			}
			if (lockY)
				position.tweenTo(position.getX(), anchorPoint.getY(), position.getZ(), 0, Easing.CONSTANT);

			if (position.getX() - anchorPoint.getX() < -leftLimit * 118)
				position.tweenTo(anchorPoint.getX() - leftLimit * 118, position.getY(), position.getZ(), 0, Easing.CONSTANT);
			if (position.getX() -  anchorPoint.getX() > rightLimit * 118)
				position.tweenTo(anchorPoint.getX() + rightLimit * 118, position.getY(), position.getZ(), 0, Easing.CONSTANT);
			if (position.getY() - anchorPoint.getY() < -upLimit * 118)
				position.tweenTo(position.getX(), anchorPoint.getY() - upLimit * 118, position.getZ(), 0, Easing.CONSTANT);
			if (position.getY() - anchorPoint.getY() > downLimit * 118)
				position.tweenTo(position.getX(), anchorPoint.getY() + downLimit * 118, position.getZ(), 0, Easing.CONSTANT);
		}

	}
	
	/**
	 * Clamps the position to the centres of the outer cells, e.g. 8 columns allow x from 59 to
	 * 885; existing Limit objects are updated rather than replaced.
	 */
	public final void limitToBoard() {
		float max_x = GameBoard.columns * 118;
		if (position.xLimit == null)
			position.xLimit = Limit.obtain(59, max_x-59);
		else {
			position.xLimit.min = 59;
			position.xLimit.max = max_x - 59;
		}
		if (position.yLimit == null)
			position.yLimit = Limit.obtain(59, GameBoard.rows * 118 - 59);
		else {
			position.yLimit.min = 59;
			position.yLimit.max = GameBoard.rows * 118 - 59;
		}
	}

	/**
	 * Loudness is (4 - bounceCount)/3 capped at 1: counts 0 and 1 play at full volume, 2 at about
	 * 0.67 and 3 at about 0.33. The quieter ones play only when GameSettings allows quiet sounds.
	 */
	protected void playSound() {
		if (lastSoundTime != Engine.elapsedTime) {
			lastSoundTime = Engine.elapsedTime;
			float volume = (4 - bounceCount) / 3f;
			if (volume > 1)
				volume = 1;
			if (volume >= 1 || GameSettings.getInstance().allowsQuietSounds()) {
				SoundInstance snd = SoundInstance.create("tak", Asset.load("snd/sfx/tak"));
				snd.pitch = this.volume;
				snd.setVolume(volume);
				SoundInstance.play(snd);
			}
			
		}
	}

	/**
	 * Starts the spring return that step runs in MOVINGBACK, closing 10% of the gap each step.
	 */
	public final void moveBack() {
		springStrength = 0.1f;
		state = ObjectState.MOVINGBACK;
	}

	public final ObjectState getState() {
		return this.state;
	}

	public final ObjectType getType() {
		return objectType;
	}

	@Override
	public void handleMessage(Event e) {

	    // Already consumed events are dropped, so the base handler does not see them either.
	    if (e.isConsumed())
	    	return;
	    
		if (e.type == EventType.GUI) {
			// Only GUI events sent by this piece are handled, and they are consumed here.
			if (e.source == this) {
				e.consume();

				if (behavior.draggable) {
					// Mousedown lifts the piece to z -4 and anchors it at its current spot (z -5),
					// unless an anchor is already set, e.g. while it is still springing home.
					if (e.message.equals("mousedown")) {
						GameBoard.getInstance().stopOtherTweens(this);
						state = ObjectState.SWAPPING;
						position.tweenTo(position.getX(), position.getY(),
								-4, 0, Easing.CONSTANT);

						if (anchorPoint == null)
							anchorPoint = Location.obtain(position.getX(), position.getY(), -5);

					} else if (e.message.equals("mouseup")) {
						GameBoard board = GameBoard.getInstance();
						lockY = false;
						lockX = false;
						anchorPoint = null;
						position.tweenTo(position.getX(), position.getY(), -5, 0, Easing.CONSTANT);

						// A release counts as a swap when there is a partner or free swapping is
						// on; the branches below may revoke it.
						boolean swap = false;

						if (swapPartner != null || freeSwap) {
							swap = true;
						} 

						if (swapPartner != null) {
							
							// Each piece's column and row are read before it is placed, so the two
							// pieces trade cells.
							swapPartner.state = ObjectState.MOVINGBACK;
							int old_column = swapPartner.column;
							int old_row = swapPartner.row;

							board.placeObject(swapPartner, this.column, row);
							board.placeObject(this, old_column, old_row);

							// check new match
							if (!freeSwap) {
								// With no resulting match the exchange is reversed: the partner
								// jumps back to its anchor, both spring home, and no move is
								// counted.
								if (board.getMatches().size() == 0) {
									swapPartner.position.setTo(swapPartner.anchorPoint);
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
							// The target is the cell under the piece's centre.
							int column = (int) (position.getX() / 118f);
							int row = (int) (position.getY() / 118f);
							if (row < this.row) {
								swap = false;
							}
							if (column == this.column && row == this.row)
								swap = false;
							
							if (swap) {
								// The old cell is emptied before the piece is placed in the new
								// one.
								board.placeObject(null, this.column, this.row);
								board.placeObject(this, column, row);
							}
						}

						state = ObjectState.MOVINGBACK;
						// The drag zeroed the spring; it pulls the released piece home again.
						springStrength = 0.1f;

						// resolve
						if (swap) {
							if (board.activeTutorial != null) {
								if (hasTag("has_tutorial_limits")) {
									limitToBoard();
									removeTag("has_tutorial_limits");
								}
							}
							// A kept swap raises the move count and queues a STAR_SWAP action for
							// the board.
							board.moves++;

							ActionHistory action = new ActionHistory(ActionType.STAR_SWAP);
							board.queueMove(action);
						} else {
							// A rejected or partnerless release marks the board as unchanged.
							board.boardChanged = false;
						}
					
						// In every case the piece eases toward its cell centre, new or old, over
						// 0.15 and is anchored there for the spring.
						position.tweenTo(
									((this.column + 0.5f) * 118f),
									((this.row + 0.5f) * 118f),
									position.getZ(), 0.15f, Easing.CONSTANT);
						anchorPoint = Location.obtain(((this.column + 0.5f) * 118f),
									((this.row + 0.5f) * 118f), -5);

						swapPartner = null;
					
						
					} else if (e.message.equals("drag")) {
						// Drags arriving before a mousedown has set an anchor are ignored.
						if (anchorPoint == null)
							return;
						
						GameBoard board = GameBoard.getInstance();
						// The spring is off while dragging so step does not pull against the
						// pointer.
						springStrength = 0f;

						float radius = MathUtil.distance(position.getX(), position.getY(), anchorPoint.getX(), anchorPoint.getY());

						// Past half a cell (59) from the anchor, an axis whose offset is under a
						// third of that gets locked. Example: offset (80,10) locks Y, so the piece
						// slides horizontally; offset (50,45) locks neither, so the block below
						// locks Y because |dx| > |dy|; under 59 both stay free.
						if (radius >= 59) {
							if (Math.abs(position.getX() - anchorPoint.getX()) < 59 / 3f)
								lockX = true;
							if (Math.abs(position.getY() - anchorPoint.getY()) < 59 / 3f)
								lockY = true;
						} else {
							lockY = false;
							lockX = false;
						}

						// Beyond the threshold exactly one axis ends up locked, so the piece moves
						// along a single row or column.
						if ((lockX && lockY) || (!lockX && !lockY && radius >= 59)) {
							lockY = false;
							lockX = false;
							if (Math.abs(position.getX() - anchorPoint.getX()) > Math.abs(position.getY() - anchorPoint.getY()))
								lockY = true;
							else
								lockX = true;
						}

						// Limit movement
						leftLimit = baseLeftLimit;
						rightLimit = baseRightLimit;
						upLimit = baseUpLimit;
						downLimit = baseDownLimit;

						// A side whose neighbour is present and not cleared gets a limit of 0;
						// board edges keep the base limit, and limitToBoard handles the clamping
						// there.
						if (column > 0) {
							BoardObject obj = board.getObjectAt(column - 1,
									row);
							if (obj != null && !obj.cleared) {
								leftLimit = 0;
							}
						}
						if (column < GameBoard.columns - 1) {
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
						if (row < GameBoard.rows - 1) {
							BoardObject obj = board.getObjectAt(column,
									row + 1);
							if (obj != null && !obj.cleared) {
								downLimit = 0;
							}
						}

						// Move
						constrainToAnchor();

						// The cell under the piece's centre decides the swap partner.
						BoardObject obj2 = board
								.getObjectAt((int) Math.floor(position.getX() / 118f),
										(int) Math.floor(position.getY() / 118f));

						if (obj2 != null) {
							// Back over its own cell: an earlier partner returns to its anchor, or
							// to its cell centre if it has none, and is dropped.
							if (obj2 == this) {
								if (swapPartner != null) {
									if (swapPartner.anchorPoint != null)
										swapPartner.position.setTo(swapPartner.anchorPoint);
									else {
										float location_x = ((swapPartner.column + 0.5f) * 118f);
										float location_y = ((swapPartner.row + 0.5f) * 118f);

										swapPartner.position.set(location_x, location_y);
									}
									swapPartner.state = ObjectState.MOVINGBACK;
									swapPartner.behavior.disable();
									swapPartner = null;
								}
							} else {
								// Over another piece: a different earlier partner is sent back,
								// then the new one slides onto this piece's anchor, is marked
								// SWAPPING and has its button disabled.
								if (swapPartner != null && swapPartner != obj2) {
									swapPartner.position.setTo(swapPartner.anchorPoint);
									swapPartner.state = ObjectState.MOVINGBACK;
									swapPartner.behavior.disable();
								}

								if (obj2.anchorPoint == null)
									obj2.anchorPoint = Location.obtain(obj2.position.getX(), obj2.position.getY(), -5);
								obj2.position.moveTo(anchorPoint, Easing.CONSTANT);
								swapPartner = obj2;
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
				// A returning piece also settles when a move reports its target reached; any
				// active tutorial then gets startTutorial.
				if (e.message.equals("reached_target_location")
						&& state == ObjectState.MOVINGBACK) {
					state = ObjectState.REST;
					anchorPoint = null;
					springStrength = 0;
					position.velocity.setXY(0, 0);

					if (GameBoard.getInstance().activeTutorial != null) {
	
						GameBoard.getInstance().activeTutorial.startTutorial();
					}
				}
			}
		}

		super.handleMessage(e);
	}

	@Override
	public void init() {
		// Runs once; afterwards the button is no longer a MOUSE event listener.
		if (initialized)
			return;
		
		super.init();
		if (behavior != null) {
			Event.removeListener(EventType.MOUSE, behavior);
		}
	}

	public abstract void stop();

	@Override
	public void step(float time) {
		// EFFECT pieces skip all motion logic here but still get the base step.
		if (state == ObjectState.EFFECT) {

		} else {
			if (state == ObjectState.FALLING) {

				// Falling clears any anchor and spring and sets the child Y velocity to 2000 every
				// step.
				anchorPoint = null;
				springStrength = 0f;
				position.velocity.setChildY(2000);

				// Reaching the cell centre while moving down bounces the piece up at a quarter of
				// its speed (800 down becomes 200 up), snaps it to the centre and plays the
				// landing sound.
				if (position.getY() >= (row * 118 + 59) && position.velocity.getY() > 0) {
					if (position.velocity.getY() > 0) {
						position.velocity.setXY(0f, -position.velocity.getY() * 0.25f);
					}
					position.set(column * 118 + 59f, row * 118 + 59f);
					playSound();

					bounceCount++;
					// The fourth landing ends the fall: motion stops, the piece rests at its
					// centre and gets board-wide position limits.
					if (bounceCount > 3) {
						bounceCount = 0;
						position.velocity.setChildY(0);
						position.velocity.setXY(0, 0);
						position.set(column * 118 + 59f, row * 118 + 59f);
						state = ObjectState.REST;
						limitToBoard();
					}
				}
			}

			// While the button is dragging, the anchor constraint is applied each step as well as
			// on each drag event.
			if (behavior != null && behavior.isDragging())
				constrainToAnchor();

			// Each step closes springStrength of the gap to the cell centre; ignoring velocity, at
			// 0.1 a 100-unit gap shrinks to 90, 81 and so on, and is within 1 unit after 44 steps,
			// when the piece rests exactly at the centre.
			if (state == ObjectState.MOVINGBACK) {
				float x = ((column + 0.5f) * 118f);
				float y = ((row + 0.5f) * 118f);
				if (springStrength > 0)
					position.translate((x - position.getX()) * springStrength, (y - position.getY()) * springStrength, 0);
				float radius = MathUtil.distance(position.getX(),
						position.getY(), x, y);
				if (radius <= 1f) {
					state = ObjectState.REST;
					
					anchorPoint = null;
					position.tweenTo(x, y, position.getZ(), 0, Easing.CONSTANT);
					position.velocity.setXY(0, 0);
					if (GameBoard.getInstance().activeTutorial != null) {
	
						GameBoard.getInstance().activeTutorial.startTutorial();
					}
				}
			}

		}

		super.step(time);
		
		// Base movement can carry a falling piece past its centre; it is put back so it never
		// shows below its cell.
		if (state == ObjectState.FALLING && position.getY() >= (row * 118 + 59) && position.velocity.getY() > 0) {
			position.set(column * 118 + 59f, row * 118 + 59f);
		}
	}

	public void markFinished() {
		this.finished = true;

	}

}
