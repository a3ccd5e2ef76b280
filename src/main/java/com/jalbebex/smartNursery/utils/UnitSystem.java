/*
 * Chooses imperial or metric from a locale's country code: US, LR and MM map to imperial, and
 * every other code, including an empty one, to metric.
 */
package com.jalbebex.smartNursery.utils;

import java.util.Locale;

public class UnitSystem {

	/**
	 * The two shared instances carry no state, so they are told apart only by reference.
	 */
	public static UnitSystem imperial = new UnitSystem();
	public static UnitSystem metric = new UnitSystem();
	
	public UnitSystem() {

	}
	
	public static UnitSystem forCurrentLocale() {
		return forLocale(java.util.Locale.getDefault());
	}
	
	public static UnitSystem forLocale(java.util.Locale aLocale) {
		String countryIso = aLocale.getCountry();
		if ("US".equals(countryIso)) {
			return imperial;
		}
		if ("LR".equals(countryIso)) {
			return imperial;
		}
		if ("MM".equals(countryIso)) {
			return imperial;
		}
		return metric;
	}

	
}
