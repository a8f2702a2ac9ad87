package org.dalsavik.ttp.fhir.terminology;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.support.DefaultProfileValidationSupport;
import ca.uhn.fhir.context.support.IValidationSupport;
import ca.uhn.fhir.context.support.LookupCodeRequest;
import ca.uhn.fhir.context.support.ValidationSupportContext;
import ca.uhn.fhir.context.support.ValueSetExpansionOptions;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.hl7.fhir.common.hapi.validation.support.CommonCodeSystemsTerminologyService;
import org.hl7.fhir.common.hapi.validation.support.InMemoryTerminologyServerValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.PrePopulatedValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.ValidationSupportChain;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ValueSet;

/**
 * Terminology look-ups in code systems and value sets: the FHIR specification's, the common ones
 * (ISO 3166 countries, languages) and the project's own code systems under resources/terminology.
 */
public class TerminologyManager {
	private static final String[] OWN_CODE_SYSTEMS = {"/terminology/CodeSystem-iso3166-2-de.json", "/terminology/CodeSystem-epix-MatchStatus.json"};

	private static TerminologyManager instance;

	private final ValidationSupportChain chain;

	private TerminologyManager() {
		FhirContext ctx = FhirContext.forR4();
		PrePopulatedValidationSupport ownCodeSystems = new PrePopulatedValidationSupport(ctx);
		for (String resource : OWN_CODE_SYSTEMS) {
			try (InputStream in = TerminologyManager.class.getResourceAsStream(resource)) {
				ownCodeSystems.addCodeSystem(ctx.newJsonParser().parseResource(CodeSystem.class, in));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		chain = new ValidationSupportChain(ownCodeSystems, new DefaultProfileValidationSupport(ctx), new CommonCodeSystemsTerminologyService(ctx),
				new InMemoryTerminologyServerValidationSupport(ctx));
	}

	public static synchronized TerminologyManager getInstance() {
		if (instance == null) {
			instance = new TerminologyManager();
		}
		return instance;
	}

	/**
	 * False for an unknown code system or code.
	 */
	public boolean hasCodingFromCodeSystemByUrlAndCode(String url, String code) {
		return lookupCode(url, code) != null;
	}

	/**
	 * Throws IllegalArgumentException when the code system is unknown or does not hold the code.
	 */
	public Coding getCodingFromCodeSystemBySystemAndCode(String system, String code) {
		IValidationSupport.LookupCodeResult result = lookupCode(system, code);
		if (result == null) {
			throw new IllegalArgumentException(String.format("Code %s not found in code system %s", code, system));
		}
		return new Coding(system, code, result.getCodeDisplay());
	}

	/**
	 * Throws ResourceNotFoundException when the value set is unknown, IllegalArgumentException when
	 * its expansion does not hold the code.
	 */
	public Coding getCodingFromValueSetByUrlAndCode(String valueSetUrl, String code) {
		IValidationSupport.ValueSetExpansionOutcome outcome = chain.expandValueSet(new ValidationSupportContext(chain), new ValueSetExpansionOptions(), valueSetUrl);
		if (outcome == null || outcome.getValueSet() == null) {
			throw new ResourceNotFoundException(String.format("Value set %s can not be expanded", valueSetUrl));
		}
		for (ValueSet.ValueSetExpansionContainsComponent c : ((ValueSet) outcome.getValueSet()).getExpansion().getContains()) {
			if (c.getCode().equals(code)) {
				return new Coding(c.getSystem(), c.getCode(), c.getDisplay());
			}
		}
		throw new IllegalArgumentException(String.format("Code %s not found in value set %s", code, valueSetUrl));
	}

	/**
	 * The look-up result for a code that the code system holds, else null.
	 */
	private IValidationSupport.LookupCodeResult lookupCode(String system, String code) {
		IValidationSupport.LookupCodeResult result = chain.lookupCode(new ValidationSupportContext(chain), new LookupCodeRequest(system, code));
		return result != null && result.isFound() ? result : null;
	}
}
