package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.InputText;
import com.dranotec.bolt.TextLabel;

/**
 * With no custom set, Custom → Play says so; Custom → Create makes a set, the editor
 * builds a level, charges two switches, refuses a floating piece, test-plays it and saves it;
 * loading the set again gives the same level. Levels move up and down and are deleted, Save
 * refuses a duplicate or invalid set name, and Delete removes a set with its scores, each asking
 * first where scores go.
 */
class CustomEditorTest {

    @Test
    void createEditTestSavePlay() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        deleteDir(new File("custom"));
        toCustom("custom_play_btn");
        assertTrue(dialogText().startsWith("No custom levels found!"), dialogText());
        tap(find("ok_btn"));
        GameDriver.frames(30);

        // A new set, renamed and moved to another category
        tap(waitFor("custom_create_btn", 100));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300));
        GameDriver.frames(60);
        tap(row("Create new level set"));
        assertTrue(new File("custom/New Level Set.dat").exists());
        DrawableObject panel = find("edit_level_set_panel");
        InputText name = (InputText) panel.findEmbedded("name_input_text");
        tap(name.findEmbedded("name_input_text"));
        for (int i = 0; i < 13; i++) GameDriver.key(Input.Keys.BACKSPACE);
        type("moons");
        tap(panel.findEmbedded("category_right_btn"));
        tap(panel.findEmbedded("ok_btn"));
        assertTrue(new File("custom/moons.dat").exists());
        assertFalse(new File("custom/New Level Set.dat").exists());
        assertNotNull(find("level_set_panel"));

        // the editor: pars, colour, pieces and a sparkle
        tap(row("Add level"));
        assertTrue(GameDriver.waitForScene("SceneLevelEdit", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(30);
        tap(find("gold_increase_btn"));
        tap(find("gold_increase_btn"));
        tap(find("environment_increase_btn"));
        String environment = ((TextLabel) find("environment_value_text")).getContents();
        cell(0, 7);
        cell(1, 7);
        tap(find("green_btn"));
        cell(2, 7);
        tap(find("rock_btn"));
        cell(3, 7);
        tap(find("bomb2_btn"));
        cell(4, 7);
        tap(find("sparkle_btn"));
        cell(2, 7);
        GameBoard board = GameBoard.getInstance();
        assertEquals(ObjectType.RED, board.getObjectAt(1, 7).getType());
        assertEquals(ObjectType.ROCK, board.getObjectAt(3, 7).getType());
        assertTrue(board.getObjectAt(2, 7).hasChild("CSparkle"));
        press(SpecialBar.getInstance().findEmbedded("orange_btn"), 0);
        press(SpecialBar.getInstance().findEmbedded("blue_btn"), 0);

        // Save + Quit refuses a floating piece; right-click clears the cell
        tap(find("red_btn"));
        cell(6, 4);
        tap(find("save_btn"));
        assertTrue(dialogText().contains("free-floating"), dialogText());
        tap(find("ok_btn"));
        assertEquals("SceneLevelEdit", GameDriver.scene().name);
        rightCell(6, 4);
        assertNull(board.getObjectAt(6, 4));

        // Test Level, then Quit offers "Quit to editor" and comes back with the edits
        tap(find("test_btn"));
        startGameplay();
        assertEquals(ObjectType.GREEN, GameBoard.getInstance().getObjectAt(2, 7).getType());
        assertTrue(SpecialBar.getInstance().isCharged(4) && SpecialBar.getInstance().isCharged(1) && !SpecialBar.getInstance().isCharged(5), "starts with orange and blue charged");
        GameDriver.key(Input.Keys.ESCAPE);
        assertNotNull(waitFor("dialog_menu", 100));
        GameDriver.frames(30);
        DrawableObject quit = find("quit_btn");
        assertEquals("Quit to editor", ((TextLabel) quit.findEmbedded("text")).getContents());
        tap(quit);
        tap(waitFor("yes_btn", 100));
        assertTrue(GameDriver.waitForScene("SceneLevelEdit", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(30);
        assertEquals("3", ((TextLabel) find("par_gold_value_text")).getContents());
        assertEquals(ObjectType.ROCK, GameBoard.getInstance().getObjectAt(3, 7).getType());

        // Save + Quit writes the set; loading it again gives the same level
        tap(find("save_btn"));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + GameDriver.scene().name);
        LevelSet set = loaded("moons");
        assertNotNull(set);
        assertEquals(Difficulty.FUN, set.category);
        Level level = set.getLevel(0);
        assertEquals("New Level", level.name);
        assertEquals(3, level.parGold);
        assertEquals(environment, "" + level.environment);
        assertEquals(2, level.sparkleX);
        assertEquals(7, level.sparkleY);
        assertEquals(5, level.levelData.size());
        assertTrue(level.hasOrange && level.hasBlue && !level.hasRed, "saved with orange and blue charged");

        // a set with two scored levels: a second press on its row does not list them twice
        LevelSet pair = new LevelSet("pair");
        pair.category = Difficulty.FUN;
        for (String n : new String[] {"a 1", "b"}) {
            pair.addLevel(new Level(n));
            pair.getLevel(pair.getLevelCount() - 1).parseLevelData("0,7,5");
        }
        DataFiles.saveObject("custom/pair.dat", pair);
        Engine.getSaveData().setData("CUSTOM|pair|a 1", "2");
        for (int i = 0; i < 300 && find("transition") != null; i++) GameDriver.frames(1);
        tap(find("back_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), GameDriver.scene().name);
        toCustomPanel("custom_create_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300));
        GameDriver.frames(60);
        tap(row("pair"));
        tap(row("pair"));
        assertEquals(1, ((LevelSelectWindow) find("select_window")).levelButtons.stream()
            .filter(b -> "b".equals(((TextLabel) b.findEmbedded("text")).getContents())).count());

        // Up asks first (the scores go), Down then moves at once
        tap(row("b"));
        tap(find("level_panel").findEmbedded("move_up_btn"));
        assertTrue(dialogText().startsWith("Move up: Are you sure?"), dialogText());
        answer("yes_btn");
        assertEquals("b", loaded("pair").getLevel(0).name);
        assertFalse(Engine.getSaveData().hasData("CUSTOM|pair|a 1"));
        tap(find("level_panel").findEmbedded("move_down_btn"));
        GameDriver.frames(40);
        assertEquals("b", loaded("pair").getLevel(1).name);

        // Delete a level: asked first, then gone from the file with its score
        Engine.getSaveData().setData("CUSTOM|pair|a 1", "2");
        tap(row("a 1"));
        tap(find("level_panel").findEmbedded("delete_btn"));
        assertTrue(dialogText().startsWith("Delete: Are you sure?"), dialogText());
        answer("yes_btn");
        assertEquals(1, loaded("pair").getLevelCount());
        assertFalse(Engine.getSaveData().hasData("CUSTOM|pair|a 1"));

        // Save refuses a duplicate set name and one that is no file name
        tap(find("level_set_panel").findEmbedded("edit_btn"));
        panel = find("edit_level_set_panel");
        tap(panel.findEmbedded("name_input_text").findEmbedded("name_input_text"));
        for (int i = 0; i < 4; i++) GameDriver.key(Input.Keys.BACKSPACE);
        type("moons");
        tap(panel.findEmbedded("ok_btn"));
        assertTrue(dialogText().startsWith("Error: Duplicate name."), dialogText());
        answer("ok_btn");
        tap(panel.findEmbedded("name_input_text").findEmbedded("name_input_text"));
        GameDriver.key(Input.Keys.BACKSLASH);
        tap(panel.findEmbedded("ok_btn"));
        assertTrue(dialogText().startsWith("Error: Invalid character"), dialogText());
        answer("ok_btn");
        tap(panel.findEmbedded("cancel_btn"));
        assertTrue(new File("custom/pair.dat").exists());

        // Delete the set: asked first, then its file, scores and panel go
        Engine.getSaveData().setData("CUSTOM|pair|b", "2");
        tap(find("level_set_panel").findEmbedded("delete_btn"));
        assertTrue(dialogText().startsWith("Delete: Are you sure?"), dialogText());
        answer("yes_btn");
        assertFalse(new File("custom/pair.dat").exists());
        assertFalse(Engine.getSaveData().hasData("CUSTOM|pair|b"));
        assertNull(find("level_set_panel"));
    }

    @Test
    void twoMovesDownKeepTheOrder() throws Exception {
        GameDriver.start();
        LevelSet set = new LevelSet("order");
        for (String n : new String[] {"A", "B", "C", "D"}) set.addLevel(new Level(n));
        for (int pos : new int[] {1, 0}) { // B down, then A down, as the editor's move button does
            Level level = set.getLevel(pos);
            set.removeLevel(level);
            set.insertLevel(pos + 1, level);
        }
        String order = "";
        for (int i = 0; i < set.getLevelCount(); i++) order += set.getLevel(i).name;
        assertEquals("CABD", order);
    }

    // ---- helpers ----

    /** Clicks and waits out the button's press animation, after which the press is sent. */
    static void tap(DrawableObject o) {
        GameDriver.click(o);
        GameDriver.frames(25);
    }

    /** Presses a button of the topmost dialog and lets it close. */
    static void answer(String btn) {
        tap(GameDriver.find(GameDriver.topDialog(), btn));
        GameDriver.frames(40);
    }

    /** The custom set of that name as loaded again from custom/. */
    static LevelSet loaded(String name) {
        for (Object o : GameController.loadLevelSets(GameMode.CUSTOM))
            if (((LevelSet) o).name.equals(name)) return (LevelSet) o;
        return null;
    }

    static DrawableObject find(String name) {
        return LevelPlay.find(name);
    }

    static DrawableObject waitFor(String name, int max) {
        for (int i = 0; i < max; i++) {
            DrawableObject d = find(name);
            if (d != null) return d;
            GameDriver.frames(1);
        }
        return null;
    }

    static String dialogText() {
        DrawableObject d = waitFor("dialog", 100);
        if (d == null) return "(no dialog)";
        for (DrawableObject e : d.getAllEmbeddedRecursive())
            if (e instanceof TextLabel && "text".equals(e.name)) return ((TextLabel) e).getContents();
        return "(no text)";
    }

    /** Waits for gameplay and presses the title card's start button. */
    static void startGameplay() {
        for (int i = 0; i < 300 && !"SceneGameplay".equals(GameDriver.scene().name); i++) GameDriver.frames(1);
        DrawableObject start = waitFor("start_btn", 300);
        assertNotNull(start, "scene: " + GameDriver.scene().name);
        GameDriver.frames(30);
        tap(start);
        assertTrue(GameDriver.waitForScene("SceneGameplay", 300));
        for (int i = 0; i < 600 && !GameBoard.getInstance().isInitialSpawnDone(); i++) GameDriver.frames(1);
        GameDriver.frames(60);
    }

    /** Title → mode select → Custom → the given panel button. */
    static void toCustom(String btn) {
        GameDriver.toModeSelect();
        GameDriver.frames(60);
        toCustomPanel(btn);
    }

    static void toCustomPanel(String btn) {
        tap(waitFor("custom_btn", 100));
        GameDriver.frames(60);
        DrawableObject p = waitFor(btn, 100);
        assertNotNull(p);
        tap(p);
        GameDriver.frames(30);
    }

    /** The first list row in view whose label reads the given text. */
    static LevelButton row(String label) {
        LevelSelectWindow w = (LevelSelectWindow) find("select_window");
        for (LevelButton b : w.levelButtons)
            if (!b.invisible && label.equals(((TextLabel) b.findEmbedded("text")).getContents())) return b;
        return null;
    }

    static void type(String s) {
        for (char c : s.toCharArray()) GameDriver.key(Input.Keys.valueOf(String.valueOf(Character.toUpperCase(c))));
    }

    /** Clicks a board cell in the editor with the left (or right) button. */
    static void cell(int column, int row) {
        press(GameBoard.getInstance().findEmbedded("board_btn_" + column + "_" + row), 0);
    }

    static void rightCell(int column, int row) {
        press(GameBoard.getInstance().findEmbedded("board_btn_" + column + "_" + row), Input.Buttons.RIGHT);
    }

    static void press(DrawableObject o, int button) {
        float[] w = o.position.getWorldXY();
        int[] p = GameDriver.toScreen(w[0], w[1]);
        int x = p[0], y = p[1];
        GameDriver.input.mouseMoved(x + 3, y + 3);
        GameDriver.frames(2);
        GameDriver.input.mouseMoved(x, y);
        GameDriver.frames(2);
        GameDriver.input.touchDown(x, y, 0, button);
        GameDriver.frames(2);
        GameDriver.input.touchUp(x, y, 0, button);
        GameDriver.frames(2);
    }

    static void deleteDir(File d) {
        File[] files = d.listFiles();
        if (files != null) for (File f : files) f.delete();
        d.delete();
    }
}
