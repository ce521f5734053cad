package net.dravafen.papertrell.baselibrary;

/**
 * A component's ForcedOrientation: L landscape, P portrait, A as the app allows.
 */
public enum EnumForcedOrientations {
	L, P, A;

	/**
	 * Reads the first letter ("L", "Landscape", "p", ...); anything else is A.
	 */
	public static EnumForcedOrientations getEnum(String value) {
		if (value != null && value.trim().length() > 0) {
			char c = Character.toUpperCase(value.trim().charAt(0));
			if (c == 'L') {
				return L;
			} else if (c == 'P') {
				return P;
			}
		}
		return A;
	}
}
