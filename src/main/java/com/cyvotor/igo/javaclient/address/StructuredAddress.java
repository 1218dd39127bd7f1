/*
 * Holds an immutable address of five string fields that are never null. Missing values become
 * empty strings, so callers can test completeness with length() alone. toString joins the nonempty
 * fields from broadest to most specific for free-text search.
 */
package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Config;

public final class StructuredAddress {
	public final String country;
	public final String state;
	public final String city;
	public final String street;
	public final String zip;

	public StructuredAddress() {
		this.country = "";
		this.state = "";
		this.city = "";
		this.street = "";
		this.zip = "";
	}

	public StructuredAddress(final String country, final String state, final String city,
			final String street, final String zip) {
		this.country = country == null ? "" : country;
		this.state = state == null ? "" : state;
		this.city = city == null ? "" : city;
		this.street = street == null ? "" : street;
		this.zip = zip == null ? "" : zip;
	}

	private void appendField(final StringBuilder res, final String field, final boolean addSeparator) {
		// An empty field adds neither text nor a separator, so skipped fields leave no doubled
		// commas.
		if (field.length() > 0) {
			res.append(field);
			if (addSeparator) {
				res.append(", ");
			}
		}
	}

	/**
	 * Joins the nonempty fields country, state, zip (skipped when a city is
	 * given and no_zip_if_city_available is set), city and street.
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		appendField(res, this.country, true);
		appendField(res, this.state, true);

		boolean noZipIfCityAvailable = Config.getBool("freetext_search", "no_zip_if_city_available", Config.def_no_zip_if_city_available);
		// Example: with zip 75001, city Paris, street Main and the flag set, this gives Paris,
		// Main. With the flag unset it gives 75001, Paris, Main. With no city, the zip is kept
		// either way.
		if (this.city.length() == 0 || !noZipIfCityAvailable) {
			appendField(res, this.zip, true);
		}
		appendField(res, this.city, true);
		appendField(res, this.street, false);

		return res.toString();
	}

}
