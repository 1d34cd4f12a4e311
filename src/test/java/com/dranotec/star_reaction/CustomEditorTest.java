package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input;
import com.dranotec.bolt.InputText;
import com.dranotec.bolt.TextLabel;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** J12-J14: custom level sets, the level editor and test play from it. */
class CustomEditorTest {

    static DrawableObject find(String name) {
        for (Object o : Engine.activeLayer.getAll()) {
            DrawableObject d = (DrawableObject) o;
            if (name.equals(d.name)) return d;
            for (DrawableObject e : d.getAllEmbeddedRecursive())
                if (name.equals(e.name)) return e;
        }
        return null;
    }

    static DrawableObject waitFor(String name, int max) {
        for (int i = 0; i < max; i++) {
            DrawableObject d = find(name);
            if (d != null) return d;
            GameDriver.frames(1);
        }
        return null;
    }

    static void dump() {
        for (Object o : Engine.activeLayer.getAll()) {
            DrawableObject d = (DrawableObject) o;
            System.out.println("TOP " + d.name + " " + d.getClass().getSimpleName() + " " + d.position.getX() + "," + d.position.getY() + " inv=" + d.invisible);
            for (DrawableObject e : d.getAllEmbeddedRecursive())
                System.out.println("   " + e.name + " " + e.getClass().getSimpleName() + " " + e.position.getX() + "," + e.position.getY() + " inv=" + e.invisible
                    + (e instanceof com.dranotec.bolt.TextLabel ? " '" + ((com.dranotec.bolt.TextLabel) e).getContents() + "'" : ""));
        }
    }

    static void toCustom(String btn) {
        assertTrue(GameDriver.waitForScene("SceneTitle", 600));
        GameDriver.frames(200);
        GameDriver.click(Engine.activeLayer.get("tsm").findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(60);
        GameDriver.click(waitFor("custom_btn", 100));
        GameDriver.frames(60);
        DrawableObject p = waitFor(btn, 100);
        assertNotNull(p);
        GameDriver.click(p);
        GameDriver.frames(30);
    }

    @Test
    void createEditSavePlay() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        toCustom("custom_create_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);
        GameDriver.click(find("level_button"));
        GameDriver.frames(30);
        DrawableObject panel = find("edit_level_set_panel");
        assertNotNull(panel);
        InputText name = (InputText) panel.findEmbedded("name_input_text");
        GameDriver.click(name.findEmbedded("name_input_text"));
        DrawableObject bg = name.findEmbedded("name_input_text");
        System.out.println("BG " + bg.getBoundsLeft() + " " + bg.getBoundsRight() + " " + bg.getBoundsBottom() + " " + bg.getBoundsTop() +  " sc=" + bg.scale.getX() + "," + bg.scale.getY() + " sw=" + bg.sprite.getWidth() + " bw=" + bg.getBoundsWidth() + " btn=" + bg.getChild("CButton") + " screen=" + com.dranotec.bolt.InputManager.screen + " w=" + java.util.Arrays.toString(bg.position.getWorldXY()));
        for (int i = 0; i < 13; i++) GameDriver.key(Input.Keys.BACKSPACE);
        type("moons");
        System.out.println("NAME '" + name.getContents() + "'");
        GameDriver.click(panel.findEmbedded("category_right_btn"));
        GameDriver.click(panel.findEmbedded("ok_btn"));
        GameDriver.frames(30);
        System.out.println("FILES " + java.util.Arrays.toString(new File("custom").list()));
        GameDriver.click(row("Add level"));
        assertTrue(GameDriver.waitForScene("SceneLevelEdit", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(30);
        GameBoard board = GameBoard.getInstance();
        DrawableObject cell = board.findEmbedded("board_btn_0_7");
        System.out.println("CELL " + cell + " " + java.util.Arrays.toString(cell.position.getWorldXY()) + " bw=" + cell.getBoundsWidth() + " vis=" + cell.isVisible());
        GameDriver.click(cell);
        System.out.println("PIECE " + board.getObjectAt(0, 7));
    }

    /** The list row whose label reads the given text. */
    static LevelButton row(String label) {
        LevelSelectWindow w = (LevelSelectWindow) find("select_window");
        for (LevelButton b : w.levelButtons)
            if (label.equals(((TextLabel) b.findEmbedded("text")).getContents())) return b;
        return null;
    }

    static void type(String s) {
        for (char c : s.toCharArray()) GameDriver.key(Input.Keys.valueOf(String.valueOf(Character.toUpperCase(c))));
    }
}
