/*
 * Converts patient data in both directions between FHIR R4 resources and the identity, contact and
 * identifier DTOs of the record-linkage model. In the import direction,
 * convertPatientToIdentityDto pulls each demographic value through getValueFromPatient, adds
 * addresses and then telecoms as contacts, reads up to ten custom values from a nested extension,
 * and maps identifiers to known identifier domains. In the export direction, the remaining
 * builders turn DTO fields back into names, addresses, codings and extensions. State, country and
 * language codes are checked through the shared TerminologyManager singleton, so values it does
 * not recognise are dropped or logged rather than passed on.
 */
package org.dalsavik.ttp.fhir.provider.conversion;

import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactInDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.ContactOutDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentifierDomainDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.IdentityInDTO;
import org.evrinor.dalsavik.ttp.epix.common.model.enums.Gender;
import org.evrinor.dalsavik.ttp.epix.common.model.enums.MatchStatus;
import org.hl7.fhir.instance.model.api.IPrimitiveType;
import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.codesystems.V3MaritalStatus;
import org.dalsavik.ttp.fhir.provider.enums.IdatElements;
import org.dalsavik.ttp.fhir.terminology.TerminologyManager;
import org.dalsavik.ttp.fhir.util.DateFormatHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter class. In charge of all data conversions between fhir and epix objects and values
 */
public class PatientIdatConverter {
	private static final Logger logger = LoggerFactory.getLogger(PatientIdatConverter.class);

	/**
	 * Identifier domain key that is matched against the fixed system suffix "/MPI" instead of
	 * being parsed out of the system string.
	 */
	private static final String MPI_DOMAIN_NAME = "MPI";

	private static final String EXTENSION_PATIENT_BIRTHPLACE = "http://hl7.org/fhir/StructureDefinition/patient-birthPlace";
	public static final String EXTENSION_PATIENT_NATIONALITY = "http://hl7.org/fhir/StructureDefinition/patient-nationality";
	public static final String SYSTEM_URN_NATIONALITY = "urn:iso:std:iso:3166";

	private static final String VS_COMMON_LANGUAGES = "http://hl7.org/fhir/ValueSet/languages";
	private static final String ERROR_IDENTIFIER_SYSTEM_MISSING = "Identifier invalid or contains missing/invalid system.";
	public static final String EXTENSION_PATIENT_NATIONALITY_CODE_URL ="code";
	public static final String NATIONALITY_VALUE_SET_ISO_3166_1_2 = "http://hl7.org/fhir/ValueSet/iso3166-1-2";

	private static final String URL_BASE = "https://ttp.example/fhir/";
	/**
	 * Default identifier base system used when a patient is converted to an identity; each
	 * identifier system is expected to be this base plus "/" plus a domain name.
	 */
	private static final String IDENTIFIER_SYSTEM_EPIX = URL_BASE + "epix/identifier";

	/**
	 * Root extension whose child extensions, named "value1" to "value10", carry the custom
	 * identity values.
	 */
	private static final String EXTENSION_PATIENT_CUSTOM_VALUES = URL_BASE + "StructureDefinition/epix/CustomIdatValues";

	/**
	 * Separator used to join multi-valued FHIR strings such as address lines into one DTO string.
	 */
	private static final String DELIMETER = " ";

	/**
	 * Private because every member is static.
	 */
	private PatientIdatConverter() {
	}

