/*
 * Orders version strings such as "1.10-beta". The numeric dot-separated parts are compared as
 * integers from the left, then the number of parts, then the qualifier after the first '-'.
 */
package com.teltatec.pingid.update;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

	private static final String VERSION_SEPARATOR = "\\.";
	private static final String QUALIFIER_SEPARATOR = "-";	

	@Override
	public int compare(final String versionOne, final String versionTwo) {

		// split each version into its numeric part and its qualifier
		int qualifierOneSeparatorIndex = versionOne.indexOf(QUALIFIER_SEPARATOR);
		int qualifierTwoSeparatorIndex = versionTwo.indexOf(QUALIFIER_SEPARATOR);

		String qualifierOne = null;
		String qualifierTwo = null;

		String versionNumericOne;
		// Only an index above 0 splits off a qualifier, so a string starting with '-' is treated
		// as all numeric text.
		if (qualifierOneSeparatorIndex > 0) {
			qualifierOne = versionOne.substring(qualifierOneSeparatorIndex + 1);
			versionNumericOne = versionOne.substring(0, qualifierOneSeparatorIndex);
		} else {
			versionNumericOne = versionOne;
		}

		String versionNumericTwo;
		if(qualifierTwoSeparatorIndex > 0) {
			qualifierTwo = versionTwo.substring(qualifierTwoSeparatorIndex+1);
			versionNumericTwo = versionTwo.substring(0, qualifierTwoSeparatorIndex);
		} else {
			versionNumericTwo = versionTwo;
		}

		String[] versionOnePartsDigits = versionNumericOne.split(VERSION_SEPARATOR);
		String[] versionTwoPartsDigits = versionNumericTwo.split(VERSION_SEPARATOR);

		int minLength = Math.min(versionOnePartsDigits.length, versionTwoPartsDigits.length);

		for (int i = 0; i < minLength; i++) {
			try {
				int i1 = Integer.parseInt(versionOnePartsDigits[i]);
				int i2 = Integer.parseInt(versionTwoPartsDigits[i]);
				if (i1 < i2) {
					return -1;
				} else if (i1 > i2) {
					return 1;
				}
			} catch (NumberFormatException e) {
				// continue
			}
		}

		//Version numeric parts are equal up to minLength
		//If the number of parts differs - the version with more parts is greater
		
		if (Math.max(versionOnePartsDigits.length, versionTwoPartsDigits.length) > minLength) {
			// Equal prefixes leave the version with more parts greater, so "1.2.0" sorts after
			// "1.2".
			if (versionOnePartsDigits.length > versionTwoPartsDigits.length) {
				return 1;
			} else if (versionOnePartsDigits.length < versionTwoPartsDigits.length) {
				return -1;
			}
		}
		
		// A version with a qualifier sorts before the same version without one ("2.0-rc" < "2.0").
		// Two qualifiers are compared as plain strings, with signum reducing the result to -1, 0
		// or 1.
		if(qualifierOne != null) {
			if (qualifierTwo == null || qualifierTwo.isEmpty()) {
				return -1;
			}
			return Integer.signum(qualifierOne.compareTo(qualifierTwo));
		} else if (qualifierTwo != null) {
			return 1;
		}
		return 0;
	}
}
