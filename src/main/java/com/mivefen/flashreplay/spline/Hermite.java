/*
 * Interpolates keyframes, given as a map from time to value, with a piecewise cubic Hermite curve,
 * for vectors, scalars and angles. Each entry point copies the map into parallel arrays, sorts
 * them by time and calls interpolate. interpolate finds the segment containing t and blends its
 * two end values using tangents averaged from neighbouring secant slopes. Times outside the
 * keyframe range return the first or last value.
 */
package com.mivefen.flashreplay.spline;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3d;

public class Hermite
{
	public static Vector3d position(Map<Float, Vector3d> points, float t)
	{
		// The map must hold at least one point. Its iteration order does not matter, because the
		// arrays are sorted next.
		int size = points.size();
		double[] abscissae = new double[size];
		double[][] values = new double[size][3];
		int i = 0;
		for(Map.Entry<Float, Vector3d> entry : points.entrySet())
		{
			abscissae[i] = entry.getKey();
			Vector3d v = entry.getValue();
			values[i][0] = v.x;
			values[i][1] = v.y;
			values[i][2] = v.z;
			i++;
		}
		sortByAbscissa(abscissae, values);
		double[] out = interpolate(abscissae, values, t);
		return new Vector3d(out[0], out[1], out[2]);
	}

	public static double value(Map<Float, Double> points, float t)
	{
		int size = points.size();
		double[] abscissae = new double[size];
		double[][] values = new double[size][1];
		int i = 0;
		for(Map.Entry<Float, Double> entry : points.entrySet())
		{
			abscissae[i] = entry.getKey();
			values[i][0] = entry.getValue();
			i++;
		}
		sortByAbscissa(abscissae, values);
		return interpolate(abscissae, values, t)[0];
	}

	public static double degrees(Map<Float, Double> points, float t)
	{
		int size = points.size();
		double[] abscissae = new double[size];
		double[][] values = new double[size][1];
		int i = 0;
		for(Map.Entry<Float, Double> entry : points.entrySet())
		{
			abscissae[i] = entry.getKey();
			values[i][0] = entry.getValue();
			i++;
		}
		sortByAbscissa(abscissae, values);
		// Starting from 0, each angle is shifted by a multiple of 360 to lie within 180 of the
		// previous one. For example, 170 then -170 becomes 170 then 190, so the curve takes the
		// short way round.
		double lastAngle = 0;
		for(i = 0; i < size; i++)
		{
			double angle = lastAngle + Mth.wrapDegrees(values[i][0] - lastAngle);
			values[i][0] = angle;
			lastAngle = angle;
		}
		return Mth.wrapDegrees(interpolate(abscissae, values, t)[0]);
	}

	/**
	 * Insertion sort that moves each value row along with its time and keeps equal times in input
	 * order.
	 */
	private static void sortByAbscissa(double[] abscissae, double[][] values)
	{
		for(int i = 1; i < abscissae.length; i++)
		{
			double abscissa = abscissae[i];
			double[] value = values[i];
			int j = i - 1;
			while(j >= 0 && abscissae[j] > abscissa)
			{
				abscissae[j + 1] = abscissae[j];
				values[j + 1] = values[j];
				j--;
			}
			abscissae[j + 1] = abscissa;
			values[j + 1] = value;
		}
	}

	private static double[] interpolate(double[] abscissae, double[][] values, double x)
	{
		int n = abscissae.length;
		// Times at or beyond either end return a copy of that end's values.
		if(n == 1 || x <= abscissae[0]) return values[0].clone();
		if(x >= abscissae[n - 1]) return values[n - 1].clone();
		int segment = 0;
		while(segment < n - 2 && abscissae[segment + 1] <= x) segment++;
		double interval = abscissae[segment + 1] - abscissae[segment];
		// Equal times, such as keys -0.0 and 0.0, give a zero interval. In that case the right
		// value is returned instead of dividing by zero.
		if(interval <= 0) return values[segment + 1].clone();
		double s = (x - abscissae[segment]) / interval;
		double s2 = s * s;
		double s3 = s2 * s;
		// Hermite basis: the result is values[segment] at s = 0 and values[segment + 1] at s = 1.
		// Tangents are slopes per unit time, so they are scaled by interval.
		double h00 = 2 * s3 - 3 * s2 + 1;
		double h10 = s3 - 2 * s2 + s;
		double h01 = -2 * s3 + 3 * s2;
		double h11 = s3 - s2;
		int dim = values[0].length;
		double[] result = new double[dim];
		for(int d = 0; d < dim; d++)
		{
			double m0 = tangent(abscissae, values, segment, d);
			double m1 = tangent(abscissae, values, segment + 1, d);
			result[d] = h00 * values[segment][d] + h10 * interval * m0 + h01 * values[segment + 1][d] + h11 * interval * m1;
		}
		return result;
	}

	private static double tangent(double[] abscissae, double[][] values, int i, int d)
	{
		int n = abscissae.length;
		if(i == 0) return secantSlope(abscissae, values, 0, d);
		if(i == n - 1) return secantSlope(abscissae, values, n - 2, d);
		// Interior tangents are the mean of the slopes on both sides, and the ends use their
		// single adjacent slope. For times 0, 1, 3 with values 0, 2, 2, the middle tangent is (2 +
		// 0) / 2 = 1.
		return 0.5 * (secantSlope(abscissae, values, i - 1, d) + secantSlope(abscissae, values, i, d));
	}

	private static double secantSlope(double[] abscissae, double[][] values, int i, int d)
	{
		double interval = abscissae[i + 1] - abscissae[i];
		if(interval <= 0) return 0;
		return (values[i + 1][d] - values[i][d]) / interval;
	}
}
