package org.dalsavik.ttp.fhir.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates the way FHIR writes a date.
 */
public class DateFormatHelper {
	private static final String FHIR_DATE_PATTERN = "yyyy-MM-dd";

	private DateFormatHelper() {
	}

	public static String formatDate(Date date) {
		// SimpleDateFormat is not thread-safe, so each call gets its own
		return new SimpleDateFormat(FHIR_DATE_PATTERN).format(date);
	}
}
