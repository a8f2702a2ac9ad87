// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model;

/**
 * The domain that an identifier belongs to, known by its name.
 */
public class IdentifierDomainDTO {
	private final String name;

	public IdentifierDomainDTO(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
