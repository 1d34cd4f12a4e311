package com.dranotec.bolt;

/**
 * Interpolate floats from one to another over time.
 */
public final class Tween {

	/** Starting floats. */
	private float[] startValues = null;

	/** Ending floats. */
	private float[] endValues = null;

	/** Track. */
	private Spline track = null;

	/** Duration. */
	public float duration = 0;

	/** Easing mode. */
	public Easing easing = Easing.CONSTANT;

	/** Loop mode. */
	public LoopMode loopMode = LoopMode.NONE;

	/** Time elapsed since starting. */
	public float elapsed = 0;

	/** {@code true} if the tween is running. */
	private boolean running = false;

	/** {@code true} if the tween has finished. */
	private boolean finished = true;

	/** {@code true} if the tween should be reversed. */
	private boolean reversed = false;

/* public */

	/**
	 * Interpolate using easing mode.
	 * @param fraction Fract of time elapsed(0~1)
	 * @param start Starting values
	 * @param end Ending values
	 * @param easing Interpolation mode
	 * @returns Interpolated values
	 */
	public static float[] interpolate(float fraction, float[] start, float[] end, Easing easing) {
		// Result length follows start, so end needs at least as many entries.
		float[] ret = new float[start.length]; 

		if (easing == Easing.CONSTANT) {
			for (int i = 0; i < start.length; i++) {
				ret[i] = MathUtil.lerp(start[i], end[i], fraction);
			}

		} else if (easing == Easing.EASEIN) {
			for (int i = 0; i < start.length; i++) {
				// 1 - cos(f*pi/2) goes from 0 to 1. At 0.5 it gives about 0.293.
				ret[i] = MathUtil.lerp(start[i], end[i], 1 - (float)Math.cos((fraction * Math.PI) * 0.5f));
			}

		} else if (easing == Easing.EASEOUT) {
			for (int i = 0; i < start.length; i++) {
				// sin(f*pi/2) goes from 0 to 1. At 0.5 it gives about 0.707.
				ret[i] = MathUtil.lerp(start[i], end[i], (float)Math.sin((fraction * Math.PI) * 0.5f));
			}

		} else if (easing == Easing.HERMITE) {
			for (int i = 0; i< start.length; i++) {
				// Smoothstep 3f^2 - 2f^3. At 0.25 it gives 0.15625, at 0.5 it gives 0.5.
				ret[i] = MathUtil.lerp(start[i], end[i], fraction * fraction * (3 - (2 * fraction)));
			}

		} else if (easing == Easing.EXPOIN) {
			for (int i = 0; i < start.length; i++) {
				float a = start[i];
				float b = end[i];
				// Fraction 0 is pinned because the curve gives 2^-10, about 0.001, not 0. At
				// fraction 1 it gives 2^0 = 1.
				a = (fraction == 0) ? a : MathUtil.lerp(a, b, (float)Math.pow(2, 10 * (fraction - 1)));
				ret[i] = a;
			}

		} else if (easing == Easing.EXPOOUT) {
			for (int i = 0; i < start.length; i++) {
				float a = start[i];
				float b = end[i];
				a = MathUtil.easeOutExpo(a, b, fraction);
				ret[i] = a;
			}

		} else if (easing == Easing.EXPOINOUT) {
			for (int i = 0; i < start.length; i++) {
				float a = start[i];
				float b = end[i];

				// Both ends are pinned. The formulas give 0.5 * 2^-10 at 0 and just under 1 at 1.
				if (fraction != 0) {
					if (fraction == 1) {
						a = b;
					} else {
						float doubled = fraction * 2;
						if (doubled < 1) {
							a = MathUtil.lerp(a, b, 0.5f * (float)Math.pow(2, 10 * (doubled - 1)));
						} else {
							// At doubled 1 both halves give 0.5, so the curve is continuous at the
							// midpoint.
							a = MathUtil.lerp(a, b, 0.5f * (-(float)Math.pow(2, -10 * (doubled - 1)) + 2));
						}
					}
				}
				ret[i] = a;
			}
				

		} else if (easing == Easing.ELASTICOUT) {
			for (int i = 0; i < start.length; i++) {
				float a = start[i];
				float b = end[i];

				// at fraction 0 the start value is kept
				if (fraction == 1) {
					a = b;
				} else if (fraction != 0) {
					// Decaying sine with period 0.3 that overshoots 1 and settles. At fraction
					// 0.075 the sine is 0, so the factor is exactly 1.
					a = MathUtil.lerp(a, b,
							1 * (float)Math.pow(2.0f, -10.0f * fraction)
							* (float)Math.sin((fraction - (0.3f / 4.0f)) * (2.0f * Math.PI) / 0.3f) + 1);
				}

				ret[i] = a;
			}
		}

		return ret;
	}

	/** Create a copy of the tween. */
	public Tween copy() {
		return copyTo(null);
	}

	/** {@inheritDoc} */
	@Override
    public Object clone() {
		return copyTo(null);
	}

