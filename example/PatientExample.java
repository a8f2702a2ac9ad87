/*
 * Reads a FHIR R4 Patient from the JSON file named by the first argument and converts it to an
 * E-PIX identity with "MPI" as the MPI domain. It prints the identity's fields, then rebuilds a
 * Patient from that identity one element at a time and prints the result as pretty JSON. The parse
 * has to come first because everything else reads only the identity, never the parsed Patient, so
 * the output shows what survives the round trip.
 */
import ca.uhn.fhir.context.FhirContext;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.dalsavik.ttp.fhir.provider.conversion.PatientIdatConverter;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactInDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactOutDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDomainDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentityInDTO;
import org.hl7.fhir.r4.model.Patient;

/**
 * Converts the Patient JSON file named on the command line to an E-PIX identity, prints it, and
 * builds a Patient back from the identity.
 */
public class PatientExample {
	/**
	 * Base from which identifier systems are built; the converter test expects a rebuilt
	 * identifier's system to be this base, a slash and the domain name, e.g. ".../identifier/MPI".
	 */
	private static final String IDENTIFIER_SYSTEM = "https://ttp.example/fhir/epix/identifier";

	public static void main(String[] args) throws IOException {
		FhirContext ctx = FhirContext.forR4();
		Patient patient;
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before any file is
		// opened; the try-with-resources closes the reader once parsing ends.
		try (Reader in = new FileReader(args[0])) {
			patient = ctx.newJsonParser().parseResource(Patient.class, in);
		}

		// The domain map holds only MPI, so every identifier of the input must belong to that one
		// domain.
		IdentityInDTO identity = PatientIdatConverter.convertPatientToIdentityDto("MPI", Map.of("MPI", new IdentifierDomainDTO("MPI")), patient);
		System.out.println("IdentityInDTO:");
		// "born" introduces the mother's maiden name; string concatenation prints any missing part
		// as "null".
		System.out.println("  name:        " + identity.getPrefix() + " " + identity.getFirstName() + " " + identity.getLastName() + ", born " + identity.getMothersMaidenName());
		System.out.println("  gender:      " + identity.getGender());
		System.out.println("  birth date:  " + identity.getBirthDate());
		System.out.println("  nationality: " + identity.getNationality());
		for (ContactInDTO c : identity.getContacts()) {
			System.out.println("  contact:     " + c.getStreet() + ", " + c.getZipCode() + " " + c.getCity() + " " + c.getState() + ", phone " + c.getPhone() + ", email " + c.getEmail());
		}
		for (IdentifierDTO id : identity.getIdentifiers()) {
			System.out.println("  identifier:  " + id.getIdentifierDomain().getName() + " " + id.getValue());
		}

		Patient back = new Patient();
		// The converter takes seven name parts; the two nulls fill the positions this identity has
		// no value for.
		back.setName(PatientIdatConverter.convertToHumanNames(identity.getFirstName(), null, identity.getLastName(), identity.getPrefix(), null, identity.getSuffix(), identity.getMothersMaidenName()));
		back.setGender(PatientIdatConverter.convertFromGender(identity.getGender()));
		back.setBirthDate(identity.getBirthDate());
		back.addExtension(PatientIdatConverter.convertToExtensionNationality(identity.getNationality()));
		back.setIdentifier(PatientIdatConverter.createIdentifierFromIdentifierDTO(IDENTIFIER_SYSTEM, identity.getIdentifiers(), "MPI"));
		for (ContactInDTO c : identity.getContacts()) {
			// A contact with a phone becomes a telecom entry; every other contact, an e-mail-only
			// one included, goes down the address branch.
			if (c.getPhone() != null) {
				back.addTelecom(PatientIdatConverter.convertToTelecomPhone(c.getPhone()));
			} else {
				// convertToAddress takes a ContactOutDTO, so the four postal fields are copied
				// from the in-contact into a new one.
				ContactOutDTO address = new ContactOutDTO();
				address.setStreet(c.getStreet());
				address.setZipCode(c.getZipCode());
				address.setCity(c.getCity());
				address.setState(c.getState());
				back.addAddress(PatientIdatConverter.convertToAddress(address));
			}
		}
		System.out.println("Patient built back:");
		System.out.println(ctx.newJsonParser().setPrettyPrint(true).encodeResourceToString(back));
	}
}
