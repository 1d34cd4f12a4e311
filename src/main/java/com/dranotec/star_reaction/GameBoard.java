/*
 * Runs an 8x8 match-three board as a single shared instance that stores its pieces in a flat list,
 * where each cell's index is column plus columns times row. Each frame, step feeds queued pieces
 * in one at a time, applies gravity, waits out a settle timer, flood-fills same-colored groups of
 * three or more and removes them, refills empty cells in endless mode and shows hint sparkles.
 * Once a move has been registered with queueMove and the board stops changing, finishMove runs; it
 * fires special pieces, awards end-of-level bonuses or shows the result screen. Mouse events are
 * routed to the piece under the pointer, and render draws simple pieces directly, then the frame,
 * then raised pieces. setup has to run before the board is drawn, because it loads the backdrop
 * and frame assets.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Sprite;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.InputManager;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Location;
import com.dranotec.bolt.Renderer;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.platform.Tokenizer;

import java.util.ArrayList;

public final class GameBoard extends DrawableObject {

  /**
   * Theme chosen by the last setup call; it selects the folder for the board graphics.
   */
  private static StarColor theme;
  /**
   * Lazily built by getInstance and reset to null by dispose, so the next getInstance call builds
   * a fresh board.
   */
  private static GameBoard instance;
  /**
   * While true, step falls through to the base class update, mouse input is ignored, and render
   * scales the board by its own scale instead of 1.
   */
  public static boolean editMode = false;
  private static boolean unusedFlag = false;
  /**
   * Grid width shared by every index calculation (index = columns * row + column); setup resets it
   * to 8.
   */
  public static int columns = 8;
  public static int rows = 8;
  /**
   * Uniform scale applied by setup and exitEditMode; any value other than 1 also moves the board's
   * x from 70 to 100 in setup.
   */
  public static float boardScale = 1.0F;
  /**
   * Drawn stretched to the board size at half-transparent black, as a backdrop behind the pieces.
   */
  private Asset pixelAsset;
  private Asset frameAsset;
  /**
   * Move waiting to be recorded; removeAt adds every removed piece to its counters, and finishMove
   * pushes it onto the action history.
   */
  private ActionHistory pendingMove;
  /**
   * Seconds the board waits after a change before it checks for matches; the constructor sets it
   * to 0 in endless mode.
   */
  public float settleDelay = 0.5F;
  private float easterEggInterval = 0.25F;
  /**
   * One slot per cell, with null for an empty cell; placeObject and removeAt are the usual
   * writers.
   */
  private ArrayList<BoardObject> cells;
  /**
   * Set by every placeObject and removeAt call; step only resolves gravity and matches while this
   * is true.
   */
  public boolean boardChanged;
  /**
   * Keeps step from running gravity more than once per change; it is cleared again by removeAt and
   * after each resolution.
   */
  private boolean gravityApplied;
  /**
   * True while spawnQueue still has pieces to place; step places one queued piece per frame at
   * spawnIndex.
   */
  private boolean spawning;
  private ArrayList<BoardObject> spawnQueue;
  private int spawnIndex;
  /**
   * Before the first spawn completes, pieces start far below their cells and the HUD stays frozen;
   * afterwards new pieces start closer.
   */
  private boolean initialSpawnDone;
  /**
   * Guards the one-time "done_initial_spawning" dispatch and the starting energy setup, which run
   * the first time the board settles.
   */
  private boolean initialSpawnHandled;
  /**
   * pauseSwaps sets the first flag and unlockInput the second; both start false, so the first
   * settled step unlocks input.
   */
  private boolean inputDisabled;
  private boolean inputEnabled;
  public boolean inTutorial;
  public boolean frozen;
  public boolean matchingDisabled;
  /**
   * Compared against the current level's parBronze to decide between a completion screen and an
   * "Over par." game over.
   */
  public int moves;
  public boolean finishing;
  private boolean awardingBonus;
  public int bonusCount;
  private boolean moveInProgress;
  /**
   * Order in which finishMove fires special pieces in level mode, one kind after another;
   * specialIndex points at the current kind.
   */
  private ArrayList<ObjectType> specialOrder;
  private int specialIndex;
  /**
   * Counts down from settleDelay while the board is changing; matches are resolved only once it
   * reaches zero or below.
   */
  public float settleTimer;
  /**
   * Defused-bomb flags and the running count are set by the "bomb_defused_n" messages, and refill
   * uses them to scale bomb spawning.
   */
  private boolean bomb3Defused;
  private boolean bomb2Defused;
  private boolean bomb1Defused;
  private int bombsDefused;
  private boolean hintsCleared;
  /**
   * Tutorial pieces waiting to run, in spawn order; advanceTutorial takes them from the front.
   */
  private ArrayList<TutorialObject> tutorialQueue;
  public TutorialObject activeTutorial;
  /**
   * Piece currently being dragged; it receives every mouse event until the drag ends and is drawn
   * after the other pieces.
   */
  private BoardObject draggedPiece;
  /**
   * Cell under the pointer last time, used to send rollout and rollover only when the pointer
   * enters a different cell (-1 when there is none).
   */
  private int hoverRow;
  private int hoverColumn;
  /**
   * Scratch array sized to the cell count, so it can hold every raised piece that render defers
   * until after the frame.
   */
  private BoardObject[] overlayPieces;
  /**
   * Extra drawables that the board steps and renders itself; the "remove_extra" message takes them
   * out.
   */
  public ArrayList<DrawableObject> extraObjects;
  public boolean easterEggRunning;
  private float easterEggTimer;

  /**
   * Builds the empty grid and resets all state; the game mode must already be set, because it
   * decides settleDelay here.
   */
  private GameBoard()
  {
    super("board");
    alwaysActive = true;
    interactive = true;
    cells = new ArrayList<>();
    // The list is filled with nulls so that set by index works for every cell from the start.
    for (int i = 0; i < rows * columns; i++) {
      cells.add(null);
    }
    boardChanged = false;
    gravityApplied = false;
    spawning = false;
    spawnQueue = null;
    spawnIndex = 0;
    initialSpawnDone = false;
    initialSpawnHandled = false;
    inputDisabled = false;
    inputEnabled = false;
    inTutorial = false;
    frozen = false;
    matchingDisabled = false;
    draggable = false;
    hoverable = false;
    moves = 0;
    finishing = false;
    awardingBonus = false;
    bonusCount = 0;
    moveInProgress = false;
    specialOrder = new ArrayList<>();
    specialOrder.add(ObjectType.BLACKHOLE);
    specialOrder.add(ObjectType.BOMB1);
    specialOrder.add(ObjectType.BOMB2);
    specialOrder.add(ObjectType.BOMB3);
    specialIndex = 0;
    if (GameController.gameMode == GameMode.ENDLESS) {
      settleDelay = 0.0F;
    } else {
      settleDelay = 0.5F;
    }
    settleTimer = settleDelay;
    bomb3Defused = false;
    bomb2Defused = false;
    bomb1Defused = false;
    bombsDefused = 0;
    hintsCleared = true;
    tutorialQueue = new ArrayList<>();
    activeTutorial = null;
    draggedPiece = null;
    hoverRow = -1;
    hoverColumn = -1;
    overlayPieces = new BoardObject[rows * columns];
    extraObjects = new ArrayList<>();
    easterEggRunning = false;
    // The easter-egg timer starts full, so the first animation frame appears one interval after
    // the egg begins.
    easterEggTimer = easterEggInterval;
  }

  /**
   * Bounds-checked read from any grid-shaped list, returning null outside the board. For example,
   * column 3, row 2 maps to index 8 * 2 + 3 = 19. The flood fill depends on this null to stop at
   * the edges.
   */
  private static BoardObject getAt(ArrayList<BoardObject> list, int column, int row)
  {
    return column >= 0 && column < columns && row >= 0 && row < rows ? list.get(columns * row + column) : null;
  }

  /**
   * Collects every piece that belongs to a connected same-color group of at least minSize, with no
   * duplicates. It can run on a copy of the grid, because it reads only the given list, though the
   * visited flags live on the shared piece objects.
   */
  private ArrayList<BoardObject> findMatches(ArrayList<BoardObject> list, int minSize)
  {
    ArrayList<BoardObject> matches = new ArrayList<>();
    for (int i = 0; i < columns * rows; i++) {
      BoardObject piece = list.get(i);
      if (piece != null) {
        // Visited flags from a previous pass are cleared, so that each call floods from a clean
        // state.
        piece.visited = false;
      }
    }
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        BoardObject piece = getAt(list, column, row);
        // A flood is started from every star, including ones already claimed. A claimed start only
        // gathers itself plus any unvisited neighbors, so it does not add a group that was already
        // counted.
        if (piece != null && piece instanceof Star) {
          ArrayList<BoardObject> group = new ArrayList<>();
          piece.visited = true;
          // The group starts empty, so collectGroup adds this piece without the color test and
          // uses its type as the group color. For example, three adjacent reds in a row form a
          // group of 3 and pass a minSize of 3.
          collectGroup(list, piece.objectType, group, column, row);
          if (group.size() >= minSize) {
            for (BoardObject member : group) {
              if (!matches.contains(member)) {
                matches.add(member);
              }
            }
          }
          // Colorless pieces may join several groups, so they are released again.
          for (int i = 0; i < group.size(); i++) {
            BoardObject member = group.get(i);
            if (member.objectType == ObjectType.COLORLESS) {
              member.visited = false;
            }
          }
        }
      }
    }
    return matches;
  }

  /**
   * Recursive four-way flood fill. A colored group accepts neighbors of the same color or
   * colorless ones, while a colorless start accepts only further colorless pieces. Pieces are
   * marked visited before they recurse, so no cell is added twice within one pass.
   */
  private ArrayList<BoardObject> collectGroup(ArrayList<BoardObject> list, ObjectType color, ArrayList<BoardObject> group, int column, int row)
  {
    if (group.size() == 0) {
      BoardObject piece = getAt(list, column, row);
      group.add(piece);
      piece.visited = true;
    } else {
      BoardObject piece = getAt(list, column, row);
      // Empty cells and already-visited pieces end this branch of the flood.
      if (piece == null || piece.visited) {
        return group;
      }
      if (color != ObjectType.COLORLESS) {
        if (piece.objectType != color && piece.objectType != ObjectType.COLORLESS) {
          return group;
        }
        piece.visited = true;
        group.add(piece);
      } else {
        if (color != ObjectType.COLORLESS || piece.objectType != ObjectType.COLORLESS) {
          return group;
        }
        piece.visited = true;
        group.add(piece);
      }
    }
    // The edge checks stop the recursion before it leaves the grid, though getAt would also return
    // null there.
    if (column > 0) {
      collectGroup(list, color, group, column - 1, row);
    }
    if (column < columns - 1) {
      collectGroup(list, color, group, column + 1, row);
    }
    if (row > 0) {
      collectGroup(list, color, group, column, row - 1);
    }
    if (row < rows - 1) {
      collectGroup(list, color, group, column, row + 1);
    }
    return group;
  }

  /**
   * Creates a piece from a numeric type id and places it in the grid, starting its position off
   * its cell so that it falls in.
   */
  private void placeNew(int type, int column, int row)
  {
    BoardObject piece = BoardObject.create(type);
    if (piece != null) {
      placeObject(piece, column, row);
      if (!initialSpawnDone) {
        // At the first fill, a piece starts at (row - 11) * 118, which is 1357 units short of its
        // cell center row * 118 + 59.
        piece.position.set(column * 118 + 59.0F, (11 - row) * -118, -5.0F);
      } else {
        BoardObject below = getObjectAt(column, row + 1);
        float startY;
        // Later pieces stack 59 units beyond the piece in the next row and copy its vertical
        // speed, so a column falls together; with no piece there, the start is y 0.
        if (below != null) {
          startY = below.position.getY() - 59.0F;
          piece.position.velocity.setXY(0.0F, below.position.velocity.getY());
        } else {
          startY = 0.0F;
        }
        piece.position.set(column * 118 + 59.0F, startY, -5.0F);
      }
      embed(piece);
    }
  }

  /**
   * Configures the shared board for a theme. It resets the grid size, picks the graphics folder,
   * sets the origin and position, and swaps in fresh board graphics.
   */
  public static void setup(StarColor theme)
  {
    GameBoard.theme = theme;
    columns = 8;
    rows = 8;
    String path = "";
    switch (theme) {
      case RED:
        path = "gfx/board/red/";
        break;
      case ORANGE:
        path = "gfx/board/orange/";
        break;
      case YELLOW:
        path = "gfx/board/yellow/";
        break;
      case GREEN:
        path = "gfx/board/green/";
        break;
      case BLUE:
        path = "gfx/board/blue/";
        break;
      case VIOLET:
        path = "gfx/board/violet/";
        break;
      default:
        break;
    }
    // The asset name is the folder plus the column count, for example "gfx/board/red/8".
    String boardPath = path + columns;
    GameBoard board = getInstance();
    // With 8 columns, the origin is (8 + 2) * 118 / 2 - 118 = 472 on both axes, which is half of
    // the 944-unit grid, so the board is centered on its position.
    board.origin.set((columns + 2.0F) * 118.0F / 2.0F - 118.0F, (columns + 2.0F) * 118.0F / 2.0F - 118.0F);
    board.position.set(70.0F, 0.0F);
    if (boardScale != 1.0F) {
      board.position.set(100.0F, 0.0F);
    }
    if (!editMode) {
      board.scale.set(boardScale, boardScale);
    }
    // The old graphics child is removed first, so that repeated setup calls do not stack several
    // board images.
    board.removeEmbedded("board_gfx");
    DrawableObject graphics = DrawableObject.obtain("board_gfx");
    graphics.sprite.clear();
    graphics.sprite.setAsset(Asset.load(boardPath));
    graphics.position.set((columns + 2.0F) * 118.0F / 2.0F - 118.0F, (columns + 2.0F) * 118.0F / 2.0F - 118.0F);
    board.embed(graphics);
    board.pixelAsset = Asset.load("gfx/pixel");
    board.frameAsset = Asset.load(boardPath);
  }

  /**
   * Bounds-checked write that silently does nothing for a cell off the board; findPossibleMoves
   * uses it for its trial swaps.
   */
  private static void setAt(ArrayList<BoardObject> list, BoardObject piece, int column, int row)
  {
    if (column >= 0 && column < columns && row >= 0 && row < rows) {
      list.set(columns * row + column, piece);
    }
  }

  /**
   * Drops every piece down to the last empty cell in the direction of higher rows, then restarts
   * the scan after each move.
   */
  private void applyGravity()
  {
    for (int row = 0; row < rows - 1; row++) {
      for (int column = 0; column < columns; column++) {
        BoardObject piece = getObjectAt(column, row);
        if (piece != null) {
          // Counts the empty cells beyond the piece and moves piece.row ahead by that many. For
          // example, a piece in row 2 with rows 3 and 4 empty and row 5 filled ends in row 4.
          int below = row + 1;
          if (below <= rows - 1) {
            while (getObjectAt(column, below) == null) {
              piece.row++;
              below++;
              if (below >= rows) {
                break;
              }
            }
          }
          if (row != piece.row) {
            piece.setFalling();
            // The old cell is cleared using the loop's row, because piece.row already holds the
            // target row.
            placeObject(null, column, row);
            placeObject(piece, column, piece.row);
            // The recursion rescans from the top, so pieces that were above the moved one can fall
            // into the gap it left.
            applyGravity();
          }
        }
      }
    }
  }

  /**
   * Clears the current level and loads its extra level. The old pieces are faded out and killed by
   * a trigger once their color reaches transparent, then the extra level's data is queued, and a
   * "Try it yourself!" label pops in below the board.
   */
  private void startTeaser()
  {
    // Both spawn flags are reset, so step treats the extra level as a first fill: pieces start far
    // away, the HUD freezes, and the settle event fires again.
    initialSpawnDone = false;
    initialSpawnHandled = false;
    for (int i = 0; i < cells.size(); i++) {
      BoardObject piece = cells.get(i);
      if (piece != null) {
        piece.color.tweenTo(1.0F, 1.0F, 1.0F, 0.0F, 0.5F, Easing.CONSTANT);
        if (piece.behavior != null) {
          piece.behavior.disable();
        }
        piece.addTrigger(new Trigger("kill",
            new Event(piece, EventType.GAME, "reached_target_color"),
            new Event(piece, EventType.GAME, "kill"), TriggerScope.LOCAL));
      }
      cells.set(i, null);
    }
    GameController.currentLevel = GameController.currentLevel.extraLevel;
    queueSpawn(GameController.currentLevel.levelData);
    DrawableObject holder = DrawableObject.obtain("text_holder");
    holder.scale.set(0.0F, 0.0F);
    holder.scale.tweenTo(1.0F, 1.0F, 1.5F, Easing.ELASTICOUT);
    holder.position.set(position.getX(), Engine.mainWorld.getBoundsBottom() - 120.0F);
    holder.addChild(new Wobble("CRotationTeaser", Easing.HERMITE));
    Engine.activeLayer.add(holder);
    TextLabel text = new TextLabel("try_yourself_text", Asset.load("fnt/xolonium"));
    text.setContents("Try it yourself!");
    text.position.set(0.0F, 0.0F, -1.0F);
    holder.embed(text);
    ParBoxScreen.getInstance().updateButtons();
  }

  /**
   * Lists every adjacent swap between different-colored stars that creates a new group of at least
   * minSize. Each swap is tried to the right and downward on a copy of the grid and then undone.
   * Each Link holds both pieces and only the newly formed matches.
   */
  private ArrayList<Link> findPossibleMoves(ArrayList<BoardObject> list, int minSize)
  {
    ArrayList<Link> result = new ArrayList<>();
    ArrayList<BoardObject> involved = new ArrayList<>();
    ArrayList<BoardObject> board = new ArrayList<>(list);
    // Groups that already exist are subtracted later, so a swap counts only if it forms something
    // new.
    ArrayList<BoardObject> existing = findMatches(board, minSize);
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        BoardObject piece = getAt(board, column, row);
        if (piece != null && piece instanceof Star) {
          if (column < columns - 1) {
            BoardObject other = getAt(board, column + 1, row);
            if (other != null && other.objectType != piece.objectType && other instanceof Star) {
              setAt(board, piece, column + 1, row);
              setAt(board, other, column, row);
              ArrayList<BoardObject> created = findMatches(board, minSize);
              // For example, if swapping two pieces completes a three-piece line and no group
              // existed before, created holds those three pieces and the swap is recorded.
              created.removeAll(existing);
              if (created.size() > 0) {
                if (!involved.contains(piece)) {
                  involved.add(piece);
                }
                if (!involved.contains(other)) {
                  involved.add(other);
                }
                result.add(new Link(piece, other, created));
              }
              // The swap is undone before the next trial, so every trial starts from the unchanged
              // layout.
              setAt(board, piece, column, row);
              setAt(board, other, column + 1, row);
            }
          }
          if (row < rows - 1) {
            BoardObject other = getAt(board, column, row + 1);
            if (other != null && other.objectType != piece.objectType && other instanceof Star) {
              setAt(board, piece, column, row + 1);
              setAt(board, other, column, row);
              ArrayList<BoardObject> created = findMatches(board, minSize);
              created.removeAll(existing);
              if (created.size() > 0) {
                if (!involved.contains(piece)) {
                  involved.add(piece);
                }
                if (!involved.contains(other)) {
                  involved.add(other);
                }
                result.add(new Link(piece, other, created));
              }
              setAt(board, piece, column, row);
              setAt(board, other, column, row + 1);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Puts one queued piece into play. A board piece is placed in the grid and started short of its
   * cell; a tutorial piece is instead set at the cell's world position, added to the active layer
   * and queued for advanceTutorial.
   */
  private void spawn(BoardObject piece)
  {
    if (piece == null) {
      Logger.log(LogLevel.MAJOR, "WARNING: ATTEMPT TO SPAWN NULL BOARD OBJECT!");
    } else if (piece.getType() != ObjectType.TUTORIAL) {
      placeObject(piece, piece.column, piece.row);
      if (!initialSpawnDone) {
        piece.position.set(piece.column * 118 + 59.0F, (11 - piece.row) * -118, -5.0F);
      } else {
        // After the first fill, a piece starts at (row - 3) * 118, which is always 413 units short
        // of its cell center. For example, in row 0 it starts at -354 and falls to 59.
        piece.position.set(piece.column * 118 + 59.0F, (3 - piece.row) * -118, -5.0F);
      }
      embed(piece);
    } else {
      // Tutorial pieces never occupy a grid cell; they are drawn on top at z 99 in world
      // coordinates.
      float[] location = getCellPosition(piece.column, piece.row);
      piece.position.set(location[0], location[1], 99.0F);
      piece.onTop = true;
      tutorialQueue.add((TutorialObject) piece);
      Engine.activeLayer.add(piece);
    }
  }

  /**
   * Center of a cell in board-local coordinates; for example, column 2, row 3 gives (295, 413).
   */
  public static float[] cellCenter(int column, int row)
  {
    return new float[]{column * 118 + 59, row * 118 + 59};
  }

  /**
   * True only when no slot is null; refill uses it to stop filling its working copy.
   */
  private static boolean isFull(ArrayList<BoardObject> list)
  {
    for (BoardObject piece : list) {
      if (piece == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Removes a set of matched pieces. In level mode it first makes every color that has at least
   * three pieces in the set emit beam particles.
   */
  private void destroyMatches(ArrayList<BoardObject> list)
  {
    int violet = 0;
    int blue = 0;
    int green = 0;
    int yellow = 0;
    int orange = 0;
    int red = 0;
    // Tallies the matched pieces by color; pieces of other types are counted in none of the six
    // totals.
    for (BoardObject piece : list) {
      ObjectType type = piece.getType();
      switch (type) {
        case VIOLET:
          violet++;
          continue;
        case BLUE:
          blue++;
          continue;
        case GREEN:
          green++;
          continue;
        case YELLOW:
          yellow++;
          continue;
        case ORANGE:
          orange++;
          continue;
        case RED:
          red++;
          continue;
        default:
          continue;
      }
    }
    if (GameController.gameMode != GameMode.ENDLESS) {
      SpecialBar.getInstance();
      if (red >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.RED) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
      if (orange >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.ORANGE) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
      if (yellow >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.YELLOW) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
      if (green >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.GREEN) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
      if (blue >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.BLUE) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
      if (violet >= 3) {
        for (BoardObject piece : list) {
          if (piece.getType() == ObjectType.VIOLET) {
            ((Star) piece).emitBeamParticles(1.0F);
          }
        }
      }
    }
    // Each removal goes through removeAt, so it counts toward the pending move and marks the board
    // as changed for gravity.
    for (BoardObject piece : list) {
      removeAt(piece.column, piece.row);
    }
  }

  /**
   * Lazily creates the single board. Callers share this instance until dispose clears it.
   */
  public static GameBoard getInstance()
  {
    if (instance == null) {
      instance = new GameBoard();
    }
    return instance;
  }

  @Override
  public final float getBoundsWidth()
  {
    // Width in world units; for example, 8 * 118 * 1 = 944 at scale 1.
    return columns * 118 * scale.getX();
  }

  @Override
  public final float getBoundsHeight()
  {
    return rows * 118 * scale.getY();
  }

  /**
   * Leaves the level editor. It restores the play scale and removes the per-cell buttons named
   * "board_btn_column_row" that enterEditMode embedded.
   */
  public final void exitEditMode()
  {
    editMode = false;
    scale.set(boardScale, boardScale);
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        removeEmbedded("board_btn_" + column + "_" + row);
      }
    }
  }

  /**
   * Serializes the occupied cells into SortKeys of column, row and type code, scanning from the
   * last row back to row 0. Ice holding a piece is encoded as 800 plus the inner id when isFrozen
   * is true, and as 700 plus the inner id otherwise.
   */
  public final ArrayList<SortKey> getCellStates()
  {
    ArrayList<SortKey> layout = new ArrayList<>();
    for (int row = rows - 1; row >= 0; row--) {
      for (int column = 0; column < columns; column++) {
        BoardObject piece = getObjectAt(column, row);
        if (piece != null) {
          int id = piece.getType().getValue();
          // Ice with a piece inside is stored as 700 or 800 plus the inner piece's id.
          int code = id == ObjectType.ICE.getValue() && ((IceBlockPiece) piece).getAttachedPiece() != null
              ? (!((IceBlockPiece) piece).isFrozen() ? 700 : 800) + ((IceBlockPiece) piece).getAttachedPiece().getType().getValue() : id;
          layout.add(new SortKey(column, row, code));
        }
      }
    }
    return layout;
  }

  /**
   * Returns a new list of the occupied cells, so callers can change it without touching the grid.
   */
  public final ArrayList<BoardObject> getObjects()
  {
    ArrayList<BoardObject> list = new ArrayList<>();
    for (BoardObject piece : cells) {
      if (piece != null) {
        list.add(piece);
      }
    }
    return list;
  }

  public final boolean isSpawning()
  {
    return spawning;
  }

  public final boolean isInitialSpawnDone()
  {
    return initialSpawnDone;
  }

  /**
   * The board counts as settled only while its y is exactly 0, so nothing resolves during a slide.
   * It also needs no piece falling, moving back or in an effect state, and no color piece still
   * changing its color.
   */
  public final boolean isSettled()
  {
    if (position.getY() == 0.0F) {
      for (int i = 0; i < cells.size(); i++) {
        BoardObject piece = cells.get(i);
        if (piece != null) {
          if (piece.state == ObjectState.FALLING || piece.state == ObjectState.MOVINGBACK || piece.state == ObjectState.EFFECT) {
            return false;
          }
          // Ordinals 0 to 5 and 15 are the color piece types.
          int ordinal = piece.objectType.ordinal();
          if ((ordinal <= 5 || ordinal == 15) && !((Star) piece).colorSettled) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * True when no Star is left anywhere on the board; empty cells and non-star pieces do not count.
   */
  public final boolean isCleared()
  {
    for (BoardObject piece : cells) {
      if (piece != null && piece instanceof Star) {
        return false;
      }
    }
    return true;
  }

  public final int countRocks()
  {
    int size = cells.size();
    int count = 0;
    for (int i = 0; i < size; i++) {
      BoardObject piece = cells.get(i);
      count = piece != null && piece instanceof RockStar ? count + 1 : count;
    }
    return count;
  }

  public final int countColorTiles()
  {
    int size = cells.size();
    int count = 0;
    for (int i = 0; i < size; i++) {
      BoardObject piece = cells.get(i);
      count = piece != null && piece instanceof Star ? count + 1 : count;
    }
    return count;
  }

  public final int countBombs()
  {
    int size = cells.size();
    int count = 0;
    for (int i = 0; i < size; i++) {
      BoardObject piece = cells.get(i);
      count = piece != null && piece instanceof BombStar ? count + 1 : count;
    }
    return count;
  }

  public final int countEmpty()
  {
    int size = cells.size();
    int count = 0;
    for (int i = 0; i < size; i++) {
      count = cells.get(i) == null ? count + 1 : count;
    }
    return count;
  }

  /**
   * Current groups of three or more, computed from the live grid.
   */
  public final ArrayList<BoardObject> getMatches()
  {
    return findMatches(cells, 3);
  }

  /**
   * Removes every hint sparkle and clears each piece's sparkling flag, so render and step can use
   * their fast path for that piece again.
   */
  public final void clearHints()
  {
    int size = cells.size();
    for (int i = 0; i < size; i++) {
      BoardObject piece = cells.get(i);
      if (piece != null) {
        piece.removeChildByName("CSparkle");
        piece.sparkling = false;
      }
    }
    hintsCleared = true;
  }

  /**
   * Handles board messages and mouse input. Game messages update bomb counters, remove cells,
   * advance tutorials or start the easter egg. Mouse events go to the dragged piece, or else to
   * the piece under the pointer. Anything left unconsumed goes to the base class.
   */
  @Override
  public final void handleMessage(Event message)
  {
    boolean sameCell = false;
    if (message.type == EventType.GAME) {
      // The first bomb defusal also ends the endless-mode tutorial: the save records it and the
      // HUD is unfrozen.
      if (message.message.equals("bomb_defused_1")) {
        if (activeTutorial != null && GameController.gameMode == GameMode.ENDLESS) {
          Engine.getSaveData().setData("endless_tutorial_shown", (Object) "True");
          Engine.markSaveDirty();
          advanceTutorial();
          ParBoxScreen.getInstance().buttonsDisabled = false;
          ParBoxScreen.getInstance().timeFrozen = false;
          ParBoxScreen.getInstance().meterFrozen = false;
        }
        bombsDefused++;
        bomb1Defused = true;
        message.consume();
      } else if (message.message.equals("bomb_defused_2")) {
        bombsDefused++;
        bomb2Defused = true;
        message.consume();
      } else if (message.message.equals("bomb_defused_3")) {
        bombsDefused++;
        bomb3Defused = true;
        message.consume();
      } else if (message.message.equals("destroy")) {
        // The message data must be an int array of column then row.
        int[] cell = (int[]) message.data;
        removeAt(cell[0], cell[1]);
        message.consume();
      } else if (message.message.equals("process_tutorial")) {
        advanceTutorial();
        message.consume();
      } else if (message.message.equals("remove_extra")) {
        extraObjects.remove(message.data);
        message.consume();
      } else if (message.message.equals("board_ee")) {
        easterEggRunning = true;
        Engine.getSaveData().setData("board_ee_found", (Object) "True");
        ActionHistory.push(new ActionHistory(ActionType.MISC));
        Engine.markSaveDirty();
        if (GameController.gameMode == GameMode.ENDLESS) {
          ParBoxScreen.getInstance().timeFrozen = true;
        }
        // The grid contents are backed up before the cells are emptied, and step restores the
        // backup when the animation ends.
        setData("contents_bak", new ArrayList<>(cells));
        for (int i = 0; i < cells.size(); i++) {
          cells.set(i, null);
        }
        ArrayList<Integer> frames = new ArrayList<>();
        BoltObject data = (BoltObject) Asset.load("dat/board_ee").getItem(0);
        // The animation data is read from eight lines of "_"-separated integers, appended row
        // after row into one flat list.
        for (int line = 0; line < 8; line++) {
          Tokenizer tokenizer = new Tokenizer((String) data.getData("line" + line), "_");
          while (tokenizer.hasMore()) {
            frames.add(Integer.valueOf(tokenizer.nextInt()));
          }
        }
        setData("array", frames);
        setData("index", Integer.valueOf(0));
        message.consume();
      }
    } else if (message.type == EventType.MOUSE && !editMode) {
      // An event this board already consumed is not processed twice.
      if (message.hasConsumer(this)) {
        return;
      }
      // While a piece is being dragged, every mouse event goes to that piece, wherever the pointer
      // is.
      if (draggedPiece != null) {
        message.addConsumer(this);
        draggedPiece.behavior.handleMessage(message);
        if (!((com.dranotec.bolt.Link) message.data).closed) {
          draggedPiece = null;
        }
      } else {
        if (inputDisabled) {
          return;
        }
        com.dranotec.bolt.Link event = (com.dranotec.bolt.Link) message.data;
        float pointerX = event.start.getX();
        float pointerY = event.start.getY();
        // The pointer is converted to grid-local coordinates by subtracting the board's top-left
        // corner. For example, with x 70 and origin 472 the left edge is -402, so a pointer at
        // -300 gives local x 102, which is column 0.
        float localX = pointerX - (position.getX() - origin.getX());
        float localY = pointerY - (position.getY() - origin.getY());
        if (localX >= 0.0F && localY >= 0.0F && localX < columns * 118 && localY < rows * 118) {
          int column = (int) localX / 118;
          int row = (int) localY / 118;
          // Hover feedback is skipped on Android; elsewhere, the piece that was left gets a
          // rollout only when the pointer changes cell.
          if (Engine.platformType != Platform.ANDROID) {
            if (column == hoverColumn && row == hoverRow) {
              sameCell = true;
            } else {
              BoardObject previous = getObjectAt(hoverColumn, hoverRow);
              if (previous != null && previous.behavior != null) {
                previous.behavior.rollout();
              }
            }
          }
          hoverColumn = column;
          hoverRow = row;
          BoardObject piece = getObjectAt(column, row);
          if (piece != null && piece.behavior != null && piece.behavior.isEnabled()) {
            message.addConsumer(this);
            if (Engine.platformType != Platform.ANDROID && !sameCell) {
              piece.behavior.rollover();
            }
            piece.behavior.handleMessage(message);
            // If this event started a drag, later events are routed straight to the piece through
            // draggedPiece.
            if (piece.behavior.isDragging()) {
              draggedPiece = piece;
            }
          }
        }
      }
    }
    if (!message.isConsumed()) {
      super.handleMessage(message);
    }
  }

  /**
   * Draws the board in layers: a half-transparent backdrop, the pieces, the dragged piece, the
   * extra objects, the frame, and last the raised pieces, so that these appear above the frame.
   */
  @Override
  public final void render(Renderer context)
  {
    float x = position.getX();
    float y = position.getY();
    float zoom;
    if (editMode) {
      zoom = scale.getX();
    } else {
      zoom = 1.0F;
    }
    float originX = origin.getX();
    float originY = origin.getY();
    float size = columns * 118 * zoom;
    if (!Engine.batchActive)
      Engine.beginBatch();
    Sprite.drawAsset(pixelAsset, x, y, 0.0F, size, size, 0.0F, 0.0F, new float[]{0.0F, 0.0F, 0.0F, 0.5F});
    Matrix4 matrix = context.view.current.matrix;
    // The y translation is negated, which matches the view's y axis running opposite to the
    // board's; the origin offset then puts the grid's top-left corner at the position.
    matrix.translate(position.getX(), -position.getY(), 0.0F);
    if (editMode) {
      matrix.scale(zoom, zoom, 1.0F);
    }
    matrix.translate(-origin.getX(), origin.getY(), 0.0F);
    context.view.push();
    boolean desktop = Engine.platformType != Platform.ANDROID;
    float offsetX = -originX + position.getX();
    float offsetY = originY + position.getY();
    float count = cells.size();
    float[] white = {1.0F, 1.0F, 1.0F, 1.0F};
    // A single color array is reused for every tinted draw, and its alpha is written just before
    // each draw.
    float[] tinted = {1.0F, 1.0F, 1.0F, 1.0F};
    int overlayCount = 0;
    for (int i = 0; i < count; i++) {
      BoardObject piece = cells.get(i);
      if (piece != null && piece != draggedPiece) {
        int ordinal = piece.objectType.ordinal();
        // A color piece in the middle of a color change skips both the fast path and the
        // raised-piece check and goes straight to its own render.
        if (ordinal > 5 && ordinal != 15 || ((Star) piece).slideState != SlideState.CHANGING_COLOR) {
          int childCount = piece.getEmbeddedCount();
          // Simple pieces are drawn directly instead of through their own render.
          if ((ordinal <= 6 || ordinal == 15) && piece.state != ObjectState.EFFECT && childCount <= 2 && !piece.sparkling) {
            float drawX = piece.position.getX() + offsetX;
            float drawY = piece.position.getY() - offsetY;
            float angle = piece.rotation.getAngle();
            float pieceOriginX = piece.origin.getX();
            float pieceOriginY = piece.origin.getY();
            if (piece.color.alpha != 1.0F) {
              tinted[3] = piece.color.alpha;
              Sprite.drawAsset(piece.sprite.currentSprite.getAsset(), drawX, drawY, angle, 1.0F, 1.0F, pieceOriginX, pieceOriginY, tinted);
            } else {
              Sprite.drawAsset(piece.sprite.currentSprite.getAsset(), drawX, drawY, angle, 1.0F, 1.0F, pieceOriginX, pieceOriginY, white);
            }
            // Ordinal 6 takes the fast path but is not a Star, so it has no overlay to draw.
            if (desktop && ordinal != 6) {
              DrawableObject overlay = ((Star) piece).shine;
              tinted[3] = overlay.color.alpha;
              if (overlay.color.alpha != 0.0F) {
                Sprite.drawAsset(overlay.sprite.currentSprite.getAsset(), drawX, drawY, 0.0F, 1.0F, 1.0F, pieceOriginX, pieceOriginY, tinted);
              }
            }
            if (piece.state == ObjectState.EFFECT && childCount > 0) {
              for (DrawableObject child : piece.getEmbeddedList()) {
                child.render(context);
              }
            }
            continue;
          }
          if (piece.getParent() != this) {
            continue;
          }
          // Raised pieces are drawn above the board frame.
          if (piece.position.getZ() > 0.0F) {
            overlayPieces[overlayCount] = piece;
            overlayCount++;
            continue;
          }
        }
        piece.render(context);
      }
    }
    // The dragged piece is drawn after all other pieces, so it is never covered by them while it
    // moves.
    if (draggedPiece != null) {
      draggedPiece.render(context);
    }
    for (DrawableObject extra : extraObjects) {
      extra.render(context);
    }
    Sprite.drawAsset(frameAsset, x, y, 0.0F, zoom, zoom, 0.0F, 0.0F, white);
    for (int i = 0; i < overlayCount; i++) {
      overlayPieces[i].render(context);
    }
    context.view.pop();
  }

  /**
   * Records the move to register once the board settles. Any open chain in the history is closed
   * first with a CHAIN_END entry, so the new move starts a fresh chain.
   */
  public final void queueMove(ActionHistory move)
  {
    if (ActionHistory.history.size() > 0 && ((ActionHistory) ActionHistory.history.get(ActionHistory.history.size() - 1)).type == ActionType.CHAIN) {
      ActionHistory.push(new ActionHistory(ActionType.CHAIN_END));
    }
    this.pendingMove = move;
    moveInProgress = true;
  }

  /**
   * Lets go of the piece being dragged, if any: its button is released and the board forgets it.
   */
  public final void clearSelection()
  {
    if (draggedPiece != null) {
      draggedPiece.behavior.fireMouseUp();
      draggedPiece = null;
    }
  }

  /**
   * True while a tutorial is shown or still waiting in the queue.
   */
  public final boolean isTutorialRunning()
  {
    return activeTutorial != null || !tutorialQueue.isEmpty();
  }

  /**
   * True while board input is disabled.
   */
  public final boolean isLocked()
  {
    return inputDisabled;
  }

  /**
   * True once the board has come to rest near y 0 after sliding in.
   */
  public final boolean hasSlidIn()
  {
    return Math.abs(position.getY()) < 2.0F;
  }

  /**
   * True while the board's position tween is still moving it.
   */
  public final boolean isAnimating()
  {
    return !position.isStationary();
  }

  /**
   * Disables the behavior of every piece except the selected one, so only that piece keeps
   * responding to input.
   */
  public final void stopOtherTweens(BoardObject selected)
  {
    for (BoardObject piece : cells) {
      if (piece != null && piece != selected && piece.behavior != null) {
        piece.behavior.disable();
      }
    }
  }

  /**
   * The single grid writer for live cells. It keeps the piece's own column and row in step with
   * its slot and flags the board as changed, even when it clears a cell; out-of-range cells are
   * ignored.
   */
  public final void placeObject(BoardObject piece, int column, int row)
  {
    if (column >= 0 && column < columns && row >= 0 && row < rows) {
      cells.set(columns * row + column, piece);
      boardChanged = true;
      if (piece != null) {
        piece.column = column;
        piece.row = row;
      }
    }
  }

  /**
   * Replaces the spawn queue. A list of SortKeys is turned into new pieces, and a SortKey tag
   * configures a tutorial piece; a list of BoardObjects is used as the queue itself. step then
   * places the pieces one per frame. An empty list only logs a warning.
   */
  public final void queueSpawn(ArrayList list)
  {
    if (list.size() == 0) {
      Logger.log(LogLevel.MAJOR, "Warning: attempt to spawn zero board objects!");
    } else {
      if (this.spawnQueue != null) {
        this.spawnQueue.clear();
      }
      spawning = true;
      spawnIndex = 0;
      if (list.get(0) instanceof SortKey) {
        this.spawnQueue = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
          SortKey spawn = (SortKey) list.get(i);
          BoardObject piece = BoardObject.create(spawn.layer);
          piece.column = spawn.column;
          piece.row = spawn.row;
          if (spawn.tag != null) {
            ((TutorialObject) piece).parseConfig(spawn.tag);
          }
          this.spawnQueue.add(piece);
        }
      } else if (list.get(0) instanceof BoardObject) {
        this.spawnQueue = list;
      }
    }
  }

  /**
   * World-space center of a cell, derived from the board position and scale. For example, at scale
   * 1 with x 70, column 0 is at 70 - 472 + 59 = -343.
   */
  public final float[] getCellPosition(int column, int row)
  {
    float cell = 118.0F * scale.getX();
    return new float[]{position.getX() - columns * cell / 2.0F + cell / 2.0F + column * cell, cell * row + (position.getY() - rows * cell / 2.0F + cell / 2.0F)};
  }

  /**
   * Clears old hints and, when the "game_hints" setting is "True" in endless mode, sparkles the
   * chosen piece of one random possible move after a delay of 5.5 to 6 seconds.
   */
  public final void showHint()
  {
    if (Engine.settings.getData("game_hints").equals("True")) {
      clearHints();
      if (GameController.gameMode == GameMode.ENDLESS) {
        ArrayList<Link> candidates = findPossibleMoves(cells, 3);
        int first = MathUtil.randomInt(0, candidates.size() - 1);
        if (first >= 0) {
          // The loop runs exactly once, for the randomly chosen move.
          for (int i = first; i < first + 1; i++) {
            BoardObject piece = candidates.get(i).chosen;
            if (!piece.hasChild("CSparkle")) {
              Sparkle sparkle = new Sparkle(12.0F, 0.7F, 1.5F);
              sparkle.delay = 5.5F + MathUtil.random() * 0.5F;
              sparkle.spreadX = 88.5F;
              sparkle.spreadY = 88.5F;
              sparkle.sparkleScale = 0.45F;
              piece.addChild(sparkle);
              piece.sparkling = true;
            }
          }
        }
        hintsCleared = false;
      }
    }
  }

  /**
   * Reapplies the textures of every star from the current colorblind and smile settings.
   */
  public final void updatePieceStyles()
  {
    boolean colorblind = Engine.settings.getData("colorblind_mode").equals("True");
    boolean smile = Engine.settings.getData("smile_mode").equals("True");
    for (int i = 0; i < cells.size(); i++) {
      BoardObject piece = cells.get(i);
      if (piece instanceof Star) {
        ((Star) piece).applyTextures(colorblind, smile);
      }
    }
  }

  /**
   * Stops the running tutorial, if there is one, and starts the next queued tutorial in first-in
   * order; with an empty queue, activeTutorial ends up null.
   */
  public final void advanceTutorial()
  {
    if (activeTutorial != null) {
      activeTutorial.stop();
      activeTutorial = null;
    }
    if (tutorialQueue.size() != 0) {
      TutorialObject tutorial = tutorialQueue.get(0);
      tutorialQueue.remove(0);
      tutorial.startTutorial();
      activeTutorial = tutorial;
    }
  }

  /**
   * Ends all tutorials at once. It does nothing while any bomb is exploding. Otherwise it removes
   * the tutorial objects, unfreezes bombs, starts armed ones and lifts the pieces' tutorial
   * limits. In level mode it also sets the move count to the level's skip value and starts the
   * extra level through startTeaser.
   */
  public final void skipTutorial()
  {
    for (BoardObject piece : cells) {
      if (piece != null && piece instanceof BombStar && ((BombStar) piece).isExploding()) {
        return;
      }
    }
    SpecialBar.getInstance().buttonsFrozen = false;
    for (DrawableObject tutorial : tutorialQueue) {
      tutorial.remove();
    }
    tutorialQueue.clear();
    if (activeTutorial != null) {
      activeTutorial.remove();
      activeTutorial = null;
    }
    if (GameController.gameMode == GameMode.ENDLESS) {
      Engine.getSaveData().setData("endless_tutorial_shown", (Object) "True");
      Engine.markSaveDirty();
    }
    BombStar waitingBomb = null;
    boolean bombStarted = false;
    for (BoardObject piece : cells) {
      if (piece != null) {
        if (piece instanceof BombStar) {
          ((BombStar) piece).getChild("bomb_life").active = true;
          piece.removeTag("tutorial_freeze");
          if (((BombStar) piece).isArmed()) {
            piece.handleMessage(new Event(null, EventType.GAME, "start"));
            waitingBomb = (BombStar) piece;
            bombStarted = true;
          }
        }
        if (piece.hasTag("has_tutorial_limits")) {
          piece.limitToBoard();
          piece.removeTag("has_tutorial_limits");
        }
      }
    }
    // When an armed bomb was just started, input stays locked here, though the level-mode branch
    // below unlocks it anyway.
    if (!bombStarted) {
      inTutorial = false;
      unlockInput();
    }
    frozen = false;
    ParBoxScreen.getInstance().updateButtons();
    ParBoxScreen.getInstance().buttonsDisabled = false;
    ParBoxScreen.getInstance().timeFrozen = false;
    ParBoxScreen.getInstance().meterFrozen = false;
    if (GameController.gameMode != GameMode.ENDLESS) {
      moves = GameController.currentLevel.skipValue;
      if (bombStarted) {
        waitingBomb.handleMessage(new Event(null, EventType.GAME, "skip_tutorial"));
      }
      inTutorial = false;
      unlockInput();
      resumePieces();
      startTeaser();
    }
    // Clearing the change flags drops any resolution that was pending, so the fresh state starts
    // idle.
    boardChanged = false;
    gravityApplied = false;
    moveInProgress = false;
  }

  /**
   * Moves every piece straight to its cell center with no animation.
   */
  public final void snapPieces()
  {
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        BoardObject piece = getObjectAt(column, row);
        if (piece != null) {
          piece.position.set(column * 118 + 59, row * 118 + 59, -5.0F);
        }
      }
    }
  }

  /**
   * Disables input on every piece that is not being dragged; pieces caught in the middle of a swap
   * are sent back to their cells.
   */
  public final void pauseSwaps()
  {
    for (BoardObject piece : cells) {
      if (piece != null && piece.behavior != null && !piece.behavior.isDragging() && piece.behavior.isEnabled()) {
        piece.behavior.disable();
        if (piece.getState() != ObjectState.EFFECT && piece.getState() == ObjectState.SWAPPING) {
          piece.moveBack();
        }
      }
    }
    inputDisabled = true;
    inputEnabled = false;
  }

  /**
   * Re-enables every piece's behavior and marks input as enabled, so the settled branch of step
   * does not call this again.
   */
  public final void unlockInput()
  {
    for (BoardObject piece : cells) {
      if (piece != null && piece.behavior != null) {
        piece.behavior.enable();
      }
    }
    inputDisabled = false;
    inputEnabled = true;
  }

  /**
   * Deactivates all pieces except bombs that are ticking, so their countdown keeps running.
   */
  public final void pausePieces()
  {
    for (BoardObject piece : cells) {
      if (piece != null && (!(piece instanceof BombStar) || !((BombStar) piece).isTicking())) {
        piece.active = false;
      }
    }
  }

  public final void freezeNonBombs()
  {
    for (BoardObject piece : cells) {
      if (piece != null && !(piece instanceof BombStar)) {
        piece.active = false;
        piece.interactive = false;
      }
    }
  }

  public final void resumePieces()
  {
    for (BoardObject piece : cells) {
      if (piece != null) {
        piece.active = true;
        piece.interactive = true;
      }
    }
  }

  /**
   * Completes a move once the board has settled. It registers the pending move and, in level mode,
   * fires special pieces one per call. It then decides the level outcome or awards end bonuses one
   * piece at a time. Returning early leaves moveInProgress set, so step calls this again after the
   * next settle.
   */
  public final void finishMove()
  {
    boolean cleared;
    while (true) {
      if (pendingMove != null) {
        Logger.log(LogLevel.VERBOSE, "Registered move " + pendingMove.type);
        ActionHistory.push(pendingMove);
        pendingMove = null;
      }
      cleared = isCleared();
      // While finishing, with matching disabled or with the board cleared, the special pieces are
      // skipped and the outcome is decided at once.
      if (finishing || matchingDisabled || cleared) {
        break;
      }
      if (GameController.gameMode != GameMode.ENDLESS) {
        // Special pieces go off one at a time, oldest first, in the order of specialOrder.
        ArrayList<BoardObject> snapshot = new ArrayList<>(cells);
        int size = snapshot.size();
        if (specialIndex < specialOrder.size()) {
          BoardObject oldest = null;
          long oldestOrder = Long.MAX_VALUE;
          for (int i = 0; i < size; i++) {
            BoardObject piece = snapshot.get(i);
            // Picks the unfinished piece of the current special kind with the smallest creation
            // time.
            if (piece != null && !piece.finished && specialOrder.get(specialIndex).getValue() == piece.getType().getValue() && piece.getCreatedTime() < oldestOrder) {
              oldestOrder = piece.getCreatedTime();
              oldest = piece;
            }
          }
          if (oldest != null) {
            // boardChanged makes step settle again and call back here, so the next special piece
            // fires only after this one's effect is over.
            boardChanged = true;
            oldest.markFinished();
            return;
          }
        }
        // When no piece of the current kind is left, the next kind is tried. Once all four kinds
        // are done, the finished marks are cleared for the next move.
        specialIndex++;
        if (specialIndex < specialOrder.size()) {
          continue;
        }
        for (int i = 0; i < snapshot.size(); i++) {
          BoardObject piece = snapshot.get(i);
          if (piece != null) {
            piece.finished = false;
          }
        }
      }
      if (initialSpawnHandled) {
        advanceTutorial();
      }
      break;
    }
    moveInProgress = false;
    // Resetting the index here means the next move runs the special pieces again from the start of
    // specialOrder.
    specialIndex = 0;
    if (GameController.gameMode != GameMode.ENDLESS) {
      if (cleared && !awardingBonus) {
        if (GameController.currentLevel.extraLevel == null) {
          ParBoxScreen.getInstance().finishLevel();
        }
        // For example, with a parBronze of 12, clearing the board in 12 moves or fewer counts as a
        // completion, and 13 moves gives an "Over par." screen.
        if (moves <= GameController.currentLevel.parBronze) {
          if (GameController.currentLevel.extraLevel == null) {
            GameController.currentLevel = GameController.currentLevel.getRootLevel();
            LevelCompleteScreen screen = new LevelCompleteScreen();
            Engine.activeLayer.add(screen);
          } else {
            startTeaser();
          }
        } else {
          GameOverScreen screen = new GameOverScreen("Over par.");
          Engine.activeLayer.add(screen);
        }
      } else if (moves >= GameController.currentLevel.parBronze && !awardingBonus) {
        ParBoxScreen.getInstance().finishLevel();
        GameOverScreen screen = new GameOverScreen("Over par.");
        Engine.activeLayer.add(screen);
      } else if (finishing) {
        // Each remaining color piece is turned into a bonus, one per call.
        awardingBonus = true;
        moveInProgress = true;
        boardChanged = true;
        boolean awarded = false;
        // Scans column by column from row 0 for the first star. That star becomes a flying "plus2"
        // sprite that tweens to the HUD's move counter and then raises it; one star is handled per
        // call.
        for (int column = 0; column < columns; column++) {
          int row = 0;
          while (row < rows) {
            BoardObject piece = getObjectAt(column, row);
            if (piece == null || !(piece instanceof Star)) {
              row++;
              continue;
            }
            bonusCount++;
            ParBoxScreen hud = ParBoxScreen.getInstance();
            float[] from = piece.position.getWorldXY();
            float[] to = hud.getNumMovesPosition();
            SoundInstance.play(SoundInstance.create("plus2", Asset.load("snd/sfx/plus2")));
            DrawableObject bonus = DrawableObject.obtain("plus2");
            bonus.sprite.setAsset(Asset.load("gfx/ui/plus2"));
            bonus.position.set(from[0], from[1], hud.position.getZ() + 1.0F);
            bonus.scale.set(0.0F, 0.0F);
            bonus.scale.tweenTo(1.0F, 1.0F, 1.0F, Easing.ELASTICOUT);
            bonus.addTrigger(new Trigger("move_to_parbox",
                new Event(bonus, EventType.GAME, "reached_target_scale"),
                new Event(bonus, EventType.GAME, "location.tweenTo",
                new Object[]{Float.valueOf(to[0]), Float.valueOf(to[1]), Float.valueOf(bonus.position.getZ()),
                Float.valueOf(0.5F), Easing.EASEOUT}), TriggerScope.LOCAL));
            bonus.addTrigger(new Trigger("parbox_increase",
                new Event(bonus, EventType.GAME, "reached_target_location"),
                new Event(hud, EventType.GAME, "moves_increase"),
                TriggerScope.TARGET));
            bonus.addTrigger(new Trigger("kill",
                new Event(bonus, EventType.GAME, "reached_target_location"),
                new Event(bonus, EventType.GAME, "kill"), TriggerScope.LOCAL));
            bonus.pausable = false;
            bonus.pinned = true;
            Engine.activeLayer.add(bonus);
            awarded = true;
            // Removing the star sets boardChanged, so the next settle calls finishMove again for
            // the next bonus.
            removeAt(column, row);
            break;
          }
          if (awarded) {
            break;
          }
        }
        if (!awarded && bonusCount <= 0) {
          awardingBonus = false;
          moveInProgress = true;
          boardChanged = true;
        }
        return;
      }
    }
  }

  /**
   * Places the board three board heights below its resting y (-2832 at scale 1) and tweens it to y
   * 0 over 4 seconds. isSettled stays false until it arrives.
   */
  public final void slideIn()
  {
    position.set(position.getX(), -getBoundsHeight() * 3.0F);
    activate();
    position.tweenTo(position.getX(), 0.0F, position.getZ(), 4.0F, Easing.EASEOUT);
  }

  public final void slideOut()
  {
    position.tweenTo(position.getX(), -getBoundsHeight() * 3.0F, position.getZ(), 2.0F, Easing.EASEOUT);
  }

  /**
   * Registers for mouse events only on the first init, so repeated init calls add no extra
   * listeners.
   */
  @Override
  public final void init()
  {
    if (!initialized) {
      super.init();
      Event.addListener(this, EventType.MOUSE);
    }
  }

  /**
   * Per-frame update. It resolves board changes after the settle delay, locks or unlocks input,
   * plays the easter egg, feeds the spawn queue, sets the cursor, and updates pieces directly or
   * through their own step. In edit mode, or while the board itself has children, only the base
   * update runs.
   */
  @Override
  public final void step(float delta)
  {
    if (!editMode && children.size() == 0) {
      // Nothing is resolved until the spawn queue is empty, so half-spawned columns are never
      // matched.
      if (boardChanged && !spawning) {
        if (!hintsCleared && !matchingDisabled && !frozen) {
          clearHints();
        }
        if (!finishing && !frozen && !gravityApplied) {
          applyGravity();
          gravityApplied = true;
        }
        // With settleDelay 0 in endless mode, the timer is already at zero, so resolution is tried
        // on every frame in which the board is settled.
        if (settleTimer <= 0.0F) {
          if (isSettled()) {
            settleTimer = settleDelay;
            boardChanged = false;
            gravityApplied = false;
            ArrayList<BoardObject> matches;
            if (!finishing && !matchingDisabled) {
              matches = findMatches(cells, 3);
            } else {
              matches = new ArrayList<>();
            }
            int size = matches.size();
            float popupX;
            float popupY;
            if (GameController.gameMode == GameMode.ENDLESS && matches.size() > 0) {
              ActionHistory.push(new ActionHistory(ActionType.CHAIN));
              float sumX = 0.0F;
              float sumY = 0.0F;
              for (int i = 0; i < size; i++) {
                BoardObject piece = matches.get(i);
                sumX += piece.position.getX();
                sumY += piece.position.getY();
              }
              // The popup is placed at the average of the matched pieces' local centers, shifted
              // to world space by the board's left and bottom edges. For example, an average x of
              // 354 with board x 70 gives 354 + 70 - 472 = -48.
              popupX = sumX / size + (position.getX() - columns * 118 / 2.0F);
              popupY = position.getY() - GameBoard.rows * 118 / 2.0F + sumY / size;
            } else {
              popupX = 0.0F;
              popupY = 0.0F;
            }
            if (size > 0) {
              destroyMatches(matches);
            }
            if (!finishing && !frozen) {
              applyGravity();
            }
            // In endless mode the emptied cells are refilled. A block limit of 300 during a
            // tutorial turns off random rock spawning in refill.
            if (GameController.gameMode == GameMode.ENDLESS && !frozen) {
              int empty = countEmpty();
              if (activeTutorial == null) {
                refill(empty, 8);
              } else {
                refill(empty, 300);
              }
            }
            if (!finishing && !matchingDisabled && !frozen) {
              if (GameController.gameMode == GameMode.ENDLESS && activeTutorial == null) {
                showHint();
              } else if (moves <= 1) {
                clearHints();
              }
            }
            // When nothing was removed or refilled, the board is stable and the pending move can
            // be completed.
            if (!boardChanged) {
              if (moveInProgress && !matchingDisabled) {
                finishMove();
              }
            } else if (size > 0) {
              // The chain length picks the sound and image, capped at 9; a chain of 1 shows
              // nothing.
              int multiplier = (int) ActionHistory.currentChainLength();
              if (multiplier > 1) {
                if (multiplier > 9) {
                  multiplier = 9;
                }
                SoundInstance.play(SoundInstance.create("bling",
                    Asset.load("snd/sfx/bling" + multiplier)));
                DrawableObject popup = DrawableObject.obtain("multiplier");
                popup.sprite.setAsset(Asset.load("gfx/ui/multiplier/" + multiplier));
                popup.position.set(popupX, popupY, 900.0F);
                popup.scale.set(0.0F, 0.0F);
                popup.position.tweenBy(-30.0F, 2.0F, Easing.CONSTANT);
                popup.scale.tweenTo(1.0F, 1.0F, 1.0F, Easing.ELASTICOUT);
                // When the pop-in scale finishes, this trigger shrinks the popup over 0.1 seconds
                // and enables the disabled kill trigger. The kill trigger then removes the popup
                // when that shrink reaches its target.
                Trigger scaleDown = new Trigger("scaledown",
                    new Event(popup, EventType.GAME, "reached_target_scale"),
                    new Event[]{new Event(popup, EventType.GAME,
                    "scale.tweenTo",
                    new Object[]{Float.valueOf(0.0F), Float.valueOf(0.0F), Float.valueOf(0.1F),
                    Easing.CONSTANT}),
                    new Event(popup, EventType.GAME, "enable_trigger", "kill")},
                    TriggerScope.LOCAL);
                scaleDown.finishPolicy = FinishPolicy.KILL;
                scaleDown.handlePolicy = HandlePolicy.CATCH;
                popup.addTrigger(scaleDown);
                Trigger kill = new Trigger("kill",
                    new Event(popup, EventType.GAME, "reached_target_scale"),
                    new Event(popup, EventType.GAME, "kill"),
                    TriggerScope.LOCAL);
                kill.enabled = false;
                popup.addTrigger(kill);
                Engine.activeLayer.add(popup);
              }
            }
          }
        } else {
          // On the first countdown frame after a change, when the timer still equals settleDelay,
          // a level that is cleared or over par is finished early; this does not apply to levels
          // that have an extra level.
          if (GameController.gameMode != GameMode.ENDLESS && settleTimer == settleDelay && (isCleared() || moves >= GameController.currentLevel.parBronze) && GameController.currentLevel.extraLevel == null) {
            ParBoxScreen.getInstance().finishLevel();
          }
          settleTimer -= delta;
        }
      }
      if (!isSettled()) {
        // While the board is busy, input is paused; pauseSwaps is called again during spawning or
        // sliding even if input is already disabled.
        if (!inputDisabled || spawning || position.getY() != 0.0F) {
          pauseSwaps();
        }
      } else {
        if (initialSpawnDone && !initialSpawnHandled) {
          initialSpawnHandled = true;
          Event.dispatch(new Event(this, EventType.GAME, "done_initial_spawning"));
          if (GameController.gameMode != GameMode.ENDLESS && GameController.currentLevel != null) {
            // Energy for all six colors is reset, then refilled for each color the level uses;
            // energy index 5 is red and 0 is violet.
            for (int i = 0; i < 6; i++) {
              SpecialBar.getInstance().resetEnergy(i);
            }
            SpecialBar meter = SpecialBar.getInstance();
            if (GameController.currentLevel.hasRed) {
              meter.addEnergy(5, 1.0F);
            }
            if (GameController.currentLevel.hasOrange) {
              meter.addEnergy(4, 1.0F);
            }
            if (GameController.currentLevel.hasYellow) {
              meter.addEnergy(3, 1.0F);
            }
            if (GameController.currentLevel.hasGreen) {
              meter.addEnergy(2, 1.0F);
            }
            if (GameController.currentLevel.hasBlue) {
              meter.addEnergy(1, 1.0F);
            }
            if (GameController.currentLevel.hasViolet) {
              meter.addEnergy(0, 1.0F);
            }
          }
          advanceTutorial();
        }
        // Input comes back only after the move has completed and no tutorial holds it.
        if (!moveInProgress && !inTutorial && !inputEnabled) {
          unlockInput();
        }
      }
      if (easterEggRunning) {
        easterEggTimer -= delta;
        if (easterEggTimer < 0.0F) {
          easterEggTimer = easterEggInterval;
          ArrayList frames = (ArrayList) getData("array");
          int index = (Integer) getData("index");
          // Each frame of the animation first empties all 64 cells, which assumes the 8x8 grid.
          for (int i = 0; i < 64; i++) {
            BoardObject piece = cells.get(i);
            if (piece != null) {
              unembed(piece);
            }
            cells.set(i, null);
          }
          // The data is 116 columns wide and eight are shown at a time, so index 107 shows columns
          // 107 to 115 and index 108 ends the animation by restoring the backup.
          if (index >= 108) {
            easterEggRunning = false;
            ArrayList backup = (ArrayList) getData("contents_bak");
            for (int i = 0; i < 64; i++) {
              cells.set(i, (BoardObject) backup.get(i));
            }
            unlockInput();
            if (GameController.gameMode == GameMode.ENDLESS) {
              ParBoxScreen.getInstance().timeFrozen = false;
            }
          } else {
            // The frames form 8 rows of 116 columns; each step shows the next 8 columns.
            for (int frameColumn = index; frameColumn < index + 8; frameColumn++) {
              for (int row = 0; row < 8; row++) {
                // Stored values are type ids plus one, so 0 leaves a cell empty; value 7 is placed
                // as type 15.
                int type = ((Integer) frames.get(row * 116 + frameColumn)).intValue() - 1;
                if (type != -1) {
                  if (type == 6) {
                    type = 15;
                  }
                  int column = frameColumn - index;
                  placeNew(type, column, row);
                  BoardObject piece = getObjectAt(column, row);
                  if (piece != null) {
                    // The effect state keeps the piece out of falling and bouncing, and the
                    // zero-length tween pins it to its cell center.
                    piece.setEffect();
                    float[] center = cellCenter(column, row);
                    piece.position.tweenTo(center[0], center[1], -5.0F, 0.0F, Easing.CONSTANT);
                  }
                }
              }
            }
            setData("index", Integer.valueOf(index + 1));
          }
        }
      }
      if (!initialSpawnDone) {
        ParBoxScreen hud = ParBoxScreen.getInstance();
        hud.buttonsDisabled = true;
        hud.timeFrozen = true;
        // The first fill waits until the board has slid within 2 units of y 0 and stopped, then
        // places one piece per frame.
        if (spawning && Math.abs(position.getY()) < 2.0F && position.isStationary()) {
          if (spawnIndex < spawnQueue.size()) {
            spawn(spawnQueue.get(spawnIndex));
            spawnIndex++;
          }
          if (spawnIndex >= spawnQueue.size()) {
            spawning = false;
            spawnIndex = 0;
            boardChanged = false;
            if (GameController.gameMode == GameMode.ENDLESS) {
              if (tutorialQueue.size() == 0) {
                showHint();
              }
            } else {
              // In level mode, the cell named by the level's sparkleX and sparkleY gets a hint
              // sparkle after 2.5 to 3 seconds.
              BoardObject hinted = getObjectAt(GameController.currentLevel.sparkleX, GameController.currentLevel.sparkleY);
              if (hinted != null) {
                Sparkle sparkle = new Sparkle(12.0F, 0.7F, 1.2F);
                sparkle.delay = 2.5F + (float) Math.random() * 0.5F;
                sparkle.spreadX = 88.5F;
                sparkle.spreadY = 88.5F;
                sparkle.sparkleScale = 0.45F;
                hinted.addChild(sparkle);
                hinted.sparkling = true;
                hintsCleared = false;
              }
            }
            initialSpawnDone = true;
            spawnQueue.clear();
            hud.buttonsDisabled = false;
            hud.timeFrozen = false;
          }
        }
      } else if (spawning) {
        if (spawnIndex < spawnQueue.size()) {
          spawn(spawnQueue.get(spawnIndex));
          spawnIndex++;
        }
        if (spawnIndex >= spawnQueue.size()) {
          spawning = false;
          spawnIndex = 0;
          spawnQueue.clear();
        }
      }
      if (Engine.platformType != Platform.ANDROID && !GameController.cursorLocked) {
        Location pointer = InputManager.getMouseState().start;
        float pointerX = pointer.getX();
        float pointerY = pointer.getY();
        // The pointer shows the disabled cursor over the board while a move, a spawn or any
        // settling is under way.
        if (pointerX > getBoundsLeft() && pointerX < getBoundsRight() && pointerY > getBoundsBottom() && pointerY < getBoundsTop() && (moveInProgress || spawning || !isSettled())) {
          GameController.setCursor(Asset.load("gfx/ui/cursor_disabled"));
        } else {
          GameController.setCursor(Asset.load("gfx/ui/cursor_enabled"));
        }
      }
      float extraCount = extraObjects.size();
      if (extraCount > 0.0F) {
        // A copy is stepped, because a step can remove an object from extraObjects through the
        // "remove_extra" message.
        ArrayList<DrawableObject> snapshot = new ArrayList<>(extraObjects);
        for (int i = 0; i < extraCount; i++) {
          snapshot.get(i).step(delta);
        }
      }
      // The board advances its own position tween only until the first fill is complete.
      if (!initialSpawnDone) {
        position.advance(delta);
      }
      boolean desktop = Engine.platformType != Platform.ANDROID;
      float count = cells.size();
      for (int i = 0; i < count; i++) {
        BoardObject piece = cells.get(i);
        if (piece != null) {
          int ordinal = piece.objectType.ordinal();
          ObjectState state = piece.state;
          int column = piece.column;
          int row = piece.row;
          Location location = piece.position;
          Velocity velocity = location.velocity;
          float restY;
          float restX;
          if (state == ObjectState.FALLING) {
            // A falling piece rests at its cell center; other states use no rest point.
            restY = row * 118 + 59;
            restX = column * 118 + 59;
          } else {
            restY = 0.0F;
            restX = 0.0F;
          }
          // A swap or drag in progress is released when the mouse state reports not closed, so
          // pieces are not left held.
          if (piece.behavior != null && (state == ObjectState.SWAPPING || piece.behavior.isDragging()) && !InputManager.getMouseState().closed) {
            piece.behavior.fireMouseUp();
          }
          if (piece.getParent() == this) {
            int childCount = piece.getEmbeddedCount();
            // Simple pieces are updated here instead of through their own update.
            if (state != ObjectState.EFFECT && (ordinal <= 6 || ordinal == 15) && childCount <= 2 && !piece.sparkling
                && (ordinal > 5 && ordinal != 15 || ((Star) piece).slideState != SlideState.CHANGING_COLOR)) {
              if (state != ObjectState.EFFECT) {
                if (state == ObjectState.FALLING) {
                  piece.anchorPoint = null;
                  location.tween.elapsed = 0.0F;
                  // A falling piece accelerates at 2000 units per second squared toward higher y;
                  // any position tween it had is reset.
                  velocity.setChildY(2000.0F);
                  if (location.getY() >= restY && velocity.getY() > 0.0F) {
                    // On reaching its cell, a piece bounces back at a quarter of its speed; for
                    // example, landing at 800 gives a rebound at 200.
                    velocity.setXY(0.0F, -velocity.getY() * 0.25F);
                    location.set(restX, restY);
                    piece.playSound();
                    piece.bounceCount++;
                    // After its fourth bounce, the piece stops, comes to rest at its cell and gets
                    // its board limits.
                    if (piece.bounceCount > 3) {
                      piece.bounceCount = 0;
                      velocity.setChildY(0.0F);
                      velocity.setXY(0.0F, 0.0F);
                      location.set(restX, restY);
                      piece.state = ObjectState.REST;
                      piece.limitToBoard();
                    }
                  }
                }
                if (piece.behavior != null && piece.behavior.isDragging()) {
                  piece.constrainToAnchor();
                }
                if (state == ObjectState.MOVINGBACK) {
                  float homeX = (column + 0.5F) * 118.0F;
                  float homeY = (row + 0.5F) * 118.0F;
                  // A piece sent back from a failed swap snaps home once it is within 1 unit of
                  // its cell center, and the active tutorial is restarted.
                  if (MathUtil.distance(location.getX(), location.getY(), homeX, homeY) <= 1.0F) {
                    piece.state = ObjectState.REST;
                    piece.anchorPoint = null;
                    location.tweenTo(homeX, homeY, piece.position.getZ(), 0.0F, Easing.CONSTANT);
                    velocity.setXY(0.0F, 0.0F);
                    if (activeTutorial != null) {
                      activeTutorial.startTutorial();
                    }
                  }
                }
              }
              // Pieces at rest skip movement; on desktop only a color piece's shine keeps
              // animating.
              if (state != ObjectState.REST) {
                location.advance(delta);
                if (state == ObjectState.EFFECT) {
                  piece.rotation.update(delta);
                  piece.scale.update(delta);
                }
                if (piece.color.alpha != 1.0F) {
                  piece.color.update(delta);
                }
                if (state == ObjectState.EFFECT && childCount > 0) {
                  for (DrawableObject child : piece.getEmbeddedList()) {
                    child.step(delta);
                  }
                }
              } else if ((ordinal <= 5 || ordinal == 15) && desktop) {
                ((Star) piece).shine.step(delta);
              }
              // After moving, a piece that passed its rest point is clamped back to it, so it
              // never drifts past its cell in one frame.
              if (state == ObjectState.FALLING && location.getY() >= restY && velocity.getY() > 0.0F) {
                location.set(restX, restY);
              }
            } else {
              piece.step(delta);
            }
          }
        }
      }
      return;
    }
    super.step(delta);
  }

  /**
   * Fills the board immediately instead of through the spawn queue. SortKey entries are created
   * and snapped to their centers; BoardObject entries go through spawn. The current level's
   * sparkle cell gets a hint, so a current level must be set.
   */
  public final void placeAll(ArrayList list)
  {
    if (list.size() != 0) {
      if (list.get(0) instanceof SortKey) {
        for (int i = 0; i < list.size(); i++) {
          SortKey spawn = (SortKey) list.get(i);
          placeNew(spawn.layer, spawn.column, spawn.row);
        }
        snapPieces();
      } else if (list.get(0) instanceof BoardObject) {
        for (int i = 0; i < list.size(); i++) {
          spawn((BoardObject) list.get(i));
        }
      }
      BoardObject hinted = getObjectAt(GameController.currentLevel.sparkleX, GameController.currentLevel.sparkleY);
      if (hinted != null) {
        Sparkle sparkle = new Sparkle(12.0F, 0.7F, 1.2F);
        sparkle.delay = 2.5F + (float) Math.random() * 0.5F;
        sparkle.spreadX = 88.5F;
        sparkle.spreadY = 88.5F;
        sparkle.sparkleScale = 0.45F;
        hinted.addChild(sparkle);
        hinted.sparkling = true;
        hintsCleared = false;
      }
      // Marks the first fill as done, so step skips the initial spawn sequence.
      initialSpawnDone = true;
    }
  }

  /**
   * Bounds-checked read from the live grid, returning null for cells off the board.
   */
  public final BoardObject getObjectAt(int column, int row)
  {
    return column >= 0 && column < columns && row >= 0 && row < rows ? cells.get(columns * row + column) : null;
  }

  @Override
  public final void dispose()
  {
    super.dispose();
    instance = null;
  }

  /**
   * Endless-mode refill for count empty cells, placed on a working copy of the grid. It chooses
   * colors that avoid instant matches, sometimes spawns rocks or bombs, and tries to leave at
   * least one possible move. The new pieces are faded in and queued for spawning.
   */
  public final void refill(int count, int blockLimit)
  {
    if (count > 0) {
      int blocks = countRocks();
      int bombs = countBombs();
      boolean spawnBomb = false;
      int maxBombs = 1;
      int minBombs = 1;
      int bombLimit;
      // Bombs appear only after 10 moves. Defusal milestones raise the minimum and maximum number
      // of bombs on the board, and the limit is drawn at random between them.
      if (moves > 10) {
        if (bomb2Defused && bombsDefused >= 5) {
          maxBombs = 2;
        }
        if (bomb2Defused && bombsDefused >= 9) {
          maxBombs++;
        }
        if (bomb2Defused && bombsDefused >= 12) {
          minBombs = 2;
        }
        if (bomb2Defused && bombsDefused >= 15) {
          minBombs++;
        }
        if (bomb3Defused && bombsDefused >= 18) {
          maxBombs++;
        }
        bombLimit = MathUtil.randomInt(minBombs, bomb3Defused && bombsDefused >= 23 ? maxBombs + 1 : maxBombs);
        // The bomb chance grows by 1/500 per move after 10; for example, 30 moves gives 0.05 + 20
        // / 500 = 0.09. It is capped at 0.2 from 85 moves, and forced to 1 at 15, 27 and 39 moves
        // while the matching bomb is not yet defused.
        float chance = 0.05F + (moves - 10) / 500.0F;
        float cappedChance = chance > 0.2F ? 0.2F : chance;
        float firstBombChance = moves >= 15 && !bomb1Defused ? 1.0F : cappedChance;
        float secondBombChance = moves >= 27 && !bomb2Defused ? 1.0F : firstBombChance;
        float bombChance = moves >= 39 && !bomb3Defused ? 1.0F : secondBombChance;
        if ((float) Math.random() <= bombChance && bombs < bombLimit) {
          spawnBomb = true;
        }
      } else {
        bombLimit = 1;
      }
      if (ActionHistory.history != null && ActionHistory.history.size() > 0) {
        ActionType lastType = ((ActionHistory) ActionHistory.history.get(ActionHistory.history.size() - 1)).type;
        // No bomb is spawned right after a bomb was defused or exploded.
        if (lastType == ActionType.BOMB_DEFUSE || lastType == ActionType.BOMB_EXPLODE_NORMAL) {
          spawnBomb = false;
        }
      }
      ArrayList<BoardObject> spawned = new ArrayList<>();
      ArrayList<BoardObject> board = new ArrayList<>(cells);
      ArrayList<BoardObject> before = new ArrayList<>(cells);
      boolean forcedMatch = false;
      boolean noSpace = false;
      for (int n = 0; n < count && !isFull(board); n++) {
        boolean block = false;
        // Each piece has a 15% chance to be a rock while fewer than blockLimit rocks are on the
        // board; a limit of 300 turns this off.
        if (blockLimit != 300 && blocks < blockLimit && (float) Math.random() <= 0.15F) {
          blocks++;
          block = true;
        }
        // Find the lowest free cell, starting at a random column.
        int startColumn = MathUtil.randomInt(0, columns - 1);
        int row = rows - 1;
        int column = startColumn;
        // The scan starts at the last row of the random column and moves toward row 0, then wraps
        // to the next column; if it comes back to the start column, no space is left.
        while (getAt(board, column, row) != null) {
          if (--row >= 0) {
            continue;
          }
          if (++column == startColumn) {
            noSpace = true;
            break;
          }
          row = rows - 1;
          if (column > columns - 1) {
            column = 0;
          }
        }
        if (noSpace) {
          break;
        }
        int type = MathUtil.randomInt(0, 5);
        if (block) {
          type = 6;
        }
        boolean bomb;
        if (spawnBomb && bombs < bombLimit) {
          int bombKinds = 0;
          if (bombsDefused >= 3) {
            bombKinds = 1;
          }
          if (bombsDefused >= 5 && bomb1Defused) {
            bombKinds++;
          }
          // Bomb ids are 10 plus the bomb kind, so kinds 1 to 3 become ids 11 to 13; the milestone
          // rules can force kind 2 or 3.
          type = MathUtil.randomInt(1, bombKinds);
          if (moves >= 27 && !bomb2Defused && bomb1Defused) {
            type = 2;
          }
          if (moves >= 39 && !bomb3Defused && bomb2Defused) {
            type = 3;
          }
          type += 10;
          bombs++;
          bomb = true;
        } else {
          bomb = false;
        }
        // Try the other colors until the new piece makes no match.
        int tryType = type;
        while (true) {
          BoardObject piece = BoardObject.create(tryType);
          if (column >= 0 && column < columns && row >= 0 && row < rows) {
            board.set(columns * row + column, piece);
            if (piece != null) {
              piece.column = column;
              piece.row = row;
            }
          }
          if (block || bomb) {
            spawned.add(piece);
            break;
          }
          // A color that forms no match on the working copy is kept; otherwise the next color is
          // tried, wrapping from 5 back to 0.
          if (findMatches(board, 3).size() <= 0) {
            spawned.add(piece);
            break;
          }
          if (++tryType > 5) {
            tryType = 0;
          }
          if (tryType != type) {
            continue;
          }
          // Once all six colors have formed a match, the match is kept if rocks are at their
          // limit, or at random in 75% of cases when no tutorial runs. Otherwise the piece becomes
          // a rock.
          if (blocks >= blockLimit || !((float) Math.random() < 0.25F) && activeTutorial == null) {
            forcedMatch = true;
            spawned.add(piece);
            break;
          }
          tryType = 6;
          block = true;
          blocks++;
        }
      }
      // With no move left, recolor a new piece next to a near-move so that one exists.
      if (!forcedMatch && findPossibleMoves(board, 3).size() == 0) {
        // Near-moves with groups of 2, then 1, are tried in turn. For each one, a diagonal
        // neighbor of the chosen piece is recolored to the move's color, starting at a random
        // corner, but only a newly spawned star may be recolored.
        int minSize = 2;
        boolean found = false;
        while (!found) {
          for (Link move : findPossibleMoves(board, minSize)) {
            int firstCorner = Math.round((float) Math.random() * 3.0F);
            int neighborColumn = 0;
            int neighborRow = 0;
            int corner = firstCorner;
            do {
              if (corner == 0) {
                neighborColumn = move.chosen.column - 1;
                neighborRow = move.chosen.row - 1;
              } else if (corner == 1) {
                neighborColumn = move.chosen.column + 1;
                neighborRow = move.chosen.row - 1;
              } else if (corner == 2) {
                neighborColumn = move.chosen.column + 1;
                neighborRow = move.chosen.row + 1;
              } else if (corner == 3) {
                neighborColumn = move.chosen.column - 1;
                neighborRow = move.chosen.row + 1;
              }
              BoardObject neighbor = getAt(board, neighborColumn, neighborRow);
              if (neighbor != null && neighbor instanceof Star && !before.contains(neighbor)) {
                ObjectType oldColor = neighbor.objectType;
                ((Star) neighbor).setColor(move.kind);
                // A recolor that makes an instant match is undone; one that produces a real move
                // is kept, and the search stops.
                if (findMatches(board, 3).size() > 0) {
                  ((Star) neighbor).setColor(oldColor);
                } else if (findPossibleMoves(board, 3).size() > 0) {
                  found = true;
                  break;
                }
              }
              corner++;
              if (corner > 3) {
                corner = 0;
              }
            } while (corner != firstCorner);
            if (found) {
              break;
            }
          }
          if (minSize <= 1) {
            break;
          }
          minSize--;
        }
      }
      // New pieces start fully transparent and fade in over 0.5 seconds while they fall.
      for (BoardObject piece : spawned) {
        piece.color.set(1.0F, 1.0F, 1.0F, 0.0F);
        piece.color.tweenTo(1.0F, 1.0F, 1.0F, 1.0F, 0.5F, Easing.CONSTANT);
      }
      queueSpawn(spawned);
    }
  }

  /**
   * Removes the piece in a cell and counts it toward the pending move by its kind. It clears the
   * slot, detaches the piece, and flags the board for gravity and resolution.
   */
  public final void removeAt(int column, int row)
  {
    BoardObject piece = getObjectAt(column, row);
    if (piece != null) {
      if (pendingMove != null) {
        if (piece instanceof Star) {
          pendingMove.turnIndex++;
        } else if (piece instanceof RockStar) {
          pendingMove.chainCount++;
        } else if (piece instanceof BombStar) {
          pendingMove.starCount++;
        }
      }
      piece.stop();
      placeObject(null, piece.column, piece.row);
      unembed(piece);
      boardChanged = true;
      gravityApplied = false;
    }
  }

  @Override
  public final float getBoundsLeft()
  {
    // Bounds are centered on the board's world position; for example, at x 70 and scale 1 the left
    // edge is 70 - 944 / 2 = -402.
    return position.getWorldXY()[0] - getBoundsWidth() / 2.0F;
  }

  @Override
  public final float getBoundsRight()
  {
    return position.getWorldXY()[0] + getBoundsWidth() / 2.0F;
  }

  @Override
  public final float getBoundsBottom()
  {
    return position.getWorldXY()[1] - getBoundsHeight() / 2.0F;
  }

  @Override
  public final float getBoundsTop()
  {
    return position.getWorldXY()[1] + getBoundsHeight() / 2.0F;
  }

  /**
   * Opens the level editor. The board shrinks to 0.8 scale, and each cell gets an invisible
   * 118-unit button at z 999 that stores its column and row under "x" and "y". Existing pieces are
   * switched to the effect state.
   */
  public final void enterEditMode()
  {
    editMode = true;
    scale.set(0.8F, 0.8F);
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        float[] center = cellCenter(column, row);
        DrawableObject button = DrawableObject.obtain("board_btn_" + column + "_" + row);
        ButtonNode behavior = ButtonNode.createDefault();
        behavior.passive = true;
        // The cell buttons send their presses globally for the editor scene to hear them.
        behavior.throwGlobalEvents = true;
        button.addChild(behavior);
        button.setSize(118.0F, 118.0F);
        button.color.alpha = 0.0F;
        button.position.set(center[0], center[1], 999.0F);
        button.setData("x", Integer.valueOf(column));
        button.setData("y", Integer.valueOf(row));
        embed(button);
        if (getObjectAt(column, row) != null) {
          getObjectAt(column, row).setEffect();
        }
      }
    }
  }
}