	/**
	 * Copy this tween into another.
	 * @param t1 Tween to copy into, or {@code null} to create a new one
	 * @returns The tween copied into
	 */
	public Tween copyTo(Tween t1) {
		if (t1 == null) {
			t1 = new Tween();
		}

		// clobber old values
		if (startValues == null) {
			t1.startValues = null;
		} else {
			// Value arrays are deep copied, but the track below is shared between copies.
			t1.startValues = new float[startValues.length];
			for (int i = 0; i < startValues.length; i++) {
				t1.startValues[i] = startValues[i];
			}
		}

		if (endValues == null) {
			t1.endValues = null;
		} else {
			t1.endValues = new float[endValues.length];
			for (int i = 0; i < endValues.length; i++) {
				t1.endValues[i] = endValues[i];
			}
		}

		t1.track = track;

		t1.duration = duration;
		t1.easing = easing;
		t1.loopMode = loopMode;
		t1.elapsed = elapsed;
		t1.running = running;
		t1.finished = finished;
		t1.reversed = reversed;

		return t1;
	}

/* public */

	/** Set the tween back to its initial state. */
	public void reset() {
		// Leaves elapsed and the values untouched.
		running = false;
		finished = true;
	}

	/** Stop the transition. */
	public void stop() {
		running = false;
	}

	/**
	 * Setup transition along a path.
	 * @param track Track to follow
	 * @param duration Duration of transition
	 * @param easing Easing mode to use
	 */
	public void setTrack(Spline track, float duration, Easing easing) {
		running = true;
		elapsed = 0.0f;
		// Track mode stores a single range from 0 to the point count.
		startValues = new float[] { 0.0f };
		endValues = new float[] { track.getPointCount() };
		this.track = track;
		this.duration = duration;
		this.easing = easing;
		finished = false;
	}

	/**
	 * Setup transition without changing easing mode or duration.
	 * @param startValues Starting values
	 * @param endValues Ending values
	 */
	public void setValues(float[] startValues, float[] endValues) {
		running = true;
		elapsed = 0;
		// Arrays are kept by reference, and REVERSE later swaps these same arrays.
		this.startValues = startValues;
		this.endValues = endValues;
		finished = false;
	}

	/**
	 * Set transition values and settings.
	 * @param startValues Starting values
	 * @param endValues Ending values
	 * @param duration Duration in seconds
	 * @param easing Easing mode to use
	 */
	public void setValuesAndEasing(float[] startValues, float[] endValues, float duration, Easing easing) {
		running = true;
		elapsed = 0.0f;
		this.startValues = startValues;
		this.endValues = endValues;
		this.duration = duration;
		this.easing = easing;
		finished = false;
	}

	/**
	 * Interpolate tween.
	 *
	 * After the tween has finished, future calls emit the {@code endValues}.
	 *
	 * @param dt Frame delta in seconds
	 * @returns Float array of size {@code endValues}
	 */
	public float[] update(float dt) {
		// Time advances whether or not the tween is running.
		elapsed += dt;
		float[] out;
		// The looping modes take off every whole duration. With duration 1, elapsed 0.9 and
		// dt 1.5, elapsed becomes 0.4, so frac stays below 1.
		if (elapsed >= duration) {
			if (loopMode == LoopMode.NONE) {
				if (track == null) {
					out = new float[endValues.length];
					for (int i = 0; i < endValues.length; i++) {
						out[i] = endValues[i];
					}
				} else {
					// Returns the point's own values array, not a copy, unlike the value branch
					// above.
					out = track.getPoint(track.getPointCount() - 1).values;
				}
				running = false;
				finished = true;
				return out;
			} else if (loopMode == LoopMode.REPEAT) {
				elapsed %= duration;
			} else if (loopMode == LoopMode.REVERSE) {
				// REVERSE swaps the arrays so the next leg runs from end to start. The reversed
				// flag is only read by the track branch below.
				int legs = (int)(elapsed / duration);
				elapsed %= duration;
				if (legs % 2 == 1) {
					float[] temp = endValues;
					endValues = startValues;
					startValues = temp;
					reversed = !reversed;
				}
			}
		}

		// For looping modes duration must be positive. At 0 the modulo above makes elapsed NaN,
		// and this division gives NaN.
		float frac = elapsed / duration;
		if (track == null) {
			out = interpolate(frac, startValues, endValues, easing);
		} else {
			// A track has no value arrays to swap, so it mirrors the fraction instead. frac 0.25
			// on a reversed leg samples 0.75.
			out = track.interpolate((reversed) ? 1.0f - frac : frac, easing);
		}
		return out;
	}

	/** Start the tween. */
	public void play() {
		// A finished NONE tween stays stopped. Only one of the set methods restarts it.
		if (finished && (loopMode == LoopMode.NONE)) {
			return;
		}
		running = true;
	}

	/** {@code true} if the animation is running. */
	public boolean isRunning() {
		return running;
	}

	/** {@code true} if the animation has finished running. */
	public boolean isFinished() {
		return finished;
	}
}
