/*
 * Builds an UpdateResult from an update response: onDataLoaderParser reads the whole stream and
 * hands the text to getUpdateResult, which reads the top-level status and the nested error
 * object's code and message. An empty body gives error code -1, a body without status gives null,
 * and a JSON error is logged and returns whatever was filled.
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

public class UpdateJSONParser implements HttpDataLoader.DataLoaderParser<UpdateJSONParser.UpdateResult> {

  private static final String CLASSTAG = UpdateJSONParser.class.getSimpleName();

  private static final String STATUS = "status";
  private static final String ERROR = "error";
  private static final String CODE = "code";
  private static final String MESSAGE = "message";

  /**
   * The Class UpdateResult.
   */
  public static class UpdateResult {

    /** The status. */
    public boolean status;

    /** The error code. */
    public int errorCode;

    /** The error message. */
    public String errorMessage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quavilio.commons.loader.HttpDataLoader.DataLoaderParser#onDataLoaderParser(android.support.v4.content.Loader,
   * java.io.InputStream, android.util.Xml.Encoding)
   */
  @Override
  public UpdateResult onDataLoaderParser(Loader<UpdateResult> loader, InputStream is, Xml.Encoding encoding) {
    // Loader and encoding are not used.
    String result = Utils.readInputStream(is);
    return getUpdateResult(result);
  }

  /**
   * Transforms a raw JSON result into an UpdateResult.
   * 
   * @param jsonResult The JSON result.
   * @return The UpdateResult, or null if it could not be parsed.
   */
  public UpdateResult getUpdateResult(String jsonResult) {
    UpdateResult updateResult = null;
    if (!Utils.hasValue(jsonResult)) {
      updateResult = new UpdateResult();
      // The -1 lets callers tell an empty response from a parsed one without a code, where
      // errorCode stays 0.
      updateResult.errorCode = -1;
    } else {
      try {
        JSONObject jsonObject = new JSONObject(jsonResult);
        // Without status no result is built, so a reply carrying only an error object returns
        // null.
        if (jsonObject.has(STATUS)) {
          updateResult = new UpdateResult();
          if (jsonObject.has(STATUS)) {
            // Only 1 counts as success.
            updateResult.status = jsonObject.getInt(STATUS) == 1;
          }
          if (jsonObject.has(ERROR)) {
            JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
            if (jsonErrorObject.has(CODE)) {
              updateResult.errorCode = jsonErrorObject.getInt(CODE);
            }
            if (jsonErrorObject.has(MESSAGE)) {
              updateResult.errorMessage = jsonErrorObject.getString(MESSAGE);
            }
          }
        }
      } catch (JSONException e) {
        // A non-numeric status or a non-object error value lands here.
        Log.e(CLASSTAG, e.getMessage(), e);
      }
    }
    return updateResult;
  }
}
