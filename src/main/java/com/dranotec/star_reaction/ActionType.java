/*
 * Kinds of action stored in ActionHistory entries, covering swaps, chains, bombs, items, levels
 * and medals.
 */
package com.dranotec.star_reaction;

public enum ActionType {
  STAR_SWAP,
  CHAIN,
  CHAIN_END,
  USE_POWER,
  BOMB_DEFUSE,
  BOMB_EXPLODE,
  BOMB_EXPLODE_NORMAL,
  ITEM_GET,
  LEVEL_CLEAR,
  LEVEL_FAIL,
  MEDAL_GET,
  CREATE_LEVEL,
  TEST_LEVEL,
  MISC,
}
