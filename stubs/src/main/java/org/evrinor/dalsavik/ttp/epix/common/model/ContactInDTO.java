// Stand-in for the E-PIX model (not the real E-PIX class): only the members that the converter uses.
package org.evrinor.dalsavik.ttp.epix.common.model;

/**
 * One contact of an identity: a postal address, a phone number or an e-mail address.
 */
public class ContactInDTO {
	private String street;
	private String zipCode;
	private String city;
	private String state;
	private String phone;
	private String email;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
