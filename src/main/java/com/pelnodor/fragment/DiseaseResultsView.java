/*
 * Lets the user choose a date range for one disease's test results, fetches an image of those
 * results to show on screen, and can fetch a PDF link for the same range to share. The range comes
 * from a preset spinner (30, 90, 180 or 360 days back from now) or from date pickers opened on the
 * from and to fields. Both paths write fromDateSelected and toDateSelected, which the loaders
 * later format into the POST body. Two support-library loaders (ids 0 and 1) send a POST signed
 * with a timestamp and token from the application and parse the JSON reply into status, link and
 * error fields. One progress dialog serves both loaders, told apart by a tag that ends in the
 * loader id.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.parser.PDFJSONParser;
import com.pelnodor.parser.PDFJSONParser.PDFResult;
import com.pelnodor.parser.TestImageJSONParser;
import com.pelnodor.parser.TestImageJSONParser.TestImageResult;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.commons.util.ShareUtils;
import com.quavilio.commons.util.ShareUtils.ShareContainer;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.provider.ILIImageProvider;
import com.dormedor.aam.util.LIDialogFragment;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.dormedor.aam.view.LIImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * A BaseView screen: the base class inflates getViewLayout and draws the title, and user,
 * getDiseaseCode, getDiseaseName and getSourceDomain come from it.
 */
public class DiseaseResultsView extends BaseView {

	/**
	 * Tag used for every Log.e call in this class.
	 */
	private static final String CLASSTAG = DiseaseResultsView.class
			.getSimpleName();

	/**
	 * View tags set on the two date fields so a shared touch listener and picker callback know
	 * which date to update.
	 */
	private static final String TAG_FROM = "from";

	private static final String TAG_TO = "to";

	/**
	 * This id and LOADER_PDF_ID are also the suffix of the progress dialog tag, so show and hide
	 * calls must use the same suffix.
	 */
	private static final int LOADER_IMAGE_ID = 0;

	private static final int LOADER_PDF_ID = 1;

	/**
	 * Start of the range, sent as yyyy-MM-dd. Emptying the field's text does not reset it, so it
	 * keeps its last value.
	 */
	private Date fromDateSelected;

	private Date toDateSelected;

	private Spinner searchView;

	/**
	 * Last spinner position. Positions 0 to 3 map to presets, and any other position leaves the
	 * dates alone.
	 */
	private int searchViewSelected;

	private Button buttonGo;

	private LIImageView resultsImageView;

	private String sourceTest;

	private String sourcePdf;

	private Button shareButton;

	private View fromView;

	private View toView;

	/**
	 * Shared by every picker opened from either field. Only one picker is expected to be open at a
	 * time.
	 */
	private boolean dateSet;

