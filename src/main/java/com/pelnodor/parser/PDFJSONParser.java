/*
 * Turns a response body into a PDFResult with status, link, and error code and message.
 * onDataLoaderParser reads the stream into a string for getPDFResult. A body that Utils.hasValue
 * rejects gives errorCode -1, and a body without a status key gives null.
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
public class PDFJSONParser implements HttpDataLoader.DataLoaderParser<PDFJSONParser.PDFResult> {
    private final static String CLASSTAG = PDFJSONParser.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String LINK = "link";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    @Override
    public PDFResult onDataLoaderParser(Loader<PDFResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = Utils.readInputStream(is);
        return getPDFResult(result);
    }

    public PDFResult getPDFResult(String jsonResult) {
        PDFResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new PDFResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Once status is found the result exists, so a JSONException thrown later is
                // logged and the partly filled result is returned.
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new PDFResult();

                    // Only a status of exactly 1 counts as true.
                    if (jsonObject.has(STATUS))
                        result.status = jsonObject.getInt(STATUS) == 1;

                    // link is optional and stays null when the key is absent.
                    if (jsonObject.has(LINK))
                        result.link = jsonObject.getString(LINK);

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
    public static class PDFResult {
        public int errorCode;
        public String errorMessage;
        public boolean status;
        public String link;
    }
}
