/*
 * Names three coordinate modes: relative, absolute and internal.
 */
package com.dranotec.bolt;

public enum CoordinateMode {

  RELATIVE,
  ABSOLUTE,
  INTERNAL;
}