	/**
	 * Created once in onCreate and used for both loaders, so each show and hide must pass the tag
	 * suffix of the loader it belongs to.
	 */
	private LIDialogFragment loaderDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog must exist before onActivityCreated starts the image loader, whose
		// onCreateLoader shows it.
		initLoaderDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView stepTxt = (TextView) view.findViewById(R.id.step_text);
		if (stepTxt != null) {
			stepTxt.setVisibility(View.GONE);
		}
		buttonGo = (Button) view.findViewById(R.id.button_go);
		shareButton = (Button) view.findViewById(R.id.share_test_btn);
		resultsImageView = (LIImageView) view.findViewById(R.id.results_image);
		searchView = (Spinner) view.findViewById(R.id.spinner_search_view);
		fromView = view.findViewById(R.id.editText_search_from_view);
		toView = view.findViewById(R.id.editText_search_to_view);
		// These tags are what onDateSet and the picker title compare against TAG_FROM. Any tag
		// other than TAG_FROM counts as the to field.
		fromView.setTag(TAG_FROM);
		toView.setTag(TAG_TO);
		fromView.setOnTouchListener(onTouchListener);
		toView.setOnTouchListener(onTouchListener);
		buttonGo.setOnClickListener(onClickGoListener);
		shareButton.setOnClickListener(onClickShareListener);
		// Default range is the last 30 days: 1000L*60*60*24*30 = 2,592,000,000 ms. The long
		// literal matters, because in int arithmetic that product exceeds 2,147,483,647 and would
		// overflow.
		fromDateSelected = new Date(Calendar.getInstance().getTimeInMillis()
				- (1000L * 60 * 60 * 24 * 30));
		toDateSelected = Calendar.getInstance().getTime();
		((EditText) fromView).setText(DateFormatUtils
				.dateToString(fromDateSelected, new SimpleDateFormat(
						"dd/MM/yyyy", Locale.getDefault())));
		((EditText) toView).setText(DateFormatUtils.dateToString(
				toDateSelected,
				new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())));
		// Spinner entries come from R.array.view_entries. Their order must match the position
		// checks in onItemSelected below.
		ArrayAdapter<CharSequence> adapterPeriodForSpinner = ArrayAdapter
				.createFromResource(getActivity(), R.array.view_entries,
						R.layout.simple_center_spinner_item);
		adapterPeriodForSpinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchView.setAdapter(adapterPeriodForSpinner);
		searchView
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}

					@Override
					public void onItemSelected(AdapterView<?> adapterView, View selectedView,
							int position, long id) {
						// A spinner change only rewrites the dates and field text. Nothing is
						// fetched until Go is pressed.
						searchViewSelected = position;
						if (searchViewSelected == 0) { // ONE MONTH
							fromDateSelected = new Date(Calendar.getInstance()
									.getTimeInMillis()
									- (1000L * 60 * 60 * 24 * 30));
							toDateSelected = Calendar.getInstance().getTime();
							((EditText) fromView).setText(DateFormatUtils
									.dateToString(fromDateSelected,
											"dd/MM/yyyy"));
							((EditText) toView).setText(DateFormatUtils
									.dateToString(toDateSelected,
											"dd/MM/yyyy"));
						} else if (searchViewSelected == 1) { // THREE MONTHS
							fromDateSelected = new Date(Calendar.getInstance()
									.getTimeInMillis()
									- (1000L * 60 * 60 * 24 * 90));
							toDateSelected = Calendar.getInstance().getTime();
							((EditText) fromView).setText(DateFormatUtils
									.dateToString(fromDateSelected,
											"dd/MM/yyyy"));
							((EditText) toView).setText(DateFormatUtils
									.dateToString(toDateSelected,
											"dd/MM/yyyy"));
						} else if (searchViewSelected == 2) { // SIX MONTHS
							fromDateSelected = new Date(Calendar.getInstance()
									.getTimeInMillis()
									- (1000L * 60 * 60 * 24 * 180));
							toDateSelected = Calendar.getInstance().getTime();
							((EditText) fromView).setText(DateFormatUtils
									.dateToString(fromDateSelected,
											"dd/MM/yyyy"));
							((EditText) toView).setText(DateFormatUtils
									.dateToString(toDateSelected,
											"dd/MM/yyyy"));
						} else if (searchViewSelected == 3) { // ONE YEAR
							// The year preset subtracts 360 days: 1000L*60*60*24*360 =
							// 31,104,000,000 ms.
							fromDateSelected = new Date(Calendar.getInstance()
									.getTimeInMillis()
									- (1000L * 60 * 60 * 24 * 360));
							toDateSelected = Calendar.getInstance().getTime();
							((EditText) fromView).setText(DateFormatUtils
									.dateToString(fromDateSelected,
											"dd/MM/yyyy"));
							((EditText) toView).setText(DateFormatUtils
									.dateToString(toDateSelected,
											"dd/MM/yyyy"));
						}
					}
				});
		((MSApplication) getApplication()).applyFontSize(shareButton,
				R.dimen.font_size_type_1);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no loader, initLoader creates one and fetches with the default 30-day range. If one
		// already exists, restartLoader discards it so a fresh request runs instead of old data
		// being redelivered.
		if (getLoaderManager().getLoader(LOADER_IMAGE_ID) == null) {
			getLoaderManager().initLoader(LOADER_IMAGE_ID, null,
					resultsImageLoaderCallbacks);
		} else {
			getLoaderManager().restartLoader(LOADER_IMAGE_ID, null,
					resultsImageLoaderCallbacks);
		}
	}

	@Override
	public void onPause() {
		// Only the image dialog tag (suffix LOADER_IMAGE_ID) is hidden here. The PDF dialog is
		// hidden in its own onLoadFinished.
		if (getLoaderDialog() != null) {
			getLoaderDialog().hideLoader(DiseaseResultsView.this,
					"dialog_" + getViewDefinition().getName() + LOADER_IMAGE_ID);
		}
		super.onPause();
	}

	@Override
	protected void drawTitleView(Bundle savedInstanceState) {
		super.drawTitleView(savedInstanceState);
		if (titleViewLabel != null) {
			// Title text is the results_about_label format string filled with the disease name.
			titleViewLabel.setText(String.format(
					getString(R.string.results_about_label),
					getDiseaseName()));
			((MSApplication) getApplication()).applyFontSize(titleViewLabel,
					R.dimen.font_size_type_4);
		}
	}

	/**
	 * Go and share start a request only when this returns true for both fields.
	 */
	private boolean checkFields() {
		return (Utils.hasValue(fromView) && Utils.hasValue(toView));
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_results_view;
	}

	public void setSourceTest(String pSourceTest) {
		sourceTest = pSourceTest;
	}

	public String getSourceTest() {
		// Replaces every {DOMAIN} placeholder with the source domain and stores the result back in
		// the field. Later calls find no placeholder and return it unchanged. If either value is
		// empty, the URL is returned as it is.
		if (LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceTest)) {
			sourceTest = sourceTest.replaceAll("\\{DOMAIN\\}",
					getSourceDomain());
		}
		return sourceTest;
	}

	public String getSourcePdf() {
		if (LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourcePdf)) {
			sourcePdf = sourcePdf
					.replaceAll("\\{DOMAIN\\}", getSourceDomain());
		}
		return sourcePdf;
	}

	public void setSourcePdf(String sourcePdf) {
		this.sourcePdf = sourcePdf;
	}

	/**
	 * Guarded so repeated onCreate calls on the same instance keep one dialog object.
	 */
	private void initLoaderDialog() {
		if (loaderDialog == null) {
			loaderDialog = LIDialogFragment.newInstance();
			loaderDialog.setLoadingIndicatorStyle(1);
		}
	}

	public LIDialogFragment getLoaderDialog() {
		return loaderDialog;
	}

	private OnClickListener onClickGoListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// onCreateLoader reads user.getUserName() and user.getId(), so the request is only
			// started when a user is present.
			if (user != null) {
				if (checkFields()) {
					// Same init-or-restart choice as onActivityCreated, so each press sends a new
					// request with the current dates.
					if (getLoaderManager().getLoader(LOADER_IMAGE_ID) == null) {
						getLoaderManager().initLoader(LOADER_IMAGE_ID, null,
								resultsImageLoaderCallbacks);
					} else {
						getLoaderManager().restartLoader(LOADER_IMAGE_ID,
								null, resultsImageLoaderCallbacks);
					}
				}
			}
		}
	};

	private OnClickListener onClickShareListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (user != null) {
				if (checkFields()) {
					// Only the PDF loader runs here, and its callbacks share the link instead of
					// changing the image. The analytics event is sent only when the fields pass
					// checkFields.
					if (getLoaderManager().getLoader(LOADER_PDF_ID) == null) {
						getLoaderManager().initLoader(LOADER_PDF_ID, null,
								resultsPDFLoaderCallbacks);
					} else {
						getLoaderManager().restartLoader(LOADER_PDF_ID, null,
								resultsPDFLoaderCallbacks);
					}
					LIAnalyticsManager.getInstance().trackEvent(
							DiseaseResultsView.this, "event_button",
							"shareWithDoctor");
				}
			}
		}
	};

	/** This listener controls when to show the date picker. **/
	private OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// Acts only on finger lift, so a single tap opens one picker rather than one per touch
			// event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// dateSet is reset each time the picker opens. It relies on onDateSet running
				// before onDismiss when a date is confirmed, so a cancel or back press leaves it
				// false.
				dateSet = false;
				// Focus moves to the touched field even though the touch is consumed below.
				v.requestFocus();
				final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker view,
							final int year, final int monthOfYear,
							final int dayOfMonth) {
						dateSet = true;
						// DatePicker and GregorianCalendar both count months from zero, so
						// monthOfYear passes through unchanged. The time is midnight in the
						// default zone.
						GregorianCalendar gc = new GregorianCalendar(year,
								monthOfYear, dayOfMonth);
						Date dateSelected = gc.getTime();

						if (v.getTag().equals(TAG_FROM)) {
							fromDateSelected = dateSelected;
						} else {
							toDateSelected = dateSelected;
						}

						((EditText) v)
								.setText(LIUtils.stringFromDate(dateSelected,
										new SimpleDateFormat("dd/MM/yyyy",
												Locale.getDefault())));
					}
				};

				OnDismissListener onDismissListener = new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// If not select date erase text
						if (!dateSet) {
							((EditText) v).setText("");
						}
					}
				};

				// The picker always opens on today's date, not on the date already shown in the
				// field.
				final DatePickerDialog datePickerDialog = new DatePickerDialog(
						getActivity(), dateSetListener, Calendar.getInstance()
								.get(Calendar.YEAR), Calendar.getInstance().get(
								Calendar.MONTH), Calendar.getInstance().get(
								Calendar.DAY_OF_MONTH));
				if (datePickerDialog != null) {
					datePickerDialog.setOnDismissListener(onDismissListener);

					if (v.getTag().equals(TAG_FROM)) {
						datePickerDialog.setTitle(R.string.dialog_date_from_range);
					} else {
						datePickerDialog.setTitle(R.string.dialog_date_to_range);
					}
					datePickerDialog.show();
				}
			}
			// Returning true consumes every touch, so the field never gets its own touch handling
			// such as placing the cursor for typing. Dates can only be entered through the picker.
			return true;
		}
	};

	private LoaderManager.LoaderCallbacks<TestImageResult> resultsImageLoaderCallbacks = new LoaderManager.LoaderCallbacks<TestImageResult>() {

		@Override
		public android.support.v4.content.Loader<TestImageResult> onCreateLoader(
				int id, Bundle args) {
			// Shows the dialog under tag "dialog_" + view name + 0. For a view named X, that is
			// "dialog_X0", which every hide call for this loader must repeat.
			if (getLoaderDialog() != null) {
				getLoaderDialog().showLoader(
						getActivity(),
						"dialog_" + getViewDefinition().getName()
								+ LOADER_IMAGE_ID);
			}

			// The token is derived from the user and this timestamp, and both go in the request as
			// tsp and token, so they must come from the same getTimeStamp call.
			String timeStamp = ((MSApplication) getApplication())
					.getTimeStamp();
			String token = ((MSApplication) getApplication()).getRequestToken(
					user, timeStamp);

			// The server receives yyyy-MM-dd, while the fields show dd/MM/yyyy.
			String dateFrom = DateFormatUtils.dateToString(fromDateSelected,
					"yyyy-MM-dd");
			String dateTo = DateFormatUtils
					.dateToString(toDateSelected, "yyyy-MM-dd");

			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("username", user
					.getUserName()));
			postParams.add(new BasicNameValuePair("phoneid", user.getId()));
			// The image request sends one test_code. The PDF request uses the array-style key
			// test_codes[].
			postParams.add(new BasicNameValuePair("test_code",
					getDiseaseCode()));
			postParams.add(new BasicNameValuePair("date_from", dateFrom));
			postParams.add(new BasicNameValuePair("date_to", dateTo));
			postParams.add(new BasicNameValuePair("tsp", timeStamp));
			postParams.add(new BasicNameValuePair("token", token));
			postParams.add(new BasicNameValuePair("os", "android"));

			HttpDataLoader<TestImageResult> dataLoader = new HttpDataLoader<TestImageResult>(
					DiseaseResultsView.this.getActivity());
			dataLoader.getHttpDataParams().httpMethod = "POST";
			dataLoader.getHttpDataParams().httpParams = postParams;
			// getSourceTest fills in the domain before the loader gets the URL, and the JSON reply
			// is parsed with TestImageJSONParser.
			dataLoader.setSource(getSourceTest(), new TestImageJSONParser());
			return dataLoader;
		}

		@Override
		public void onLoadFinished(
				android.support.v4.content.Loader<TestImageResult> loader,
				TestImageResult data) {

			String title = null;
			String message = null;

			// A null result means the loader itself failed. A non-null result with status false
			// means the server reported an error.
			if (data != null) {
				if (data.status) {

					URL url = null;

					try {
						url = new URL(data.link);
					} catch (MalformedURLException e) {
						Log.e(CLASSTAG, e.getMessage(), e);
					}

					// On success, the dialog is hidden only once the image provider reports the
					// bitmap ready, so it stays up during the image download as well.
					if (url != null) {
						resultsImageView.loadImageFromURL(url, true,
								new ILIImageProvider() {
									@Override
									public void imageDataReady(
											BitmapDrawable bitmap, URL url) {
										if (getLoaderDialog() != null) {
											getLoaderDialog()
													.hideLoader(
															getActivity(),
															"dialog_"
																	+ getViewDefinition()
																			.getName()
																	+ LOADER_IMAGE_ID);
										}
									}
								});
					}
				} else {
					Log.e(CLASSTAG, data.errorCode + " "
							+ data.errorMessage);
					// Server error codes map to three dialogs: phone id exists, no data, or a
					// generic unknown error for any other code.
					if (data.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
						title = getString(R.string.error_phone_exists_title);
						message = getString(R.string.error_phone_exists_message);
					} else if (data.errorCode == MSApplication.NO_DATA_ERROR) {
						title = getString(R.string.error_no_data_title);
						message = getString(R.string.error_no_data_message);
					} else {
						title = getString(R.string.error_unknow_title);
						message = getString(R.string.error_unknow_message);
					}
				}
			} else {
				// Casts to DataLoader to read the loader's own error. Only code 1200 gets the
				// connection message, and any other code gets the generic one.
				if (((DataLoader<?>) loader).getErrorMessage().getCode() == 1200) {
					// 1200 CONNECTION EXCEPTION
					title = getString(R.string.error_connection_title);
					message = getString(R.string.error_connection_message);
				} else {
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			}

			// Title and message are set only on the error branches, so a successful load shows no
			// alert.
			if (title != null && message != null) {
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.dialog_ok, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// Errors hide the dialog here, since no image callback will run to hide it.
				if (getLoaderDialog() != null) {
					getLoaderDialog().hideLoader(
							getActivity(),
							"dialog_" + getViewDefinition().getName()
									+ LOADER_IMAGE_ID);
				}
			}
		}

		@Override
		public void onLoaderReset(
				android.support.v4.content.Loader<TestImageResult> loader) {

		}
	};

	private LoaderManager.LoaderCallbacks<PDFResult> resultsPDFLoaderCallbacks = new LoaderManager.LoaderCallbacks<PDFResult>() {

		@Override
		public android.support.v4.content.Loader<PDFResult> onCreateLoader(
				int id, Bundle args) {

			if (getLoaderDialog() != null) {
				getLoaderDialog().showLoader(
						getActivity(),
						"dialog_" + getViewDefinition().getName()
								+ LOADER_PDF_ID);
			}

			String timeStamp = ((MSApplication) getApplication())
					.getTimeStamp();
			String token = ((MSApplication) getApplication()).getRequestToken(
					user, timeStamp);

			String dateFrom = DateFormatUtils.dateToString(fromDateSelected,
					"yyyy-MM-dd");
			String dateTo = DateFormatUtils
					.dateToString(toDateSelected, "yyyy-MM-dd");

			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("username", user
					.getUserName()));
			postParams.add(new BasicNameValuePair("phoneid", user.getId()));
			// The array-style key sends the disease code as a single-element list.
			postParams.add(new BasicNameValuePair("test_codes[]",
					getDiseaseCode()));
			postParams.add(new BasicNameValuePair("date_from", dateFrom));
			postParams.add(new BasicNameValuePair("date_to", dateTo));
			postParams.add(new BasicNameValuePair("tsp", timeStamp));
			postParams.add(new BasicNameValuePair("token", token));
			postParams.add(new BasicNameValuePair("os", "android"));

			HttpDataLoader<PDFResult> dataLoader = new HttpDataLoader<PDFResult>(
					DiseaseResultsView.this.getActivity());
			dataLoader.getHttpDataParams().httpMethod = "POST";
			dataLoader.getHttpDataParams().httpParams = postParams;
			// PDF requests go to getSourcePdf, after the same {DOMAIN} substitution, and use
			// PDFJSONParser.
			dataLoader.setSource(getSourcePdf(), new PDFJSONParser());
			return dataLoader;
		}

		@Override
		public void onLoadFinished(
				android.support.v4.content.Loader<PDFResult> loader, PDFResult data) {

			String title = null;
			String message = null;
			if (data != null) {
				if (data.status) {
					URL url = null;
					try {
						url = new URL(data.link);
					} catch (MalformedURLException e) {
						Log.e(CLASSTAG, e.getMessage(), e);
					}
					// The link is handed to ShareUtils as plain text with the report subject line,
					// so the user can pick a share target. The PDF itself is not downloaded here.
					if (url != null) {
						ShareContainer sc = new ShareContainer();
						sc.subject = getString(R.string.report_subject_email);
						sc.text = url.toString();
						ShareUtils.share(getActivity(),
								getString(R.string.share), sc);
					}
				} else {
					Log.e(CLASSTAG, data.errorCode + " "
							+ data.errorMessage);
					// Same error-code mapping as the image callback.
					if (data.errorCode == MSApplication.PHONE_ID_EXISTS_ERROR) {
						title = getString(R.string.error_phone_exists_title);
						message = getString(R.string.error_phone_exists_message);
					} else if (data.errorCode == MSApplication.NO_DATA_ERROR) {
						title = getString(R.string.error_no_data_title);
						message = getString(R.string.error_no_data_message);
					} else {
						title = getString(R.string.error_unknow_title);
						message = getString(R.string.error_unknow_message);
					}
				}
			} else {
				if (((DataLoader<?>) loader).getErrorMessage().getCode() == 1200) {
					// 1200 CONNECTION EXCEPTION
					title = getString(R.string.error_connection_title);
					message = getString(R.string.error_connection_message);
				} else {
					title = getString(R.string.error_unknow_title);
					message = getString(R.string.error_unknow_message);
				}
			}

			if (title != null && message != null) {
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.dialog_ok, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}

			// Unlike the image callback, the PDF callback hides its dialog on every outcome, using
			// the LOADER_PDF_ID suffix to match onCreateLoader.
			if (getLoaderDialog() != null) {
				// The tag must end in LOADER_PDF_ID (1), matching the show call in onCreateLoader,
				// or the dialog stays visible.
				getLoaderDialog().hideLoader(
						getActivity(),
						"dialog_" + getViewDefinition().getName()
								+ LOADER_PDF_ID);
			}
		}

		@Override
		public void onLoaderReset(
				android.support.v4.content.Loader<PDFResult> loader) {
		}
	};

	@Override
	public String getTrackTitle() {
		// Analytics title is the disease name with a prefix. For a disease named Flu, the title is
		// "Results_Flu".
		return "Results_" + getDiseaseName();
	}
}
