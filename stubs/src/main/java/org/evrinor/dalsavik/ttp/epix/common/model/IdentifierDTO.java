// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model;

/**
 * One identifier of an identity: a value within an identifier domain.
 */
public class IdentifierDTO {
	private IdentifierDomainDTO identifierDomain;
	private String value;

	public IdentifierDomainDTO getIdentifierDomain() {
		return identifierDomain;
	}

	public void setIdentifierDomain(IdentifierDomainDTO identifierDomain) {
		this.identifierDomain = identifierDomain;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
