/*
 * Turns a response body into a QAResult that carries only a status flag and an optional error code
 * and message. onDataLoaderParser reads the stream into a string for getQAResult. A body that
 * Utils.hasValue rejects gives errorCode -1, and a body without a status key, or malformed JSON,
 * gives null.
 */
package com.pelnodor.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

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
public class QAJSONParser implements HttpDataLoader.DataLoaderParser<QAJSONParser.QAResult> {
    private final static String CLASSTAG = QAJSONParser.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    @Override
    public QAResult onDataLoaderParser(Loader<QAResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = Utils.readInputStream(is);
        return getQAResult(result);
    }

    public QAResult getQAResult(String jsonResult) {
        QAResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new QAResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // After this check a result is always returned, and it may be partly filled if a
                // later get call throws.
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new QAResult();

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
                }
            } catch (JSONException e) {
                Log.e(CLASSTAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * errorCode is -1 for an empty body, the server's code when one is sent, and 0 otherwise.
     */
    public static class QAResult {
        public int errorCode;
        public String errorMessage;
        public boolean status;
    }
}
