/*
 * Builds a TestResult from a test response: onDataLoaderParser reads the whole stream and hands
 * the text to getTestResult, which reads status, total and the nested error object. An empty body
 * gives error code -1, a body without status gives null, and a JSON error is logged.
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

public class TestJSONParser implements HttpDataLoader.DataLoaderParser<TestJSONParser.TestResult> {

  private static final String CLASSTAG = TestJSONParser.class.getSimpleName();

  private static final String STATUS = "status";
  private static final String TOTAL = "total";
  private static final String ERROR = "error";
  private static final String CODE = "code";
  private static final String MESSAGE = "message";

  public static class TestResult {
    public boolean status;
    public int total;
    public int errorCode;
    public String errorMessage;
  }

  @Override
  public TestResult onDataLoaderParser(Loader<TestResult> loader, InputStream is, Xml.Encoding encoding) {
    // Loader and encoding are ignored.
    String result = Utils.readInputStream(is);
    return getTestResult(result);
  }

  /**
   * Transforms a raw JSON result into a TestResult.
   * 
   * @param jsonResult The JSON result.
   * @return The TestResult, or null if it could not be parsed.
   */
  public TestResult getTestResult(String jsonResult) {
    TestResult testResult = null;
    if (!Utils.hasValue(jsonResult)) {
      testResult = new TestResult();
      // The -1 marks an empty response; a parsed reply without an error code keeps 0.
      testResult.errorCode = -1;
    } else {
      try {
        JSONObject jsonObject = new JSONObject(jsonResult);
        if (jsonObject.has(STATUS)) {
          testResult = new TestResult();
          if (jsonObject.has(STATUS)) {
            testResult.status = jsonObject.getInt(STATUS) == 1;
          }
          if (jsonObject.has(TOTAL)) {
            // Total stays 0 when absent, so 0 can mean either a zero count or no count.
            testResult.total = jsonObject.getInt(TOTAL);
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
        // A result already created keeps the fields set before the failure, e.g. status and total
        // survive a non-object error value.
        Log.e(CLASSTAG, e.getMessage(), e);
      }
    }
    return testResult;
  }
}
