/*
 * Keeps a shared, bounded log of game actions in one static list. Each entry holds an action type,
 * an attribute map and counters for stars, chains and turn. Entries enter through push, which
 * trims the oldest, and the chain length is read back from the list's tail.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActionHistory {
  public static ArrayList history = null;
  public static void reset() {
    if (history == null) {
      history = new ArrayList();
    } else {
      history.clear();
    }
  }
  
  
  public static final int MAX_HISTORY_LENGTH = 50;
  
  public static void push(ActionHistory e) {
    if (history == null) {
      history = new ArrayList();
    }
    // At 50 entries the oldest is dropped before the add, so the size stays at 50.
    if (history.size() >= MAX_HISTORY_LENGTH) {
      history.remove(0);
    }
    history.add(e);
    
    // Check achievement triggers here
    Achievements.checkTriggers();
  }
  
  public static void pop() {
    if (history != null) {
      // Callers must only pop a non-empty list, since remove(-1) throws.
      history.remove(history.size() - 1);
    }
  }
  
  public static void clear() {
    if (history != null) {
      history.clear();
    }
  }
  
  public ActionType type;
  public HashMap attributes;
  
  public int starCount;
  public int chainCount;
  public int turnIndex;
  
  public ActionHistory(ActionType t) {
    type = t;
    attributes = new HashMap();
    starCount = 0;
    chainCount = 0;
    turnIndex = 0;
  }
  
  public static float currentChainLength() {
    if (history != null) {
      int c = 0;
      // Counts CHAIN entries from the newest backwards, stopping at the first other type:
      // [STAR_SWAP, CHAIN, CHAIN] gives 2, and a list with no trailing CHAIN gives 1.
      for (int i=history.size()-1; i>=0; i--) {
        ActionHistory h = (ActionHistory)history.get(i);
        if (h.type == ActionType.CHAIN) {
          c++;
        } else {
          break;
        }
      }
      return c == 0 ? 1 : c;
    }
    return 1.0f;
  }
}
