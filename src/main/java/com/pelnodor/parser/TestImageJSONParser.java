/*
 * Builds a TestImageResult from an image test response: onDataLoaderParser reads the whole stream
 * and passes the text to getTestImageResult, which reads status, link and the nested error object.
 * An empty body gives error code -1, a body without status gives null, and a JSON error is logged.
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

public class TestImageJSONParser implements HttpDataLoader.DataLoaderParser<TestImageJSONParser.TestImageResult> {

  private static final String CLASSTAG = TestImageJSONParser.class.getSimpleName();

  private static final String STATUS = "status";
  private static final String LINK = "link";
  private static final String ERROR = "error";
  private static final String CODE = "code";
  private static final String MESSAGE = "message";

  public static class TestImageResult {
    public boolean status;
    public int errorCode;
    public String errorMessage;
    public String link;
  }

  @Override
  public TestImageResult onDataLoaderParser(Loader<TestImageResult> loader, InputStream is,
      Xml.Encoding encoding) {
    // Loader and encoding are ignored; the stream is read in full first.
    String result = Utils.readInputStream(is);
    return getTestImageResult(result);
  }

  /**
   * Transforms a raw JSON result into a TestImageResult.
   * 
   * @param jsonResult The JSON result.
   * @return The TestImageResult, or null if it could not be parsed.
   */
  public TestImageResult getTestImageResult(String jsonResult) {
    TestImageResult testResult = null;
    // Empty input yields errorCode -1, so callers can tell it from a reply whose error object
    // lacks code, which leaves 0.
    if (!Utils.hasValue(jsonResult)) {
      testResult = new TestImageResult();
      testResult.errorCode = -1;
    } else {
      try {
        JSONObject jsonObject = new JSONObject(jsonResult);
        if (jsonObject.has(STATUS)) {
          testResult = new TestImageResult();
          if (jsonObject.has(STATUS)) {
            // Status 1 means success; any other integer gives false.
            testResult.status = jsonObject.getInt(STATUS) == 1;
          }
          if (jsonObject.has(LINK)) {
            // Link is read before the error object, so it survives a JSONException raised there.
            testResult.link = jsonObject.getString(LINK);
          }
          if (jsonObject.has(ERROR)) {
            JSONObject jsonErrorObject = jsonObject.getJSONObject(ERROR);
            if (jsonErrorObject.has(CODE)) {
              testResult.errorCode = jsonErrorObject.getInt(CODE);
            }
            if (jsonErrorObject.has(MESSAGE)) {
              testResult.errorMessage = jsonErrorObject.getString(MESSAGE);
            }
          }
        }
      } catch (JSONException e) {
        Log.e(CLASSTAG, e.getMessage(), e);
      }
    }
    // Null when status was absent or the text was not a JSON object.
    return testResult;
  }
}