	/**
	 * Returns the requested demographic element as a String, or null when the patient does not
	 * carry it. Most name and address elements come only from the first name or first address
	 * entry.
	 */
	public static Object getValueFromPatient(Patient patient, IdatElements idatElem) {
		switch (idatElem) {
			case family:
				if (patient.hasName() && patient.getNameFirstRep().hasFamily()) {
					return patient.getNameFirstRep().getFamily();
				}
				break;
			case given:
				if (patient.hasName() && patient.getNameFirstRep().hasGiven()) {
					return patient.getNameFirstRep().getGivenAsSingleString();
				}
				break;
			case birthdate:
				if (patient.hasBirthDate()) {
					return DateFormatHelper.formatDate(patient.getBirthDate());
				}
				break;
			case addressline:
				if (patient.hasAddress() && patient.getAddressFirstRep().hasLine()) {
					// get all attribute strings and join them with "space"
					return patient.getAddressFirstRep().getLine().stream().map(PrimitiveType::getValue).collect(Collectors.joining(DELIMETER));
				}
				break;
			case birthplace:
				if (patient.hasExtension(EXTENSION_PATIENT_BIRTHPLACE)) {
					Extension result = patient.getExtensionByUrl(EXTENSION_PATIENT_BIRTHPLACE);
					if (result != null) {
						Address extendedAddress = (Address) result.getValue();
						if (extendedAddress != null && extendedAddress.hasCity()) {
							return extendedAddress.getCity();
						}
					}
				}
				break;
			case addresscity:
				if (patient.hasAddress() && patient.getAddressFirstRep().hasCity()) {
					return patient.getAddressFirstRep().getCity();
				}
				break;
			case addresspostalcode:
				if (patient.hasAddress() && patient.getAddressFirstRep().hasPostalCode()) {
					return patient.getAddressFirstRep().getPostalCode();
				}
				break;
			// Degree shares the prefix branch, so both return the first name's prefixes joined
			// into one string.
			case degree:
			case prefix:
				if (patient.hasName() && patient.getNameFirstRep().hasPrefix()) {
					return patient.getNameFirstRep().getPrefixAsSingleString();
				}
				break;
			case nationality:
				if (patient.hasExtension(EXTENSION_PATIENT_NATIONALITY)) {
					Extension rootExtension = patient.getExtensionByUrl(EXTENSION_PATIENT_NATIONALITY);
					if (rootExtension != null) {
						// The nationality extension is nested: the root extension holds a child
						// named "code" whose value should be a CodeableConcept.
						Extension codeExtension = rootExtension.getExtensionByUrl(EXTENSION_PATIENT_NATIONALITY_CODE_URL);
						if (codeExtension != null) {
							try {
								CodeableConcept c = (CodeableConcept) codeExtension.getValue();

								// only the first coding is used, and only if it is an ISO 3166 coding
								if (c.hasCoding() && c.getCodingFirstRep().hasSystem() && c.getCodingFirstRep().hasCode() && StringUtils.equals(c.getCodingFirstRep().getSystem(), SYSTEM_URN_NATIONALITY)) {
									logger.debug("Nationality coding.code detected. Ignoring coding.text.");
									return c.getCodingFirstRep().getCode();
								} else {
									// invalid codings are only logged
									if (c.hasText() && StringUtils.isNotEmpty(c.getText())) {
										logger.debug("Unsupported nationality coding.text. Value will be ignored during import process");
									}
								}
							} catch (ClassCastException e) {
								logger.debug(e.getMessage());
								logger.debug("Casting error occured. Nationality value will be ignored during import.");
							}
						}
					}

				}
				break;
			case gender:
				if (patient.hasGender()) {
					return convertToGender(patient.getGender());
				}
				break;
			// The code of the first language coding wins; text is the fallback only when a coding
			// exists but has no code. A language given only as text yields null.
			case language:
				if (patient.hasCommunication()) {
					Patient.PatientCommunicationComponent com = patient.getCommunicationFirstRep();
					if (com != null && com.hasLanguage() && com.getLanguage().hasCoding()) {
						if (com.getLanguage().getCodingFirstRep().hasCode()) {
							return com.getLanguage().getCodingFirstRep().getCode();
						} else if (com.getLanguage().hasText()) {
							return com.getLanguage().getText();
						}
					}
				}
				break;
			case maidenname:
				if (patient.hasName()) {
					// Unlike the other name elements, the maiden name is searched in every
					// HumanName, and the first one with use MAIDEN provides its family name.
					for (HumanName hm : patient.getName()) {
						if (hm.hasUse() && hm.getUse().equals(HumanName.NameUse.MAIDEN)) {
							return hm.getFamily();
						}
					}
				}
				break;
			case suffix:
				if (patient.hasName() && patient.getNameFirstRep().hasSuffix()) {
					return patient.getNameFirstRep().getSuffixAsSingleString();
				}
				break;
			case maritalstatus:
				// marital status arrives in CodeableConcept. Text is preferred over the first coding's code
				if (patient.hasMaritalStatus() && patient.getMaritalStatus().hasText()) {
					return patient.getMaritalStatus().getText();
				} else if (patient.hasMaritalStatus() && patient.getMaritalStatus().hasCoding()) {
					return patient.getMaritalStatus().getCodingFirstRep().getCode();
				}
				break;
			default:
		}
		return null;
	}

