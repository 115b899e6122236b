/*
 * Walks the user through the steps of a disease test, one screen per step, and sends the answers
 * to the server. onCreateView builds the DiseaseTest for the selected disease, or keeps the one it
 * has, and draws its current step. A step with more than one key value is answered with the seek
 * bar; any other step is answered with the free-text number field. When the activity is created,
 * the answers so far are posted with finished set to 0 by an HttpDataTask whose response is read
 * and dropped. Pressing the button on the last step posts them through the loader with finished
 * set to 1, and the result either opens the next view or shows an alert.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.model.test.DiseaseTest;
import com.pelnodor.model.test.Step;
import com.pelnodor.parser.TestJSONParser;
import com.pelnodor.parser.TestJSONParser.TestResult;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.task.DataTask;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.AlertDialogUtils;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DiseaseWorkflowTestView extends BaseView {
	
	private static final String CLASSTAG = DiseaseWorkflowTestView.class.getSimpleName();
	/** Also forms the suffix of the loader dialog tag. */
	private static final int LOADER_TEST_ID = 0;
	
	private TextView stepView;
	private TextView contentView;
	private Button button;
	private SeekBar seekBar;
	private EditText valueView;
	/**
	 * Built only when null in onCreateView, so a view recreated inside the same fragment instance
	 * resumes at the same step with the same progress.
	 */
	private DiseaseTest diseaseTest;
	/**
	 * URL template used by both requests; getSourceTest writes the {DOMAIN}-substituted form back
	 * into this field.
	 */
	private String sourceTest;
	/**
	 * Created once in onCreate and shown or hidden under the tag "dialog_" + view name +
	 * LOADER_TEST_ID; for example, a view named Test gives "dialog_Test0".
	 */
	private LIDialogFragment loaderDialog;
	private TextView textLeftSeekBar;
	private TextView textRightSeekBar;
	private TextView textLeftCenterSeekBar;
	private TextView textRightCenterSeekBar;
	private TextView textCenterSeekBar;
	/**
	 * A Button used as a label that shows the value matching the thumb position.
	 */
	private Button valueSeekBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here so the dialog already exists before any loader callback or onPause reads
		// it.
		initLoaderDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		stepView = (TextView) view.findViewById(R.id.step_text);
		contentView = (TextView) view.findViewById(R.id.content);
		button = (Button) view.findViewById(R.id.test_btn);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		valueView = (EditText) view.findViewById(R.id.value);
		textLeftSeekBar = (TextView) view.findViewById(R.id.text_leftSeekBar);
		textRightSeekBar = (TextView) view.findViewById(R.id.text_rightSeekBar);
		textLeftCenterSeekBar = (TextView) view.findViewById(R.id.text_leftCenterSeekBar);
		textRightCenterSeekBar = (TextView) view.findViewById(R.id.text_rightCenterSeekBar);
		textCenterSeekBar = (TextView) view.findViewById(R.id.text_centerSeekBar);
		valueSeekBar = (Button) view.findViewById(R.id.value_seekBar);
		
		button.setOnClickListener(onClickButton);
		// Set before the listener is attached, so no callback fires; drawCurrentStep then moves
		// the thumb to the step's own stored progress.
		seekBar.setProgress(50);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d(CLASSTAG, "PROGRESS: " + progress);
				Step step = diseaseTest.getCurrentStep();
				// The two ends, 0 and 100, leave the label and the stored progress untouched, so
				// the step keeps the last in-between progress the bar reported.
				if (step != null && (progress != 100 && progress != 0)) {
					valueSeekBar.setText(step.getValueSelected(progress));
					// Stored on the step so drawCurrentStep can put the thumb and the label back
					// when this step is shown again.
					step.progress = progress;
				}
			}
		});
		
		((MSApplication) getApplication()).applyFontSize(stepView, R.dimen.font_size_type_2);
		((MSApplication) getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);
		((MSApplication) getApplication()).applyFontSize(button, R.dimen.font_size_type_1);
		((MSApplication) getApplication()).applyFontSize(textLeftSeekBar, R.dimen.font_size_type_2);
		((MSApplication) getApplication()).applyFontSize(textRightSeekBar, R.dimen.font_size_type_2);
		((MSApplication) getApplication()).applyFontSize(textLeftCenterSeekBar, R.dimen.font_size_type_2);
		((MSApplication) getApplication()).applyFontSize(textRightCenterSeekBar, R.dimen.font_size_type_2);
		((MSApplication) getApplication()).applyFontSize(textCenterSeekBar, R.dimen.font_size_type_2);
		
		if (diseaseTest == null) {
			diseaseTest = new DiseaseTest(getActivity(), diseaseSelected);
		}
		// Also triggers trackEvent for the first step shown.
		drawCurrentStep();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The token is derived from the user and this exact tsp, and both are sent together, so
		// they must come from the same call.
		String tsp = ((MSApplication) getApplication()).getTimeStamp();
		String token = ((MSApplication) getApplication()).getRequestToken(user, tsp);
		List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
		httpParams.add(new BasicNameValuePair("username", user.getUserName()));
		httpParams.add(new BasicNameValuePair("username", user.getUserName()));
		httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
		// Adds one results[] entry per step, in step order, using each step's current selected
		// value, including steps not reached yet.
		for (Step step : diseaseTest.steps) {
			httpParams.add(new BasicNameValuePair("results[]", Integer.toString(step.getValueSelected())));
		}
		httpParams.add(new BasicNameValuePair("test_code", getDiseaseCode()));
		// 0 marks a partial submission; the loader sends the same answers with 1 once the test is
		// done.
		httpParams.add(new BasicNameValuePair("finished", "0"));
		httpParams.add(new BasicNameValuePair("tsp", tsp));
		httpParams.add(new BasicNameValuePair("token", token));
		httpParams.add(new BasicNameValuePair("os", "android"));
		
		HttpDataTask<Void> task = new HttpDataTask<Void>(getActivity());
		task.setCacheEnabled(false);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpParams = httpParams;
		// The parser only drains the response body and returns null; nothing in this view reads
		// the outcome.
		task.setSource(getSourceTest(), new HttpDataTask.DataTaskParser<Void>() {
			@Override
			public Void onDataParser(DataTask<Void> task, InputStream inputStream, Xml.Encoding encoding) {
				Utils.readInputStream(inputStream, encoding);
				
				return null;
			}
		});
		task.execute();
	}
	
	@Override
	public void onPause() {
		if (getLoaderDialog() != null) {
			// Uses the same tag as onCreateLoader, so a dialog left up by a request still running
			// is dismissed when the fragment pauses.
			getLoaderDialog().hideLoader(this, "dialog_" + getViewDefinition().getName() + LOADER_TEST_ID);
		}
		
		super.onPause();
	}
	
	/**
	 * Back navigation first steps backward through the test; at the first step, or with no test,
	 * it falls back to the activity's own back handling.
	 */
	@Override
	protected void home() {
		if (diseaseTest != null) {
			if (diseaseTest.hasPreviousStep()) {
				diseaseTest.previousStep();
				drawCurrentStep();
			} else {
				getActivity().onBackPressed();
			}
		} else {
			getActivity().onBackPressed();
		}
	}
	
	@Override
	protected void drawTitleView(Bundle savedInstanceState) {
		super.drawTitleView(savedInstanceState);
		
		if (titleViewLabel != null) {
			titleViewLabel.setText(String.format(getString(R.string.test_about_label), getDiseaseName()));
			((MSApplication) getApplication()).applyFontSize(titleViewLabel, R.dimen.font_size_type_4);
		}
	}
	
	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_workflow_test_view;
	}
	
	@Override
	protected void openViewActivity(Intent intent) {
		// setFlags replaces any flags already on the intent, and NO_HISTORY keeps the opened
		// activity out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("diseaseTest", diseaseTest);
		
		super.openViewActivity(intent);
	}
	
	/**
	 * Always sets the description and the button label, then shows either the seek bar group (more
	 * than one key value) or the free-text field (one or no key values), hiding the other group.
	 */
	protected void drawCurrentStep() {
		if (diseaseTest != null) {
			Step step = diseaseTest.getCurrentStep();
			if (step != null) {
				contentView.setText(step.description);
				button.setText(step.labelButton);
				if (step.keyValues.size() > 1) {
					// The counter is 1-based: currentStep 0 of 5 steps shows the step label
					// followed by "1/5".
					stepView.setText(getString(R.string.test_step) + " " + (diseaseTest.currentStep + 1) + "/" + diseaseTest.getNumSteps());
					// Shown again when coming back from a free-text step.
					valueView.setVisibility(View.GONE);
					seekBar.setVisibility(View.VISIBLE);
					valueSeekBar.setVisibility(View.VISIBLE);
					textLeftSeekBar.setVisibility(View.VISIBLE);
					textRightSeekBar.setVisibility(View.VISIBLE);
					textLeftSeekBar.setText(step.getFirstValue());
					textRightSeekBar.setText(step.getLastValue());
					seekBar.setProgress(step.progress);
					valueSeekBar.setText(step.getValueSelected(step.progress));
					
					// With 3 labels, value 1 goes in the single middle label; with 4 labels,
					// values 1 and 2 go in the two inner labels; with any other count only the end
					// labels show.
					if (step.labelsToShow == 3) {
						textLeftCenterSeekBar.setVisibility(View.GONE);
						textRightCenterSeekBar.setVisibility(View.GONE);
						
						textCenterSeekBar.setVisibility(View.VISIBLE);
						textCenterSeekBar.setText(step.getValue(1));
					}
					else if (step.labelsToShow == 4) {
						textLeftCenterSeekBar.setVisibility(View.VISIBLE);
						textLeftCenterSeekBar.setText(step.getValue(1));
						
						textRightCenterSeekBar.setVisibility(View.VISIBLE);
						textRightCenterSeekBar.setText(step.getValue(2));
						
						textCenterSeekBar.setVisibility(View.GONE);
					}
					else {
						textLeftCenterSeekBar.setVisibility(View.GONE);
						textRightCenterSeekBar.setVisibility(View.GONE);
						textCenterSeekBar.setVisibility(View.GONE);
					}
				} else {
					valueView.setVisibility(View.VISIBLE);
					seekBar.setVisibility(View.GONE);
					valueSeekBar.setVisibility(View.GONE);
					
					textLeftSeekBar.setVisibility(View.GONE);
					textRightSeekBar.setVisibility(View.GONE);
					textLeftCenterSeekBar.setVisibility(View.GONE);
					textRightCenterSeekBar.setVisibility(View.GONE);
					textCenterSeekBar.setVisibility(View.GONE);
				}
			}
		}
		// Runs on every call, even when there is no test or no current step.
		trackEvent();
	}
	
	/**
	 * Does nothing without a user. Before the last step it only advances and redraws; on the last
	 * step it checks the typed number, if any, and then starts or restarts the submit loader.
	 */
	private View.OnClickListener onClickButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (user != null) {
				if (diseaseTest.hasNextStep()) {
					diseaseTest.nextStep();
					drawCurrentStep();
				} else {
					// An empty field skips parsing, so the last step is submitted without adding a
					// value.
					if (valueView != null && LIUtils.hasValue(valueView.getText().toString())) {
						int value = 0;
						try {
							// Input such as "4.5" or "abc" shows the error alert and returns
							// before any request starts.
							value = Integer.parseInt(valueView.getText().toString());
						} catch (Exception e) {
							AlertDialogUtils.showAlertDialog(getActivity(),
									R.string.error_value_title,
									R.string.error_value_message, null, new AlertDialogUtils.AlertDialogButton(R.string.dialog_ok, null));
							return;
						}
						// The typed number goes into the current step's keyValues as a key with an
						// empty label, before the loader builds its results.
						diseaseTest.getCurrentStep().keyValues.put(value, "");
					}
					// initLoader on an existing id reuses that loader and its last result instead
					// of posting again, so a repeated submit restarts it to send the current
					// answers.
					Loader<TestResult> loader = getLoaderManager().getLoader(LOADER_TEST_ID);
					if (loader == null) {
						getLoaderManager().initLoader(LOADER_TEST_ID, null, testLoaderCallbacks);
					} else {
						getLoaderManager().restartLoader(LOADER_TEST_ID, null, testLoaderCallbacks);
					}
				}
			}
		}
	};
	
	public void setSourceTest(final String sourceTest) {
		this.sourceTest = sourceTest;
	}
	
	public String getSourceTest() {
		// Replaces only when both the domain and the template are non-empty; because the result is
		// stored back, later calls find no placeholder left to replace.
		if (LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceTest)) {
			sourceTest = sourceTest.replaceAll("\\{DOMAIN\\}", getSourceDomain());
		}
		return sourceTest;
	}
	
	private void initLoaderDialog() {
		// The guard keeps the existing dialog if this runs again on the same instance.
		if (loaderDialog == null) {
			loaderDialog = LIDialogFragment.newInstance();
			loaderDialog.setLoadingIndicatorStyle(1);
		}
	}
	
	public LIDialogFragment getLoaderDialog() {
		return loaderDialog;
	}
	
	public DiseaseTest getDiseaseTest() {
		return diseaseTest;
	}
	
	private LoaderManager.LoaderCallbacks<TestResult> testLoaderCallbacks = new LoaderManager.LoaderCallbacks<TestJSONParser.TestResult>() {
		@Override
		public Loader<TestResult> onCreateLoader(int id, Bundle args) {
			// Disabled for the length of the request and re-enabled only in onLoadFinished, which
			// blocks a second submit while one is in flight.
			button.setEnabled(false);
			
			if (getLoaderDialog() != null) {
				getLoaderDialog().showLoader(getActivity(), "dialog_" + getViewDefinition().getName() + LOADER_TEST_ID);
			}
			
			String tsp = ((MSApplication) getApplication()).getTimeStamp();
			String token = ((MSApplication) getApplication()).getRequestToken(user, tsp);
			List<BasicNameValuePair> httpParams = new ArrayList<BasicNameValuePair>();
			httpParams.add(new BasicNameValuePair("username", user.getUserName()));
			httpParams.add(new BasicNameValuePair("username", user.getUserName()));
			httpParams.add(new BasicNameValuePair("phoneid", user.getId()));
			httpParams.add(new BasicNameValuePair("test_code", getDiseaseCode()));
			for (Step step : diseaseTest.steps) {
				httpParams.add(new BasicNameValuePair("results[]", Integer.toString(step.getValueSelected())));
			}
			httpParams.add(new BasicNameValuePair("finished", "1"));
			httpParams.add(new BasicNameValuePair("tsp", tsp));
			httpParams.add(new BasicNameValuePair("token", token));
			httpParams.add(new BasicNameValuePair("os", "android"));
			
			HttpDataLoader<TestResult> loader = new HttpDataLoader<TestResult>(getActivity());
			loader.getHttpDataParams().httpMethod = "POST";
			loader.getHttpDataParams().httpParams = httpParams;
			// TestJSONParser turns the response into a TestResult; a null result in onLoadFinished
			// means no result was produced.
			loader.setSource(getSourceTest(), new TestJSONParser());
			
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<TestResult> loader, TestResult testResult) {
			String errorTitle = null;
			String errorMessage = null;
			
			if (testResult != null) {
				if (testResult.status) {
					// On success both error strings stay null, so no alert is shown.
					openViewActivity(getViewName());
				} else {
					Log.e(CLASSTAG, testResult.errorCode + " " + testResult.errorMessage);
					// Only PHONE_ID_EXISTS_ERROR gets its own message; every other server error
					// code gets the generic one.
					if (testResult.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
						errorTitle = getString(R.string.error_phone_exists_title);
						errorMessage = getString(R.string.error_phone_exists_message);
					}
					else {
						errorTitle = getString(R.string.error_unknow_title);
						errorMessage = getString(R.string.error_unknow_message);
					}
				}
			} else {
				// With no result, the loader's error code decides the message: 1200 shows the
				// connection error, and any other code shows the generic one.
				if (((DataLoader<?>) loader).getErrorMessage().getCode() == 1200) {
					errorTitle = getString(R.string.error_connection_title);
					errorMessage = getString(R.string.error_connection_message);
				}
				else {
					errorTitle = getString(R.string.error_unknow_title);
					errorMessage = getString(R.string.error_unknow_message);
				}
			}
			
			if (errorTitle != null && errorMessage != null) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(errorTitle);
				alertDialogBuilder.setMessage(errorMessage);
				alertDialogBuilder.setPositiveButton(R.string.dialog_ok, null);
				AlertDialog errorAlertDialog = alertDialogBuilder.create();
				errorAlertDialog.show();
			}
			
			// Hides the dialog and re-enables the button whatever the outcome, so the user can
			// retry after an error.
			if (getLoaderDialog() != null) {
				getLoaderDialog().hideLoader(getActivity(), "dialog_" + getViewDefinition().getName() + LOADER_TEST_ID);
			}
			
			button.setEnabled(true);
		}
		
		@Override
		public void onLoaderReset(Loader<TestResult> loader) { }
	};
	
	@Override
	public String getTrackTitle() {
		// For example, disease name Pain at currentStep 2 of 6 steps gives "Test_Pain_step3/6".
		return "Test_" + getDiseaseName() + "_step" + ((diseaseTest.currentStep + 1) + "/" + diseaseTest.getNumSteps());
	}
	
}
