package net.dravafen.papertrell.utils;

public class MathUtils {

	/**
	 * Scales a design size to the device: actual * design / reference.
	 */
	public static int getRatioOf(int actual, int design, int reference) {
		return actual * design / reference;
	}
}
