/*
 * Routes events to listener objects kept in one static list per event category, and reads and
 * writes events as tag data. init must run before any other static call, because it creates the
 * default source and all eight listener lists. addListener keeps each list free of duplicates and
 * sorted, and dispatch walks the list for the event's type from last to first. Each listener whose
 * canStep is true gets handleMessage, and delivery stops as soon as one of them consumes the
 * event. post wraps a sourceless event and dispatches it at once; deregister and removeListener
 * take objects out of the lists again.
 */
package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Event
{
  /**
   * Put in place of a null source at dispatch time so the log lines can read source.name; it stays
   * null until init has run.
   */
  private static BoltObject defaultSource;

  /**
   * One list per category from GAME to ERROR; NONE, GETTER and SETTER have no list, so dispatch,
   * addListener and removeListener do nothing for them.
   */
  private static ArrayList gameListeners;
  private static List keyboardListeners;
  private static List mouseListeners;
  private static List controllerListeners;
  private static List motionListeners;
  private static List guiListeners;
  private static List networkListeners;
  private static List errorListeners;

  public BoltObject source;
  public EventType type;
  public String message;
  public Object data;

  public boolean active;
  /**
   * Created on the first addConsumer call; hasConsumer treats null as "no consumers".
   */
  private ArrayList consumers;
  private boolean stopped;
  private boolean consumed;
  /**
   * Set on the first dispatch so the same Event object is delivered at most once.
   */
  private boolean dispatched;

  public Event(BoltObject source, EventType type, String message)
  {
    this.source = source;
    this.type = type;
    this.message = message;

    consumers = null;
    stopped = false;
    consumed = false;
    dispatched = false;
    active = false;
  }

  public Event(BoltObject source, EventType type, String message, Object data)
  {
    this.source = source;
    this.type = type;
    this.message = message;
    this.data = data;

    consumers = null;
    stopped = false;
    consumed = false;
    dispatched = false;
    active = false;
  }

  /**
   * Rebuilds an Event from the tag data that serialize writes. If the root tag is not <Event>, it
   * posts a data_cast_fail ERROR event and returns null. Missing keys fall back to a source named
   * "", type NONE, message "" and null data.
   */
  public static Event parse(String rawEvent)
  {
    TagDataReader data = new TagDataReader(rawEvent);

    String root = data.getRootTag();

    if (!root.equals("<Event>"))
    {
      // Throw data_cast_fail
      GameError error = GameError.fromKey("data_cast_fail");
      error.addDetail(data.getRootTag() + " =/= <Event>");
      Event.post(EventType.ERROR, "data_cast_fail", error);
      return null;
    }

    String key;
    String sourceName = "";
    String type = "NONE";
    String message = "";
    String eventData = null;

    while (data.hasNext())
    {
      key = data.next();

      if (key.equals("source"))
      {
        sourceName = data.next();
      }
      else if (key.equals("type"))
      {
        type = data.next();
      }
      else if (key.equals("message"))
      {
        message = data.next();
      }
      else if (key.equals("data"))
      {
        eventData = data.next();
      }
    }

    // A type name that is not an EventType constant makes valueOf throw IllegalArgumentException.
    // Data, when present, always comes back as a String.
    return new Event(new BoltObject(sourceName), EventType.valueOf(type), message, eventData);
  }

  public static void dispatch(Event event)
  {
    // Dispatching the same object a second time returns here, so re-posting an already delivered
    // event reaches nobody.
    if (event.dispatched) return;
    event.dispatched = true;
    event.active = false;

    if (event.source == null)
    {
      event.source = Event.defaultSource;
    }

    // An event consumed before it is dispatched goes to no listener and never reaches
    // Engine.handleEvent.
    if (!event.consumed)
    {
      if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
      {
        Logger.log(LogLevel.VERBOSE, "Throwing event: " + event.source.name + ", " + event.type + ", " + event.message);
      }

      try
      {
        BoltObject listener;

        if (event.type == EventType.GAME)
        {
          // Walking from the end asks the last element of the sorted list first. A listener that
          // removes itself inside handleMessage only shortens the part already visited, so the
          // next index is still the next listener.
          for (int i = Event.gameListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.gameListeners.get(i);

            // Listeners whose canStep is false are skipped for this event but stay registered.
            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.KEYBOARD)
        {
          for (int i = Event.keyboardListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.keyboardListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.MOUSE)
        {
          for (int i = Event.mouseListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.mouseListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.CONTROLLER)
        {
          for (int i = Event.controllerListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.controllerListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.MOTION)
        {
          for (int i = Event.motionListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.motionListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.GUI)
        {
          for (int i = Event.guiListeners.size() - 1; i >= 0; i--)
          {
            // Here the size is read again on every pass because GUI handlers may remove several
            // listeners. Example: with 5 listeners, the handler at index 4 removes three, so i
            // drops to 3, the size is now 2, and i is clamped to 1. If the list empties, i becomes
            // -1 and the loop ends.
            int size = Event.guiListeners.size();

            if (i >= size)
            {
              i = size - 1;
            }

            if (i < 0)
            {
              break;
            }

            listener = (BoltObject)Event.guiListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }
        }
        else if (event.type == EventType.NETWORK)
        {
          for (int i = Event.networkListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.networkListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }

          // Only NETWORK and ERROR events that no listener consumed fall through to the engine;
          // the other categories just end after their loop.
          if (!event.consumed)
          {
            Engine.handleEvent(event);
          }

          return;
        }
        else if (event.type == EventType.ERROR)
        {
          for (int i = Event.errorListeners.size() - 1; i >= 0; i--)
          {
            listener = (BoltObject)Event.errorListeners.get(i);

            if (listener.canStep())
            {
              listener.handleMessage(event);

              if (event.consumed)
              {
                return;
              }
            }
          }

          if (!event.consumed)
          {
            Engine.handleEvent(event);
          }

          return;
        }
      }
      catch (Exception ex)
      {
        // An exception from any handler ends delivery of this event. Another event,
        // event_throw_fail, is then posted to the error listeners.
        ex.printStackTrace();

        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.MAJOR, "Error throwing event: " + event.source.name + ", " + event.type + ", " + event.message);
        }

        Event.post(EventType.ERROR, "event_throw_fail", GameError.fromKey("event_throw_fail"));
      }
    }
  }

  /**
   * Also clears InputManager.screen when it is this object, whatever the type. List.remove takes
   * out one occurrence, which is enough because addListener never adds duplicates.
   */
  public static void removeListener(EventType type, BoltObject object)
  {
    if (InputManager.screen == object)
    {
      InputManager.screen = null;
    }

    switch (type)
    {
      case GAME:
      {
        Event.gameListeners.remove(object);
        break;
      }
      case KEYBOARD:
      {
        Event.keyboardListeners.remove(object);
        break;
      }
      case MOUSE:
      {
        Event.mouseListeners.remove(object);
        break;
      }
      case CONTROLLER:
      {
        Event.controllerListeners.remove(object);
        break;
      }
      case MOTION:
      {
        Event.motionListeners.remove(object);
        break;
      }
      case GUI:
      {
        Event.guiListeners.remove(object);
        break;
      }
      case NETWORK:
      {
        Event.networkListeners.remove(object);
        break;
      }
      case ERROR:
      {
        Event.errorListeners.remove(object);
        break;
      }
    }
  }

  /**
   * Runs synchronously: every listener has handled the event before this returns. The null source
   * becomes the default source inside dispatch.
   */
  public static void post(EventType type, String message, Object data)
  {
    Event event = new Event(null, type, message, data);

    Event.dispatch(event);
  }

  /**
   * Adding an object that is already in the list is ignored. After each add the list is sorted by
   * the listeners' natural ordering, which fixes the order dispatch uses (highest first). Elements
   * that are not Comparable make Collections.sort throw ClassCastException.
   */
  public static void addListener(BoltObject object, EventType type)
  {
    if (type == EventType.GAME)
    {
      if (!Event.gameListeners.contains(object))
      {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered game event listener: " + object.getPath());
        }

        Event.gameListeners.add(object);
        Collections.sort(Event.gameListeners);
      }
    }
    else if (type == EventType.KEYBOARD)
    {
      if (!Event.keyboardListeners.contains(object))
      {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered keyboard event listener: " + object.getPath());
        }

        Event.keyboardListeners.add(object);
        Collections.sort(Event.keyboardListeners);
      }
    }
    else if (type == EventType.MOUSE)
    {
      if (!Event.mouseListeners.contains(object))
      {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered mouse event listener: " + object.getPath());
        }

        Event.mouseListeners.add(object);
        Collections.sort(Event.mouseListeners);
      }
    }
    else if (type == EventType.CONTROLLER)
    {
      if (!Event.controllerListeners.contains(object))
      {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered controller event listener: " + object.getPath());
        }

        Event.controllerListeners.add(object);
        Collections.sort(Event.controllerListeners);
      }
    }
    else if (type == EventType.MOTION)
    {
      if (!Event.motionListeners.contains(object))
      {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered motion event listener: " + object.getPath());
        }

        Event.motionListeners.add(object);
        Collections.sort(Event.motionListeners);
      }
    }
    else if (type == EventType.GUI)
    {
      if (!Event.guiListeners.contains(object))
      {
        if (Logger.debugMode  || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered gui event listener: " + object.getPath());
        }

        Event.guiListeners.add(object);
        Collections.sort(Event.guiListeners);
      }
    }
    else if (type == EventType.NETWORK)
    {
      if (!Event.networkListeners.contains(object))
      {
        if (Logger.debugMode  || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered network event listener: " + object.getPath());
        }

        Event.networkListeners.add(object);
        Collections.sort(Event.networkListeners);
      }
    }
    else if (type == EventType.ERROR)
    {
      if (!Event.errorListeners.contains(object))
      {
        if (Logger.debugMode  || Engine.platformType == Platform.DESKTOP)
        {
          Logger.log(LogLevel.VERBOSE, "Registered error event listener: " + object.getPath());
        }

        Event.errorListeners.add(object);
        Collections.sort(Event.errorListeners);
      }
    }
  }

  /**
   * Removes the object from all eight lists in one call and drops it as the input screen. Removing
   * an object that was never registered changes nothing.
   */
  public static void deregister(BoltObject object)
  {
    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
    {
      Logger.log(LogLevel.VERBOSE, "Deregistered event listener: " + object.getPath());
    }

    if (InputManager.screen == object)
    {
      InputManager.screen = null;
    }

    Event.gameListeners.remove(object);
    Event.keyboardListeners.remove(object);
    Event.mouseListeners.remove(object);
    Event.controllerListeners.remove(object);
    Event.motionListeners.remove(object);
    Event.guiListeners.remove(object);
    Event.networkListeners.remove(object);
    Event.errorListeners.remove(object);
  }

  /**
   * Calling this again replaces every list, dropping all registrations made before.
   */
  public static void init()
  {
    Event.defaultSource = new BoltObject("NULL");

    Event.gameListeners = new ArrayList();
    Event.keyboardListeners = new ArrayList();
    Event.mouseListeners = new ArrayList();
    Event.controllerListeners = new ArrayList();
    Event.motionListeners = new ArrayList();
    Event.guiListeners = new ArrayList();
    Event.networkListeners = new ArrayList();
    Event.errorListeners = new ArrayList();
  }

  public static int getMotionListenerCount()
  {
    return Event.motionListeners.size();
  }

  /**
   * Lists are only sorted when a listener is added, so a change in a listener's ordering after it
   * registered takes effect here. A failure is logged, not thrown, and any lists sorted before the
   * one that failed stay sorted.
   */
  public static void sortListeners()
  {
    try
    {
      Collections.sort(Event.gameListeners);
      Collections.sort(Event.keyboardListeners);
      Collections.sort(Event.mouseListeners);
      Collections.sort(Event.controllerListeners);
      Collections.sort(Event.motionListeners);
      Collections.sort(Event.guiListeners);
      Collections.sort(Event.networkListeners);
      Collections.sort(Event.errorListeners);
    }
    catch (Exception ex)
    {
      Logger.log(LogLevel.MAJOR, "Error sorting event listeners!");
      Logger.log(LogLevel.MAJOR, GameError.stackTraceToString(ex));
    }
  }

  /**
   * Logs only the game, mouse and GUI lists, and only in debug mode or on desktop.
   */
  public static void printListeners()
  {
    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
    {
      Logger.log(LogLevel.MAJOR, "Printing game listeners. Size: " + Event.gameListeners.size());
    }

    for (BoltObject bo : (ArrayList<BoltObject>)Event.gameListeners)
    {
      if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
      {
        Logger.log(LogLevel.MAJOR, bo.getPath());
      }
    }

    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
    {
      Logger.log(LogLevel.MAJOR, "Printing mouse listeners. Size: " + Event.mouseListeners.size());
    }

    for (BoltObject bo : (List<BoltObject>)Event.mouseListeners)
    {
      if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
      {
        Logger.log(LogLevel.MAJOR, bo.getPath());
      }
    }

    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
    {
      Logger.log(LogLevel.MAJOR, "Printing gui listeners. Size: " + Event.guiListeners.size());
    }

    for (BoltObject bo : (List<BoltObject>)Event.guiListeners)
    {
      if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
      {
        Logger.log(LogLevel.MAJOR, bo.getPath());
      }
    }
  }

  /**
   * Sets only the stopped flag. dispatch checks consumed, not stopped, so this alone does not stop
   * later listeners from receiving the event.
   */
  public final void stop()
  {
    stopped = true;
  }

  /**
   * The source is written only when it is non-null and the message is escaped. data is written
   * only when it is a String, so any other payload is dropped.
   */
  public final void serialize(TagDataWriter writer)
  {
    writer.openTag("Event");

    if (source != null)
    {
      writer.writeValue("source", source.name);
    }
    
    writer.writeValue("type", type.name());
    writer.writeValue("message", DataFiles.escape(message));

    if (data instanceof String)
    {
      writer.writeValue("data", (String)data);
    }

    writer.closeTag();
  }

  /**
   * The same object can be added more than once.
   */
  public final void addConsumer(BoltObject bo)
  {
    if (consumers == null)
    {
      consumers = new ArrayList();
    }

    consumers.add(bo);
  }

  // Stops the event and keeps later listeners from receiving it
  public final void consume()
  {
    stopped = true;
    consumed = true;
  }

  public final boolean hasConsumer(BoltObject bo)
  {
    return consumers == null ? false : consumers.contains(bo);
  }

  public final boolean isConsumed()
  {
    return consumed;
  }

  public final boolean isDispatched()
  {
    return dispatched;
  }
}
