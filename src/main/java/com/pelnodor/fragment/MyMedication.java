/*
 * Lists the medications stored on the device and lets the user add, edit and delete them, with
 * each local change also sent to a server. loadContent reads all rows through MedicationManager
 * and builds one list item per medication. When there are none, it opens the add dialog instead.
 * Add and edit both set the shared medication, fromDateSelected and toDateSelected fields before
 * calling showAddMedicationDialog. That dialog's positive button validates the input, saves it
 * locally, looks up the user by the secure Android id and posts the change with a loader; if no
 * user is found, the login view opens instead. Deletion follows the same path with its own
 * endpoint and also finishes every cron of the medication.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.alarm.MCronService;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.Medication;
import com.pelnodor.model.User;
import com.pelnodor.parser.UpdateJSONParser;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.AlertDialogUtils;
import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.commons.util.StringUtils;
import com.quavilio.commons.util.Utils;
import com.quavilio.cron.CronHandler;
import com.quavilio.cron.model.Cron;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class MyMedication extends BaseVerticalTableView {
    /**
     * Log tag used by the loader callbacks when the server reports success.
     */
    private static final String CLASSTAG = MyMedication.class.getSimpleName();

    /**
     * Tag values put on the from and to date fields; the shared touch listener compares v.getTag()
     * with them to tell which field was touched.
     */
    private static final String TAG_FROM = "from";
    private static final String TAG_TO = "to";

    /**
     * Endpoint URL templates set from outside; they may contain a {DOMAIN} placeholder, which the
     * matching getters fill in.
     */
    private String sourceSetMedications;
    private String sourceDeleteMedication;

    /**
     * Database helper created in onCreate and closed in onDestroy; every MedicationManager and
     * UserManager in this class is built on it.
     */
    private MSOpenHelper openHelper;
    /**
     * Medication being added or edited. The dialog reads its fields and writes into this same
     * instance, so addMedication or editMedication must set it before showAddMedicationDialog
     * runs.
     */
    private Medication medication;
    /**
     * Dates picked in the current dialog. Null means nothing was picked, so the stored value on
     * the medication is kept on save. Both are reset to null by addMedication and editMedication.
     */
    private Date fromDateSelected;
    private Date toDateSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps an existing helper if onCreate runs again on the same instance.
        if (openHelper == null) openHelper = new MSOpenHelper(getActivity());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering the list makes a long press open the edit and delete menu inflated in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_medications_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // info.position indexes the adapter, and the item's "medication_id" attribute, set in
        // loadContent, names the row to look up.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        LIListItem listItem = (LIListItem) getAdapter().getItem(info.position);

        // One manager serves the find and the nested delete callback, which is why it is final.
        final MedicationManager manager = new MedicationManager(openHelper);

        if (item.getItemId() == R.id.context_delete) {
            // Delete runs as a chain of callbacks: find by id, delete locally, then look up the
            // user for the server call, finish the crons and refresh. The cron loop and refresh
            // come after the user lookup call in the same callback.
            manager.find(listItem.getAttribute("medication_id"),
                    new DBManager.DBFindCallbacks<Medication>() {
                        @Override
                        public void dataFound(final Medication medication) {
                            manager.delete(medication, new DBManager.DBDeleteCallbacks<Medication>() {
                                @Override
                                public void dataDeleted(final Medication medication) {
                                    // The user row is keyed by the device's secure Android id. A
                                    // null user sends the app to the login branch below.
                                    UserManager um = new UserManager(openHelper);
                                    um.find(Utils.getSecureAndroidId(getActivity()),
                                            new DBManager.DBFindCallbacks<User>() {
                                                @Override
                                                public void dataFound(final User user) {
                                                    if (user != null) {
                                                        // restartLoader with id 0 replaces any earlier
                                                        // loader with that id, so onCreateLoader builds a
                                                        // fresh request each time; the save path also uses
                                                        // id 0.
                                                        getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<UpdateJSONParser.UpdateResult>() {
                                                            @Override
                                                            public Loader<UpdateJSONParser.UpdateResult> onCreateLoader(int id, Bundle args) {
                                                                // The same ts is sent as "tsp" and passed into
                                                                // getRequestToken, so the timestamp and token in one
                                                                // request always belong together.
                                                                String ts = ((MSApplication) getApplication()).getTimeStamp();
                                                                String token = ((MSApplication) getApplication()).getRequestToken(user, ts);

                                                                List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
                                                                postParams.add(new BasicNameValuePair("username", user.getUserName()));
                                                                postParams.add(new BasicNameValuePair("phoneid", user.getId()));
                                                                // medication_code carries the local id of the
                                                                // deleted row.
                                                                postParams.add(new BasicNameValuePair("medication_code", Long.toString(medication.getId())));
                                                                postParams.add(new BasicNameValuePair("tsp", ts));
                                                                postParams.add(new BasicNameValuePair("token", token));
                                                                postParams.add(new BasicNameValuePair("os", "android"));

                                                                HttpDataLoader<UpdateJSONParser.UpdateResult> loader =
                                                                        new HttpDataLoader<UpdateJSONParser.UpdateResult>(getActivity());
                                                                loader.getHttpDataParams().httpMethod = "POST";
                                                                loader.getHttpDataParams().httpParams = postParams;
                                                                // getSourceDeleteMedication fills in {DOMAIN} before
                                                                // the URL reaches the loader, and UpdateJSONParser
                                                                // turns the response into an UpdateResult.
                                                                loader.setSource(getSourceDeleteMedication(), new UpdateJSONParser());

                                                                return loader;
                                                            }

                                                            @Override
                                                            public void onLoadFinished(Loader<UpdateJSONParser.UpdateResult> loader, UpdateJSONParser.UpdateResult data) {
                                                                // Only a non-null result with status true is logged.
                                                                // A failed call is not reported and does not undo
                                                                // the local delete.
                                                                if (data != null && data.status) {
                                                                    Log.d(CLASSTAG, "Medicamento eliminado con éxito");
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoaderReset(Loader<UpdateJSONParser.UpdateResult> loader) {

                                                            }
                                                        });
                                                    } else {
                                                        // No user is stored for this device, so the login
                                                        // view is opened and this activity is finished.
                                                        Intent intent = LIViewManager.getView(getActivity(), MSApplication.LOGIN_USER_VIEW);
                                                        startActivity(intent);
                                                        getActivity().finish();
                                                    }
                                                }
                                            });

                                    // Each cron of the deleted medication is finished through a
                                    // new CronHandler bound to MCronService.
                                    for (Cron cron : medication.getCrons()) {
                                        CronHandler cronHandler = new CronHandler(getActivity(), openHelper, MCronService.class);
                                        cronHandler.finish(cron, null);
                                    }

                                    refresh();
                                }
                            });
                        }
                    });
        } else if (item.getItemId() == R.id.context_edit) {
            // Edit looks up the row by the same id and opens the dialog filled with its stored
            // values.
            manager.find(listItem.getAttribute("medication_id"),
                    new DBManager.DBFindCallbacks<Medication>() {
                        @Override
                        public void dataFound(Medication data) {
                            editMedication(data);
                        }
                    });
        } else {
            // Menu items other than edit and delete are passed to the base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContent() {
        // preLoadContent and postLoadContent bracket the findAll callback; postLoadContent runs in
        // both the filled and the empty branch.
        preLoadContent();
        MedicationManager manager = new MedicationManager(openHelper);
        manager.findAll(new DBManager.DBFindAllCallbacks<Medication>() {
            @Override
            public void dataFound(List<Medication> data) {
                if (data != null && !data.isEmpty()) {
                    List<LIListItem> items = new ArrayList<LIListItem>();
                    for (Medication medication : data) {
                        LIListItem item = new LIListItem();
                        // The id is stored as a string attribute so onContextItemSelected can find
                        // the row again.
                        item.getAttributes().put("medication_id", Long.toString(medication.getId()));
                        item.setTitle(medication.getName());
                        // The subtitle is the capitalized dose label, the dose and a bar, then the
                        // dates. With both dates set, it ends in "from - to". With only a from
                        // date, it ends in that date. With no from date, nothing follows the bar,
                        // even if a to date is stored.
                        String subtitle = StringUtils.capitalize(getString(R.string.medication_dose)) + ": " + medication.getDosis() + "   |   ";
                        String from = "", to = "";
                        // A value of 0 or less means the date is unset, and it stays an empty
                        // string.
                        if (medication.getFrom() > 0) {
                            from = DateFormatUtils.dateToString(new Date(medication.getFrom()), "dd/MM/yyyy");
                        }
                        if (medication.getTo() > 0) {
                            to = DateFormatUtils.dateToString(new Date(medication.getTo()), "dd/MM/yyyy");
                        }
                        if (Utils.hasValue(from)) {
                            if (Utils.hasValue(to)) {
                                subtitle += from + " - " + to;
                            } else {
                                subtitle += from;
                            }
                        }
                        item.setSubtitle(subtitle);
                        items.add(item);
                    }
                    fillAdapter(items);
                } else {
                    // A null or empty result opens the add dialog instead of filling the adapter,
                    // so each load of an empty list prompts for a new medication.
                    addMedication();
                }
                postLoadContent();
            }
        });
    }


    @Override
    public void onDestroy() {
        // Closes the helper created in onCreate before the base class is torn down.
        if (openHelper != null) openHelper.close();
        super.onDestroy();
    }

    protected void addMedication() {
        // A fresh Medication; the dialog's button reads create unless getId() is above 0.
        medication = new Medication();
        // Clears dates picked in an earlier dialog so they are not applied to this medication.
        fromDateSelected = toDateSelected = null;
        showAddMedicationDialog();
    }

    protected void editMedication(Medication medication) {
        // The found instance is edited directly. The dialog's positive button writes the new
        // values into it before validating.
        this.medication = medication;
        fromDateSelected = toDateSelected = null;
        showAddMedicationDialog();
    }

    private void showAddMedicationDialog() {
        /*
         * Abre calendario para seleccionar la fecha
         */
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Only ACTION_UP opens a picker, so one tap opens one dialog rather than one per
                // touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.requestFocus();

                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            boolean correct = true;
                            // monthOfYear from the picker is zero-based, as GregorianCalendar
                            // expects; the time of day is midnight.
                            GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                            Date dateSelected = gc.getTime();

                            if (((String) v.getTag()).equals(TAG_FROM)) {
                                // A from date is accepted without being compared to any to date.
                                fromDateSelected = dateSelected;
                            } else {
                                // A "to" date is accepted only if it falls strictly after
                                // fromDateSelected, or after the stored medication.getFrom() when
                                // no "from" date was picked. The same day is rejected.
                                Date from = (fromDateSelected != null) ? fromDateSelected : (medication.getFrom() > 0) ? new Date(medication.getFrom()) : null;
                                // With neither a picked nor a stored from date, from is null and
                                // every to date is rejected.
                                if (from != null && dateSelected.after(from)) {
                                    toDateSelected = dateSelected;
                                } else {
                                    correct = false;
                                    Toast.makeText(getActivity(), R.string.wrong_dates, Toast.LENGTH_LONG).show();
                                }
                            }

                            // On rejection, the field keeps its previous text and toDateSelected
                            // keeps its previous value.
                            if (correct) {
                                ((EditText) v).setText(LIUtils.stringFromDate(dateSelected, new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));
                            }
                        }
                    };

                    // The picker starts on today unless the medication already has a stored date
                    // for this field; a date picked earlier but not yet saved is not used as the
                    // start.
                    Calendar cal = Calendar.getInstance();

                    if (((String) v.getTag()).equals(TAG_FROM) && medication.getFrom() > 0) {
                        cal.setTimeInMillis(medication.getFrom());
                    } else if (((String) v.getTag()).equals(TAG_TO) && medication.getTo() > 0) {
                        cal.setTimeInMillis(medication.getTo());
                    }

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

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

        // Inflated without a parent because it becomes the dialog's content view.
        View addMedicationView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_medication, null);

        final EditText medicationNameView = (EditText) addMedicationView.findViewById(R.id.medication_name_field);
        final EditText medicationDoseView = (EditText) addMedicationView.findViewById(R.id.medication_dose_field);
        final EditText medicationFromView = (EditText) addMedicationView.findViewById(R.id.from_editText);
        final EditText medicationToView = (EditText) addMedicationView.findViewById(R.id.to_editText);

        // The fields are filled from medication. Because the positive button writes into
        // medication before validating, a dialog reopened after a failed check shows what the user
        // had typed.
        medicationNameView.setText(medication.getName());
        medicationDoseView.setText(medication.getDosis());
        // Stored dates are shown in the same pattern the picker writes.
        if (medication.getFrom() > 0)
            medicationFromView.setText(DateFormatUtils.dateToString(medication.getFrom(), new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));
        if (medication.getTo() > 0)
            medicationToView.setText(DateFormatUtils.dateToString(medication.getTo(), new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));

        medicationFromView.setTag(TAG_FROM);
        medicationFromView.setOnTouchListener(onTouchListener);
        medicationToView.setTag(TAG_TO);
        medicationToView.setOnTouchListener(onTouchListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_medication_title);
        builder.setMessage(R.string.dialog_medication_message);
        builder.setView(addMedicationView);
        // The button reads update for a medication whose id is above 0, and create otherwise.
        builder.setPositiveButton((medication.getId() > 0) ? R.string.dialog_update : R.string.dialog_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                medication.setName(medicationNameView.getText().toString());
                medication.setDosis(medicationDoseView.getText().toString());

                // Only dates picked in this session overwrite the stored ones, so an edit that
                // touches neither date field keeps both stored dates.
                if (fromDateSelected != null) {
                    medication.setFrom(fromDateSelected.getTime());
                }
                if (toDateSelected != null) {
                    medication.setTo(toDateSelected.getTime());
                }

                // Checks run in order: name, then dose, then from date. Only the first failure is
                // shown, and its OK button reopens this dialog with the current medication and
                // picked dates.
                if (!Utils.hasValue(medicationNameView)) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.dialog_medication_error_title_name, R.string.dialog_medication_error_title_message, null, new AlertDialogUtils.AlertDialogButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAddMedicationDialog();
                        }
                    }));
                } else if (!Utils.hasValue(medicationDoseView)) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.dialog_medication_error_dose_name, R.string.dialog_medication_error_dose_message, null, new AlertDialogUtils.AlertDialogButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAddMedicationDialog();
                        }
                    }));
                } else if (!Utils.hasValue(medicationFromView)) {
                    AlertDialogUtils.showAlertDialog(getActivity(), R.string.dialog_medication_error_from_name, R.string.dialog_medication_error_from_message, null, new AlertDialogUtils.AlertDialogButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAddMedicationDialog();
                        }
                    }));
                } else {
                    // With valid input, the medication is saved locally, and the user lookup and
                    // server post follow in the save callback.
                    MedicationManager manager = new MedicationManager(openHelper);
                    manager.save(medication,
                            new DBManager.DBSaveCallbacks<Medication>() {
                                // The medication passed to this callback is the one used for the
                                // request, and its id is sent as medication_code.
                                @Override
                                public void dataSaved(final Medication medication) {
                                    UserManager um = new UserManager(openHelper);
                                    um.find(Utils.getSecureAndroidId(getActivity()),
                                            new DBManager.DBFindCallbacks<User>() {
                                                @Override
                                                public void dataFound(final User user) {
                                                    if (user != null) {
                                                        getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<UpdateJSONParser.UpdateResult>() {
                                                            @Override
                                                            public Loader<UpdateJSONParser.UpdateResult> onCreateLoader(int id, Bundle args) {
                                                                String ts = ((MSApplication) getApplication()).getTimeStamp();
                                                                String token = ((MSApplication) getApplication()).getRequestToken(user, ts);

                                                                List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
                                                                postParams.add(new BasicNameValuePair("username", user.getUserName()));
                                                                postParams.add(new BasicNameValuePair("phoneid", user.getId()));
                                                                postParams.add(new BasicNameValuePair("medication_code", Long.toString(medication.getId())));
                                                                postParams.add(new BasicNameValuePair("name", medication.getName()));
                                                                postParams.add(new BasicNameValuePair("dose", medication.getDosis()));
                                                                // The from and to dates are sent as yyyy-MM-dd only
                                                                // when set; unset dates are left out of the request.
                                                                if (medication.getFrom() > 0) {
                                                                    postParams.add(new BasicNameValuePair("from", LIUtils.stringFromDate(new Date(medication.getFrom()), "yyyy-MM-dd")));
                                                                }
                                                                if (medication.getTo() > 0) {
                                                                    postParams.add(new BasicNameValuePair("to", LIUtils.stringFromDate(new Date(medication.getTo()), "yyyy-MM-dd")));
                                                                }
                                                                postParams.add(new BasicNameValuePair("tsp", ts));
                                                                postParams.add(new BasicNameValuePair("token", token));
                                                                postParams.add(new BasicNameValuePair("os", "android"));

                                                                HttpDataLoader<UpdateJSONParser.UpdateResult> loader =
                                                                        new HttpDataLoader<UpdateJSONParser.UpdateResult>(getActivity());
                                                                loader.getHttpDataParams().httpMethod = "POST";
                                                                loader.getHttpDataParams().httpParams = postParams;
                                                                // Uses the save endpoint, with {DOMAIN} filled in by
                                                                // getSourceSetMedications.
                                                                loader.setSource(getSourceSetMedications(), new UpdateJSONParser());

                                                                return loader;
                                                            }

                                                            @Override
                                                            public void onLoadFinished(Loader<UpdateJSONParser.UpdateResult> loader, UpdateJSONParser.UpdateResult data) {
                                                                if (data != null && data.status) {
                                                                    Log.d(CLASSTAG, "Medicamento guardado con éxito");
                                                                }
                                                            }

                                                            @Override
                                                            public void onLoaderReset(Loader<UpdateJSONParser.UpdateResult> loader) {

                                                            }
                                                        });
                                                    } else {
                                                        Intent intent = LIViewManager.getView(getActivity(), MSApplication.LOGIN_USER_VIEW);
                                                        startActivity(intent);
                                                        getActivity().finish();
                                                    }
                                                }
                                            });

                                    // The list is refreshed without waiting for the server
                                    // request.
                                    refresh();
                                }
                            }
                    );
                }
            }
        });
        // Cancel only closes the dialog. The medication and picked dates stay in the fields until
        // the next add or edit resets them.
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog medicationDialog = builder.create();
        medicationDialog.show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the menu_add item that onOptionsItemSelected turns into an empty add dialog.
        showMenuButton(menu, R.id.menu_add, android.R.drawable.ic_menu_add, R.string.diary_medication_add, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_add) {
            addMedication();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public String getSourceSetMedications() {
        // replaceAll rewrites the field itself, so the first call with a domain fixes the URL and
        // later domain changes have no effect. The domain is a regex replacement string, so a "$"
        // or "\" in it is treated specially.
        if (LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceSetMedications)) {
            sourceSetMedications = sourceSetMedications.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceSetMedications;
    }

    public void setSourceSetMedications(String sourceMedications) {
        this.sourceSetMedications = sourceMedications;
    }

    public String getSourceDeleteMedication() {
        // Same one-time {DOMAIN} substitution as getSourceSetMedications, applied to the delete
        // endpoint.
        if (LIUtils.hasValue(getSourceDomain()) && LIUtils.hasValue(sourceDeleteMedication)) {
            sourceDeleteMedication = sourceDeleteMedication.replaceAll("\\{DOMAIN\\}", getSourceDomain());
        }
        return sourceDeleteMedication;
    }

    public void setSourceDeleteMedication(String sourceDeleteMedication) {
        this.sourceDeleteMedication = sourceDeleteMedication;
    }
}
