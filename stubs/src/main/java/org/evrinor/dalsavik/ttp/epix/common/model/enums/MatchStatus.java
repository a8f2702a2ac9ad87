// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model.enums;

/**
 * The outcome of matching an identity against the index.
 */
public enum MatchStatus {
	MATCH, POSSIBLE_MATCH, NO_MATCH
}
