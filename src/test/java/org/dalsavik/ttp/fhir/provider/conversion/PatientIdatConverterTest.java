/*
 * Tests PatientIdatConverter's static methods, which are imported statically. patient() builds one
 * fully filled Patient, and value() reads single identity elements from it. The tests check both
 * conversion directions: Patient to E-PIX identity and identifiers, and E-PIX values back to FHIR
 * names, addresses, telecoms, codings and extensions. Several tests pin down that a code unknown
 * to the code systems (state, civil status, language, nationality, match status) gives null or no
 * coding rather than an exception. Each test builds its own objects, so the only shared data are
 * the constants.
 */
package org.dalsavik.ttp.fhir.provider.conversion;

import static org.dalsavik.ttp.fhir.provider.conversion.PatientIdatConverter.*;
import static org.junit.jupiter.api.Assertions.*;

import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import java.util.List;
import java.util.Map;

import org.dalsavik.ttp.fhir.provider.enums.IdatElements;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactInDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactOutDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDomainDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentityInDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.enums.Gender;
import org.evrinor.dalsavik.ttp.epix.common.model.enums.MatchStatus;
import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.DateType;
import org.hl7.fhir.r4.model.Enumerations.AdministrativeGender;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.Test;

class PatientIdatConverterTest {
	private static final String BASE = "https://ttp.example/fhir/epix/identifier";
	private static final String MATCH_STATUS_URL = "https://ttp.example/fhir/CodeSystem/epix/MatchStatus";
	/**
	 * Two domains keyed by name; the converters receive "MPI" separately to mark which of them is
	 * the MPI domain.
	 */
	private static final Map<String, IdentifierDomainDTO> DOMAINS = Map.of("MPI", new IdentifierDomainDTO("MPI"), "Lab", new IdentifierDomainDTO("Lab"));

	private static Object value(Patient patient, IdatElements element) {
		return getValueFromPatient(patient, element);
	}

	/**
	 * Two names: the first is the usual name with two given names, a prefix and a suffix; the
	 * second has use MAIDEN. Marital status has code M with no system but also a text, so the test
	 * can see which of the two is read.
	 */
	private static Patient patient() {
		Patient p = new Patient();
		p.addName().setFamily("Muster").addGiven("Anna").addGiven("Maria").addPrefix("Dr.").addSuffix("MBA");
		p.addName().setFamily("Alt").setUse(HumanName.NameUse.MAIDEN);
		p.setBirthDateElement(new DateType("1980-02-29"));
		p.addAddress().addLine("Hauptstr.").addLine("1").setCity("Greifswald").setPostalCode("17489");
		p.setGender(AdministrativeGender.FEMALE);
		p.addCommunication().setLanguage(new CodeableConcept(new Coding("urn:ietf:bcp:47", "de", null)).setText("Deutsch"));
		p.setMaritalStatus(new CodeableConcept(new Coding(null, "M", null)).setText("verheiratet"));
		return p;
	}

	@Test
	void readsEachIdentityElement() {
		Patient p = patient();
		// Given names are joined with a space: "Anna" and "Maria" give "Anna Maria".
		assertEquals("Anna Maria", value(p, IdatElements.given));
		assertEquals("Muster", value(p, IdatElements.family));
		assertEquals("Dr.", value(p, IdatElements.prefix));
		// Degree and prefix are both read from the same prefix "Dr.".
		assertEquals("Dr.", value(p, IdatElements.degree));
		assertEquals("MBA", value(p, IdatElements.suffix));
		assertEquals("Alt", value(p, IdatElements.maidenname));
		// The birth date is returned as a yyyy-MM-dd string, not as a Date.
		assertEquals("1980-02-29", value(p, IdatElements.birthdate));
		// Address lines are joined with a space, as the given names are.
		assertEquals("Hauptstr. 1", value(p, IdatElements.addressline));
		assertEquals("Greifswald", value(p, IdatElements.addresscity));
		assertEquals("17489", value(p, IdatElements.addresspostalcode));
		assertEquals("F", value(p, IdatElements.gender));
		// For language the coding's code "de" wins over the text "Deutsch"; for marital status,
		// below, the text wins over the code "M".
		assertEquals("de", value(p, IdatElements.language));
		assertEquals("verheiratet", value(p, IdatElements.maritalstatus));
		// An empty Patient must give null for every element rather than throw; the element name is
		// the failure message, so a failing element is named.
		for (IdatElements element : IdatElements.values()) {
			assertNull(value(new Patient(), element), element.name());
		}
	}

