/*
 * Turns a recovery response body into a RecoverResult with status, error code and message, and a
 * User filled from the optional userData fields and the top-level recovery value.
 * onDataLoaderParser reads the stream into a string for getRecoveryResult. There is no empty-body
 * check, so the -1 error result never appears here.
 */
package com.pelnodor.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.pelnodor.model.Country;
import com.pelnodor.model.User;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON
 *
 */
public class RecoverJSONParser implements HttpDataLoader.DataLoaderParser<RecoverJSONParser.RecoverResult> {
    private final static String CLASSTAG = RecoverJSONParser.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String USER_DATA = "userData";
    private static final String BORN_YEAR = "born_year";
    private static final String MS_YEAR = "ms_year";
    private static final String COUNTRY = "country";
    private static final String GENDER = "gender";
    private static final String RECOVERY = "recovery";

    @Override
    public RecoverResult onDataLoaderParser(Loader<RecoverResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = Utils.readInputStream(is);
        return getRecoveryResult(result);
    }

    public RecoverResult getRecoveryResult(String jsonResult) {
        RecoverResult result = null;
        try {
            // Input that isn't a JSON object makes this constructor throw JSONException. The
            // exception is logged and null is returned.
            JSONObject jsonObject = new JSONObject(jsonResult);
            if (jsonObject.has(STATUS)) {
                // Required, otherwise json data is wrong
                result = new RecoverResult();
                // The user is created before any optional key is read, so it is non-null in every
                // result that passes the status check.
                result.user = new User();

                // Only a status of exactly 1 counts as true.
                if (jsonObject.has(STATUS))
                    result.status = jsonObject.getInt(STATUS) == 1;

                // Code and message are each optional, and errorCode stays 0 without an error
                // object.
                if (jsonObject.has(ERROR)) {
                    JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
                    if (jsonErrorObject.has(CODE))
                        result.errorCode = jsonErrorObject.getInt(CODE);
                    if (jsonErrorObject.has(MESSAGE))
                        result.errorMessage = jsonErrorObject.getString(MESSAGE);
                }

                // Only birth year, years value, country and gender are read here, and each only
                // when its key is present.
                if (jsonObject.has(USER_DATA)) {
                    JSONObject jsonUserDataObject = jsonObject.getJSONObject(USER_DATA);
                    if (jsonUserDataObject.has(BORN_YEAR))
                        result.user.setBirth(jsonUserDataObject.getInt(BORN_YEAR));
                    if (jsonUserDataObject.has(MS_YEAR))
                        result.user.setYearsMS(jsonUserDataObject.getInt(MS_YEAR));
                    if (jsonUserDataObject.has(COUNTRY))
                        result.user.setCountry(new Country(jsonUserDataObject.getString(COUNTRY)));
                    // The comparison is exact and case-sensitive, so only "f" gives FEMALE.
                    if (jsonUserDataObject.has(GENDER))
                        result.user.setGender(jsonUserDataObject.getString(GENDER).equals("f") ? User.Gender.FEMALE : User.Gender.MALE);
                }

                // recovery is read from the top level of the response, not from inside userData.
                if (jsonObject.has(RECOVERY))
                    result.user.setRecovery(jsonObject.getString(RECOVERY));
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        return result;
    }

    public static class RecoverResult {
        public int errorCode;
        public String errorMessage;
        public boolean status;
        public User user;
    }
}
