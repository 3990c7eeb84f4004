/*
 * Orders CountryObject values by country name, ignoring case. The one shared instance is
 * COMPARATOR, since the constructor is private.
 */
package com.sydabex.common.models.Countries;

import java.util.Comparator;

public class CountryComparator implements Comparator<CountryObject> {
	public static final CountryComparator COMPARATOR = new CountryComparator();

	private CountryComparator() {

	}

	@Override
	public int compare(CountryObject o1, CountryObject o2) {
		return o1.getCountryName().compareToIgnoreCase(o2.getCountryName());
	}
}