	@Test
	void languageFallsBackToTextAndMaritalStatusToCode() {
		Patient p = new Patient();
		// The coding has only a display, so language falls back to the text "Deutsch", not to the
		// display "German"; the marital status has no text, so its code "M" is used.
		p.addCommunication().setLanguage(new CodeableConcept().addCoding(new Coding().setDisplay("German")).setText("Deutsch"));
		p.setMaritalStatus(new CodeableConcept(new Coding(null, "M", null)));
		assertEquals("Deutsch", value(p, IdatElements.language));
		assertEquals("M", value(p, IdatElements.maritalstatus));
	}

	@Test
	void nationalityCountsOnlyAnIsoCoding() {
		Patient p = new Patient();
		// The coding has code DE but a system other than ISO 3166, so no nationality is read.
		Extension code = new Extension(EXTENSION_PATIENT_NATIONALITY_CODE_URL, new CodeableConcept(new Coding("urn:other", "DE", null)).setText("deutsch"));
		p.addExtension().setUrl(EXTENSION_PATIENT_NATIONALITY).addExtension(code);
		assertNull(value(p, IdatElements.nationality));
		// This replaces the value of the sub-extension already attached to p, so the second check
		// reads the changed patient: a plain string instead of a coded concept also gives null.
		code.setValue(new StringType("DE"));
		assertNull(value(p, IdatElements.nationality));
	}

	@Test
	void convertsGenderBothWays() {
		assertEquals("F", convertToGender(AdministrativeGender.FEMALE));
		assertEquals("M", convertToGender(AdministrativeGender.MALE));
		assertEquals("O", convertToGender(AdministrativeGender.OTHER));
		assertEquals("U", convertToGender(AdministrativeGender.UNKNOWN));
		// AdministrativeGender.NULL has no E-PIX letter and maps to null.
		assertNull(convertToGender(AdministrativeGender.NULL));
		assertEquals(AdministrativeGender.FEMALE, convertFromGender(Gender.F));
		assertEquals(AdministrativeGender.MALE, convertFromGender(Gender.M));
		// X and O both map to OTHER, so the round trip is not one-to-one: OTHER comes back as "O".
		assertEquals(AdministrativeGender.OTHER, convertFromGender(Gender.X));
		assertEquals(AdministrativeGender.OTHER, convertFromGender(Gender.O));
		assertEquals(AdministrativeGender.UNKNOWN, convertFromGender(Gender.U));
	}

	@Test
	void convertsTelecom() {
		ContactPoint phone = convertToTelecomPhone("03834 123");
		assertEquals(ContactPoint.ContactPointSystem.PHONE, phone.getSystem());
		assertEquals("03834 123", phone.getValue());
		ContactPoint mail = convertToTelecomMail("anna@example.org");
		assertEquals(ContactPoint.ContactPointSystem.EMAIL, mail.getSystem());
		assertEquals("anna@example.org", mail.getValue());
		// An empty string and a null both give null instead of a ContactPoint.
		assertNull(convertToTelecomPhone(""));
		assertNull(convertToTelecomMail(null));
	}

	@Test
	void writesAndReadsCustomValues() {
		Patient p = new Patient();
		// Values are positional from 1 to 10; the null at position 2 and the empty string at
		// position 4 leave those positions without a value.
		Extension root = createExtensionFromCustomValues("one", null, "three", "", null, null, null, null, null, "ten");
		// A hand-added eleventh sub-extension, which the read at index 11 below must still ignore.
		root.addExtension("value11", new StringType("eleven"));
		p.addExtension(root);
		assertEquals("three", getCustomValueFromPatient(p, 3));
		assertNull(getCustomValueFromPatient(p, 2));
		assertNull(getCustomValueFromPatient(p, 11));
		IdentityInDTO dto = new IdentityInDTO();
		// Copies positions 1 to 10 into value1 to value10; position 2 stays null.
		setCustomIdatValues(dto, p);
		assertEquals("one", dto.getValue1());
		assertNull(dto.getValue2());
		assertEquals("three", dto.getValue3());
		assertEquals("ten", dto.getValue10());
	}

