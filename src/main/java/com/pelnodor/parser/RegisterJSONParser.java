/*
 * Builds a RegisterResult from a registration response: onDataLoaderParser reads the whole stream
 * into a string and passes it to getRegisterResult, which reads the top-level status and recovery
 * keys and the nested error object. An empty body gives error code -1, a body without status gives
 * null, and a JSON error is logged.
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

public class RegisterJSONParser implements HttpDataLoader.DataLoaderParser<RegisterJSONParser.RegisterResult> {

  private static final String CLASSTAG = RegisterJSONParser.class.getSimpleName();

  private static final String STATUS = "status";
  private static final String RECOVERY = "recovery";
  private static final String ERROR = "error";
  private static final String CODE = "code";
  private static final String MESSAGE = "message";

  /**
   * The Class RegisterResult.
   */
  public static class RegisterResult {

    /** The status. */
    public boolean status;

    /** The error code. */
    public int errorCode;

    /** The error message. */
    public String errorMessage;

    /** The Recovery. */
    public String recovery;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quavilio.commons.loader.HttpDataLoader.DataLoaderParser#onDataLoaderParser(android.support.v4.content.Loader,
   * java.io.InputStream, android.util.Xml.Encoding)
   */
  @Override
  public RegisterResult onDataLoaderParser(Loader<RegisterResult> loader, InputStream is, Xml.Encoding encoding) {
    // The loader and encoding arguments are ignored.
    String result = Utils.readInputStream(is);
    return getRegisterResult(result);
  }

  /**
   * Transforms a raw JSON result into a RegisterResult.
   * 
   * @param jsonResult The JSON result.
   * @return The RegisterResult, or null if it could not be parsed.
   */
  public RegisterResult getRegisterResult(String jsonResult) {
    RegisterResult registerResult = null;
    // Empty input returns status false with errorCode -1, unlike a parsed reply lacking a code,
    // whose errorCode stays 0.
    if (!Utils.hasValue(jsonResult)) {
      registerResult = new RegisterResult();
      registerResult.errorCode = -1;
    } else {
      try {
        JSONObject jsonObject = new JSONObject(jsonResult);
        if (jsonObject.has(STATUS)) {
          registerResult = new RegisterResult();
          if (jsonObject.has(STATUS)) {
            // Only 1 means success; status 0 or 2 gives false.
            registerResult.status = jsonObject.getInt(STATUS) == 1;
          }
          if (jsonObject.has(ERROR)) {
            JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
            if (jsonErrorObject.has(CODE)) {
              registerResult.errorCode = jsonErrorObject.getInt(CODE);
            }
            if (jsonErrorObject.has(MESSAGE)) {
              registerResult.errorMessage = jsonErrorObject.getString(MESSAGE);
            }
          }
        }
        // The null check skips recovery when status is absent; a JSONException in the error block
        // also skips it.
        if (registerResult != null && jsonObject.has(RECOVERY)) {
          registerResult.recovery = jsonObject.getString(RECOVERY);
        }
      } catch (JSONException e) {
        // A result created before the exception is still returned partly filled, e.g.
        // {"status":1,"error":"x"} gives status true and no error fields.
        Log.e(CLASSTAG, e.getMessage(), e);
      }
    }
    return registerResult;
  }
}
