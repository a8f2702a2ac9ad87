// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model.enums;

/**
 * The gender of an identity, by its one-letter code.
 */
public enum Gender {
	F, M, X, O, U;

	/**
	 * Returns the constant of that name; any other value throws IllegalArgumentException.
	 */
	public static Gender fromValue(String value) {
		for (Gender g : values()) {
			if (g.name().equals(value)) {
				return g;
			}
		}
		throw new IllegalArgumentException("Unknown gender: " + value);
	}
}
