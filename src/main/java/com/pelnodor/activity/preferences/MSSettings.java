/*
 * Builds the app's settings screen on top of MSPreferences and attaches a listener to each
 * preference it finds by key. The listeners share state with the base class: the current user, the
 * openHelper used for the local user table, and the restart flag. Profile editing checks the
 * dialog fields, posts the new credentials on a background task, and saves the user locally only
 * when the server reports success. Logout deletes the stored user. Language and font changes only
 * set restart. restartActivity reports the device's language, id and push id to the server before
 * the base restart runs.
 */
package com.pelnodor.activity.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.pelnodor.parser.UpdateJSONParser;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.NetworkUtils;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.LIApplication;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MSSettings extends MSPreferences {
	/**
	 * Tag for every Log call in this class, including the background profile update.
	 */
	private static final String CLASSTAG = MSSettings.class.getSimpleName();

	// id referents als items del preferencies definits al R
	private static final String PREFS_PROFILE = "button_profile";
	/**
	 * These keys must match the keys in R.xml.settings, or findPreference returns null and that
	 * preference gets no listener.
	 */
	private static final String PREFS_FONT_SIZE = "pref_font_size";	
	private static final String PREFS_AUDIO = "pref_audio";	
	private static final String PREFS_RESTORE_KEY = "button_restorekey";	
	private static final String PREFS_LOGOUT = "button_logout";	
	
	@Override
	protected int getResource() {
		return R.xml.settings;
	}
	
	@Override
	protected void restartActivity() {
		// The push registration id lives in a private preferences file named after the package,
		// not in the default preferences. If none was ever stored it stays null and is sent as is.
		SharedPreferences prefs = getSharedPreferences(Utils.getPackageName(this), Context.MODE_PRIVATE);		
		String regId = prefs.getString("registration_id", null);
		List<BasicNameValuePair> nameValuesPairs = new ArrayList<BasicNameValuePair>();
		nameValuesPairs.add(new BasicNameValuePair("lang", ((MSApplication)getApplication()).getLocale().getLanguage()));
		nameValuesPairs.add(new BasicNameValuePair("phoneid", Utils.getSecureAndroidId(this)));
		nameValuesPairs.add(new BasicNameValuePair("push_id", regId));
		nameValuesPairs.add(new BasicNameValuePair("os", "android"));
		// The device update is fire-and-forget: there is no result type, caching is off, and the
		// base restart on the last line runs at once without waiting for this POST to finish.
		HttpDataTask<Void> updateTask = new HttpDataTask<Void>(this);
		updateTask.getHttpDataParams().httpMethod = "POST";
		updateTask.getHttpDataParams().httpParams = nameValuesPairs;
		updateTask.setCacheEnabled(false);
		updateTask.setSource(MSApplication.SET_DEVICE, null);
		updateTask.execute();
		super.restartActivity();
	}	
	
	/**
	 * Runs the base setup first, then attaches this screen's listeners. Each helper skips its work
	 * silently when its key is missing from the loaded XML.
	 */
	@Override
	protected void preferences() {
		super.preferences();
		fontSizePreferences();
		languagePreferences();				
 		profilePreferences();
 		restorekeyPreferences();
 		logoutPreferences();
	}

	private void logoutPreferences() {
		Preference preference = getPreferenceManager().findPreference(PREFS_LOGOUT);	
		if (preference != null) {			
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The screen is left only from the delete callback, so onBackPressed runs
					// after the user row is deleted and with restart already set. Returning false
					// keeps the preference's default click handling.
					UserManager um = new UserManager(openHelper);					
					um.delete(user, new DBManager.DBDeleteCallbacks<User>() {	
						@Override
						public void dataDeleted(User entity) {
							restart = true;
							onBackPressed();
						}
					});
					return false;
				}
			});
		}	
		
	}

	private void profilePreferences() {		
		Preference preference = getPreferenceManager().findPreference(PREFS_PROFILE);	
		if (preference != null) {			
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {	
					
					// With no loaded user the click does nothing, because the dialog needs the
					// current user name to prefill the field and to identify the account.
					if (user != null) {	
						AlertDialog.Builder builder = new AlertDialog.Builder(MSSettings.this);				
						builder.setTitle(R.string.edit_profile);

						LayoutInflater inflater = LayoutInflater.from(MSSettings.this);
						final View layout = inflater.inflate(R.layout.dialog_profile, null);
						final TextView userNameView = (TextView)layout.findViewById(R.id.username_field);
						final TextView passwordView = (TextView)layout.findViewById(R.id.password_field);
						final TextView repeatPasswordView = (TextView)layout.findViewById(R.id.repeat_password_field);
						userNameView.setText(user.getUserName());
						builder.setView(layout);
						
						builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// If any field is empty, the dialog closes with no request and no
								// message.
								if (!Utils.hasValue(userNameView)
									|| !Utils.hasValue(passwordView)
									|| !Utils.hasValue(repeatPasswordView)) {
									// Formulari incomplet: no es fa res
								} else if (repeatPasswordView.getText().toString().equals(passwordView.getText().toString())) {
									// Reached only when the two password fields are equal. The
									// network call runs off the UI thread, and its outcome goes
									// back through the title and message fields.
									new AsyncTask<Void, Void, Void>(){
										
										// doInBackground writes these and onPostExecute reads them
										// on the UI thread. Both left null means success. Every
										// failure path sets both, so the check in onPostExecute
										// never sees just one of them set.
										String title = null;
										String message = null;
										
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											
											// For example, with no network both fields hold the
											// connection strings and the error dialog shows. After
											// a successful update both stay null and the success
											// dialog shows instead.
											if (title != null && message != null) {
												// Show error dialog
												AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MSSettings.this);				
												dialogBuilder.setTitle(title);
												dialogBuilder.setMessage(message);
												dialogBuilder.setPositiveButton(R.string.dialog_ok, null);
												AlertDialog alertDialog = dialogBuilder.create();
												alertDialog.show();
											} else {
												AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MSSettings.this);				
												dialogBuilder.setTitle(R.string.update_dialog_title);
												dialogBuilder.setMessage(getString(R.string.update_dialog_message));
												dialogBuilder.setPositiveButton(R.string.dialog_ok, null);
												AlertDialog alertDialog = dialogBuilder.create();
												alertDialog.show();
											}
										}
										
										@Override
										protected Void doInBackground(Void... arg0) {
											try {
												// Without a network no request is made, and the
												// connection error is reported.
												if (NetworkUtils.isNetworkAvailable(MSSettings.this)) {

													HttpClient httpClient = new DefaultHttpClient();
													HttpUriRequest httpUpdateUserRequest = new HttpPost(getSourceUpdateUser());
													
													String tsp = ((MSApplication)getApplication()).getTimeStamp();
													// The timestamp and the token built from the user
													// and that timestamp are sent together, so both must
													// come from this single getTimeStamp call.
													String token = ((MSApplication)getApplication()).getRequestToken(user, tsp);

													List<NameValuePair> updateUserPair = new ArrayList<NameValuePair>();
													// The account is identified by its current name and
													// id, sent as phoneid. The new name and password are
													// read from the dialog views.
													updateUserPair.add(new BasicNameValuePair("username", user.getUserName()));
													updateUserPair.add(new BasicNameValuePair("phoneid", user.getId()));
													updateUserPair.add(new BasicNameValuePair("newUserName", userNameView.getText().toString()));
													updateUserPair.add(new BasicNameValuePair("newPassword", passwordView.getText().toString()));
													updateUserPair.add(new BasicNameValuePair("tsp", tsp));
													updateUserPair.add(new BasicNameValuePair("token", token));
																								
													((HttpPost)httpUpdateUserRequest).setEntity(new UrlEncodedFormEntity(updateUserPair));
													HttpResponse httpUserResponse = httpClient.execute(httpUpdateUserRequest);
													HttpEntity httpUserEntity = httpUserResponse.getEntity();
													// The whole response body is read into a string
													// before parsing. A null parse result takes the
													// unknown-error branch below.
													String updateResult = Utils.readInputStream(httpUserEntity.getContent());
													Log.d(CLASSTAG, "updateResult: " + updateResult);
													
													UpdateJSONParser parser = new UpdateJSONParser();
													UpdateJSONParser.UpdateResult result = parser.getUpdateResult(updateResult);
													
													if (result != null) {
														
														// Only on a success status is the in-memory user
														// changed and saved. The save callback then replaces
														// the field with the entity it returns.
														if (result.status) {
															user.setUserName(userNameView.getText().toString());
															user.setPassword(passwordView.getText().toString());
														
															UserManager um = new UserManager(openHelper);
															um.save(user, new DBManager.DBSaveCallbacks<User>() {
																
																@Override
																public void dataSaved(User entity) {
																	user = entity;
																}
															});
														} else {
															Log.e(CLASSTAG, result.errorCode + " " + result.errorMessage);
				
															// The phone-exists code gets its own message, and
															// every other server error code gets the
															// unknown-error pair.
															if (result.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
																// Phone exists
																title = getString(R.string.error_phone_exists_title);
																message = getString(R.string.error_phone_exists_message);
															} else {
																title = getString(R.string.error_unknow_title);
																message = getString(R.string.error_unknow_message);
															}	
														}
													} else {
														title = getString(R.string.error_unknow_title);
														message = getString(R.string.error_unknow_message);
													}									
												} else {
													title = getString(R.string.error_connection_title);
													message = getString(R.string.error_connection_message);
												}
											} catch (UnsupportedEncodingException e) {
												Log.e(CLASSTAG, e.getMessage(), e);
												title = getString(R.string.error_unknow_title);
												message = getString(R.string.error_unknow_message);
											} catch (ClientProtocolException e) {
												Log.e(CLASSTAG, e.getMessage(), e);
												title = getString(R.string.error_connection_title);
												message = getString(R.string.error_connection_message);
											} catch (IOException e) {
												Log.e(CLASSTAG, e.getMessage(), e);
												title = getString(R.string.error_connection_title);
												message = getString(R.string.error_connection_message);
											}	
											
											return null;										
										}										
									}.execute();		
								} else {	
									// Shown when the two passwords differ. The edit dialog has
									// already closed, so the user has to reopen it to try again.
									AlertDialog.Builder builder = new AlertDialog.Builder(MSSettings.this);				
									builder.setTitle(R.string.error_password_title);
									builder.setMessage(R.string.error_password_message);
									builder.setPositiveButton(R.string.dialog_ok, null);
									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();	
						
						LIAnalyticsManager.getInstance().getAnalyticsHandler().trackEvent("view", "EditLoginView", null, null);
					}										
					
					return false;
				}
			});
		}			
	}		

	@Override
	protected void languagePreferences() {
		Preference lanPref = getPreferenceManager().findPreference("locale_preference");
		if (lanPref != null) {
			// The summary shows the application locale's language code, such as "en", not a
			// display name.
			lanPref.setSummary(((LIApplication)getApplication()).getLocale().getLanguage());
			lanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {					
					String value = (String)newValue;
					Locale language = new Locale(value);
					
					// Only a language that differs from the current application locale is applied.
					// Picking the current one, for example "en" while "en" is active, just clears
					// restart.
					if (language != null && !((LIApplication)getApplication()).getLocale().getLanguage().equals(language.getLanguage())) {
						// The new locale goes to the JVM default, the base context resources, the
						// application object and the saved language. setResult(RESULT_OK) then
						// tells the caller that something changed.
						Locale.setDefault(language);
						Configuration conf = new Configuration();
						conf.locale = language;
						getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());				
						((LIApplication)getApplication()).setLocale(language);
						setLanguage(MSSettings.this, language.getLanguage());
						setResult(RESULT_OK);	

						preference.setSummary(value);
						
						restart = true;
						LIAnalyticsManager.getInstance().getAnalyticsHandler().trackEvent("event_language", language.getLanguage(), null, null);
					} else {
						restart = false;				
					}
					
					// Returning true in both branches lets the preference store the selected
					// value.
					return true;
				}
			});
		}		
	}
	
	private void restorekeyPreferences() {
		Preference restorePreference = getPreferenceManager().findPreference(PREFS_RESTORE_KEY);
		
		if (restorePreference != null) {
			restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog shows the user's recovery value read-only and only closes. It
					// needs a loaded user.
					if (user != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MSSettings.this);				
						builder.setTitle(R.string.register_dialog_recovery_title);
						builder.setMessage(getString(R.string.register_dialog_recovery_message));

						LayoutInflater inflater = LayoutInflater.from(MSSettings.this);
						View layout = inflater.inflate(R.layout.dialog_restoration_key, null);
						TextView recoveryLabel = (TextView)layout.findViewById(R.id.recovery_label);
						recoveryLabel.setText(user.getRecovery());
						
						builder.setView(layout);
						
						builder.setPositiveButton(R.string.dialog_ok, null);

						AlertDialog alert = builder.create();
						alert.show();													
					}
					return false;
				}
			});
		}		
	}	
	
	private void fontSizePreferences() {
		Preference fontPreference = getPreferenceManager().findPreference(PREFS_FONT_SIZE);
		if (fontPreference != null) {		
			int value = getFontSize(this);
			
			// The stored values -1, 0 and 1 map to small, normal and large. Any other value leaves
			// the XML summary unchanged.
			if (value == 0) {
				fontPreference.setSummary(getString(R.string.normal));
			} else if (value == -1) {
				fontPreference.setSummary(getString(R.string.small));
			} else if (value == 1) {
				fontPreference.setSummary(getString(R.string.large));
			}
			
			fontPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String value = (String)newValue;
					
					// A value that cannot be parsed counts as 0 and shows "normal". restart is set
					// on every change, even when the same size is picked again.
					int size = 0;
					try {
						size = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
					}					
					
					if (size == 0) {
						preference.setSummary(getString(R.string.normal));
					} else if (size == -1) {
						preference.setSummary(getString(R.string.small));
					} else if (size == 1) {
						preference.setSummary(getString(R.string.large));
					}

					restart = true;					
					return true;
				}
			});
		}		
	}
	
	/**
	 * Reads the size from the default shared preferences, where it is stored as a string, falling
	 * back to R.string.pref_font_size_default when unset. For example, "1" returns 1, and a value
	 * that cannot be parsed returns 0.
	 */
	public static int getFontSize(Context context) {
		int size = 0;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			size = Integer.parseInt(preferences.getString(PREFS_FONT_SIZE, context.getString(R.string.pref_font_size_default)));
		} catch (NumberFormatException nfe) {
		}
		
		return size;
	}	
	
	public static boolean isAudioEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Audio counts as enabled until the preference has been saved as false.
		return preferences.getBoolean(PREFS_AUDIO, true);
	}
	
	/**
	 * Construeix la URL del servei d'actualització d'usuari, reemplaçant el DOMAIN
	 * pel domini del servidor.
	 */
	private String getSourceUpdateUser() {
		String sourceUpdateUser = MSApplication.UPDATE_USER_URL;
		
		// The {DOMAIN} placeholder is replaced only when both DOMAIN and the URL have a value.
		// Otherwise the URL is returned with the placeholder still in it. The braces are escaped
		// because replaceAll takes a regular expression.
		if (LIUtils.hasValue(MSApplication.DOMAIN)) {
			if (LIUtils.hasValue(sourceUpdateUser)) {
				sourceUpdateUser = sourceUpdateUser.replaceAll("\\{DOMAIN\\}", MSApplication.DOMAIN);
			}
		}
	
		return sourceUpdateUser;	
	}			
}
