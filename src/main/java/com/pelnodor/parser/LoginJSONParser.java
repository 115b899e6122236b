/*
 * Turns a login response body into a LoginResult holding status, login flag, error code and
 * message, and a User. onDataLoaderParser reads the stream into a string for getLoginResult. A
 * body that Utils.hasValue rejects gives errorCode -1 and a null user. A body without a status key
 * gives null. Otherwise the User is filled from the optional userData object and the top-level
 * recovery value, and a JSONException part-way through returns what was set before it.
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
public class LoginJSONParser implements HttpDataLoader.DataLoaderParser<LoginJSONParser.LoginResult> {
    private final static String CLASSTAG = LoginJSONParser.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String LOGIN = "login";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String USER_DATA = "userData";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String BORN_YEAR = "born_year";
    private static final String MS_YEAR = "ms_year";
    private static final String COUNTRY = "country";
    private static final String GENDER = "gender";
    private static final String RECOVERY = "recovery";

    @Override
    public LoginResult onDataLoaderParser(Loader<LoginResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = Utils.readInputStream(is);
        return getLoginResult(result);
    }

    public LoginResult getLoginResult(String jsonResult) {
        LoginResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new LoginResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Passing this check is what makes the method return a result instead of null.
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new LoginResult();
                    // The user is created before any optional key is read, so it is non-null in
                    // every result built from JSON, even when neither userData nor recovery is
                    // present.
                    result.user = new User();

                    // Only a status of exactly 1 counts as true.
                    if (jsonObject.has(STATUS))
                        result.status = jsonObject.getInt(STATUS) == 1;

                    if (jsonObject.has(LOGIN))
                        result.login = jsonObject.getBoolean(LOGIN);

                    // Code and message are each optional. With no error object, errorCode stays at
                    // its default of 0.
                    if (jsonObject.has(ERROR)) {
                        JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
                        if (jsonErrorObject.has(CODE))
                            result.errorCode = jsonErrorObject.getInt(CODE);
                        if (jsonErrorObject.has(MESSAGE))
                            result.errorMessage = jsonErrorObject.getString(MESSAGE);
                    }

                    // Each userData field is copied only when its key is present, so missing
                    // fields keep the User's own defaults.
                    if (jsonObject.has(USER_DATA)) {
                        JSONObject jsonUserDataObject = jsonObject.getJSONObject(USER_DATA);
                        if (jsonUserDataObject.has(USERNAME))
                            result.user.setUserName(jsonUserDataObject.getString(USERNAME));
                        if (jsonUserDataObject.has(PASSWORD))
                            result.user.setPassword(jsonUserDataObject.getString(PASSWORD));
                        if (jsonUserDataObject.has(BORN_YEAR))
                            result.user.setBirth(jsonUserDataObject.getInt(BORN_YEAR));
                        if (jsonUserDataObject.has(MS_YEAR))
                            result.user.setYearsMS(jsonUserDataObject.getInt(MS_YEAR));
                        // The Country is built from this single string alone.
                        if (jsonUserDataObject.has(COUNTRY))
                            result.user.setCountry(new Country(jsonUserDataObject.getString(COUNTRY)));
                        // The comparison is exact and case-sensitive, so "f" gives FEMALE, while
                        // "F", "m" or any other value gives MALE.
                        if (jsonUserDataObject.has(GENDER))
                            result.user.setGender(jsonUserDataObject.getString(GENDER).equals("f") ? User.Gender.FEMALE : User.Gender.MALE);
                    }

                    // recovery is read from the top level of the response, not from inside
                    // userData.
                    if (jsonObject.has(RECOVERY))
                        result.user.setRecovery(jsonObject.getString(RECOVERY));
                }
            } catch (JSONException e) {
                Log.e(CLASSTAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * errorCode is -1 for an empty body, the server's code when an error object carries one, and 0
     * otherwise.
     */
    public static class LoginResult {
        public int errorCode;
        public String errorMessage;
        public boolean status;
        public boolean login;
        public User user;
    }
}
