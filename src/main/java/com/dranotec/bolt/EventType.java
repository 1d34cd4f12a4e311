/*
 * Event categories; GAME through ERROR each have a listener list in Event.
 */
package com.dranotec.bolt;

public enum EventType
{
  NONE,
  GAME,
  KEYBOARD,
  MOUSE,
  CONTROLLER,
  MOTION,
  GUI,
  NETWORK,
  ERROR,
  GETTER,
  SETTER
}