	/**
	 * Maps FHIR administrative gender to the one-letter value that convertPatientToIdentityDto
	 * later passes to Gender.fromValue; NULL yields null.
	 */
	public static String convertToGender(Enumerations.AdministrativeGender genderValue) {
		return switch (genderValue) {
			case FEMALE -> "F";
			case MALE -> "M";
			case OTHER -> "O";
			case UNKNOWN -> "U";
			case NULL -> null;
		};
	}

	/**
	 * Maps the model gender back to FHIR. Both X and O become OTHER, so a round trip turns X into
	 * O.
	 */
	public static Enumerations.AdministrativeGender convertFromGender(Gender genderValue) {
		return switch (genderValue) {
			case F -> Enumerations.AdministrativeGender.FEMALE;
			case M -> Enumerations.AdministrativeGender.MALE;
			case X -> Enumerations.AdministrativeGender.OTHER;
			case O -> Enumerations.AdministrativeGender.OTHER;
			case U -> Enumerations.AdministrativeGender.UNKNOWN;
		};
	}

	/**
	 * Builds a phone ContactPoint; null or empty input returns null rather than an empty point.
	 */
	public static ContactPoint convertToTelecomPhone(String phoneString) {
		if (StringUtils.isNotEmpty(phoneString)) {
			return new ContactPoint()
					.setSystem(ContactPoint.ContactPointSystem.PHONE)
					.setValue(phoneString);
		} else {
			logger.debug("provided phone details are null or empty. Skipping.");
		}
		return null;
	}

	/**
	 * Same as convertToTelecomPhone but with the EMAIL system.
	 */
	public static ContactPoint convertToTelecomMail(String mailString) {
		if (StringUtils.isNotEmpty(mailString)) {
			return new ContactPoint()
					.setSystem(ContactPoint.ContactPointSystem.EMAIL)
					.setValue(mailString);
		} else {
			logger.debug("provided mail details are null or empty. Skipping.");
		}
		return null;
	}

	/**
	 * Reads the custom value with the given id (1 to 10) from the patient's custom values extension.
	 */
	public static String getCustomValueFromPatient(Patient patient, int customValueId) {
		if (patient.hasExtension(EXTENSION_PATIENT_CUSTOM_VALUES)) {
			Extension rootExtension = patient.getExtensionByUrl(EXTENSION_PATIENT_CUSTOM_VALUES);
			// Ids outside 1 to 10 skip the lookup and fall through to the not-found log and a null
			// result.
			if (rootExtension != null && customValueId > 0 && customValueId < 11) {
				// The child extension is found by name: id 3 looks for the child "value3".
				Extension valueExtension = rootExtension.getExtensionByUrl("value" + customValueId);
				if (valueExtension != null && valueExtension.getValue() != null) {
					String valueString = valueExtension.getValueAsPrimitive().getValueAsString();
					logger.debug("custom value {}: {}", customValueId, valueString);
					return valueString;
				}
			}
		}
		logger.debug("Specified customValueId not found in patient.extensions");
		return null;
	}

