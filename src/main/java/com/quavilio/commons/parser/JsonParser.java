/*
 * Parses an HTTP loader's response body into a JSONObject by reading the stream as text in the
 * given encoding and passing that text to the JSONObject constructor.
 */
package com.quavilio.commons.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser implements HttpDataLoader.DataLoaderParser<JSONObject>{
    private static final Logger LOG = LoggerFactory.getLogger(JsonParser.class);

    @Override
    public JSONObject onDataLoaderParser(Loader<JSONObject> loader, InputStream inputStream, Xml.Encoding encoding) {
        JSONObject jsonObject = null;
        try {
            String jsonResult = Utils.readInputStream(inputStream, encoding);
            // Malformed JSON, or text that is not a JSON object, throws JSONException. That is
            // logged with its stack trace and the method returns null.
            jsonObject = new JSONObject(jsonResult);
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
        }
        return jsonObject;
    }
}