	@Test
	void convertsAddressAndContactKeepingOnlyKnownStates() {
		// The two address lines join to the street "Hauptstr. 1"; DE-BY is a known state code and
		// is kept.
		ContactInDTO contact = convertToContactInDto(new Address().addLine("Hauptstr.").addLine("1").setPostalCode("17489").setCity("Greifswald").setState("DE-BY"));
		assertEquals("Hauptstr. 1", contact.getStreet());
		assertEquals("17489", contact.getZipCode());
		assertEquals("Greifswald", contact.getCity());
		assertEquals("DE-BY", contact.getState());
		// An unknown state drops to null instead of failing the whole contact.
		assertNull(convertToContactInDto(new Address().setState("XX")).getState());

		ContactOutDTO out = new ContactOutDTO();
		out.setStreet("Hauptstr. 1");
		out.setZipCode("17489");
		out.setCity("Greifswald");
		out.setState("DE-BY");
		Address address = convertToAddress(out);
		// The street is written back as a single line, not split again.
		assertEquals("Hauptstr. 1", address.getLine().get(0).getValue());
		assertEquals("17489", address.getPostalCode());
		assertEquals("Greifswald", address.getCity());
		assertEquals("DE-BY", address.getState());
		out.setState("XX");
		// With an unknown state the address is still built, just without a state.
		assertFalse(convertToAddress(out).hasState());
	}

	@Test
	void convertsPatientToIdentity() {
		Patient p = patient();
		p.addTelecom(convertToTelecomPhone("03834 123"));
		p.addIdentifier(new Identifier().setSystem(BASE + "/MPI").setValue("1001"));
		// The maiden name comes from the second, MAIDEN, name; the mother tongue comes from the
		// language code.
		IdentityInDTO dto = convertPatientToIdentityDto("MPI", DOMAINS, p);
		assertEquals("Anna Maria", dto.getFirstName());
		assertEquals("Muster", dto.getLastName());
		assertEquals("Alt", dto.getMothersMaidenName());
		assertEquals(Gender.F, dto.getGender());
		assertEquals(p.getBirthDate(), dto.getBirthDate());
		assertEquals("de", dto.getMotherTongue());
		List<ContactInDTO> contacts = dto.getContacts();
		// The address contact comes before the phone contact.
		assertEquals(2, contacts.size());
		assertEquals("Hauptstr. 1", contacts.get(0).getStreet());
		assertEquals("17489", contacts.get(0).getZipCode());
		assertEquals("03834 123", contacts.get(1).getPhone());
		assertEquals("MPI", dto.getIdentifiers().get(0).getIdentifierDomain().getName());
		assertEquals("1001", dto.getIdentifiers().get(0).getValue());
	}

	@Test
	void rejectsIdentifiersWithoutKnownSystem() {
		// Three rejected systems: none at all, a foreign base, and the right base with an unknown
		// domain. The system itself is the failure message.
		for (String system : new String[] {null, "urn:other/Lab", BASE + "/Unknown"}) {
			Patient p = new Patient();
			p.addIdentifier(new Identifier().setSystem(system).setValue("1"));
			assertThrows(InvalidRequestException.class, () -> convertPatientToIdentityDto("MPI", DOMAINS, p), system);
		}
	}

	@Test
	void convertsIdentifiersBothWays() {
		// The order of the input list is kept in the result: MPI first, then Lab.
		List<IdentifierDTO> dtos = createIdentifierDtoFromIdentifier("MPI", DOMAINS, BASE,
				List.of(new Identifier().setSystem(BASE + "/MPI").setValue("1001"), new Identifier().setSystem(BASE + "/Lab").setValue("L7")));
		assertEquals("MPI", dtos.get(0).getIdentifierDomain().getName());
		assertEquals("Lab", dtos.get(1).getIdentifierDomain().getName());
		assertEquals("L7", dtos.get(1).getValue());

		List<Identifier> back = createIdentifierFromIdentifierDTO(BASE, dtos, "MPI");
		assertEquals(BASE + "/MPI", back.get(0).getSystem());
		assertEquals("1001", back.get(0).getValue());
		assertEquals(BASE + "/Lab", back.get(1).getSystem());
		assertTrue(isMpiIdentifier(BASE, back.get(0)));
		assertFalse(isMpiIdentifier(BASE, back.get(1)));
		// In the TokenParam form, "/mpi" in lower case still counts as the MPI domain; a token
		// with no system does not.
		assertTrue(isMpiIdentifier(BASE, new TokenParam(BASE + "/mpi", "1001")));
		assertFalse(isMpiIdentifier(BASE, new TokenParam(null, "1001")));
	}

