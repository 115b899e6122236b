/*
 * Runs a sign-up form in which birth-year and gender spinners are filled locally, while two HTTP
 * loaders fetch the country and security-question lists and set default selections. Ticking the
 * terms box shows a localized HTML terms dialog, and accepting it reveals the next button. Next
 * validates the form, builds a User from the shared selection fields and asks for a username and
 * password; matching passwords start the register loader, which POSTs the form along with a
 * timestamp, token and push id. On success the user is saved, the server's recovery code is shown,
 * and saved medications are deleted before the main view opens. A phone-id-exists error offers
 * forced registration, which deletes medications, finishes their crons and posts again with force
 * set to true.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.alarm.MCronService;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.Country;
import com.pelnodor.model.Medication;
import com.pelnodor.model.Question;
import com.pelnodor.model.User;
import com.pelnodor.model.User.Gender;
import com.pelnodor.parser.CountryJSONParser;
import com.pelnodor.parser.CountryJSONParser.CountryResult;
import com.pelnodor.parser.QuestionJSONParser;
import com.pelnodor.parser.QuestionJSONParser.QuestionsResult;
import com.pelnodor.parser.RegisterJSONParser;
import com.pelnodor.parser.RegisterJSONParser.RegisterResult;
import com.quavilio.commons.db.DBManager.DBDeleteAllCallbacks;
import com.quavilio.commons.db.DBManager.DBSaveCallbacks;
import com.quavilio.commons.gcm.GCMManager;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;
import com.quavilio.cron.CronHandler;
import com.quavilio.cron.model.Cron;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.services.manager.LIResourceManager.LIResourceType;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class RegisterUserView extends LIFragment {

	private static final String CLASSTAG = RegisterUserView.class.getSimpleName();

	/**
	 * Besides identifying loaders, these ids are appended to the loader-dialog tag. For example,
	 * the register loader shows and hides the tag "dialog_" + view name + "0", and the show and
	 * hide calls must build the same string.
	 */
	private static final int LOADER_USER_ID = 0;
	private static final int LOADER_COUNTRIES_ID = 1;
	private static final int LOADER_QUESTIONS_ID = 2;

	/**
	 * URL templates with {DOMAIN} and optionally {LOCALE} placeholders. The getters replace these
	 * in place and store the result back in the field, so the setters must be called before the
	 * loaders are created.
	 */
	private String sourceCountries;
	private String sourceRegister;
	private String sourceQuestion;

	private EditText yearsFieldView;
	private Spinner birthYearFieldView;
	private Spinner genderFieldView;
	private Spinner countryFieldView;
	private Spinner questionFieldView;
	private EditText answerFieldView;
	private CheckBox termsFieldView; 
	
	private Button nextButton;

	private ArrayAdapter<String> adapterQuestionForSpinner;
	private ArrayAdapter<String> adapterCountryForSpinner;

	private List<Country> countries;
	private List<Question> questions;
	/**
	 * Created by the next-button listener, completed with id, name and password by the register
	 * dialog, and read by the register loader. It also feeds getRequestToken.
	 */
	private User user;

	private LIDialogFragment loaderDialog;
	/**
	 * Created in onCreate and closed in onDestroy. It is shared by the UserManager,
	 * MedicationManager and CronHandler instances built in the callbacks.
	 */
	private MSOpenHelper openHelper;

	//Values picked in the form
	private int birthYearSelected;
	/**
	 * countrySelected and questionSelected stay null until the server lists arrive. genderSelected
	 * holds the spinner position, which the next button maps as 0 to male and anything else to
	 * female.
	 */
	private Country countrySelected;
	private int genderSelected;
	private Question questionSelected;

	
	/**
	 * Driven by restartLoader rather than initLoader, so each confirmed register dialog or forced
	 * retry creates a fresh POST instead of reusing a previous result.
	 */
	private LoaderManager.LoaderCallbacks<RegisterResult> registerLoaderCallbacks = new LoaderManager.LoaderCallbacks<RegisterJSONParser.RegisterResult>() {

		@Override
		public Loader<RegisterResult> onCreateLoader(int id, Bundle args) {

			if(getLoaderDialog() != null) {
				getLoaderDialog().showLoader(
						getActivity(),
						"dialog_" + getViewDefinition().getName() + LOADER_USER_ID);
			}

			GCMManager gcmManager = new GCMManager(getActivity());
			// The same timestamp is passed to getRequestToken and sent as "tsp", so the token and
			// timestamp in one request always belong together.
			String tsp = ((MSApplication)getApplication()).getTimeStamp();
			String token = ((MSApplication)getApplication()).getRequestToken(user, tsp);

			boolean force = false;
			
			// The normal path restarts the loader with a null bundle, which sends "false". Only
			// the force-register confirmation passes a bundle with force=true.
			if(args != null && args.containsKey("force")) {
				force = args.getBoolean("force");
			}
			
			String registrationId = gcmManager.getRegistrationId();
			HttpDataLoader<RegisterResult> loader = null;
			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("username", user.getUserName()));
			postParams.add(new BasicNameValuePair("force", force ? "true" : "false"));
			postParams.add(new BasicNameValuePair("phoneid", user.getId()));
			postParams.add(new BasicNameValuePair("password", user.getPassword()));
			postParams.add(new BasicNameValuePair("born_year", Integer.toString(user.getBirth())));
			postParams.add(new BasicNameValuePair("country", user.getCountry().getId()));
			postParams.add(new BasicNameValuePair("gender", user.getGender() == Gender.MALE ? "m" : "f"));
			// Sends the year the condition started, not a count of years: the current calendar
			// year minus the years typed. For example, typing 12 sends the year twelve years
			// before the current one.
			postParams.add(new BasicNameValuePair("ms_year", Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - user.getYearsMS())));
			
			// questionSelected is non-null here because checkFieldsForm rejects the form without
			// it. The answer is read straight from the field when the loader is created; it is not
			// stored on the user.
			postParams.add(new BasicNameValuePair("question_id", Integer.toString(questionSelected.getId())));
			postParams.add(new BasicNameValuePair("answer", answerFieldView.getText().toString()));
			
			postParams.add(new BasicNameValuePair("tsp", tsp));
			postParams.add(new BasicNameValuePair("token", token));
			postParams.add(new BasicNameValuePair("push_id", registrationId));
			postParams.add(new BasicNameValuePair("os", "android"));

			// POST with form parameters to the register URL, whose {DOMAIN} is resolved by
			// getSourceRegister. The response is parsed into a RegisterResult.
			loader = new HttpDataLoader<RegisterResult>(getActivity());
			loader.getHttpDataParams().httpMethod = "POST";
			loader.getHttpDataParams().setParams(postParams);
			loader.setSource(getSourceRegister(), new RegisterJSONParser());

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<RegisterResult> loader, RegisterResult data) {

			String title = null;
			String message = null;
			
			// There are three outcomes: a parsed success, a parsed server error with an error
			// code, or null data when the request itself failed. In the last case the error comes
			// from the loader.
			if(data != null) {
				if(data.status) {
					// The server's recovery code is stored on the user before saving, so dataSaved
					// can show it from the saved object.
					user.setRecovery(data.recovery);
					
					UserManager um = new UserManager(openHelper);
					um.save(user, new DBSaveCallbacks<User>() {
						
						@Override
						public void dataSaved(User object) {
							// Shown only after the save callback fires. Its OK button is the only
							// way forward from a successful registration.
							Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.register_dialog_recovery_title);
							builder.setMessage(getString(R.string.register_dialog_recovery_message));
							
							LayoutInflater inflater = LayoutInflater.from(getActivity());
							View rootView = inflater.inflate(R.layout.dialog_restoration_key, null);
							
							TextView recoveryCode = (TextView) rootView.findViewById(R.id.recovery_label);
							recoveryCode.setText(object.getRecovery());
							builder.setView(rootView);
							
							builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//Remove all saved medications
									MedicationManager mm = new MedicationManager(openHelper);
									mm.deleteAll(new DBDeleteAllCallbacks<Medication>() {
										
										@Override
										public void dataDeleted(List<Medication> objects) {
											// Navigation runs inside the delete callback, so the
											// main view starts only after the delete reports
											// completion, and this fragment's activity is then
											// closed.
											startActivity(LIViewManager.getMainActivityView(getActivity()));
											getActivity().finish();
										}
									});
								}
							});

							Dialog dialog = builder.create();
							dialog.show();
						}
					});
				} else {
					Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
					
					// Only this code gets a specific message. It also adds the force-register
					// button further down; every other server error falls back to the generic
					// message.
					if(data.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
						title = getString(R.string.error_phone_exists_title);
						message = getString(R.string.error_phone_exists_message);
					} else {
						title = getString(R.string.error_unknow_title);
						message = getString(R.string.error_unknow_message);
					}
				}
			} else {
				// With no parsed data, the loader is cast to DataLoader to read its error. Code
				// 1200 selects the connection message, and any other code selects the generic one.
				if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
					title = getString(R.string.error_connection_title);
					message = getString(R.string.error_connection_message);
				} else {
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			}
			
			// The success branch leaves title and message null, so no error dialog appears on
			// success.
			if(title != null && message != null) {
				Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle(title);
				b.setMessage(message);
				b.setPositiveButton(R.string.dialog_ok, null);
				
				// The force option is offered only when data was parsed and carried the
				// phone-id-exists code.
				if(data != null && data.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
					b.setNegativeButton(R.string.dialog_force_register, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A second confirmation dialog guards the forced registration; its
							// cancel button simply dismisses it.
							Builder b = new AlertDialog.Builder(getActivity()); 
							b.setTitle(R.string.dialog_force_register_title);
							b.setMessage(R.string.dialog_force_register_message);
							b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MedicationManager mm = new MedicationManager(openHelper);
									mm.deleteAll(new DBDeleteAllCallbacks<Medication>() {
										
										@Override
										public void dataDeleted(List<Medication> result) {
											
											// Each deleted medication's crons are finished through
											// CronHandler, so no scheduled alarms remain for
											// medications that no longer exist.
											CronHandler cronHandler = new CronHandler(getActivity(), openHelper, MCronService.class);
											for(Medication medication : result) {
												for(Cron cron : medication.getCrons()) {
													cronHandler.finish(cron, null);
												}
											}
											
											Bundle bundle = new Bundle();
											bundle.putBoolean("force", true);
											
											// Reruns onCreateLoader with the same user and the
											// force flag set to true. The outcome returns to this
											// same onLoadFinished.
											getLoaderManager().restartLoader(LOADER_USER_ID, bundle, registerLoaderCallbacks);
										}
									});
								}
							});
							b.setNegativeButton(R.string.dialog_cancel, null);
							
							Dialog forceDialog = b.create();
							forceDialog.show();
						}
					});
				}
				
				Dialog dialog = b.create();
				dialog.show();
			}

			// Reached on every branch, so the loader dialog is hidden whether the request
			// succeeded or failed.
			if(getLoaderDialog() != null) {
				getLoaderDialog().hideLoader(
						getActivity(), 
						"dialog_" + getViewDefinition().getName() + LOADER_USER_ID);
			}
		}

		@Override
		public void onLoaderReset(Loader<RegisterResult> loader) {
		}
		
	};


	/**
	 * Started once by initLoader in onActivityCreated. It fills the country spinner and sets
	 * countrySelected.
	 */
	private LoaderManager.LoaderCallbacks<CountryResult> countriesLoaderCallbacks = new LoaderManager.LoaderCallbacks<CountryResult>() {

		@Override
		public Loader<CountryResult> onCreateLoader(int id, Bundle args) {
			if(getLoaderDialog() != null) {
				getLoaderDialog().showLoader(
						getActivity(), 
						"dialog_" + getViewDefinition().getName() + LOADER_COUNTRIES_ID);
			}

			HttpDataLoader<CountryResult> loader = new HttpDataLoader<CountryResult>(getActivity());
			loader.setSource(getSourceCountries(), new CountryJSONParser());
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<CountryResult> loader, CountryResult data) {

			String title = null;
			String message = null;

			if(data != null) {
				if(data.status) {
					// A null or empty list raises no dialog. The spinner stays empty and
					// countrySelected stays null, so checkFieldsForm later blocks the form.
					if(data.countries != null && !data.countries.isEmpty()) {
						
						countries = data.countries;

						// The default country is matched by id, not name. If no id matches,
						// position stays 0 and the first country is used; if several match, the
						// last one wins.
						final String DEFAULT_COUNTRY = "SPA";
						int position = 0;
						
						for(int i = 0; i < countries.size();i++) {
							Country country = countries.get(i);
							
							if(country.getId().equals(DEFAULT_COUNTRY)) {
								position = i;
							}

							// Names are added in list order, so adapter position i is countries
							// index i, which setSelection(position) relies on.
							adapterCountryForSpinner.add(country.getName());
						}
						
						countryFieldView.setSelection(position);
						// Assigned directly as well, so the field is set without waiting for the
						// spinner's selection listener.
						countrySelected = countries.get(position);
					}
				} else {
					Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			} else {
				if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
					title = getString(R.string.error_connection_title);
					message = getString(R.string.error_connection_message);
				} else {
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			}

			if(title != null && message != null) {
				showErrorDialog(title, message);
			}


			if(getLoaderDialog() != null) {
				getLoaderDialog().hideLoader(
						getActivity(), 
						"dialog_" + getViewDefinition().getName() + LOADER_COUNTRIES_ID);
			}
		}

		@Override
		public void onLoaderReset(Loader<CountryResult> loader) {
		}
	};

	/**
	 * Unlike the countries loader, this one shows and hides no loader dialog. Its errors are
	 * reported through an inline dialog.
	 */
	private LoaderManager.LoaderCallbacks<QuestionsResult> questionsLoaderCallbacks = new LoaderManager.LoaderCallbacks<QuestionsResult>() {

		@Override
		public Loader<QuestionsResult> onCreateLoader(int id, Bundle args) {

			HttpDataLoader<QuestionsResult> loader = new HttpDataLoader<QuestionsResult>(getActivity());
			loader.setSource(getSourceQuestion(), new QuestionJSONParser());
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<QuestionsResult> loader, QuestionsResult data) {

			String title = null;
			String message = null;

			if(data != null) {
				if(data.status) {
					if(data.questions != null && !data.questions.isEmpty()) {
						
						questions = data.questions;

						for(Question question : questions) {
							// The spinner shows question messages. Its listener maps a label back
							// to a Question by comparing messages, so with duplicate messages the
							// last match is chosen.
							adapterQuestionForSpinner.add(question.getMessage());
						}
						
						questionFieldView.setSelection(0);
						// The first question is the default. This keeps questionSelected valid
						// even if the user never touches the spinner.
						questionSelected = questions.get(0);
					}
				} else {
					Log.e(CLASSTAG, data.errorCode + " " + data.errorMessage);
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			} else {
				if(((DataLoader) loader).getErrorMessage().getCode() == 1200) {
					title = getString(R.string.error_connection_title);
					message = getString(R.string.error_connection_message);
				} else {
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			}

			if(title != null && message != null) {
				Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle(title);
				b.setMessage(message);
				b.setPositiveButton(R.string.dialog_ok, null);

				Dialog dialog = b.create();
				dialog.show();
			}
		}

		@Override
		public void onLoaderReset(Loader<QuestionsResult> loader) {
		}
	};

	private OnClickListener onClickNextButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// checkFieldsForm shows its own error dialog, so a failed check just returns here.
			if(checkFieldsForm()) {
				user = new User();
				user.setBirth(birthYearSelected);
				user.setConditions(termsFieldView.isChecked());
				user.setCountry(countrySelected);
				// This parse relies on checkFieldsForm having confirmed that the years field has a
				// value.
				user.setYearsMS(Integer.parseInt(yearsFieldView.getText().toString()));
				user.setGender(genderSelected == 0 ? Gender.MALE : Gender.FEMALE);
				
				showRegisterDialog();
			}
		}
	};
	
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			if(isChecked) {
				// Picks the terms page by device language, for example info_es.html for Spanish.
				// It is read from assets as a string.
				String content = (String) LIResourceManager.getAssets(getActivity(), "info_" + Locale.getDefault().getLanguage() + ".html", LIResourceType.FILE);
				WebView view = new WebView(getActivity());
				view.setBackgroundColor(Color.WHITE);
				// Using the assets folder as the base URL lets relative links and images in the
				// HTML resolve to bundled assets.
				view.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", "");
				
				Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle(R.string.register_label_terms);
				b.setView(view);
				b.setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The next button becomes visible only through this accept button.
						// Unchecking the box does not touch the button.
						nextButton.setVisibility(View.VISIBLE);
					}
				});
				
				Dialog d = b.create();
				d.show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is built only when missing, so a repeated onCreate on the same instance keeps
		// the existing one.
		if(openHelper == null) {
			openHelper = new MSOpenHelper(getActivity());
		}

		initLoaderDialog();
	}
	
	/**
	 * Rebuilt from scratch on every retry. The username is prefilled from user, so on the first
	 * call it shows whatever the new User holds, and on a retry it shows the name typed before.
	 */
	protected void showRegisterDialog() {
		Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.register_dialog_title));
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.dialog_register, null);
		
		final TextView userNameView = (TextView) rootView.findViewById(R.id.username_field);
		final TextView passwordView = (TextView) rootView.findViewById(R.id.password_field);
		final TextView repeatPasswordView = (TextView) rootView.findViewById(R.id.repeat_password_field);
		
		userNameView.setText(user.getUserName());
		
		b.setView(rootView);
		b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Id, name and password are stored before validation. That is what lets a reopened
				// dialog keep the typed username; the password fields come back empty.
				user.setId(Utils.getSecureAndroidId(getActivity()));
				user.setUserName(userNameView.getText().toString());
				user.setPassword(passwordView.getText().toString());
				
				if(Utils.hasValue(userNameView) && 
						Utils.hasValue(passwordView) && 
						Utils.hasValue(repeatPasswordView)){
					
					if(repeatPasswordView.getText().toString().equals(passwordView.getText().toString())) {
						// restartLoader is used so that each confirmation sends a new request,
						// even if a previous register result exists.
						getLoaderManager().restartLoader(LOADER_USER_ID, null, registerLoaderCallbacks);
					} else {
						showErrorDialog(getString(R.string.error_password_title), 
								getString(R.string.error_password_message), 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The error dialog's OK reopens the register dialog, so
										// the user loops here until both passwords match.
										showRegisterDialog();
									}
								});
					}
				} else {
					showErrorDialog(getString(R.string.register_dialog_error_title), 
							getString(R.string.register_dialog_error_message), 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									showRegisterDialog();
								}
							});
				}
			}
		});
		
		Dialog registerDialog = b.create();
		registerDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The superclass inflates the layout returned by getViewLayout. All the findViewById calls
		// below depend on that layout's ids.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		yearsFieldView = (EditText) view.findViewById(R.id.field_years);
		birthYearFieldView = (Spinner) view.findViewById(R.id.field_age);
		genderFieldView = (Spinner) view.findViewById(R.id.field_gender);
		countryFieldView = (Spinner) view.findViewById(R.id.field_country);
		termsFieldView = (CheckBox) view.findViewById(R.id.field_terms); 
		
		nextButton = (Button) view.findViewById(R.id.next_btn);

		questionFieldView = (Spinner) view.findViewById(R.id.field_question);
		answerFieldView = (EditText) view.findViewById(R.id.field_answer);

		nextButton.setOnClickListener(onClickNextButtonListener);
		termsFieldView.setOnCheckedChangeListener(onCheckedChangeListener);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		yearsFieldView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				// Returning true for the Next action consumes it, so the keyboard's Next does not
				// move focus out of the years field.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					handled = true;
				}

				return handled;
			}
		});

		yearsFieldView.setFocusableInTouchMode(true);
		yearsFieldView.requestFocus();

		ArrayAdapter<String> adapterYearForSpinner = new ArrayAdapter<String>(
				getActivity(),
				R.layout.simple_spinner_item);

		adapterYearForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthYearFieldView.setAdapter(adapterYearForSpinner);
		birthYearFieldView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				Adapter adapter = parent.getAdapter();
				String year = (String) adapter.getItem(position);
				// The spinner labels are the year strings added below, so they parse back to the
				// same integer.
				birthYearSelected = Integer.parseInt(year);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		int year = Calendar.getInstance().get(Calendar.YEAR);

		// Lists years from 100 to 19 years before the current year: 82 entries, since the loop
		// stops before year - 18. The last, most recent year is selected by default.
		for(int i = year - 100; i < year - 18; i++) {
			adapterYearForSpinner.add(Integer.toString(i));
		}
		
		birthYearFieldView.setSelection(adapterYearForSpinner.getCount() - 1);

		ArrayAdapter<CharSequence> adapterGenderForSpinner = ArrayAdapter.createFromResource(
				getActivity(),
				R.array.gender_entries,
				R.layout.simple_spinner_item);
		adapterGenderForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderFieldView.setAdapter(adapterGenderForSpinner);
		genderFieldView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				genderSelected = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		adapterCountryForSpinner = new ArrayAdapter<String>(
				getActivity(),
				R.layout.simple_spinner_item);
		adapterCountryForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryFieldView.setAdapter(adapterCountryForSpinner);
		countryFieldView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Before the countries arrive, countries is null and no selection is recorded.
				// After that, the match is by display name.
				Adapter adapter = parent.getAdapter();
				String countryName = (String) adapter.getItem(position);
				
				if(countries != null) {
					for(Country country : countries) {
						if(country.getName().equals(countryName)) {
							countrySelected = country;
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		adapterQuestionForSpinner = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item);
		adapterQuestionForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionFieldView.setAdapter(adapterQuestionForSpinner);
		questionFieldView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				Adapter adapter = parent.getAdapter();
				String questionName = (String) adapter.getItem(position);

				if(questions != null) {
					for(Question question : questions) {
						if(question.getMessage().equals(questionName)) {
							questionSelected = question;
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// initLoader reuses a running or finished loader with the same id, so a configuration
		// change does not refetch the lists.
		getLoaderManager().initLoader(LOADER_COUNTRIES_ID, null, countriesLoaderCallbacks);
		getLoaderManager().initLoader(LOADER_QUESTIONS_ID, null, questionsLoaderCallbacks);
	}
	
	@Override
	public void onPause() {

		// All three tags are hidden, including ones that were never shown, so no loader dialog
		// stays attached while the fragment is paused.
		if(getLoaderDialog() != null) {
			getLoaderDialog().hideLoader(getActivity(), 
					"dialog_" + getViewDefinition().getName() + LOADER_USER_ID);

			getLoaderDialog().hideLoader(getActivity(), 
					"dialog_" + getViewDefinition().getName() + LOADER_COUNTRIES_ID);

			getLoaderDialog().hideLoader(getActivity(), 
					"dialog_" + getViewDefinition().getName() + LOADER_QUESTIONS_ID);
		}

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		
		if(openHelper != null) {
			openHelper.close();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The checks run in sequence and each failure overwrites title and message, so only the last
	 * failing check is reported. For example, an empty years field plus an unchecked box shows the
	 * terms message, and missing server data overrides everything.
	 */
	private boolean checkFieldsForm() {

		String title = null;
		String message = null;

		if(!Utils.hasValue(yearsFieldView)) {
			title = getString(R.string.error_register_years_title);
			message = getString(R.string.error_register_years_message);
		}

		if(!termsFieldView.isChecked()) {
			title = getString(R.string.error_register_terms_title);
			message = getString(R.string.error_register_terms_message);
		}

		if(!Utils.hasValue(answerFieldView)) {
			title = getString(R.string.error_register_answer_title);
			message = getString(R.string.error_register_answer_message);
		}

		// Without the server's countries and questions there is nothing to register with.
		if(countrySelected == null || questionSelected == null) {
			title = getString(R.string.error_connection_title);
			message = getString(R.string.error_connection_message);
		}

		// A non-null title means at least one check failed.
		boolean result = title == null && message == null;

		if(!result) {
			Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(title);
			b.setMessage(message);
			b.setPositiveButton(R.string.dialog_ok, null);

			Dialog dialog = b.create();
			dialog.show();
		}

		return result;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_register_user_view;
	}

	private void showErrorDialog(String title, String message) {
		showErrorDialog(title, message, null);
	}

	private void showErrorDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {

		Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(R.string.dialog_ok, onClickListener);

		Dialog dialog = b.create();
		dialog.show();
	}
	
	/**
	 * replaceAll writes the result back into the field, so after the first call the placeholders
	 * are gone and later calls return the stored URL unchanged. The locale is substituted even
	 * when no domain is set.
	 */
	public String getSourceCountries() {

		if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceCountries)) {
			sourceCountries = sourceCountries.replaceAll("\\{DOMAIN\\}", getSourceDomain());
		}

		if(LIUtils.hasValue(sourceCountries)) {
			sourceCountries = sourceCountries.replaceAll("\\{LOCALE\\}", Locale.getDefault().getLanguage());
		}

		return sourceCountries;
	}

	public void setSourceCountries(String sourceCountries) {
		this.sourceCountries = sourceCountries;
	}
	
	/**
	 * Only {DOMAIN} is replaced here; the register URL gets no locale.
	 */
	public String getSourceRegister() {

		if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceRegister)) {
			sourceRegister = sourceRegister.replaceAll("\\{DOMAIN\\}", getSourceDomain());
		}
		
		return sourceRegister;
	}

	public void setSourceRegister(String sourceRegister) {
		this.sourceRegister = sourceRegister;
	}
	
	/**
	 * This works the same way as getSourceCountries: {DOMAIN} is replaced when a domain is set,
	 * and {LOCALE} is replaced with the device language, both stored back into the field.
	 */
	public String getSourceQuestion() {

		if(LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceQuestion)) {
			sourceQuestion = sourceQuestion.replaceAll("\\{DOMAIN\\}", getSourceDomain());
		}

		if(LIUtils.hasValue(sourceQuestion)) {
			sourceQuestion = sourceQuestion.replaceAll("\\{LOCALE\\}", Locale.getDefault().getLanguage());
		}

		return sourceQuestion;
	}

	public void setSourceQuestion(String sourceQuestion) {
		this.sourceQuestion = sourceQuestion;
	}
	
	private void initLoaderDialog() {
		// Created once per fragment instance in onCreate, before any loader callback asks for it.
		if(loaderDialog == null) {
			loaderDialog = LIDialogFragment.newInstance();
			loaderDialog.setLoadingIndicatorStyle(1);
		}
	}
	
	public LIDialogFragment getLoaderDialog() {
		return loaderDialog;
	}

	@Override
	protected void trackEvent() {
		// Records a "view" event named "NewUser" for this fragment.
		LIAnalyticsManager.getInstance().trackEvent(this, "view", "NewUser");
	}
}