	/**
	 * Never returns null. A null address yields an empty DTO, and each field is copied only when
	 * present.
	 */
	public static ContactInDTO convertToContactInDto(Address addr) {
		ContactInDTO contactAddress = new ContactInDTO();
		if (addr != null) {
			if (addr.hasLine()) {
				// Address lines are joined with a space, for example ["Main St 1", "Apt 2"]
				// becomes "Main St 1 Apt 2".
				contactAddress.setStreet(addr.getLine().stream().map(PrimitiveType::getValue).collect(Collectors.joining(DELIMETER)));
			}
			if (addr.hasPostalCode()) {
				contactAddress.setZipCode(addr.getPostalCode());
			}
			if (addr.hasCity()) {
				contactAddress.setCity(addr.getCity());
			}
			if (addr.hasState()) {
				String state = addr.getState();
				TerminologyManager tm = TerminologyManager.getInstance();
				// The state is kept only if the terminology manager knows it as a code in the
				// named code system; otherwise the DTO state stays unset.
				if (tm.hasCodingFromCodeSystemByUrlAndCode("urn:iso:std:iso:3166-2:de", state)) {
					contactAddress.setState(addr.getState());
				}
			}
		} else {
			logger.debug("Unable to convert to ContactInDTO. Given address-ressource is null or empty.");
		}
		return contactAddress;
	}

	/**
	 * Copies custom values 1 to 10 into the matching setters. Null or empty values leave the
	 * target field untouched, so values already set on result survive.
	 */
	public static void setCustomIdatValues(IdentityInDTO result, Patient patient) {
		for (int i=1; i<=10; i++) {
			String customValue = getCustomValueFromPatient(patient, i);
			if (StringUtils.isNotEmpty(customValue)) {
				switch (i) {
					case 1 -> result.setValue1(customValue);
					case 2 -> result.setValue2(customValue);
					case 3 -> result.setValue3(customValue);
					case 4 -> result.setValue4(customValue);
					case 5 -> result.setValue5(customValue);
					case 6 -> result.setValue6(customValue);
					case 7 -> result.setValue7(customValue);
					case 8 -> result.setValue8(customValue);
					case 9 -> result.setValue9(customValue);
					case 10 -> result.setValue10(customValue);
				}
			}
		}
	}

