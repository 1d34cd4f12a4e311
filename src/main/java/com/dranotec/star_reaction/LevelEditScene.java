/*
 * Runs the level editor screen. init builds the editor from the "dat/edit_screen" layout, fills
 * its controls from GameController.currentLevel, and sets up the game board in edit mode and the
 * special bar in preview mode. handleMessage then handles the editor's input: par counters,
 * environment colour, palette brushes, and placing objects on board cells. The test button copies
 * the editor state into a new currentLevel and opens gameplay. A "save_level" message writes that
 * state into GameController.pendingLevel, clears the set's scores and lock data, saves the set and
 * leaves. The widget fields are only set inside init, so handleMessage relies on init having run
 * first.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FontRenderer;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.InputText;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.VerticalAlign;

/**
 * Each widget below is looked up or created once in init, and handleMessage tells which widget
 * sent an event by comparing e.source against these fields by reference.
 */
public final class LevelEditScene extends Scene {

    private ToggleButton backButton;

    /**
     * Created in init and limited to 20 characters. On save its text becomes the level name, which
     * must be unique within the set and pass DataFiles.isValidFileName.
     */
    private InputText levelNameInput;
    private DrawableObject goldDecreaseButton;
    private DrawableObject goldIncreaseButton;
    /**
     * Each par value is kept only as label text. Every handler reads it back with
     * Integer.parseInt, so the text must stay a plain integer or parsing throws
     * NumberFormatException.
     */
    private TextLabel goldValueText;
    private DrawableObject silverDecreaseButton;
    private DrawableObject silverIncreaseButton;
    private TextLabel silverValueText;
    private DrawableObject bronzeDecreaseButton;
    private DrawableObject bronzeIncreaseButton;
    private TextLabel bronzeValueText;
    private DrawableObject environmentDecreaseButton;
    private DrawableObject environmentIncreaseButton;
    /**
     * Shows only the string form of GameController.currentColor. Test and save read the
     * environment from currentColor itself, not from this label.
     */
    private TextLabel environmentValueText;
    /**
     * Accepts up to 70 characters and is saved as the level tip. Its visible width grows and
     * shrinks through the focus triggers set up in init.
     */
    private InputText descriptionInput;

    /**
     * Palette buttons. A press on one moves the targeter onto it and sets selectedBrush to the
     * matching ObjectType.
     */
    private DrawableObject redButton;
    private DrawableObject orangeButton;
    private DrawableObject yellowButton;
    private DrawableObject greenButton;
    private DrawableObject blueButton;
    private DrawableObject violetButton;
    private DrawableObject colorlessButton;
    private DrawableObject rockButton;
    private DrawableObject bomb1Button;
    private DrawableObject bomb2Button;
    private DrawableObject bomb3Button;
    private DrawableObject sparkleButton;
    /**
     * Marker that sits on the selected palette button. init places it on the red button to match
     * the starting brush.
     */
    private DrawableObject targeter;
    private ToggleButton testButton;
    private ToggleButton saveButton;

    /**
     * Board offset used when the editor first lays out the board. The environment buttons later
     * apply the same offset again after the board is laid out anew.
     */
    private final float offsetX = -50.0f;
    private final float offsetY = 20.0f;

    /**
     * The brush used by board-cell presses. ObjectType.ANY is set by the sparkle button and means
     * "add a sparkle to the object here", not "place an object". init sets it to RED.
     */
    private ObjectType selectedBrush;

    /**
     * Only names the scene here. Every widget and the board layout are built later in init.
     */
    public LevelEditScene() {
        super("SceneLevelEdit");
        clearScreen = false;
    }

