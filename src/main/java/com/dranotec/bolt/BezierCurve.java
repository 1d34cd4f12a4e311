/*
 * Samples a cubic Bezier curve, using start, end and two control points, into evenly spaced 2D
 * points from t = 0 to 1.
 */
package com.dranotec.bolt;

public final class BezierCurve {
	public Vec3[] points;
	
	public BezierCurve(float[] start, float[] end, float[] c1, float[] c2, int subDivisions) {
		points = new Vec3[subDivisions+1];
		float value = 0;
		// With 4 subdivisions the step is 0.25, so five points are sampled, at t = 0, 0.25, 0.5,
		// 0.75 and 1.
		float incrementValue = 1.f / subDivisions;
		for (int i = 0; i <= subDivisions; ++i){
			// Only the first two entries of each input array are read.
			float x = (float)(Math.pow(value, 3) * (end[0] + 3 * (c1[0] - c2[0]) - start[0]) + 3 * Math.pow(value,2) *(start[0] - 2 * c1[0] + c2[0]) + 3 * value * (c1[0] - start[0]) + start[0]);
			float y = (float)(Math.pow(value, 3) * (end[1] + 3 * (c1[1] - c2[1]) - start[1]) + 3 * Math.pow(value,2) *(start[1] - 2 * c1[1] + c2[1]) + 3 * value * (c1[1] - start[1]) + start[1]);
			Vec3 point = new Vec3(x, y);
			points[i] = point;
			value += incrementValue;
		}
	}
}
