/*
 * Implements the on-board aiming cursor for special powers. The constructor lays out one
 * TargeterGraphic tile per cell of the chosen TargetShape, each tagged with its column and row
 * offset from the centre cell, and adds direction and movement text boxes. The spell field must be
 * set before init runs, because init fills the directions text from it, places the targeter over
 * the board and subscribes it to GAME events. Each GUI press snaps the targeter to the nearest
 * cell and stores targetCol and targetRow; in FREE mode it also checks the covered cells against
 * the spell's target types to choose the cursor look. A GAME use_power event or a pressDERP event
 * then starts the spell at the stored cell.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoundingBoxNode;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.TextLabel;
import com.dranotec.star_reaction.power.ChainLightningPower;
import com.dranotec.star_reaction.power.LightningSwapPower;
import com.dranotec.star_reaction.power.Vaporizer;
import java.util.ArrayList;
import java.util.Iterator;

public final class Targeter extends DrawableObject {
	public SpecialPower spell;
	public TargetShape shape;
	public TargetMode mode;

	/**
	 * Set to true only by the SQUARE5R layout.
	 */
	public boolean wholeGrid;

	/**
	 * Cell under the centre tile, recomputed on every press. It may lie outside the board, in
	 * which case the targeter hides itself. It is the cell passed to spell.start.
	 */
	public int targetCol;
	public int targetRow;

	/**
	 * Draggable button child through which the targeter is moved. It is disabled whenever the
	 * snapped cell is off the grid.
	 */
	private ButtonNode pulse;

	private DrawableObject directionsBox;
	private TextLabel directionsText;

	/**
	 * Tiles of the shape in creation order. handleMessage walks their offsets to find a valid
	 * covered cell.
	 */
	public ArrayList graphics;

	/**
	 * Creates a new instance of Targeter
	 */
	public Targeter(TargetShape targetShape, TargetMode targetMode) {
		super("targeter");

		pulse = ButtonNode.createDefault();
		pulse.draggable = true;
		addChild(pulse);

		// z of 99 sits one below the direction boxes at 100 and their labels at 101.
		position.set(0, 0, 99);

		spell = null;
		shape = targetShape;
		mode = targetMode;

		cullChildren = false;
		cullable = false;
		// Hidden until init, which also grows it from zero scale.
		invisible = true;
		wholeGrid = false;

		// limit movement to the board area
		GameBoard g = GameBoard.getInstance();
		// Keeps the centre one unit inside the board bounds on each axis. ROW and COLUMN later
		// replace one of these limits.
		position.xLimit = Limit.obtain(g.getBoundsLeft()+1, g.getBoundsRight()-1);
		position.yLimit = Limit.obtain(g.getBoundsBottom()+1, g.getBoundsTop()-1);

		graphics = new ArrayList();

		// Pixel size of one board cell at the board's current scale; a board scale of 0.5 gives
		// 59.
		float gridWidth = 118.000000f * GameBoard.getInstance().scale.getX();

		// create size and shape depending on target shape
		if (targetShape == TargetShape.SINGLE) {
			setSize(gridWidth, gridWidth);
			TargeterGraphic g1 = new TargeterGraphic(true, true, true, true);
			embed(g1);
			graphics.add(g1);
		} else
		if (targetShape == TargetShape.CROSS) {
			setSize(354.000000f, 354.000000f);
			TargeterGraphic g1 = new TargeterGraphic(false, false, false, false);
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, false);
			g1.position.set(-gridWidth, 0);
			g1.colOffset = -1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, false, true);
			g1.position.set(gridWidth, 0);
			g1.colOffset = 1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, false, true, true);
			g1.position.set(0, -gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, true, true, true);
			g1.position.set(0, gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);
		} else if (targetShape == TargetShape.CROSSBIG) {
			// Arms are two cells long. The inner arm tiles draw only their two side edges, and the
			// end tiles close the arm with three.
			setSize(590.000000f, 590.000000f);
			TargeterGraphic g1 = new TargeterGraphic(false, false, false, false);
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, false, false);
			g1.position.set(-gridWidth, 0);
			g1.colOffset = -1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, false, false);
			g1.position.set(gridWidth, 0);
			g1.colOffset = 1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, true, true);
			g1.position.set(0, -gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, true, true);
			g1.position.set(0, gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, false);
			g1.position.set(-gridWidth * 2, 0);
			g1.colOffset = -2;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, false, true);
			g1.position.set(gridWidth * 2, 0);
			g1.colOffset = 2;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, false, true, true);
			g1.position.set(0, -gridWidth * 2);
			g1.colOffset = 0;
			g1.rowOffset = -2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, true, true, true);
			g1.position.set(0, gridWidth * 2);
			g1.colOffset = 0;
			g1.rowOffset = 2;
			embed(g1);
			graphics.add(g1);
		} else if (targetShape == TargetShape.XBIG) {
			// Every tile keeps all four edges, because the diagonal cells of an X do not share
			// sides.
			setSize(590.000000f, 590.000000f);
			TargeterGraphic g1 = new TargeterGraphic(true, true, true, true);
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(-gridWidth, -gridWidth);
			g1.colOffset = -1;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(gridWidth, -gridWidth);
			g1.colOffset = 1;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(gridWidth, gridWidth);
			g1.colOffset = 1;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(-gridWidth, gridWidth);
			g1.colOffset = -1;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(-gridWidth * 2, -gridWidth * 2);
			g1.colOffset = -2;
			g1.rowOffset = -2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(gridWidth * 2, -gridWidth * 2);
			g1.colOffset = 2;
			g1.rowOffset = -2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(gridWidth * 2, gridWidth * 2);
			g1.colOffset = 2;
			g1.rowOffset = 2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, true);
			g1.position.set(-gridWidth * 2, gridWidth * 2);
			g1.colOffset = -2;
			g1.rowOffset = 2;
			embed(g1);
			graphics.add(g1);
		} else if (targetShape == TargetShape.DIAMOND) {
			// Centre, four orthogonal neighbours, four diagonal neighbours and four tips two cells
			// away. Diagonal tiles draw their two outward edges to form the stepped outline.
			setSize(590.000000f, 590.000000f);
			TargeterGraphic g1 = new TargeterGraphic(false, false, false, false);
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, false, true, false);
			g1.position.set(-gridWidth, -gridWidth);
			g1.colOffset = -1;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, false, false, true);
			g1.position.set(gridWidth, -gridWidth);
			g1.colOffset = 1;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, true, false, true);
			g1.position.set(gridWidth, gridWidth);
			g1.colOffset = 1;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, true, true, false);
			g1.position.set(-gridWidth, gridWidth);
			g1.colOffset = -1;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, false, false);
			g1.position.set(0, -gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = -1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, false, false);
			g1.position.set(0, gridWidth);
			g1.colOffset = 0;
			g1.rowOffset = 1;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, false, false);
			g1.position.set(-gridWidth, 0);
			g1.colOffset = -1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, false, false, false);
			g1.position.set(gridWidth, 0);
			g1.colOffset = 1;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, false, true, true);
			g1.position.set(0, -gridWidth * 2);
			g1.colOffset = 0;
			g1.rowOffset = -2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(false, true, true, true);
			g1.position.set(0, gridWidth * 2);
			g1.colOffset = 0;
			g1.rowOffset = 2;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, true, false);
			g1.position.set(-gridWidth * 2, 0);
			g1.colOffset = -2;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);

			g1 = new TargeterGraphic(true, true, false, true);
			g1.position.set(gridWidth * 2, 0);
			g1.colOffset = 2;
			g1.rowOffset = 0;
			embed(g1);
			graphics.add(g1);
		} else if (targetShape == TargetShape.ROW) {
			setSize(GameBoard.columns * 118, 118.000000f);
			for (int i = 0; i < GameBoard.columns; i++) {
				TargeterGraphic g1;
				if (i == 0) g1 = new TargeterGraphic(true, true, true, false);
				else if (i == GameBoard.columns-1) g1 = new TargeterGraphic(true, true, false, true);
				else g1 = new TargeterGraphic(true, true, false, false);
				g1.position.set(i*gridWidth, 0);
				// Offsets are centred on the middle column; with 8 columns, i from 0 to 7 gives -4
				// to 3.
				g1.colOffset = -GameBoard.columns/2+i;
				g1.rowOffset = 0;
				embed(g1);
				graphics.add(g1);
			}
			// Moves the origin to the middle of the strip so the row is centred on the pointer;
			// with 8 columns and gridWidth 118 this is 472 - 59 = 413.
			origin.set((int)(GameBoard.columns*gridWidth/2.000000f-gridWidth/2.000000f), 0);
			// Equal minimum and maximum pin x to the rounded board x plus 0.5, so a row targeter
			// only slides vertically.
			position.xLimit = Limit.obtain(Math.round(GameBoard.getInstance().position.getX())+0.5f, Math.round(GameBoard.getInstance().position.getX())+0.5f);
		} else if (targetShape == TargetShape.COLUMN) {
			setSize(118.000000f, GameBoard.rows * 118);
			for (int i = 0; i < GameBoard.rows; i++) {
				TargeterGraphic g1;
				if (i == 0) g1 = new TargeterGraphic(true, false, true, true);
				else if (i == GameBoard.rows-1) g1 = new TargeterGraphic(false, true, true, true);
				else g1 = new TargeterGraphic(false, false, true, true);
				g1.position.set(0, i*gridWidth);
				g1.colOffset = 0;
				// Same centring as ROW, applied to rows: with 8 rows the offsets run from -4 to 3.
				g1.rowOffset = -GameBoard.rows/2+i;
				embed(g1);
			}
			origin.set(0, (int)(GameBoard.rows*gridWidth/2.000000f-gridWidth/2.000000f));
			// Pins y to the board's rounded y plus 0.5, so a column targeter only slides
			// horizontally.
			position.yLimit = Limit.obtain(Math.round(GameBoard.getInstance().position.getY())+0.5f, Math.round(GameBoard.getInstance().position.getY())+0.5f);
		} else if (targetShape == TargetShape.SQUARE3) {
			setSize(354.000000f, 354.000000f);
			boolean u = false;
			boolean d = false;
			boolean r = false;
			boolean l = false;
			// x selects the left or right edge and y the top or bottom edge. As a result only the
			// eight border tiles get edges, and offset (0,0) gets the edgeless fill.
			for (int x = -1; x < 2; x++) {
				if (x == -1) {
					l = true;
					r = false;
				} else if (x == 0) {
					l = false;
					r = false;
				} else if (x == 1) {
					l = false;
					r = true;
				}
				for (int y = -1; y < 2; y++) {
					if (y == -1) {
						u = true;
						d = false;
					} else if (y == 0) {
						u = false;
						d = false;
					} else if (y == 1) {
						u = false;
						d = true;
					}
					TargeterGraphic g1 = new TargeterGraphic(u, d, l, r);
					g1.position.set(x * gridWidth, y * gridWidth);
					g1.colOffset = x;
					g1.rowOffset = y;
					embed(g1);
					graphics.add(g1);
				}
			}
		} else if (targetShape == TargetShape.SQUARE5R) {
			// 25 tiles with all edges, covering offsets -2 to 2 on both axes.
			TargeterGraphic g1;
			for (int x = -2; x < 3; x++) {
				for (int y = -2; y < 3; y++) {
					g1 = new TargeterGraphic(true, true, true, true);
					g1.position.set(x * gridWidth, y * gridWidth);
					g1.colOffset = x;
					g1.rowOffset = y;
					embed(g1);
					graphics.add(g1);
				}
			}
			wholeGrid = true;
		}

		TargetShape workingShape = TargetShape.COLUMN3;

		// directions box & text
		directionsBox = DrawableObject.obtain("directions_text_bg");
		directionsBox.sprite.setAsset(Asset.load("gfx/ui/targeter_directions_bg"));
		// Puts the directions box just past the targeter's negative-y side. The gap is half the
		// targeter height plus half the box height plus 15 units from the origin.
		directionsBox.position.set(origin.getX(), origin.getY()+(-getBoundsHeight()/2.0f-directionsBox.getBoundsHeight()/2.0f-15), 100);
		embed(directionsBox);
		// The copy keeps the box sprite. It is renamed so removeEmbedded can drop it by name
		// later.
		DrawableObject movementBox = (DrawableObject) directionsBox.createCopy();
		movementBox.name = "movement_text_bg";
		movementBox.position.set(directionsBox.position.getX(), origin.getY()+(getBoundsHeight()/2.0f+movementBox.getBoundsHeight()/2.0f+15), 100);
		embed(movementBox);
		// Column targeters span the whole board height, so both boxes get fixed y positions
		// instead of size-based ones.
		if (targetShape == TargetShape.COLUMN) {
			directionsBox.position.set(origin.getX(), -59, 100);
			movementBox.position.set(origin.getX(), 885, 100);
		}

		directionsText = new TextLabel("directions_text", Asset.load("fnt/xolonium"));
		directionsText.position.set(directionsBox.position.getX(), directionsBox.position.getY(), 101);
		directionsText.scale.set(1.000000f, 1.000000f);
		embed(directionsText);
		TextLabel movementText = new TextLabel("movement_text", Asset.load("fnt/xolonium"));
		movementText.position.set(movementBox.position.getX(), movementBox.position.getY(), 101);
		movementText.scale.set(0.350000f, 0.350000f);
		movementText.verticalSpacing += 18;
		// Only the verb changes: Android says tap, other platforms say click.
		if (Engine.platformType != Platform.ANDROID)
			movementText.setContents("Click and drag to target.\nTo fire, click the cannon!");
		else
			movementText.setContents("Tap and drag to target.\nTo fire, tap the cannon!");
		embed(movementText);
	}

	/**
	 * Decides whether cell (nX, nY) may be aimed at; spell must be non-null. During a tutorial
	 * only the tutorial's cell counts. Otherwise, NONEMPTY as the first type accepts any occupied
	 * cell, and cells already picked by Lightning Swap or Chain Lightning are refused. For lists
	 * not starting with ANY or NONEMPTY, an empty cell needs EMPTY in the list and an occupied
	 * cell needs its own type. Every other case, including an ANY list, returns false, so callers
	 * handle ANY before calling.
	 */
	private boolean isValidTarget(ObjectType[] validTypes, int nX, int nY) {
		GameBoard g = GameBoard.getInstance();

		boolean validTarget = false;
		if (g.activeTutorial != null) {
			if (nX == g.activeTutorial.column && nY == g.activeTutorial.row) {
				validTarget = true;
			}
		} else {
			BoardObject p = g.getObjectAt(nX, nY);
			if (p != null && validTypes[0] == ObjectType.NONEMPTY) {
				validTarget = true;
			} else {
				// an already selected lightning target cannot be targeted again
				if (spell.getKey().equals("Lightning Swap")) {
					int[] selectedLightningTarget = ((LightningSwapPower) spell).getSelectedTarget();
					if (selectedLightningTarget != null && selectedLightningTarget[0] == nX && selectedLightningTarget[1] == nY)
						return false;
				}

				// an already selected lightning target cannot be targeted again
				if (spell.getKey().equals("Chain Lightning")) {
					int[] selectedLightningTarget = ((ChainLightningPower) spell).getFirstTarget();
					if (selectedLightningTarget != null && selectedLightningTarget[0] == nX && selectedLightningTarget[1] == nY)
						return false;

					selectedLightningTarget = ((ChainLightningPower) spell).getSecondTarget();
					if (selectedLightningTarget != null && selectedLightningTarget[0] == nX && selectedLightningTarget[1] == nY)
						return false;
				}

				if (validTypes[0] != ObjectType.ANY && validTypes[0] != ObjectType.NONEMPTY) {
					if (p == null) {
						// check if we can target an empty space
						for (int i = 0; i < validTypes.length; i++) {
							if (validTypes[i] == ObjectType.EMPTY) {
								return true;
							}
						}
					} else {
						// check if we can target the specified object
						for (int i = 0; i < validTypes.length; i++) {
							if (validTypes[i] == p.objectType) {
								return true;
							}
						}
					}
				}

				validTarget = false;
			}
		}

		return validTarget;
	}

	/**
	 * Builds a visible, green-tinted single-cell marker with no texts, no stepping and no
	 * children. removeAllChildren also drops the pulse button. Its name makes init return right
	 * after super.init.
	 */
	public static Targeter createFake() {
		Targeter t = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		t.registerByName = false;
		t.name = "fake_targeter";
		t.invisible = false;
		t.removeEmbedded("directions_text");
		t.removeEmbedded("directions_text_bg");
		t.removeEmbedded("movement_text");
		t.removeEmbedded("movement_text_bg");
		t.removeAllChildren();
		t.steppable = false;
		t.color.set(0.250000f, 1.000000f, 0.250000f, 1.000000f);
		return t;
	}

	/**
	 * Handles use_power from the GAME channel, and press, drag and pressDERP from GUI events whose
	 * source is this targeter. Any event left unconsumed is passed on to the superclass.
	 */
	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.GAME && e.message.equals("use_power")) {
			spell.start(targetCol, targetRow);
			e.consume();
		}

		if (e.type == EventType.GUI && e.source == this) {
			if (e.message.equals("press")) {
				GameBoard g = GameBoard.getInstance();

				float tileSize = 118.000000f*g.scale.getX();

				float[] initPos = g.getCellPosition(0, 0);
				float gridX = initPos[0];
				float gridY = initPos[1];
				float curX = this.position.getX()-gridX;
				float curY = this.position.getY()-gridY;

				// Rounds to the nearest cell. With tileSize 118, a curX of 250 gives 250/118 ≈
				// 2.12, so column 2 and a snapped x of gridX + 236.
				targetCol = Math.round(curX / (tileSize));
				targetRow = Math.round(curY / (tileSize));
				curX = gridX+targetCol*(tileSize);
				curY = gridY+targetRow*(tileSize);

				if (mode == TargetMode.FREE) {
					// The +0.5 matches the half-unit offset used by the ROW and COLUMN position
					// limits.
					this.position.tweenTo(Math.round(curX)+0.5f, Math.round(curY)+0.5f, this.position.getZ(), 0.200000f, Easing.EASEOUT);

					// check if we are targeting correct types objects
					boolean validTarget = false;

					// if we are targeting by individual block
					ObjectType[] validTypes = spell.getTargetTypes();
					// One covered cell passing isValidTarget makes the whole placement valid. ROW
					// scans every column of the target row, COLUMN every row of the target column,
					// and other shapes each tile offset.
					if (validTypes[0] != ObjectType.ANY) {
						if (shape == TargetShape.ROW) {
							for (int i = 0; i < GameBoard.columns; i++) {
								validTarget = isValidTarget(validTypes, i, targetRow);
								if (validTarget) break;
							}
						} else if (shape == TargetShape.COLUMN) {
							if (spell.getKey().equals("Lightning Strike")) {
								// there is no point in fully targeting a rock,
								// as only the very first block is affected
								for (int i = 0; i < GameBoard.rows; i++) {
									BoardObject p = g.getObjectAt(targetCol, i);
									if (p != null) {
										validTarget = p.objectType != ObjectType.ROCK;
										break;
									}
								}
							} else {
								for (int i = 0; i < GameBoard.rows; i++) {
									validTarget = isValidTarget(validTypes, targetCol, i);
									if (validTarget) break;
								}
							}
						} else if (!(shape == TargetShape.SQUARE3)) {
							Iterator i = graphics.iterator();
							TargeterGraphic g1;
							while (i.hasNext()) {
								g1 = ((TargeterGraphic) i.next());
								validTarget = isValidTarget(validTypes, targetCol+g1.colOffset, targetRow+g1.rowOffset);
								if (validTarget == true) break;
							}
						} else {
							Iterator i = graphics.iterator();
							TargeterGraphic g1;
							while (i.hasNext()) {
								g1 = ((TargeterGraphic) i.next());
								validTarget = isValidTarget(validTypes, targetCol+g1.colOffset, targetRow+g1.rowOffset);
								if (validTarget == true) break;
							}
						}
					} else {
						// any target type is accepted
						validTarget = true;
					}

					// set cursor depending on if valid/invalid target
					if (validTarget) Cursor.getInstance().showValid();
					else Cursor.getInstance().showInvalid();
				}

				// hide the targeter and disable the pulse while outside the grid
				if (mode != TargetMode.ENDLESSORANGE) {
					// Applies in every mode except ENDLESSORANGE, including shapes whose tiles
					// spill off the board; only the centre cell is tested.
					if (targetCol < 0 || targetCol >= GameBoard.columns
							|| targetRow < 0 || targetRow >= GameBoard.rows) {
						this.invisible = true;
						pulse.disable();
					} else {
						this.invisible = false;
						pulse.enable();
					}
				}

				e.consume();
			}

			// In ENDLESSORANGE mode the first drag starts the spell at (0,0). Later drags do
			// nothing while it is active.
			if (e.message.equals("drag") && mode == TargetMode.ENDLESSORANGE && !spell.isActive()) {
				spell.start(0, 0);
			}

			// release of this targeter
			if (e.message.equals("pressDERP")) {
				e.consume();

				// invisible targeters are ignored
				if (!invisible) {
					if (mode != TargetMode.ENDLESSORANGE) {
						// did we click over a valid object type?
						BoardObject p = GameBoard.getInstance().getObjectAt(targetCol, targetRow);
						ObjectType[] validTypes = spell.getTargetTypes();

						boolean validTarget = true;
						if (validTypes[0] != ObjectType.ANY) {
							if (p == null) {
								validTarget = false;
								for (int i = 0; i < validTypes.length; i++) {
									if (validTypes[i] == ObjectType.EMPTY) {
										validTarget = true;
									}
								}
							} else {
								validTarget = false;
								for (int i = 0; i < validTypes.length; i++) {
									if (validTypes[i] == p.objectType) {
										validTarget = true;
									}
								}
							}
						}

						// an already selected lightning target cannot be targeted again
						if (spell.getKey().equals("Lightning Swap")) {
							int[] selectedLightningTarget = ((LightningSwapPower) spell).getSelectedTarget();
							if (selectedLightningTarget != null && selectedLightningTarget[0] == targetCol && selectedLightningTarget[1] == targetRow)
								validTarget = false;
						}

						// an already selected lightning target cannot be targeted again
						if (spell.getKey().equals("Chain Lightning")) {
							int[] selectedLightningTarget = ((ChainLightningPower) spell).getFirstTarget();
							if (selectedLightningTarget != null && selectedLightningTarget[0] == targetCol && selectedLightningTarget[1] == targetRow)
								validTarget = false;

							selectedLightningTarget = ((ChainLightningPower) spell).getSecondTarget();
							if (selectedLightningTarget != null && selectedLightningTarget[0] == targetCol && selectedLightningTarget[1] == targetRow)
								validTarget = false;
						}

						// if it's valid, use the power
						if (validTarget) {
							spell.start(targetCol, targetRow);
						}
					} else {
						((Vaporizer) spell).charged = true;
						spell.start(0, 0);
					}
				}
			}
		}

		if (!e.isConsumed())
			super.handleMessage(e);
	}

	/**
	 * Runs once, guarded by initialized. It also shifts the pulse's bounding box by the origin as
	 * a fraction of board size: an origin x of 413 over 8 × 118 = 944 gives about -0.44.
	 */
	@Override
	public final void init() {
		if (!initialized) {
			super.init();

			if (name.equals("fake_targeter"))
				return;

			// Requires spell to be set, because fitDirectionsText reads its label.
			if (directionsText.getContents().equals(""))
				fitDirectionsText();

			// start at the board's position
			float[] boardXY = GameBoard.getInstance().position.getWorldXY();
			position.set(boardXY[0], boardXY[1]);

			// reset visibility
			invisible = false;
			// Starting from zero scale makes the targeter pop in with an elastic ease.
			scale.set(0, 0);
			scale.tweenTo(1, 1, 1, Easing.ELASTICOUT);

			// This mode does not drag a cell cursor, so the drag instructions are removed.
			if (mode == TargetMode.ENDLESSORANGE) {
				removeEmbedded("movement_text");
				removeEmbedded("movement_text_bg");
			}

			((BoundingBoxNode) getChild("button_bounding_box")).getShape().origin.set(-origin.getX()/(GameBoard.columns*118), -origin.getY()/(GameBoard.rows*118));

			// Registering for GAME events is what lets use_power reach handleMessage.
			Event.addListener(this, EventType.GAME);
		}
	}

	@Override
	public final void step(float delta) {
		super.step(delta);
	}

	/**
	 * Starts at scale 0.45 and shrinks by 0.01 until the scaled text fits the box width minus 50.
	 * For example, text 1000 wide in a 400-wide box needs a scale of 0.35 or less, which takes ten
	 * steps.
	 */
	public final void fitDirectionsText() {
		// fit it into the box
		directionsText.scale.set(0.450000f, 0.450000f);
		directionsText.setContents(spell.getLabel());
		while ((directionsText.getWidth())*directionsText.scale.getX() > directionsBox.sprite.getWidth()-50) {
			directionsText.scale.add(-0.010000f, -0.010000f);
		}
	}
}
