/*
 * Shows an on-screen frame rate, averaged over the last 60 frames, and can also show average step
 * and draw times that other code feeds in. Each series lives in a ring buffer with a running sum,
 * so averaging costs the same every frame. step records 1/rawDeltaTime, render turns the sums into
 * colored label text, and keyboard events switch the overlay and its debug keys.
 */
package com.dranotec.bolt;

import java.util.ArrayList;

public final class FpsOverlay extends DrawableObject
{
  private TextLabel label;

  private float[] fpsSamples;    // Holds fpsSampleCount values

  private int fpsSampleCount;
  private int frameIndex;        // Index of the next FPS value to record
  private float fpsSum;          // Sum of FPS of the most recent fpsSampleCount frames

  private int stepSampleCount;

  private long[] stepTimes;
  private int stepIndex;

  private long stepSum;          // Tracks the sum of the most recent step times

  private long[] drawTimes;
  private int drawIndex;

  private long drawSum;          // Tracks the sum of the most recent draw times

  /**
   * Subtracting the slot's old value before storing the new one keeps stepSum equal to the sum of
   * the last 60 entries. This needs init to have run first, since the arrays are created there.
   */
  public final void addStepTime(long ns)
  {
    stepSum -= stepTimes[stepIndex];
    stepSum += ns;

    stepTimes[stepIndex] = ns;

    stepIndex++;

    if (stepIndex == stepSampleCount)
    {
      stepIndex = 0;
    }
  }

  /**
   * The draw buffer uses stepSampleCount as its length as well.
   */
  public final void addDrawTime(long ns)
  {
    drawSum -= drawTimes[drawIndex];
    drawSum += ns;

    drawTimes[drawIndex] = ns;

    drawIndex++;

    if (drawIndex == stepSampleCount)
    {
      drawIndex = 0;
    }
  }

  protected FpsOverlay() { super("fps_counter"); }

  @Override
  public final void init()
  {
    if (!this.initialized)
    {
      super.init();

      fpsSampleCount = stepSampleCount = 60;
      fpsSamples = new float[fpsSampleCount];
      stepTimes = new long[stepSampleCount];
      drawTimes = new long[stepSampleCount];
      label = new TextLabel("fps_text", Asset.load("fnt/default_ui"));
      embed(label);

      // Registering for KEYBOARD is what routes the grave, tab, p and o messages to handleMessage.
      Event.addListener(this, EventType.KEYBOARD);
    }
  }

  @Override
  public final void step(float delta)
  {
    // A zero raw delta is skipped, so 1/delta never adds an infinite sample.
    if (Engine.rawDeltaTime != 0.0f)
    {
      float fps = 1.0f / Engine.rawDeltaTime;

      // Update the running sum incrementally instead of resumming each frame

      fpsSum -= fpsSamples[frameIndex];
      fpsSum += fps;
      fpsSamples[frameIndex] = fps;

      frameIndex++;

      if (frameIndex == fpsSampleCount)
      {
        frameIndex = 0;
      }

      // tab_up is ignored while the overlay is hidden, so the speed-up is undone here in case the
      // overlay was hidden while tab was held.
      if (this.invisible)
      {
        // Drop out of time scaling if switched off

        if (Engine.timeScale != 1.0f)
        {
          Engine.timeScale = 1.0f;
        }
      }
    }
  }

  @Override
  public final void render(Renderer group)
  {
    // Empty slots count as zero, so the average climbs during the first 60 frames. Example: a sum
    // of 3540 / 60 = 59, which is above 57 and shows green.
    int fps = Math.round(fpsSum / fpsSampleCount);

    if (fps <= 20)
    {
      label.color.set(1.0f, 0.0f, 0.0f, 1.0f);
    }
    else if (fps <= 45)
    {
      label.color.set(1.0f, 0.5f, 0.0f, 1.0f);
    }
    else if (fps <= 57)
    {
      label.color.set(1.0f, 1.0f, 0.0f, 1.0f);
    }
    else
    {
      label.color.set(0.0f, 1.0f, 0.0f, 1.0f);
    }

    if (Scene.checksEnabled)
    {
      // The sums are averaged, then divided by 1000, so nanosecond inputs show as microseconds.
      // Example: a step sum of 120,000,000 / 60 = 2,000,000, which shows as 2000.
      label.setContents("FPS: " + fps + "\nStep: " + (Math.round(stepSum / stepSampleCount) / 1000) + "\nDraw: " + (Math.round(drawSum / stepSampleCount) / 1000));
    }
    else
    {
      label.setContents("FPS: " + fps);
    }

    super.render(group);
  }

  @Override
  public final void handleMessage(Event event)
  {
    // grave_up toggles the overlay at any time; the other keys act only while it is visible. Each
    // handled key consumes the event, so lower-ordered keyboard listeners never see it.
    if (event.type == EventType.KEYBOARD)
    {
      if (event.message.equals("grave_up"))
      {
        this.invisible = !this.invisible;
        event.consume();
      }
      else if (!this.invisible && event.message.equals("tab_down"))
      {
        Engine.timeScale = 10.0f;
        event.consume();
      }
      else if (!this.invisible && event.message.equals("tab_up"))
      {
        Engine.timeScale = 1.0f;
        event.consume();
      }
      else if (!this.invisible && event.message.equals("p_up"))
      {
        Engine.activeLayer.printAll();
        event.consume();
      }
      else if (!this.invisible && event.message.equals("o_up"))
      {
        ArrayList<String> memberList = Asset.getAll();

        for (String s : memberList)
        {
          System.out.println(s);
        }

        event.consume();
      }
    }
  }
}
