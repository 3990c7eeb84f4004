/*
 * Holds one country's name, dialling prefix (given with a leading "+" by CountryCodes), prefix ID
 * and code, set only through the constructor and read through getters.
 */
package com.sydabex.common.models.Countries;

public class CountryObject
{
	//region Fields
	private String countryName;
	private String countryPrefix;
	private String countryPrefixID;
	/**
	 * CountryCodes uses this value as the map key.
	 */
	private String countryCode;
	//endregion

	public CountryObject(String name, String prefix, String prefixID, String code)
	{
		countryName = name;
		countryPrefix = prefix;
		countryPrefixID = prefixID;
		countryCode = code;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryPrefix() {
		return countryPrefix;
	}

	public String getCountryPrefixID() {
		return countryPrefixID;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