	@Test
	void writesAndReadsNames() {
		Patient p = new Patient();
		// Arguments in order: given name, null, family name, prefix, null, suffix, maiden name.
		p.setName(convertToHumanNames("Anna", null, "Muster", "Dr.", null, "MBA", "Alt"));
		assertEquals("Anna", value(p, IdatElements.given));
		assertEquals("Muster", value(p, IdatElements.family));
		assertEquals("Dr.", value(p, IdatElements.prefix));
		assertEquals("MBA", value(p, IdatElements.suffix));
		assertEquals("Alt", value(p, IdatElements.maidenname));
		// The maiden name is written as a second HumanName with use MAIDEN; reading it back relies
		// on that use.
		assertEquals(HumanName.NameUse.MAIDEN, p.getName().get(1).getUse());
		HumanName first = p.getNameFirstRep();
		// Prefix and suffix each carry an extension whose value is the code "AC".
		assertEquals("AC", ((CodeType) first.getPrefix().get(0).getExtensionFirstRep().getValue()).getValue());
		assertEquals("AC", ((CodeType) first.getSuffix().get(0).getExtensionFirstRep().getValue()).getValue());
	}

	@Test
	void convertsMatchStatus() {
		Coding coding = convertToCoding(MatchStatus.MATCH, MATCH_STATUS_URL);
		assertEquals(MATCH_STATUS_URL, coding.getSystem());
		// The code is the enum constant's name.
		assertEquals("MATCH", coding.getCode());
		// A system URL that names no known code system gives null instead of an unverified coding.
		assertNull(convertToCoding(MatchStatus.MATCH, "https://ttp.example/fhir/CodeSystem/unknown"));
	}

	@Test
	void writesAndReadsBirthplace() {
		Patient p = new Patient();
		p.addExtension(convertToExtensionBirthDate("Greifswald"));
		// The extension built here is read back as the birthplace element; an empty place gives no
		// extension at all.
		assertEquals("Greifswald", value(p, IdatElements.birthplace));
		assertNull(convertToExtensionBirthDate(""));
	}

	@Test
	void convertsCivilStatus() {
		// "Married" matches by display and "M" by code; both give code M. An unmatched input keeps
		// only the text, and an empty input gives null.
		CodeableConcept byDisplay = convertFromCivilStatus("Married");
		assertEquals("M", byDisplay.getCodingFirstRep().getCode());
		assertEquals("Married", byDisplay.getText());
		assertEquals("M", convertFromCivilStatus("M").getCodingFirstRep().getCode());
		CodeableConcept unmatched = convertFromCivilStatus("verheiratet");
		assertFalse(unmatched.hasCoding());
		assertEquals("verheiratet", unmatched.getText());
		assertNull(convertFromCivilStatus(""));
	}

	@Test
	void convertsMotherTongue() {
		CodeableConcept language = convertFromMotherTongue("de").getLanguage();
		// The language coding uses the BCP 47 system, and the text repeats the code; an unknown
		// code such as "xx" gives null for the whole communication entry.
		assertEquals("urn:ietf:bcp:47", language.getCodingFirstRep().getSystem());
		assertEquals("de", language.getCodingFirstRep().getCode());
		assertEquals("de", language.getText());
		assertNull(convertFromMotherTongue("xx"));
	}

	@Test
	void writesAndReadsNationality() {
		Patient p = new Patient();
		p.addExtension(convertToExtensionNationality("DE"));
		assertEquals("DE", value(p, IdatElements.nationality));
		// Unlike the other converters, an unknown nationality gives an extension without a URL,
		// not null.
		assertFalse(convertToExtensionNationality("XX").hasUrl());
	}
}