	/**
	 * Builds an identity DTO from a patient. An IllegalArgumentException thrown anywhere inside,
	 * such as an unknown identifier system or gender value, is rethrown as InvalidRequestException
	 * so the caller sees a bad-request error. The domain and map arguments are passed on only to
	 * the identifier conversion.
	 */
	public static IdentityInDTO convertPatientToIdentityDto(String domain, Map<String, IdentifierDomainDTO> availableIdentifierDomainsMap, Patient patient) {
		IdentityInDTO result = new IdentityInDTO();
		try {
			result.setFirstName((String) getValueFromPatient(patient, IdatElements.given));
			result.setLastName((String) getValueFromPatient(patient, IdatElements.family));
			result.setMothersMaidenName((String) getValueFromPatient(patient, IdatElements.maidenname));
			result.setPrefix((String) getValueFromPatient(patient, IdatElements.prefix));
			result.setSuffix((String) getValueFromPatient(patient, IdatElements.suffix));
			// The birth date is copied as a Date from the resource, not as the formatted string
			// that getValueFromPatient returns for birthdate.
			result.setBirthDate(patient.getBirthDate());
			result.setBirthPlace((String) getValueFromPatient(patient, IdatElements.birthplace));
			result.setNationality((String) getValueFromPatient(patient, IdatElements.nationality));

			Object gender = getValueFromPatient(patient, IdatElements.gender);
			if (gender != null) {
				// The gender value is the one-letter string from convertToGender, for example
				// FEMALE gives "F".
				result.setGender(Gender.fromValue((String) gender));
			}

			result.setCivilStatus((String) getValueFromPatient(patient, IdatElements.maritalstatus));

			if (patient.hasAddress()) {
				List<ContactInDTO> contacts = new ArrayList<>();
				for (Address addr : patient.getAddress()) {
					// Each address becomes its own contact, in resource order, including addresses
					// whose fields were all dropped.
					contacts.add(convertToContactInDto(addr));
				}
				result.setContacts(contacts);
			}
			result.setMotherTongue((String) getValueFromPatient(patient, IdatElements.language));

			if (patient.hasTelecom()) {
				// the phone and mail contacts follow the address contacts
				List<ContactInDTO> contacts = result.getContacts() != null ? result.getContacts() : new ArrayList<>();
				for (ContactPoint telecom : patient.getTelecom()) {
					// Telecom entries without a system, or with a system other than PHONE or
					// EMAIL, are skipped. Each kept entry becomes a separate contact holding only
					// a phone or only an email.
					if (telecom.hasSystem()) {
						if (telecom.getSystem().equals(ContactPoint.ContactPointSystem.PHONE)) {
							ContactInDTO phone = new ContactInDTO();
							phone.setPhone(telecom.getValue());
							contacts.add(phone);
						}
						if (telecom.getSystem().equals(ContactPoint.ContactPointSystem.EMAIL)) {
							ContactInDTO mail = new ContactInDTO();
							mail.setEmail(telecom.getValue());
							contacts.add(mail);
						}
					}
				}
				result.setContacts(contacts);
			}

			setCustomIdatValues(result, patient);

			if (patient.hasIdentifier()) {
				// Identifiers are resolved against the fixed default base system, not one passed
				// in by the caller.
				result.setIdentifiers(createIdentifierDtoFromIdentifier(domain, availableIdentifierDomainsMap, IDENTIFIER_SYSTEM_EPIX, patient.getIdentifier()));
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidRequestException(e.getMessage());
		}

		return result;
	}


	/**
	 * Maps FHIR identifiers to DTOs by reading the domain name from the system. With base "B", the
	 * system "B/MPI" selects the MPI domain and "B/PSN" selects the map entry for "PSN". An empty
	 * identifier list, empty map or empty domain returns an empty list without checks, and the
	 * domain value itself is not otherwise used.
	 */
	public static List<IdentifierDTO> createIdentifierDtoFromIdentifier(String domain, Map<String, IdentifierDomainDTO> availableIdentifierDomainsMap, String baseSystemUrl, List<Identifier> identifier) {
		List<IdentifierDTO> result = new ArrayList<>();
		if (identifier != null && identifier.size() > 0 && availableIdentifierDomainsMap != null && availableIdentifierDomainsMap.size() > 0 && StringUtils.isNotEmpty(domain)) {
			for (Identifier id : identifier) {
				// A null identifier or one without a system aborts the whole conversion instead of
				// being skipped.
				if (id != null && id.hasSystem()) {
					IdentifierDTO idDTO = new IdentifierDTO();

					String incomingSystem = id.getSystem();
					if (incomingSystem.equals(baseSystemUrl + "/" + MPI_DOMAIN_NAME)) {
						// The MPI domain is taken from the map by its fixed key, with no
						// containsKey check as in the other branch.
						idDTO.setIdentifierDomain(availableIdentifierDomainsMap.get(MPI_DOMAIN_NAME));
					} else {
						String msg = String.format("%s: %s", ERROR_IDENTIFIER_SYSTEM_MISSING, incomingSystem);
						if (incomingSystem.startsWith(baseSystemUrl + "/")) {
							// replaceFirst treats its first argument as a regular expression, so
							// the base URL is matched as a pattern here.
							incomingSystem = incomingSystem.replaceFirst(baseSystemUrl + "/", "");
						} else {
							throw new IllegalArgumentException(msg);
						}

						if (availableIdentifierDomainsMap.containsKey(incomingSystem)) {
							idDTO.setIdentifierDomain(availableIdentifierDomainsMap.get(incomingSystem));
						} else {
							// A system under the base whose remaining name is not a key of the map
							// is rejected with the same message as a foreign system.
							throw new IllegalArgumentException(msg);
						}
					}
					idDTO.setValue(id.getValue());
					result.add(idDTO);
				} else {
					throw new IllegalArgumentException(ERROR_IDENTIFIER_SYSTEM_MISSING);
				}
			}
		}
		return result;
	}

	/**
	 * True when the identifier's system equals the base plus "/MPI", ignoring case; null
	 * identifiers and empty systems give false.
	 */
	public static boolean isMpiIdentifier(String baseSystemUrl, Identifier id) {
		return id != null && isMpiIdentifier(baseSystemUrl, id.getSystem());
	}

	/**
	 * Same check for a search token parameter, so searches and resources decide MPI membership
	 * alike.
	 */
	public static boolean isMpiIdentifier(String baseSystemUrl, TokenParam id) {
		return id != null && isMpiIdentifier(baseSystemUrl, id.getSystem());
	}

	private static boolean isMpiIdentifier(String baseSystemUrl, String theSystem) {
		return StringUtils.isNotEmpty(theSystem) && theSystem.equalsIgnoreCase(baseSystemUrl + "/" + MPI_DOMAIN_NAME);
	}

	/**
	 * Inverse of createIdentifierDtoFromIdentifier: each DTO becomes an identifier whose system is
	 * the base plus "/" plus its domain name. A DTO without a domain name still yields an
	 * identifier, with a value but no system.
	 */
	public static List<Identifier> createIdentifierFromIdentifierDTO(String baseSystemUrl, List<IdentifierDTO> idDTOs, String domainName) {
		List<Identifier> identifiers = new ArrayList<>();
		if (idDTOs != null && idDTOs.size() > 0) {
			for (IdentifierDTO idDTO : idDTOs) {
				Identifier identifier = new Identifier();
				if (idDTO.getIdentifierDomain() != null && StringUtils.isNotEmpty(idDTO.getIdentifierDomain().getName())) {
					String identifierDomainName = idDTO.getIdentifierDomain().getName();
					if (identifierDomainName.equals(MPI_DOMAIN_NAME)) {
						identifier.setSystem(baseSystemUrl + "/" + MPI_DOMAIN_NAME);
					} else {
						identifier.setSystem(baseSystemUrl + "/" + identifierDomainName);
					}
				}
				identifier.setValue(idDTO.getValue());
				identifiers.add(identifier);
			}
		}
		return identifiers;
	}

	/**
	 * Never returns null; a null contact gives an empty Address. Only non-empty fields are copied,
	 * and the street becomes a single address line.
	 */
	public static Address convertToAddress(ContactOutDTO contact) {
		Address result = new Address();
		if (contact != null) {
			if (StringUtils.isNotEmpty(contact.getCity())) {
				result.setCity(contact.getCity());
			}
			if (StringUtils.isNotEmpty(contact.getZipCode())) {
				result.setPostalCode(contact.getZipCode());
			}
			if (StringUtils.isNotEmpty(contact.getStreet())) {
				result.addLine(contact.getStreet());
			}
			if (StringUtils.isNotEmpty(contact.getState())) {
				String state = contact.getState();
				TerminologyManager tm = TerminologyManager.getInstance();
				// The same state check as in convertToContactInDto applies on export, so states
				// the terminology manager does not know are left off.
				if (tm.hasCodingFromCodeSystemByUrlAndCode("urn:iso:std:iso:3166-2:de", state)) {
					result.setState(contact.getState());
				}
			}
		} else {
			logger.debug("Unable to convert ContactOutDTO to Address. Given contact is null.");
		}

		return result;
	}

	/**
	 * Always returns at least one HumanName, possibly empty, holding the given name, family name,
	 * prefix and suffix. A maiden name adds a second entry.
	 */
	public static List<HumanName> convertToHumanNames(String firstName, String middleName, String lastName, String prefix, String degree, String suffix, String maiden) {
		List<HumanName> result = new ArrayList<>();
		HumanName firstEntry = new HumanName();

		if (StringUtils.isNotEmpty(firstName)) {
			firstEntry.addGiven(firstName);
		}
		if (StringUtils.isNotEmpty(lastName)) {
			firstEntry.setFamily(lastName);
		}

		if(StringUtils.isNotEmpty(prefix)){
			String url = "http://hl7.org/fhir/StructureDefinition/iso21090-EN-qualifier";
			String academicCode = "AC";
			// Prefix and suffix each get a qualifier extension with code "AC" attached to the
			// string element itself, not to the HumanName.
			Extension acExt = new Extension().setUrl(url).setValue(new CodeType().setValue(academicCode));
			firstEntry.addPrefixElement().setValue(prefix).addExtension(acExt);
		}

		if(StringUtils.isNotEmpty(suffix)){
			String url = "http://hl7.org/fhir/StructureDefinition/iso21090-EN-qualifier";
			String academicCode = "AC";
			Extension acExt = new Extension().setUrl(url).setValue(new CodeType().setValue(academicCode));
			firstEntry.addSuffixElement().setValue(suffix).addExtension(acExt);
		}
		result.add(firstEntry);

		// the maiden name is added as a separate HumanName with use MAIDEN
		if (StringUtils.isNotEmpty(maiden)) {
			result.add(new HumanName().setFamily(maiden).setUse(HumanName.NameUse.MAIDEN));
		}

		return result;
	}

	/**
	 * Looks up the coding whose code equals the match status enum name in the given code system.
	 * An unknown code is logged and gives null instead of an exception.
	 */
	public static Coding convertToCoding(MatchStatus matchStatus, String urlMatchStatus) {
		TerminologyManager tm = TerminologyManager.getInstance();
		Coding result = null;
		try {
			result = tm.getCodingFromCodeSystemBySystemAndCode(urlMatchStatus, matchStatus.name());
		} catch (IllegalArgumentException e) {
			logger.debug(String.format("Internal E-PIX match status: %s", matchStatus));
			logger.error(String.format("Unknown MatchStatusCoding for %s", urlMatchStatus));
		}
		return result;
	}

	private static String getFromExtensionAsString(Patient patient, String url) {
		Extension extension = patient.getExtensionByUrl(url);
		final IPrimitiveType<?> primitive = extension.getValueAsPrimitive();
		if (primitive != null) {
			return primitive.getValueAsString();
		} else {
			return null;
		}
	}

	/**
	 * Despite its name, builds the birthplace extension, holding the value as the city of an
	 * Address, which is the shape the birthplace branch of getValueFromPatient reads back. Empty
	 * input gives null.
	 */
	public static Extension convertToExtensionBirthDate(String theValue) {
		if (StringUtils.isNotEmpty(theValue)) {
			return new Extension().setUrl(EXTENSION_PATIENT_BIRTHPLACE).setValue(new Address().setCity(theValue));
		}
		return null;
	}

	/**
	 * Builds a marital status concept whose text is always the input. The first V3MaritalStatus
	 * constant whose display or code equals the input (case-sensitive) also adds one coding, so
	 * for example input "M" matches by code and gets that constant's system, code and display.
	 */
	public static CodeableConcept convertFromCivilStatus(String civilStatus) {
		if (StringUtils.isEmpty(civilStatus)) {
			return null;
		}

		CodeableConcept result = new CodeableConcept();
		for (V3MaritalStatus m : V3MaritalStatus.values()) {
			if (civilStatus.equals(m.getDisplay()) || civilStatus.equals(m.toCode())) {
				result.addCoding(new Coding(m.getSystem(), m.toCode(), m.getDisplay()));
				result.setText(civilStatus);
				return result;
			}
		}
		result.setText(civilStatus);
		return result;
	}

	/**
	 * Returns a preferred communication entry when the value is a code in the common-languages
	 * value set, with the raw input kept as text. Otherwise, or when the lookup throws one of the
	 * caught exceptions, it returns null.
	 */
	public static Patient.PatientCommunicationComponent convertFromMotherTongue(String motherTongue) {
		Patient.PatientCommunicationComponent result = new Patient.PatientCommunicationComponent();
		try {
			Coding language = TerminologyManager.getInstance().getCodingFromValueSetByUrlAndCode(PatientIdatConverter.VS_COMMON_LANGUAGES, motherTongue);
			if (language != null) {
				result.setLanguage(new CodeableConcept(language).setText(motherTongue));
				result.setPreferred(true);
				return result;
			}
		} catch (NullPointerException | IllegalArgumentException | ResourceNotFoundException e) {
			logger.debug(String.format("Unable to find standardized code for EPIX mothertongue: %s. Ignoring value for export.", e.getMessage()));
		}
		return null;
	}

	/**
	 * Builds the nested nationality extension with a child "code" holding the ISO coding from the
	 * terminology manager. Empty or unsupported values give an empty Extension without a URL, not
	 * null, so callers must expect that shape.
	 */
	public static Extension convertToExtensionNationality(String nationalityValue) {
		if (StringUtils.isNotEmpty(nationalityValue)) {
			TerminologyManager tm = TerminologyManager.getInstance();
			Extension parent = new Extension(EXTENSION_PATIENT_NATIONALITY);
			Extension child = new Extension(EXTENSION_PATIENT_NATIONALITY_CODE_URL);
			try {
				Coding nationalityCoding = tm.getCodingFromValueSetByUrlAndCode(NATIONALITY_VALUE_SET_ISO_3166_1_2, nationalityValue);
				child.setValue(new CodeableConcept(nationalityCoding));
				parent.addExtension(child);

				logger.debug("Succesful conversion of nationality value to ISO Coding: {}", nationalityValue);
				return parent;
			} catch (IllegalArgumentException | ResourceNotFoundException e) {
				logger.debug(e.getMessage());
				logger.debug("Unsupported nationality coding. Skipping export of nationality value: {}", nationalityValue);

			}
		}
		return new Extension();
	}

	/**
	 * Builds the custom values root extension, adding a string child "valueN" only for each
	 * non-empty argument. This is the layout getCustomValueFromPatient reads back, so the root is
	 * returned even when it has no children.
	 */
	public static Extension createExtensionFromCustomValues(String value1, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10) {
		Extension root = new Extension().setUrl(EXTENSION_PATIENT_CUSTOM_VALUES);

		if (StringUtils.isNotEmpty(value1)) {
			root.addExtension(new Extension().setUrl("value1").setValue(new StringType(value1)));
		}
		if (StringUtils.isNotEmpty(value2)) {
			root.addExtension(new Extension().setUrl("value2").setValue(new StringType(value2)));
		}
		if (StringUtils.isNotEmpty(value3)) {
			root.addExtension(new Extension().setUrl("value3").setValue(new StringType(value3)));
		}
		if (StringUtils.isNotEmpty(value4)) {
			root.addExtension(new Extension().setUrl("value4").setValue(new StringType(value4)));
		}
		if (StringUtils.isNotEmpty(value5)) {
			root.addExtension(new Extension().setUrl("value5").setValue(new StringType(value5)));
		}
		if (StringUtils.isNotEmpty(value6)) {
			root.addExtension(new Extension().setUrl("value6").setValue(new StringType(value6)));
		}
		if (StringUtils.isNotEmpty(value7)) {
			root.addExtension(new Extension().setUrl("value7").setValue(new StringType(value7)));
		}
		if (StringUtils.isNotEmpty(value8)) {
			root.addExtension(new Extension().setUrl("value8").setValue(new StringType(value8)));
		}
		if (StringUtils.isNotEmpty(value9)) {
			root.addExtension(new Extension().setUrl("value9").setValue(new StringType(value9)));
		}
		if (StringUtils.isNotEmpty(value10)) {
			root.addExtension(new Extension().setUrl("value10").setValue(new StringType(value10)));
		}

		return root;
	}
}
