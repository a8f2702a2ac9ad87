package org.dalsavik.ttp.fhir.provider.enums;

/**
 * The identity elements that can be read from a FHIR Patient, see
 * PatientIdatConverter.getValueFromPatient.
 */
public enum IdatElements {
	family, given, birthdate, addressline, birthplace, addresscity, addresspostalcode, degree, prefix, nationality, gender, language, maidenname, suffix, maritalstatus
}
