/*
 * Lets the user tick report categories, choose a date range and ask a server to build a PDF
 * report, then shares the returned link. getResource sets the layout, wires the send and not-send
 * buttons and returns the preferences XML. A send click reads the seven checkboxes into fields. If
 * any is ticked it opens a dialog whose two date fields open date pickers that fill
 * fromDateSelected and toDateSelected. The dialog's send button starts an AsyncTask that posts a
 * form to the URL from getSourcePDF, parses the JSON reply, and either opens a share chooser or
 * sets an error title and message that onPostExecute shows.
 */
package com.pelnodor.activity.preferences;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.parser.PDFJSONParser;
import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.commons.util.NetworkUtils;
import com.quavilio.commons.util.ShareUtils;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The content view and button listeners are set up as a side effect of getResource, which also
 * returns R.xml.reports.
 */
public class MSReports extends MSPreferences {
	
	private static final String CLASSTAG = MSReports.class.getSimpleName();
	
	/**
	 * Each key must name a CheckBoxPreference in the preferences XML, since every lookup below is
	 * cast to that type.
	 */
	private static final String PREFS_REPORT_SPASTICITY = "pref_report_spasticity";
	private static final String PREFS_REPORT_PAIN = "pref_report_pain";
	private static final String PREFS_REPORT_SLEEP = "pref_report_sleep";
	private static final String PREFS_REPORT_BLADDER = "pref_report_bladder";
	private static final String PREFS_REPORT_SPASMS = "pref_report_spasms";
	private static final String PREFS_REPORT_WALKING = "pref_report_walking";
	private static final String PREFS_REPORT_SUPPORT = "pref_report_support";
	
	/**
	 * Set as view tags on the two date fields so one shared touch listener can tell which date it
	 * is setting.
	 */
	private static final String TAG_FROM = "from";
	private static final String TAG_TO = "to";
	
	private View sendButton;
	/**
	 * These preference fields are assigned on each send click and read again later by the
	 * background task, so the task checks the same checkbox objects.
	 */
	private Preference spasticityPreference;
	private Preference painPreference;
	private Preference sleepPreference;
	private Preference bladderPreference;
	private Preference spasmsPreference;
	private Preference walkingPreference;
	private Preference supportPreference;
	
	private View notSendButton;
	
	/**
	 * Each date is null until picked. Nothing in this class clears it, so a date picked in an
	 * earlier dialog still counts in a later one.
	 */
	private Date fromDateSelected;
	private Date toDateSelected;
	
