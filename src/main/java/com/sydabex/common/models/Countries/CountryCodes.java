/*
 * Keeps one process-wide map from a country code to its CountryObject, shared by all callers
 * through static methods. The map is built lazily from a fixed table on the first lookup or
 * listing, unless SetCountryCodes has already replaced it with entries parsed from JSON. A JSON
 * parse failure falls back to the fixed table.
 */
package com.sydabex.common.models.Countries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodes
{
    /**
     * Stays null until first filled. Both readers only test for null, so any non-null map is used
     * as is, even an empty one from SetCountryCodes. Keys are case-sensitive, so "fr" finds
     * nothing.
     */
    private static HashMap<String, CountryObject> countries;

    /**
     * Replaces the whole map with a fixed table whose keys equal each entry's own code, so
     * getByCode(x).getCountryCode() returns x. Dialling prefixes are not unique (US and CA both
     * hold "+1"), and the prefix IDs skip values such as 24 to 26 and 79.
     */
    private static void init()
    {
        countries = new HashMap<String, CountryObject>();

        countries.put("FR", new CountryObject("France", "+33", "1", "FR"));
        countries.put("GB", new CountryObject("United Kingdom", "+44", "2", "GB"));
        countries.put("HK", new CountryObject("Hong-Kong", "+852", "3", "HK"));
        countries.put("US", new CountryObject("US", "+1", "4", "US"));
        countries.put("JP", new CountryObject("Japan", "+81", "5", "JP"));
        countries.put("AU", new CountryObject("Australia", "+61", "6", "AU"));
        countries.put("SE", new CountryObject("Sweden", "+46", "7", "SE"));
        countries.put("CN", new CountryObject("China", "+86", "8", "CN"));
        countries.put("ES", new CountryObject("Spain", "+34", "9", "ES"));
        countries.put("DE", new CountryObject("Germany", "+49", "10", "DE"));
        countries.put("SG", new CountryObject("Singapore", "+65", "11", "SG"));
        countries.put("CH", new CountryObject("Switzerland", "+41", "12", "CH"));
        countries.put("BE", new CountryObject("Belgium", "+32", "13", "BE"));
        countries.put("CA", new CountryObject("Canada", "+1", "14", "CA"));
        countries.put("NL", new CountryObject("Netherlands", "+31", "15", "NL"));
        countries.put("IE", new CountryObject("Ireland", "+353", "16", "IE"));
        countries.put("IT", new CountryObject("Italy", "+39", "17", "IT"));
        countries.put("NO", new CountryObject("Norway", "+47", "18", "NO"));
        countries.put("PT", new CountryObject("Portugal", "+351", "19", "PT"));
        countries.put("MY", new CountryObject("Malaysia", "+60", "20", "MY"));
        countries.put("IN", new CountryObject("India", "+91", "21", "IN"));
        countries.put("KR", new CountryObject("South Korea", "+82", "22", "KR"));
        countries.put("FI", new CountryObject("Finland", "+358", "23", "FI"));
        countries.put("BR", new CountryObject("Brazil", "+55", "27", "BR"));
        countries.put("AR", new CountryObject("Argentina", "+54", "52", "AR"));
        countries.put("AT", new CountryObject("Austria", "+43", "53", "AT"));
        countries.put("CL", new CountryObject("Chile", "+56", "54", "CL"));
        countries.put("CO", new CountryObject("Colombia", "+57", "55", "CO"));
        countries.put("CZ", new CountryObject("Czech Republic", "+420", "56", "CZ"));
        countries.put("DK", new CountryObject("Denmark", "+45", "57", "DK"));
        countries.put("EG", new CountryObject("Egypt", "+20", "58", "EG"));
        countries.put("GR", new CountryObject("Greece", "+30", "59", "GR"));
        countries.put("ID", new CountryObject("Indonesia", "+62", "60", "ID"));
        countries.put("IL", new CountryObject("Israel", "+972", "61", "IL"));
        countries.put("KE", new CountryObject("Kenya", "+254", "62", "KE"));
        countries.put("LU", new CountryObject("Luxembourg", "+352", "63", "LU"));
        countries.put("MX", new CountryObject("Mexico", "+52", "64", "MX"));
        countries.put("NZ", new CountryObject("New Zealand", "+64", "65", "NZ"));
        countries.put("NG", new CountryObject("Nigeria", "+234", "66", "NG"));
        countries.put("PH", new CountryObject("Philippines", "+63", "67", "PH"));
        countries.put("PL", new CountryObject("Poland", "+48", "68", "PL"));
        countries.put("RO", new CountryObject("Romania", "+40", "69", "RO"));
        countries.put("RU", new CountryObject("Russia", "+7", "70", "RU"));
        countries.put("ZA", new CountryObject("South Africa", "+27", "71", "ZA"));
        countries.put("TW", new CountryObject("Taiwan", "+886", "72", "TW"));
        countries.put("TH", new CountryObject("Thailand", "+66", "73", "TH"));
        countries.put("TR", new CountryObject("Turkey", "+90", "74", "TR"));
        countries.put("AE", new CountryObject("United Arab Emirates", "+971", "75", "AE"));
        countries.put("VN", new CountryObject("Vietnam", "+84", "76", "VN"));
        countries.put("ZW", new CountryObject("Zimbabwe", "+263", "77", "ZW"));
        countries.put("MV", new CountryObject("Maldives", "+960", "78", "MV"));
        countries.put("MU", new CountryObject("Mauritius", "+230", "80", "MU"));
        countries.put("MO", new CountryObject("Macau", "+853", "81", "MO"));
        countries.put("LA", new CountryObject("Laos", "+856", "82", "LA"));
        countries.put("SC", new CountryObject("Seychelles", "+248", "83", "SC"));
        countries.put("MA", new CountryObject("Morocco / Maroc", "+212", "84", "MA"));
    }

    public static CountryObject getByCode(String code)
    {
        if (countries == null)
            init();

        // Returns null for a code not in the map.
        return countries.get(code);
    }

    public static List<CountryObject> getListCountryCodes()
    {
        if (countries == null)
            init();

        // Builds a fresh list on each call, so callers may sort or change it without touching the
        // map. Its order follows HashMap iteration, which is unspecified, so sort with
        // CountryComparator.COMPARATOR to get name order.
        return new ArrayList<CountryObject>(countries.values());
    }

    public static void SetCountryCodes(JSONArray jsonCountryCodes)
    {
        try
        {
            // The new map is assigned before parsing, so an empty array leaves an empty map that
            // the lazy init in the readers will not refill.
            countries = new HashMap<String, CountryObject>();
            for (int i = 0; i < jsonCountryCodes.length(); i++)
            {
                JSONObject jsonCountry = jsonCountryCodes.getJSONObject(i);
                // For example, {"nm":"France","cc":"33","id":"1","tl":"FR"} becomes
                // CountryObject("France", "+33", "1", "FR"). A missing field makes getString throw
                // JSONException.
                CountryObject country = new CountryObject(
                        jsonCountry.getString("nm"),
                        "+" + jsonCountry.getString("cc"),
                        jsonCountry.getString("id"),
                        jsonCountry.getString("tl"));
                // Each entry is keyed by its "tl" value, so a later entry with the same value
                // overwrites the earlier one.
                countries.put(country.getCountryCode(), country);
            }
        }
        catch (JSONException e)
        {
            // Discards any entries already parsed and falls back to the fixed table, so a partly
            // read JSON list is never kept.
            init();
            e.printStackTrace();
        }
    }
}