    // return true if the current customized level is ready to test (it has
    // stars, no matches and no hanging objects), and display a message about
    // missing stars, matches or hanging objects, if necessary.
    private static boolean validateForTest() {
        // Starts false and becomes true only after all three checks pass. A failing check adds one
        // DialogOk to the active layer and leaves valid false.
        boolean valid = false;
        // A board with no colour tiles cannot be played, so this check runs first. Its error is
        // reported even if the board also has matches or floating objects.
        if (GameBoard.getInstance().countColorTiles() == 0) {
            DialogOk missingStars = new DialogOk("dialog");
            missingStars.setText("Error: Cannot test level.\n" +
                    "Level has no stars.");
            Engine.activeLayer.add(missingStars);
        }
        else if (GameBoard.getInstance().getMatches().size() > 0) {
            DialogOk containsMatch = new DialogOk("dialog");
            containsMatch.setText("Error: Cannot test level.\n" +
                    "Level must not contain matches.");
            Engine.activeLayer.add(containsMatch);
        } else {
            // attempt to detect dropped objects:
            // any object whose next cell in its column (row + 1) is empty
            GameBoard board = GameBoard.getInstance();
            // Scans column by column from the top. Both loops stop at the first floating object
            // found, so at most one dialog is shown.
            boolean hasHanging = false;
            for (int c = 0; (c < GameBoard.columns) && !hasHanging; c++) {
                // The row loop stops one short of the last row because it reads r + 1. With 8
                // rows, r runs 0 to 6 and the last pair checked is rows 6 and 7.
                for (int r = 0; (r < GameBoard.rows - 1) && !hasHanging; r++) {
                    BoardObject obj1 = board.getObjectAt(c, r);
                    BoardObject obj2 = board.getObjectAt(c, r + 1);
                    // An empty cell above an object is allowed. Only an object with an empty cell
                    // directly below it is rejected, and an object in the last row is never
                    // flagged.
                    if (obj1 != null && obj2 == null) {
                        hasHanging = true;
                        DialogOk containsHanging = new DialogOk("dialog");
                        containsHanging.setText("Error: Cannot test level.\n" +
                                "Level must not contain\n" +
                                "free-floating objects.");
                        Engine.activeLayer.add(containsHanging);
                    }
                }
            }
            if (!hasHanging) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Asks before leaving without saving. "Yes" sends a GUI "goto_level_select" event with the
     * dialog as its source, and handleMessage answers it with leaveEditor.
     */
    private static void showQuitConfirm() {
        DialogYesNo confirm = new DialogYesNo("dialog");
        confirm.setText("Quit and discard changes?");
        Event onYes = new Event(confirm, EventType.GUI, "goto_level_select");
        confirm.setYesAction(onYes);
        // The escape handler plays jingle_down just before calling this, so the dialog's own sound
        // is turned off.
        confirm.playSound = false;
        Engine.activeLayer.add(confirm);
    }

    /**
     * Shared exit for quitting and for a finished save. It puts the stored level back as
     * currentLevel, replacing any copy made by the test button, then clears pendingLevel before
     * switching screens.
     */
    private static void leaveEditor() {
        // After a save, pendingLevel already holds the new data, so currentLevel ends up as the
        // saved level. After a quit it is the level as it was before editing.
        GameController.currentLevel = GameController.pendingLevel;
        GameController.pendingLevel = null;
        // The board's cell buttons go with the editor, so they cannot catch clicks meant for the
        // level list.
        GameBoard.getInstance().exitEditMode();

        GameController.showScreen(new LevelSelectScene());
    }

    /**
     * Checks the escape key first, then GUI events in this order: the quit confirmation, the chain
     * matched by source, and finally "save_level". Any event still unconsumed is passed to
     * Scene.handleMessage.
     */
    @Override
    public final void handleMessage(final Event e) {
        // process messages specific to this screen
        if (e.type == EventType.KEYBOARD && e.message.equals("escape_up")) {
            SoundInstance.play(SoundInstance.create("jingle_down",
                    Asset.load("snd/sfx/jingle_down")));
            // Escape does the same as the back button: it asks before discarding changes instead
            // of leaving at once.
            showQuitConfirm();
            e.consume();
        }

        // click on things
        if (e.type == EventType.GUI) {
            // modal message for quit change
            if (e.message.equals("goto_level_select")) {
                leaveEditor();
                e.consume();
            }
            
            // back button
            if (e.source == backButton) {
                if (e.message.equals("press")) {
                    showQuitConfirm();
                    e.consume();
                }
            }
            // par editor
            else if (e.source == goldDecreaseButton) {
                // The decrease handlers stop at 0: a press at 0 leaves the text unchanged but
                // still consumes the event. Example: "1" becomes "0", then "0" stays "0".
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(goldValueText.getContents());
                    if (value > 0) {
                        value--;
                        goldValueText.setContents("" + value);
                    }
                    e.consume();
                }
            }
            else if (e.source == goldIncreaseButton) {
                // The increase handlers have no upper bound, and nothing here ties the gold,
                // silver and bronze values to one another.
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(goldValueText.getContents());
                    value++;
                    goldValueText.setContents("" + value);
                    e.consume();
                }
            }
            else if (e.source == silverDecreaseButton) {
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(silverValueText.getContents());
                    if (value > 0) {
                        value--;
                        silverValueText.setContents("" + value);
                    }
                    e.consume();
                }
            }
            else if (e.source == silverIncreaseButton) {
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(silverValueText.getContents());
                    value++;
                    silverValueText.setContents("" + value);
                    e.consume();
                }
            }
            else if (e.source == bronzeDecreaseButton) {
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(bronzeValueText.getContents());
                    if (value > 0) {
                        value--;
                        bronzeValueText.setContents("" + value);
                    }
                    e.consume();
                }
            }
            else if (e.source == bronzeIncreaseButton) {
                if (e.message.equals("press")) {
                    int value = Integer.parseInt(bronzeValueText.getContents());
                    value++;
                    bronzeValueText.setContents("" + value);
                    e.consume();
                }
            }
            else if (e.source == environmentDecreaseButton) {
                // Steps the environment back one colour and refreshes the label from
                // GameController.currentColor. Test and save later write that same value as the
                // level environment.
                if (e.message.equals("press")) {
                    // set star color
                    GameController.setStarColor(
                            GameController.currentColor.previous());
                    environmentValueText.setContents(""
                            + GameController.currentColor);
                    // refresh the board graphics
                    GameBoard board = GameBoard.getInstance();
                    // Repeats the layout steps from init (slide in, update bounds, apply the
                    // offset, update bounds again) without placeAll or enterEditMode. The board is
                    // laid out again under the new colour, but the placed objects are not
                    // reloaded.
                    board.slideIn();
                    board.updateBounds();
                    board.position.set(offsetX, offsetY);
                    board.updateBounds();
                    e.consume();
                }
            }
            else if (e.source == environmentIncreaseButton) {
                // Same as the decrease branch, but steps forward with next().
                if (e.message.equals("press")) {
                    // set star color
                    GameController.setStarColor(
                            GameController.currentColor.next());
                    environmentValueText.setContents(""
                            + GameController.currentColor);
                    // refresh the board graphics
                    GameBoard board = GameBoard.getInstance();
                    board.slideIn();
                    board.updateBounds();
                    board.position.set(offsetX, offsetY);
                    board.updateBounds();
                    e.consume();
                }
            }
            else if (e.source == testButton) {
                if (e.message.equals("press")) {
                    // A failed check shows its own dialog and the event is still consumed. The
                    // screen stays as it is.
                    if (validateForTest()) {
                        SpecialBar sb = SpecialBar.getInstance();
                        // transfer data to currentLevel and enter gameplay
                        GameController.currentLevel = new Level(levelNameInput.getContents());
                        GameController.currentLevel.parGold = Integer.parseInt(goldValueText.getContents());
                        GameController.currentLevel.parSilver = Integer.parseInt(silverValueText.getContents());
                        GameController.currentLevel.parBronze = Integer.parseInt(bronzeValueText.getContents());
                        GameController.currentLevel.levelData = GameBoard.getInstance().getCellStates();
                        GameController.currentLevel.environment = GameController.currentColor;
                        // Special bar slots run in reverse of the palette order: index 5 is red
                        // and index 0 is violet. Save uses the same mapping, and init restores it
                        // with pressRed through pressViolet.
                        GameController.currentLevel.hasRed = sb.isCharged(5);
                        GameController.currentLevel.hasOrange = sb.isCharged(4);
                        GameController.currentLevel.hasYellow = sb.isCharged(3);
                        GameController.currentLevel.hasGreen = sb.isCharged(2);
                        GameController.currentLevel.hasBlue = sb.isCharged(1);
                        GameController.currentLevel.hasViolet = sb.isCharged(0);
                        // -1 in both coordinates means the level has no sparkle. Otherwise they
                        // come from the first object found with a "CSparkle" child.
                        GameController.currentLevel.sparkleY =
                                GameController.currentLevel.sparkleX = -1;
                        for (BoardObject obj : GameBoard.getInstance().getObjects()) {
                            if (obj != null && obj.hasChild("CSparkle")) {
                                GameController.currentLevel.sparkleX = obj.column;
                                GameController.currentLevel.sparkleY = obj.row;
                                break;
                            }
                        }
                        GameController.currentLevel.tip = descriptionInput.getContents();
                        // The test run returns here when it ends or is quit.
                        GameController.editorMode = true;
                        GameController.showScreen(new GameplayScene());
                    }
                    e.consume();
                }
            }
            else if (e.source == saveButton) {
                if (e.message.equals("press")) {
                    // A bestScore of -1 means "no score", which is the value the save path writes.
                    // Any other value means the set has recorded scores, so the user is warned
                    // that saving erases them.
                    if (GameController.pendingLevel.bestScore != -1) {
                        // scores exist for this level -- warn
                        DialogYesNo confirm = new DialogYesNo("dialog");
                        confirm.setText("Save: Are you sure?\n" +
                                        "This will erase your scores\n" +
                                        "for this level set.");
                        Event onYes = new Event(confirm,
                                EventType.GUI, "save_level");
                        confirm.setYesAction(onYes);
                        Engine.activeLayer.add(confirm);
                    }
                    else {
                        // With no scores to lose, the save message is sent at once with no dialog.
                        Event.dispatch(new Event(null, EventType.GUI,
                                "save_level"));
                    }
                    e.consume();
                }
            }
            // "place" objects on board
            else if (e.source.name.indexOf("board_btn") != -1) {
                if (e.message.equals("press")) {
                    GameBoard board = GameBoard.getInstance();
                    int column = ((Integer)e.source.getData("x")).intValue();
                    int row = ((Integer)e.source.getData("y")).intValue();
                    BoardObject destObj = board.getObjectAt(column, row);

                    // replace existing object with object selected by brush
                    if (selectedBrush != ObjectType.ANY) {
                        BoardObject newObj = BoardObject.create(
                                selectedBrush.getValue());
                        // delete old object
                        board.unembed(destObj);
                        board.placeObject(null, column, row);
                        // create new object
                        newObj.setEffect();
                        board.placeObject(newObj, column, row);
                        board.embed(newObj);
                        board.snapPieces();
                    }
                    // add sparkle to object
                    else if (destObj != null) {
                        // Clearing hints first keeps at most one sparkle on the board, which
                        // matches the single sparkleX/sparkleY pair that test and save record.
                        board.clearHints(); // only one sparkle per level
                        Sparkle sp = new Sparkle(12, 0.7f, 1.5f);
                        sp.sparkleScale = 0.45f;
                        destObj.addChild(sp);
                    }
                }
                else if (e.message.equals("press_right")) {
                    // delete existing object
                    GameBoard board = GameBoard.getInstance();
                    int column = ((Integer)e.source.getData("x")).intValue();
                    int row = ((Integer)e.source.getData("y")).intValue();
                    BoardObject destObj = board.getObjectAt(column, row);
                    board.unembed(destObj);
                    board.placeObject(null, column, row);
                }
            }
            // palette buttons
            else if (e.source == redButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(redButton.position.getX(),
                            redButton.position.getY());
                    selectedBrush = ObjectType.RED;
                }
            }
            else if (e.source == orangeButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(orangeButton.position.getX(),
                            orangeButton.position.getY());
                    selectedBrush = ObjectType.ORANGE;
                }
            }
            else if (e.source == yellowButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(yellowButton.position.getX(),
                            yellowButton.position.getY());
                    selectedBrush = ObjectType.YELLOW;
                }
            }
            else if (e.source == greenButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(greenButton.position.getX(),
                            greenButton.position.getY());
                    selectedBrush = ObjectType.GREEN;
                }
            }
            else if (e.source == blueButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(blueButton.position.getX(),
                            blueButton.position.getY());
                    selectedBrush = ObjectType.BLUE;
                }
            }
            else if (e.source == violetButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(violetButton.position.getX(),
                            violetButton.position.getY());
                    selectedBrush = ObjectType.VIOLET;
                }
            }
            else if (e.source == colorlessButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(colorlessButton.position.getX(),
                            colorlessButton.position.getY());
                    selectedBrush = ObjectType.COLORLESS;
                }
            }
            else if (e.source == rockButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(rockButton.position.getX(),
                            rockButton.position.getY());
                    selectedBrush = ObjectType.ROCK;
                }
            }
            else if (e.source == bomb1Button) {
                if (e.message.equals("press")) {
                    targeter.position.set(bomb1Button.position.getX(),
                            bomb1Button.position.getY());
                    selectedBrush = ObjectType.BOMB1;
                }
            }
            else if (e.source == bomb2Button) {
                if (e.message.equals("press")) {
                    targeter.position.set(bomb2Button.position.getX(),
                            bomb2Button.position.getY());
                    selectedBrush = ObjectType.BOMB2;
                }
            }
            else if (e.source == bomb3Button) {
                if (e.message.equals("press")) {
                    targeter.position.set(bomb3Button.position.getX(),
                            bomb3Button.position.getY());
                    selectedBrush = ObjectType.BOMB3;
                }
            }
            else if (e.source == sparkleButton) {
                if (e.message.equals("press")) {
                    targeter.position.set(sparkleButton.position.getX(),
                            sparkleButton.position.getY());
                    selectedBrush = ObjectType.ANY;
                }
            }

            // confirmation from modal to save changes
            if (e.message.equals("save_level")) {
                // if name isn't unique warn user
                boolean nameIsUnique = true;
                // pendingLevel is skipped, so the edited level may keep its own name. Example: in
                // a set with "A" and "B", while editing "B", the name "B" passes but "A" is
                // rejected.
                for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++) {
                    Level lev = GameController.currentLevelSet.getLevel(i);
                    if (lev != GameController.pendingLevel &&
                            lev.name.equals(levelNameInput.getContents())) {
                        nameIsUnique = false;
                        break;
                    }
                }
                if (!nameIsUnique) {
                    DialogOk dupName = new DialogOk("dialog");
                    dupName.setText("Error: Duplicate name.\n" +
                            "Choose a different name.");
                    Engine.activeLayer.add(dupName);
                }
                // if the levelname contains invalid characters reject
                else if (!DataFiles.isValidFileName(levelNameInput.getContents())) {
                    DialogOk invalidChar = new DialogOk("dialog");
                    invalidChar.setText("Error: Invalid character in name.");
                    Engine.activeLayer.add(invalidChar);
                }
                // execute now, since user will be warned if they accept
                else if (validateForTest()) {
                    // delete completed levelset file (current levelset)
                    // purge user storage lock data
                    // save modded level
                    // exit out
                    GameController.deleteLevelSet(GameController.currentLevelSet);
                    for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++) {
                        Level lev  = GameController.currentLevelSet.getLevel(i);
                        lev.bestScore = -1;
                    }
                    GameController.currentLevelSet.sortAndLock();
                    BoltObject saveData = Engine.getSaveData();
                    // purge lock data for current levelset
                    String prefix = "CUSTOM" + "|" +
                                    GameController.currentLevelSet.name +
                                    "|";
                    ArrayList<String> oldKeys = saveData.getDataKeys();
                    for (String localKey : oldKeys) {
                        if (localKey.indexOf(prefix) != -1) {
                            saveData.removeData(localKey);
                        }
                    }
                    // mark save data as modified
                    Engine.markSaveDirty();

                    // write real gamerules to the level now that they're valid
                    SpecialBar sb = SpecialBar.getInstance();
                    // Copies the same fields as the test button, but into pendingLevel, which is
                    // the level the set holds. saveCurrentLevelSet then writes the set, and
                    // leaveEditor makes this level current.
                    GameController.pendingLevel.name = levelNameInput.getContents();
                    GameController.pendingLevel.parGold = Integer.parseInt(goldValueText.getContents());
                    GameController.pendingLevel.parSilver = Integer.parseInt(silverValueText.getContents());
                    GameController.pendingLevel.parBronze = Integer.parseInt(bronzeValueText.getContents());
                    GameController.pendingLevel.levelData = GameBoard.getInstance().getCellStates();
                    GameController.pendingLevel.environment = GameController.currentColor;
                    GameController.pendingLevel.hasRed = sb.isCharged(5);
                    GameController.pendingLevel.hasOrange = sb.isCharged(4);
                    GameController.pendingLevel.hasYellow = sb.isCharged(3);
                    GameController.pendingLevel.hasGreen = sb.isCharged(2);
                    GameController.pendingLevel.hasBlue = sb.isCharged(1);
                    GameController.pendingLevel.hasViolet = sb.isCharged(0);
                    GameController.pendingLevel.sparkleY =
                            GameController.pendingLevel.sparkleX = -1;
                    for (BoardObject obj : GameBoard.getInstance().getObjects()) {
                        if (obj != null && obj.hasChild("CSparkle")) {
                            GameController.pendingLevel.sparkleX = obj.column;
                            GameController.pendingLevel.sparkleY = obj.row;
                            break;
                        }
                    }
                    GameController.pendingLevel.tip =
                            descriptionInput.getContents();
                    GameController.saveCurrentLevelSet();
                    leaveEditor();
                }
                e.consume();
            }
        }

        // send unhandled events to Scene to handle transparently
        if (!e.isConsumed()) {
            super.handleMessage(e);
        }
    }

    /**
     * Left empty; all setup happens in init.
     */
    @Override
    public final void onStart() {
    }

    @Override
    public final void init() {
        // The setup runs only while initialized is false. super.init() is called at the very end.
        if (!initialized) {
            // Back in the editor, so any test run has ended.
            GameController.editorMode = false;
            // play menu music if not already
            if (SoundInstance.isPlaying("gameplay_bgm")) {
                SoundInstance.stopByName("gameplay_bgm");
            }
            if (!SoundInstance.isPlaying("menu_bgm")) {
                SoundInstance temp = SoundInstance.create("menu_bgm",
                        Asset.load("snd/music/menu"));
                SoundInstance.play(temp);
            }
            // set up background
            Background bg = new Background("bg", StarColor.MENU);
            Engine.activeLayer.add(bg);

            // screen contents
            DrawableObject screenContents = DrawableObject.obtain(
                    "screen_contents");
            // The editor layout is loaded into one container object. The later findEmbedded calls
            // look up widgets by the names used in that layout.
            screenContents.position.set(0, 0, 999);
            screenContents.link(Asset.load("dat/edit_screen"));
            Engine.activeLayer.add(screenContents);
            Engine.activeLayer.refresh();

            // fill in control values
            switch (GameController.gameMode) {
            default:
                break;
            }

            // get button handles
            backButton =
                (ToggleButton)screenContents.findEmbedded("back_btn");
            // set style data
            ButtonStyle back = new ButtonStyle("default",
                    (BoltColor)BoxPresets.wideBox.createCopy(), "<<",
                    "snd/sfx/on", "snd/sfx/jingle_down");
            backButton.addState(back);

            // set up text input
            TextLabel levelNameText = (TextLabel)screenContents
                    .findEmbedded("level_name_text");
            // make the input
            levelNameInput = new InputText("level_name_input_text",
                    Asset.load("fnt/anonymous"));
            // Placed 20 units below the "level_name_text" label, which serves as its anchor.
            levelNameInput.position.set(levelNameText.position.getX(),
                                           levelNameText.position.getY() + 20);
            levelNameInput.setAlign(HorizontalAlign.LEFT,
                                    VerticalAlign.TOP);
            levelNameInput.maxChars = 20;
            levelNameInput.useAutosize = false;
            levelNameInput.autoSize();
            // Fixed size: 20 times the width of "X" in the font, by one line height. Example: if
            // "X" is 10 wide, the box is 200 wide. Autosizing is turned off first so this size
            // stays.
            levelNameInput.setSize(levelNameInput.maxChars *
                                   ((FontRenderer)Asset.load("fnt/anonymous").
                                    getItem(0)).getTextWidth("X"),
                                   ((FontRenderer)Asset.load("fnt/anonymous").
                                    getItem(0)).getLineHeight());
            levelNameInput.setBgColor(new BoltColor(0, 0, 0, 0.5f));
            screenContents.embed(levelNameInput);

            // par setters
            goldDecreaseButton =
                    screenContents.findEmbedded("gold_decrease_btn");
            goldIncreaseButton =
                    screenContents.findEmbedded("gold_increase_btn");
            goldValueText =
                    (TextLabel)screenContents.findEmbedded("par_gold_value_text");
            silverDecreaseButton =
                    screenContents.findEmbedded("silver_decrease_btn");
            silverIncreaseButton =
                    screenContents.findEmbedded("silver_increase_btn");
            silverValueText =
                    (TextLabel)screenContents.findEmbedded("par_silver_value_text");
            bronzeDecreaseButton =
                    screenContents.findEmbedded("bronze_decrease_btn");
            bronzeIncreaseButton =
                    screenContents.findEmbedded("bronze_increase_btn");
            bronzeValueText =
                    (TextLabel)screenContents.findEmbedded("par_bronze_value_text");
            environmentDecreaseButton =
                    screenContents.findEmbedded("environment_decrease_btn");
            environmentIncreaseButton =
                    screenContents.findEmbedded("environment_increase_btn");
            environmentValueText =
                    (TextLabel)screenContents.findEmbedded("environment_value_text");
            
            // description text input field
            descriptionInput = new InputText("description_input_text",
                    Asset.load("fnt/anonymous"));
            // Takes its x from the level-name label and sits 20 units below the "description_text"
            // label, at depth 999 like the screen contents.
            descriptionInput.position.set(
                    levelNameText.position.getX(),
                    screenContents.findEmbedded("description_text").
                    position.getY() + 20, 999);
            descriptionInput.setAlign(HorizontalAlign.LEFT,
                    VerticalAlign.TOP);
            // Can hold 70 characters but shows 20 while unfocused. minSize is also set to 20.
            descriptionInput.maxChars = 70;
            descriptionInput.minSize = 20;
            descriptionInput.maxVisibleChars = 20;
            descriptionInput.useAutosize = false;
            descriptionInput.autoSize();
            descriptionInput.setSize(
                    ((FontRenderer)
                    Asset.load("fnt/anonymous").getItem(0)).
                    getTextWidth("X") * 20,
                    ((FontRenderer)
                    Asset.load("fnt/anonymous").getItem(0)).getLineHeight());
            descriptionInput.setBgColor(new BoltColor(0, 0, 0, 0.5f));
            // handlers for expanding description field on selection
            Trigger expand = new Trigger("expand",
                    new Event(descriptionInput, EventType.GUI, "focus_gained"),
                    new Event[] {
                        new Event(descriptionInput, EventType.SETTER,
                                    "set_max_visible_chars", 70),
                        new Event(descriptionInput, EventType.SETTER,
                                    "set_use_autosize", Boolean.TRUE)
                    }, TriggerScope.LOCAL);
            expand.repeatCount = -1;
            descriptionInput.addTrigger(expand);
            // On "focus_lost", the field goes back to 20 visible characters, turns autosize off
            // and is resized. The width and height in the set_size event are read here during
            // init, after the setSize call above, so each collapse returns to that 20-character
            // size.
            Trigger shrink = new Trigger("collapse",
                    new Event(descriptionInput, EventType.GUI, "focus_lost"),
                    new Event[] {
                        new Event(descriptionInput, EventType.SETTER,
                                          "set_max_visible_chars", 20),
                        new Event(descriptionInput, EventType.SETTER,
                                          "set_use_autosize", Boolean.FALSE),
                        new Event(descriptionInput, EventType.GAME, "set_size",
                                          new Float[]{descriptionInput.getBoundsWidth(),
                                                    descriptionInput.getBoundsHeight()})
                    }, TriggerScope.LOCAL);
            shrink.repeatCount = -1;
            descriptionInput.addTrigger(shrink);
            
            screenContents.embed(descriptionInput);

            // get button handles
            testButton = (ToggleButton)screenContents.findEmbedded("test_btn");
            // set style data
            ButtonStyle test = new ButtonStyle("default",
                    (BoltColor)BoxPresets.mediumBox.createCopy(),
                    "Test Level",
                    "snd/sfx/on", "snd/sfx/jingle_up");
            testButton.addState(test);
            saveButton = (ToggleButton)screenContents.findEmbedded("save_btn");
            // set style data
            ButtonStyle save = new ButtonStyle("default",
                    (BoltColor)BoxPresets.mediumBox.createCopy(),
                    "Save + Quit",
                    "snd/sfx/on", "snd/sfx/jingle_up");
            saveButton.addState(save);

            // grab the palette buttons
            redButton = screenContents.findEmbedded("red_btn");
            orangeButton = screenContents.findEmbedded("orange_btn");
            yellowButton = screenContents.findEmbedded("yellow_btn");
            greenButton = screenContents.findEmbedded("green_btn");
            blueButton = screenContents.findEmbedded("blue_btn");
            violetButton = screenContents.findEmbedded("violet_btn");
            colorlessButton = screenContents.findEmbedded("colorless_btn");
            rockButton = screenContents.findEmbedded("rock_btn");
            bomb1Button = screenContents.findEmbedded("bomb1_btn");
            bomb2Button = screenContents.findEmbedded("bomb2_btn");
            bomb3Button = screenContents.findEmbedded("bomb3_btn");
            sparkleButton = screenContents.findEmbedded("sparkle_btn");

            // check for colorblind colors
            Object mode = Engine.settings.getData("colorblind_mode");
            if (mode.equals("True")) {
                // colorblind stars!
                redButton.sprite.clear();
                orangeButton.sprite.clear();
                yellowButton.sprite.clear();
                greenButton.sprite.clear();
                blueButton.sprite.clear();
                violetButton.sprite.clear();
                colorlessButton.sprite.clear();
                redButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_red_cb"));
                orangeButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_orange_cb"));
                yellowButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_yellow_cb"));
                greenButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_green_cb"));
                blueButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_blue_cb"));
                violetButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_violet_cb"));
                colorlessButton.sprite.setAsset(Asset.load(
                        "gfx/stars/star_colorless_cb"));
            }
            targeter = screenContents.findEmbedded("targeter");
            targeter.sprite.clear();
            targeter.embed(new TargeterGraphic(true, true, true, true));
            // Starts on the red button at depth 10, matching selectedBrush = RED below.
            targeter.position.set(redButton.position.getX(),
                    redButton.position.getY(), 10);
            selectedBrush = ObjectType.RED;

            // fill in initial values from the current level
            levelNameInput.setContents(GameController.currentLevel.name);
            goldValueText.setContents("" + GameController.currentLevel.parGold);
            silverValueText.setContents(""
                    + GameController.currentLevel.parSilver);
            bronzeValueText.setContents(""
                    + GameController.currentLevel.parBronze);
            environmentValueText.setContents(""
                    + GameController.currentLevel.environment);

            // set star color
            GameController.setStarColor(GameController.currentLevel.environment);
            descriptionInput.setContents(GameController.currentLevel.tip);

            // zoom the board
            GameBoard.editMode = true;

            // set up star stuff
            GameController.showSettingsScreen();
            // Order: slide in, update bounds, place the level's cell data, enter edit mode (which
            // brings the cell buttons that leaveEditor later removes), then apply the offset and
            // update bounds again. snapPieces then lines the pieces up at the final position.
            GameBoard board = GameBoard.getInstance();
            board.slideIn();
            board.updateBounds();
            board.placeAll(GameController.currentLevel.levelData);
            board.enterEditMode();
            board.position.set(offsetX, offsetY);
            board.updateBounds();
            board.snapPieces();

            GameController.showResultScreens();

            // fill in special bar
            SpecialBar sb = SpecialBar.getInstance();
            // In preview mode, the bar's slots show which specials the level has. Test and save
            // read them back through isCharged.
            sb.preview = true;
            sb.slideIn();
            sb.updateButtons();
            sb.scale.set(0.75f, 0.75f);
            // Scaled to 0.75 and placed so its right edge meets the world's right bound, level
            // with the board. Example: with a 200-wide sprite, its centre sits 200 / 2 × 0.75 = 75
            // units left of the bound.
            sb.position.set(Engine.mainWorld.getBoundsRight()
                    - (sb.sprite.getWidth() / 2) * sb.scale.getX(),
                    board.position.getY());
            sb.updateBounds();
            // Presses the slot for each special the level has, so isCharged reports the same set
            // back on test or save.
            if (GameController.currentLevel.hasRed) {
                sb.pressRed();
            }
            if (GameController.currentLevel.hasOrange) {
                sb.pressOrange();
            }
            if (GameController.currentLevel.hasYellow) {
                sb.pressYellow();
            }
            if (GameController.currentLevel.hasGreen) {
                sb.pressGreen();
            }
            if (GameController.currentLevel.hasBlue) {
                sb.pressBlue();
            }
            if (GameController.currentLevel.hasViolet) {
                sb.pressViolet();
            }

            // Called last, after every widget and the board are set up.
            super.init();
        }
    }

}
