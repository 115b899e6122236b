/*
 * Turns a response body into a QuestionsResult with a status flag and a list of Question objects
 * built from each entry's id and label. onDataLoaderParser reads the stream into a string for
 * getQuestionsResult. A body that Utils.hasValue rejects gives errorCode -1. A body without a
 * status key gives null. A JSONException thrown after status is found returns the partly filled
 * result.
 */
package com.pelnodor.parser;

import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;

import com.pelnodor.model.Question;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON
 *
 */
public class QuestionJSONParser implements HttpDataLoader.DataLoaderParser<QuestionJSONParser.QuestionsResult> {
    private final static String CLASSTAG = QuestionJSONParser.class.getSimpleName();

    private static final String STATUS = "status";
    private static final String LABEL = "label";
    private static final String QUESTIONS = "questions";
    private static final String ID = "id";

    @Override
    public QuestionsResult onDataLoaderParser(Loader<QuestionsResult> loader, InputStream is, Xml.Encoding encoding) {
        String result = com.quavilio.commons.util.Utils.readInputStream(is);
        return getQuestionsResult(result);
    }

    public QuestionsResult getQuestionsResult(String jsonResult) {
        QuestionsResult result = null;
        if (!Utils.hasValue(jsonResult)) {
            result = new QuestionsResult();
            result.errorCode = -1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                if (jsonObject.has(STATUS)) {
                    // Required, otherwise json data is wrong
                    result = new QuestionsResult();

                    // Only a status of exactly 1 counts as true.
                    if (jsonObject.has(STATUS))
                        result.status = jsonObject.getInt(STATUS) == 1;

                    // The list is created whenever the key is present, so an empty array gives an
                    // empty list and a missing key leaves questions null.
                    if (jsonObject.has(QUESTIONS)) {
                        result.questions = new ArrayList<Question>();

                        JSONArray jsonQuestionsObject = jsonObject.getJSONArray(QUESTIONS);
                        if (jsonQuestionsObject != null) {
                            if (jsonQuestionsObject.length() > 0) {
                                for (int i = 0; i < jsonQuestionsObject.length(); i++) {
                                    // Null entries are skipped. Any other entry needs an integer
                                    // id and a string label, and a missing one throws
                                    // JSONException, keeping only the questions added before it.
                                    if (!jsonQuestionsObject.isNull(i)) {
                                        JSONObject jsonQuestionObject = jsonQuestionsObject.getJSONObject(i);
                                        if (jsonQuestionObject != null) {
                                            Question question = new Question(jsonQuestionObject.getInt(ID), jsonQuestionObject.getString(LABEL));

                                            result.questions.add(question);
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

    /**
     * This parser sets errorCode only in the empty-body case, to -1, and never sets errorMessage.
     */
    public static class QuestionsResult {
        public int errorCode;
        public String errorMessage;

        public boolean status;
        public List<Question> questions;
    }
}
