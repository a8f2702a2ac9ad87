// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model;

/**
 * A contact as E-PIX hands it out.
 */
public class ContactOutDTO extends ContactInDTO {
}
