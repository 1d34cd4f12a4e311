package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Exploration only (not kept): fires every power of one mode and reports errors. */
class PowerSmokeExplore {
    static final String[] C = {"red", "orange", "yellow", "green", "blue", "violet"};
    static final int[] SLOT = {5, 4, 3, 2, 1, 0};

    static boolean aimValid() throws Exception {
        java.lang.reflect.Field f = Cursor.class.getDeclaredField("aimValid");
        f.setAccessible(true);
        return f.getBoolean(Cursor.getInstance());
    }

    static void run(String key, List<String> report) throws Exception {
        GameBoard b = GameBoard.getInstance();
        if (GameController.gameMode != GameMode.ENDLESS && b.countEmpty() > 20) {
            b.refill(b.countEmpty(), 3);
            PowerSingleTest.waitIdle(900);
        }
        int before = GameDriver.errors.size();
        SpecialBar sb = SpecialBar.getInstance();
        String[] parts = key.split("_");
        for (String p : parts) for (int i = 0; i < 6; i++) if (C[i].equals(p)) PowerComboTest.charge(SLOT[i]);
        GameDriver.frames(10);
        for (String p : parts) { PowerSingleTest.pressSwitch(p + "_btn"); GameDriver.frames(20); }
        String name = PowerSingleTest.dialogName();
        GameDriver.frames(30);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        GameDriver.frames(30);
        DrawableObject ask = ClassicLevelTest.find("dialog_support_us");
        if (ask != null) { GameDriver.click(ClassicLevelTest.find("no_btn")); }
        GameDriver.frames(30);
        DrawableObject t = ClassicLevelTest.find("targeter");
        String how = "auto";
        if (t != null && t.isVisible()) {
            Targeter tg = (Targeter) t;
            GameDriver.frames(30);
            ObjectType[] types = tg.spell.getTargetTypes();
            boolean fired = false;
            for (int r = GameBoard.rows - 1; r >= 0 && !fired; r--)
                for (int c = 0; c < GameBoard.columns && !fired; c++) {
                    BoardObject o = b.getObjectAt(c, r);
                    boolean ok = false;
                    for (ObjectType ty : types) {
                        if (ty == ObjectType.ANY || (ty == ObjectType.NONEMPTY && o != null) || (ty == ObjectType.EMPTY && o == null) || (o != null && o.getType() == ty)) ok = true;
                    }
                    if (!ok) continue;
                    float[] cell = b.getCellPosition(c, r);
                    GameDriver.drag(t, cell[0], cell[1]);
                    GameDriver.frames(10);
                    if (aimValid()) {
                        how = "fired at " + c + "," + r;
                        GameDriver.click(Cursor.getInstance());
                        fired = true;
                        // two-target powers (lightning) need a second shot
                        for (int w = 0; w < 300 && !(t.isVisible() || Engine.activeLayer.get("special_power") == null); w++) GameDriver.frames(1);
                        GameDriver.frames(30);
                        if (Engine.activeLayer.get("special_power") != null && t.isVisible()) {
                            for (int r2 = GameBoard.rows - 1; r2 >= 0; r2--) {
                                for (int c2 = 0; c2 < GameBoard.columns; c2++) {
                                    if (c2 == c && r2 == r) continue;
                                    BoardObject o2 = b.getObjectAt(c2, r2);
                                    if (o2 == null) continue;
                                    float[] cell2 = b.getCellPosition(c2, r2);
                                    GameDriver.drag(t, cell2[0], cell2[1]);
                                    GameDriver.frames(10);
                                    if (aimValid()) { GameDriver.click(Cursor.getInstance()); how += " & " + c2 + "," + r2; GameDriver.frames(60); break; }
                                }
                                if (!(Engine.activeLayer.get("special_power") != null && t.isVisible())) break;
                            }
                        }
                    }
                }
            if (!fired) how = "NO VALID TARGET";
        }
        PowerSingleTest.waitIdle(1500);
        boolean gone = Engine.activeLayer.get("special_power") == null;
        List<String> errs = new ArrayList<>(GameDriver.errors.subList(before, GameDriver.errors.size()));
        report.add("POWER " + key + " '" + name + "' " + how + " finished=" + gone + " moves=" + b.moves + " errors=" + (errs.isEmpty() ? "none" : errs.toString().substring(0, Math.min(1500, errs.toString().length()))));
        if (!gone) {
            // get rid of a stuck power so the next one can run
            sb.releaseAll();
            GameDriver.frames(30);
        }
    }

    @Test
    void deluxeAll() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        PowerSingleTest.playLevel(GameMode.DELUXE, 0, 2);
        GameController.currentLevel.parBronze = 999;
        List<String> report = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        String only = System.getProperty("powers");
        if (only != null) for (String k : only.split(",")) keys.add(k);
        else {
            keys.add("red_orange");
            keys.remove(0);
            for (int i = 0; i < 6; i++) for (int j = i + 1; j < 6; j++) keys.add(C[i] + "_" + C[j]);
        }
        for (String k : keys) {
            try { run(k, report); } catch (Throwable e) { report.add("POWER " + k + " TEST-EXC " + e); }
            System.out.println(report.get(report.size() - 1));
        }
        for (String r : report) System.out.println(r);
    }
}
