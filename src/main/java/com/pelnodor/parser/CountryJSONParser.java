/*
 * Turns a JSON response body into a CountryResult with a status flag and a list of countries.
 * onDataLoaderParser reads the whole stream into a string and passes it to getCountryResult, which
 * can also be called directly with a string. A body that Utils.hasValue rejects gives a result
 * with errorCode -1. A body without a status key, or one that throws JSONException before that key
 * is checked, gives null.
 */
package com.pelnodor.parser;

import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;

import com.pelnodor.model.Country;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON
 *
 */
public class CountryJSONParser implements HttpDataLoader.DataLoaderParser<CountryJSONParser.CountryResult> {
    private final static String CLASSTAG = CountryJSONParser.class.getSimpleName();

    private static final String STATUS = "status";
    private static final String COUNTRY = "country";
    private static final String COUNTRIES = "countries";
    private static final String ISOCODE = "isoCode";

    @Override
    public CountryResult onDataLoaderParser(Loader<CountryResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = com.quavilio.commons.util.Utils.readInputStream(is);
        return getCountryResult(result);
    }

    public CountryResult getCountryResult(String jsonResult) {
        CountryResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new CountryResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Once status is found the result exists, so a JSONException thrown later is
                // logged and the partly filled result is returned.
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new CountryResult();

                    // Only a status of exactly 1 counts as true, so 0 or 2 both give false.
                    if (jsonObject.has(STATUS))
                        result.status = jsonObject.getInt(STATUS) == 1;

                    // The list is created whenever the key is present, so an empty array gives an
                    // empty list while a missing key leaves countries null.
                    if (jsonObject.has(COUNTRIES)) {
                        result.countries = new ArrayList<Country>();

                        JSONArray jsonCountriesObject = jsonObject.getJSONArray(COUNTRIES);
                        if (jsonCountriesObject != null) {
                            if (jsonCountriesObject.length() > 0) {
                                for (int i = 0; i < jsonCountriesObject.length(); i++) {
                                    // Null array entries are skipped. Any other entry needs both
                                    // isoCode and country strings, and a missing one throws,
                                    // ending the loop and keeping only the countries added before
                                    // it.
                                    if (!jsonCountriesObject.isNull(i)) {
                                        JSONObject jsonCountryObject = jsonCountriesObject.getJSONObject(i);
                                        if (jsonCountryObject != null) {
                                            Country country = new Country(jsonCountryObject.getString(ISOCODE), jsonCountryObject.getString(COUNTRY));

                                            result.countries.add(country);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(CLASSTAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * This parser sets errorCode only in the empty-body case, to -1, and never sets errorMessage.
     */
    public static class CountryResult {
        public int errorCode;
        public String errorMessage;

        public boolean status;
        public List<Country> countries;
    }
}