	@Override
	protected int getResource() {
		setContentView(R.layout.ms_reports);
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPlaying();
				// The lookups run again on every click rather than once at setup.
				spasticityPreference = getPreferenceManager().findPreference(PREFS_REPORT_SPASTICITY);
				painPreference = getPreferenceManager().findPreference(PREFS_REPORT_PAIN);
				sleepPreference = getPreferenceManager().findPreference(PREFS_REPORT_SLEEP);
				bladderPreference = getPreferenceManager().findPreference(PREFS_REPORT_BLADDER);
				spasmsPreference = getPreferenceManager().findPreference(PREFS_REPORT_SPASMS);
				walkingPreference = getPreferenceManager().findPreference(PREFS_REPORT_WALKING);
				supportPreference = getPreferenceManager().findPreference(PREFS_REPORT_SUPPORT);
				
				// Becomes true if at least one of the seven checkboxes is ticked; which ones and
				// in what order does not matter.
				boolean canShowDatePicker = false;
				
				if (((CheckBoxPreference) spasticityPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) painPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) sleepPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) bladderPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) spasmsPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) walkingPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (((CheckBoxPreference) supportPreference).isChecked()) {
					canShowDatePicker = true;
				}
				
				if (canShowDatePicker) {
					// One listener serves both date fields. It acts only on ACTION_UP, and
					// returning true consumes every touch event, so the field gets no default
					// touch handling and focus is requested by hand.
					View.OnTouchListener onTouchListener = new View.OnTouchListener() {
						@Override
						public boolean onTouch(final View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								v.requestFocus();
								
								DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
										// DatePicker's monthOfYear is zero-based like
										// GregorianCalendar's month, so it passes through
										// unchanged; picking March gives 2, and the time is
										// midnight in the default zone.
										GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);
										Date dateSelected = gc.getTime();
										// The tag set on the touched field decides which of the
										// two stored dates is replaced.
										if (((String) v.getTag()).equals(TAG_FROM)) {
											fromDateSelected = dateSelected;
										} else {
											toDateSelected = dateSelected;
										}
										
										((EditText) v).setText(LIUtils.stringFromDate(dateSelected, new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));
									}
								};
								// The picker always opens on today's date, not on a date chosen
								// before.
								DatePickerDialog datePickerDialog = new DatePickerDialog(MSReports.this, dateSetListener, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
								if (datePickerDialog != null) {
									if (((String) v.getTag()).equals(TAG_FROM)) {
										datePickerDialog.setTitle(R.string.dialog_date_from_range);
									} else {
										datePickerDialog.setTitle(R.string.dialog_date_to_range);
									}
									
									datePickerDialog.show();
								}
							}
							
							return true;
						}
					};
					
					// A fresh dialog view is inflated on every send click, but the stored dates
					// persist, so the request can use dates picked in an earlier dialog.
					View view = getLayoutInflater().inflate(R.layout.dialog_report, null);
					View fromView = view.findViewById(R.id.from_editText);
					View toView = view.findViewById(R.id.to_editText);
					
					fromView.setTag(TAG_FROM);
					toView.setTag(TAG_TO);
					
					fromView.setOnTouchListener(onTouchListener);
					toView.setOnTouchListener(onTouchListener);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MSReports.this);
					builder.setTitle(R.string.dialog_date_range);
					builder.setView(view);
					builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							startPlaying();
							
							// The three checks below cover the missing-date cases and only show a
							// toast. The button has already closed the dialog, so the user must
							// press send again.
							if (fromDateSelected == null && toDateSelected != null) {
								Toast.makeText(MSReports.this, R.string.dialog_date_from_range, Toast.LENGTH_LONG).show();
							}
							
							if (toDateSelected == null && fromDateSelected != null) {
								Toast.makeText(MSReports.this, R.string.dialog_date_to_range, Toast.LENGTH_LONG).show();
							}
							
							if (fromDateSelected == null && toDateSelected == null) {
								Toast.makeText(MSReports.this, R.string.dialog_date_range, Toast.LENGTH_LONG).show();
							}
							
							// The request starts only when both dates are set.
							if (fromDateSelected != null && toDateSelected != null) {
								new AsyncTask<Void, Void, Void>() {
									
									// Written in doInBackground and read in onPostExecute;
									// AsyncTask makes the background writes visible on the main
									// thread.
									String title = null;
									String message = null;
									
									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										
										// Both stay null on success and on a malformed link, so
										// those cases show no dialog.
										if (title != null && message != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(MSReports.this);
											builder.setTitle(title);
											builder.setMessage(message);
											builder.setPositiveButton(R.string.dialog_ok, null);
											
											AlertDialog alertDialog = builder.create();
											alertDialog.show();
										}
									}
									
									@Override
									protected Void doInBackground(Void... args) {
										try {
											// With no user, nothing is sent and the unknown-error
											// dialog is shown.
											if (user == null) {
												title = getString(R.string.error_unknow_title);
												message = getString(R.string.error_unknow_message);
											} else {
												if (NetworkUtils.isNetworkAvailable(MSReports.this)) {
													HttpClient httpClient = new DefaultHttpClient();

													HttpUriRequest request = new HttpPost(getSourcePDF());
													
													// The token is built from the same timestamp that is
													// sent as tsp, so both must come from this one call.
													String ts = ((MSApplication) getApplication()).getTimeStamp();
													String token = ((MSApplication) getApplication()).getRequestToken(user, ts);

													String dateFrom = "";
													String dateTo = "";
													// Always true here because of the check before the
													// task started; both dates go out as yyyy-MM-dd
													// text.
													if (fromDateSelected != null && toDateSelected != null) {
														dateFrom = DateFormatUtils.dateToString(fromDateSelected, "yyyy-MM-dd");
														dateTo = DateFormatUtils.dateToString(toDateSelected, "yyyy-MM-dd");
													}

													List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
													postParams.add(new BasicNameValuePair("username", user.getUserName()));
													postParams.add(new BasicNameValuePair("phoneid", user.getId()));
													postParams.add(new BasicNameValuePair("lang", ((MSApplication) getApplication()).getLocale().getLanguage()));

													// Each ticked box adds another entry under the same
													// name test_codes[], so ticking pain and sleep sends
													// two test_codes[] entries, one per disease code.
													if (((CheckBoxPreference) spasticityPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.SPASTICITY)));
													}

													if (((CheckBoxPreference) painPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.PAIN)));
													}

													if (((CheckBoxPreference) sleepPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.SLEEP)));
													}

													if (((CheckBoxPreference) bladderPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.BLADDER)));
													}

													if (((CheckBoxPreference) spasmsPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.SPASMS)));
													}

													if (((CheckBoxPreference) walkingPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.WALKING)));
													}

													if (((CheckBoxPreference) supportPreference).isChecked()) {
														postParams.add(new BasicNameValuePair("test_codes[]", ((MSApplication) getApplication()).getDiseaseCode(MSApplication.SUPPORT)));
													}

													postParams.add(new BasicNameValuePair("date_from", dateFrom));
													postParams.add(new BasicNameValuePair("date_to", dateTo));
													postParams.add(new BasicNameValuePair("tsp", ts));
													postParams.add(new BasicNameValuePair("token", token));
													postParams.add(new BasicNameValuePair("os", "android"));
													((HttpPost) request).setEntity(new UrlEncodedFormEntity(postParams));
													// The whole response body is read into one string
													// before parsing.
													String result = Utils.readInputStream(httpClient.execute(request).getEntity().getContent());
													Log.d(CLASSTAG, "pdfResult: " + result);

													PDFJSONParser parser = new PDFJSONParser();
													// A null parse result is treated like an unknown
													// error.
													PDFJSONParser.PDFResult pdfResult = parser.getPDFResult(result);
													if (pdfResult != null) {
														if (pdfResult.status) {
															URL url = null;
															try {
																url = new URL(pdfResult.link);
															} catch (MalformedURLException e) {
																Log.e(CLASSTAG, e.getMessage(), e);
															}
															
															if (url != null) {
																ShareUtils.ShareContainer sc = new ShareUtils.ShareContainer();
																sc.subject = getString(R.string.report_subject_email);
																// The message text is followed by ": " and the link.
																sc.text = getString(R.string.report_message_email).concat(": " + url.toString());
																ShareUtils.share(MSReports.this, getString(R.string.share), sc);
															}
														} else {
															Log.e(CLASSTAG, pdfResult.errorCode + " " + pdfResult.errorMessage);
															// Two known error codes get their own messages, and
															// any other code falls back to the unknown error.
															if (pdfResult.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
																title = getString(R.string.error_phone_exists_title);
																message = getString(R.string.error_phone_exists_message);
															} else if (pdfResult.errorCode == MSApplication.NO_DATA_ERROR) {
																title = getString(R.string.error_no_data_title);
																message = getString(R.string.error_no_data_message);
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
							}
						}
					});
					
					// Cancelling only calls startPlaying; the stored dates are kept for the next
					// dialog.
					builder.setNegativeButton(R.string.not_send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startPlaying();
						}
					});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MSReports.this);
					builder.setTitle(R.string.dialog_report);
					builder.setMessage(R.string.dialog_report_select_disease_msg);
					
					AlertDialog alertDialog = builder.create();
					// With no category ticked, the dialog explains that one must be selected and
					// offers only an OK button.
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startPlaying();
						}
					});
					alertDialog.show();
				}
			}
		});
		
		notSendButton = findViewById(R.id.not_send_btn);
		// Leaves the screen through onBackPressed without sending anything.
		notSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPlaying();
				onBackPressed();
			}
		});
		
		return R.xml.reports;
	}
	
	// Builds the report endpoint by filling the {DOMAIN} placeholder with the service host
	private String getSourcePDF() {
		String sourcePDF = MSApplication.REPORT_SEND_URL;
		
		// replaceAll treats its first argument as a regex, so the braces are escaped. DOMAIN is a
		// replacement string, so a $ or backslash in it would be read specially. For example,
		// "{DOMAIN}/pdf" with DOMAIN "abc" becomes "abc/pdf". When hasValue rejects either value,
		// the constant is returned unchanged.
		if (LIUtils.hasValue(MSApplication.DOMAIN) && LIUtils.hasValue(sourcePDF)) {
			sourcePDF = sourcePDF.replaceAll("\\{DOMAIN\\}", MSApplication.DOMAIN);
		}
		
		return sourcePDF;
	}
	
}
