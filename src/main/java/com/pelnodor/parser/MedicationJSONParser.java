/*
 * Turns a medication response body into a MedicationResult with status, error code and message,
 * and a list of Medication objects. onDataLoaderParser reads the stream into a string for
 * getMedicationResult. A body that Utils.hasValue rejects gives errorCode -1. A body without a
 * status key gives null. Each medication entry's code, name, dose and from/to dates are read, and
 * the dates are converted to millisecond times.
 */
package com.pelnodor.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.pelnodor.model.Medication;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON
 *
 */
public class MedicationJSONParser implements HttpDataLoader.DataLoaderParser<MedicationJSONParser.MedicationResult> {
    private final static String CLASSTAG = MedicationJSONParser.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String MEDICATIONS = "medications";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String MED_CODE = "medication_code";
    private static final String NAME = "name";
    private static final String DOSE = "dose";
    private static final String FROM = "from";
    private static final String TO = "to";

    @Override
    public MedicationResult onDataLoaderParser(Loader<MedicationResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = Utils.readInputStream(is);
        return getMedicationResult(result);
    }

    public MedicationResult getMedicationResult(String jsonResult) {
        MedicationResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new MedicationResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Once this check passes, a JSONException thrown later is caught and logged, and
                // the partly filled result is returned.
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new MedicationResult();

                    // Only a status of exactly 1 counts as true.
                    if (jsonObject.has(STATUS))
                        result.status = jsonObject.getInt(STATUS) == 1;

                    // Code and message are each optional, and errorCode stays 0 when there is no
                    // error object.
                    if (jsonObject.has(ERROR)) {
                        JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
                        if (jsonErrorObject.has(CODE))
                            result.errorCode = jsonErrorObject.getInt(CODE);
                        if (jsonErrorObject.has(MESSAGE))
                            result.errorMessage = jsonErrorObject.getString(MESSAGE);
                    }

                    // The list is created whenever the key is present, so an empty array gives an
                    // empty list and a missing key leaves medications null.
                    if (jsonObject.has(MEDICATIONS)) {
                        result.medications = new ArrayList<Medication>();

                        JSONArray jsonMedsObject = jsonObject.getJSONArray(MEDICATIONS);
                        if (jsonMedsObject != null) {
                            if (jsonMedsObject.length() > 0) {
                                for (int i = 0; i < jsonMedsObject.length(); i++) {
                                    // Null entries are skipped. In any other entry, all five
                                    // fields are required, and a missing one throws JSONException
                                    // and stops the loop.
                                    if (!jsonMedsObject.isNull(i)) {
                                        JSONObject jsonMedObject = jsonMedsObject.getJSONObject(i);
                                        if (jsonMedObject != null) {
                                            // Both dates are parsed with the pattern yyyy-MM-dd,
                                            // for example "2020-01-31", and passed on as
                                            // fromDate.getTime() and toDate.getTime().
                                            Date fromDate = LIUtils.parseDate(jsonMedObject.getString(FROM), "yyyy-MM-dd");
                                            Date toDate = LIUtils.parseDate(jsonMedObject.getString(TO), "yyyy-MM-dd");

                                            // medication_code is read as a string and converted
                                            // with Long.parseLong. A non-numeric code throws
                                            // NumberFormatException, which the JSONException
                                            // handler does not catch, so it leaves this method.
                                            Medication med = new Medication(Long.parseLong(jsonMedObject.getString(MED_CODE)), jsonMedObject.getString(NAME), jsonMedObject.getString(DOSE), fromDate.getTime(), toDate.getTime());

                                            result.medications.add(med);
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

    public static class MedicationResult {
        public int errorCode;
        public String errorMessage;
        public boolean status;
        public List<Medication> medications;
    }
}
