/*
 * Shows seven checkbox preferences, one per condition, and lets the user create, update or delete
 * a repeating alarm for each. Setup runs through preferences() and handleDiseases(), which load
 * the stored Disease rows and write seven default rows first when the table is empty.
 * showDiseases() then attaches one shared change listener and sets each box and summary from its
 * disease's Cron. Changing a box opens a dialog whose spinner, date field and time picker all edit
 * one Cron object. Its buttons start and save that Cron through CronHandler and DiseaseManager, or
 * delete or cancel it. getPositionFrequency converts a Cron interval to a spinner position for
 * both the dialog and drawSummary.
 */
package com.pelnodor.activity.preferences;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.alert.AlertService;
import com.pelnodor.db.DiseaseManager;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.model.Disease;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.cron.CronHandler;
import com.quavilio.cron.model.Cron;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MSAlerts extends MSPreferences {
    
    /**
     * These keys find the seven checkbox preferences in showDiseases and turn a changed preference
     * back into its disease id in getDiseaseIdSelected.
     */
    private static final String PREFS_ALERT_SPASTICITY = "pref_alert_spasticity";
    private static final String PREFS_ALERT_PAIN = "pref_alert_pain";
    private static final String PREFS_ALERT_SLEEP = "pref_alert_sleep";
    private static final String PREFS_ALERT_BLADDER = "pref_alert_bladder";
    private static final String PREFS_ALERT_SPASMS = "pref_alert_spasms";
    private static final String PREFS_ALERT_WALKING = "pref_alert_walking";
    private static final String PREFS_ALERT_SUPPORT = "pref_alert_support";

    /**
     * One listener serves all seven preferences and tells them apart by key. It opens the dialog
     * whether the box was just ticked or unticked. The dialog's buttons set the checked state
     * again once the alarm is saved, deleted or cancelled.
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {

            // The layout is inflated again on each change, so every dialog gets fresh views, and
            // the callbacks below close over this instance.
            final View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
            final View viewDaySelectionContainer = view.findViewById(R.id.day_selection_container);
            
            // A key that matches none of the seven gives id 0, which is still passed to find as
            // the string "0".
            String diseaseIdSelected = Integer.toString(getDiseaseIdSelected(preference));

            // The button callbacks reuse this manager, for save after a start and for deleteAlarm
            // on delete.
            final DiseaseManager dm = new DiseaseManager(openHelper);
            dm.find(diseaseIdSelected, new DBManager.DBFindCallbacks<Disease>() {
                public void dataFound(final Disease disease) {
                
                    // A lookup that finds nothing shows no dialog, but the listener still returns
                    // true.
                    if (disease != null) {
                        Cron cron;
                        if (disease.getCron() != null) {
                            cron = disease.getCron();
                        } else {
                            // A disease with no alarm yet starts from a new Cron. The dialog then
                            // edits this object in place rather than a copy.
                            cron = new Cron(0L, 0L, AlarmManager.INTERVAL_DAY);
                        }
    
                        /* Frequency Selection */
                        final Spinner spinnerAlert = (Spinner) view.findViewById(R.id.spinner_alert);
                        ArrayAdapter<CharSequence> adapterForSpinner = ArrayAdapter.createFromResource(MSAlerts.this, R.array.disease_frequency_entries, android.R.layout.simple_spinner_item);
                        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerAlert.setAdapter(adapterForSpinner);
                        spinnerAlert.setSelection(getPositionFrequency(cron));
    
                        // selectedCron is the same object as cron. The spinner, date picker and
                        // time picker all write into it, and both buttons pass it on.
                        final Cron selectedCron = cron;
                        spinnerAlert.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Maps a position to an interval: 0 is daily, 1 is 7 days, 2 is 14
                                // days and 3 is 30 days, and any other position falls back to
                                // daily. For example, position 2 gives 14 × 86,400,000 =
                                // 1,209,600,000 ms. The order must stay the inverse of
                                // getPositionFrequency.
                                if (position == 0) selectedCron.setInterval(AlarmManager.INTERVAL_DAY);
                                else if (position == 1) selectedCron.setInterval(AlarmManager.INTERVAL_DAY * 7);
                                else if (position == 2) selectedCron.setInterval(AlarmManager.INTERVAL_DAY * 14);
                                else if (position == 3) selectedCron.setInterval(AlarmManager.INTERVAL_DAY * 30);
                                else selectedCron.setInterval(AlarmManager.INTERVAL_DAY);
    
                                // A day only matters for intervals longer than one day, so the day
                                // field is hidden for the daily choice.
                                if (position > 0)
                                    viewDaySelectionContainer.setVisibility(View.VISIBLE);
                                else
                                    viewDaySelectionContainer.setVisibility(View.GONE);
                            }
    
                            public void onNothingSelected(AdapterView<?> parent) {
    
                            }
    
                        });
    
                        /* Day Selection */
                        Calendar cal = Calendar.getInstance();
                        // A positive stored trigger seeds the calendar that the date and time
                        // pickers start from. With no trigger, the Cron takes the current moment,
                        // so later edits start from today and now.
                        if (cron.getTriggerAtTime() > 0) {
                            cal.setTimeInMillis(cron.getTriggerAtTime());
                        }
                        else {
                            cron.setTriggerAtTime(cal.getTimeInMillis());
                        }
                        EditText dayAlert = (EditText) view.findViewById(R.id.editText_alert_day);
                        // The day text is filled only for non-daily alarms, as full weekday name,
                        // then month / day / year in the default locale.
                        if (getPositionFrequency(cron) > 0) dayAlert.setText(DateFormatUtils.dateToString(new Date(cron.getTriggerAtTime()), new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));
                        
                        final Calendar finalCal = cal;
                        // The listener returns true for every touch event, consuming it, and opens
                        // the picker only when the finger lifts.
                        dayAlert.setOnTouchListener(new View.OnTouchListener() {
    
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    final EditText editAlertDayLocal = (EditText) v;
                                    v.requestFocus();
    
                                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            // The hour and minute come from the current trigger,
                                            // so picking a date keeps the time already chosen. The
                                            // GregorianCalendar constructor sets seconds and
                                            // milliseconds to zero.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(selectedCron.getTriggerAtTime());
                                            
                                            GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                                            selectedCron.setTriggerAtTime(gc.getTimeInMillis());
                                            editAlertDayLocal.setText(DateFormatUtils.dateToString(gc.getTime(), new SimpleDateFormat("EEEE - MM / dd / yyyy", Locale.getDefault())));
                                        }
                                    };
                                    // finalCal, fcal and cal are one Calendar. After onTimeChanged
                                    // overwrites it with the trigger, the picker opens on the
                                    // trigger's date rather than the date the dialog opened with.
                                    int year = finalCal.get(Calendar.YEAR);
                                    int month = finalCal.get(Calendar.MONTH);
                                    int day = finalCal.get(Calendar.DAY_OF_MONTH);
                                    // The month stays zero-based, as Calendar.MONTH is, which is
                                    // what DatePickerDialog expects.
                                    DatePickerDialog datePickerDialog = new DatePickerDialog(MSAlerts.this, dateSetListener, year, month, day);
                                    datePickerDialog.show();
                                }
                                return true;
                            }
    
                        });
    
                        /* Time Selection */
                        TimePicker timePickerAlert = (TimePicker) view.findViewById(R.id.timepicker_alert);
                        // The picker is set before its listener is attached, so showing the stored
                        // time does not rewrite the trigger.
                        timePickerAlert.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                        timePickerAlert.setCurrentMinute(cal.get(Calendar.MINUTE));
                        final Calendar fcal = cal;
                        timePickerAlert.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                // Only hour and minute change. The date, seconds and milliseconds
                                // stay as the current trigger holds them, a picked day included.
                                fcal.setTimeInMillis(selectedCron.getTriggerAtTime());
                                fcal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                fcal.set(Calendar.MINUTE, minute);
    
                                selectedCron.setTriggerAtTime(fcal.getTimeInMillis());
                            }
                        });
    
                        /* Set Up Alarm */
                        AlertDialog.Builder builder = new AlertDialog.Builder(MSAlerts.this);
                        builder.setTitle(R.string.dialog_alert);
                        builder.setView(view);
                        // The labels read Update for a Cron with a positive id and Create
                        // otherwise. The negative button below makes the same check.
                        builder.setPositiveButton((cron != null && cron.getId() > 0) ? R.string.dialog_update : R.string.dialog_create, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
    
                                // This plays the beep from MSPreferences, which sounds only when
                                // audio is enabled.
                                startPlaying();
                                CronHandler handler = new CronHandler(MSAlerts.this, openHelper, AlertService.class);
                                // Steps run in order: start the alarm, attach the started Cron to
                                // the disease, save the disease. Only after the save is the
                                // summary redrawn and the box ticked. If a step never calls back,
                                // the later steps do not run.
                                handler.start(selectedCron, new CronHandler.StartCronCallbacks() {
                                    public void onCronStarted(final Cron cronStarted) {
                                        disease.setCron(cronStarted);
                                        dm.save(disease, new DBManager.DBSaveCallbacks<Disease>() {
                                            public void dataSaved(Disease disease) {
                                                drawSummary(preference, cronStarted);
                                                ((CheckBoxPreference) preference).setChecked(true);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // For a saved alarm this button deletes it. Otherwise it only cancels, and
                        // apart from the beep the ticked checkbox is cleared again.
                        builder.setNegativeButton((cron != null && cron.getId() > 0) ? R.string.dialog_delete : R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
    
                                startPlaying();
                                // Only a stored Cron with a positive id goes through deletion:
                                // first the database row through deleteAlarm, then the scheduled
                                // alarm through finish, and finally the summary is cleared and the
                                // box unticked.
                                if (selectedCron != null && selectedCron.getId() > 0) {
                                    dm.deleteAlarm(disease, selectedCron, new DBManager.DBDeleteCallbacks<Disease>() {
                                        public void dataDeleted(Disease disease) {
                                            CronHandler handler = new CronHandler(MSAlerts.this, openHelper, AlertService.class);
                                            handler.finish(selectedCron, new CronHandler.FinishCronCallbacks() {
                                                public void onCronFinished(Cron cron) {
                                                    drawSummary(preference, null);
                                                    ((CheckBoxPreference) preference).setChecked(false);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    ((CheckBoxPreference) preference).setChecked(false);
                                }
                            }
                        });
                        // Closing the dialog without pressing a button runs neither callback, so
                        // the checkbox keeps the value the listener accepted.
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            });
            
            // Returning true lets the checkbox take its new value before the dialog is answered.
            return true;
        }
    };

    /**
     * Only a Cron whose isStatus() is true gets a summary; a null or inactive one clears it. For
     * example, daily at 8:05 gives "<daily entry> - 8:05", and a weekly alarm inserts the short
     * weekday before the time. Minutes are padded to two digits, hours are not.
     */
    private void drawSummary(Preference preference, Cron cron) {

        if (cron != null && cron.isStatus()) {
            int position = getPositionFrequency(cron);

            String[] frequencies = getResources().getStringArray(R.array.disease_frequency_entries);
            // The position indexes the same string array that fills the dialog spinner, so the two
            // must stay in the same order.
            String frequency = frequencies[position];

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cron.getTriggerAtTime());

            if (position > 0)
                preference.setSummary(frequency + " - " + DateFormatUtils.dateToString(cal.getTime(), "EEE") + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : (cal.get(Calendar.MINUTE))));
            else
                preference.setSummary(frequency + " - " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : (cal.get(Calendar.MINUTE))));

        }
        else {
            preference.setSummary(null);
        }
        
    }

    /**
     * Returns the MSApplication constant for the preference's key, or 0 when the key is none of
     * the seven.
     */
    private int getDiseaseIdSelected(Preference preference) {
        int diseaseIdSelected = 0;
        if (preference.getKey().equals(PREFS_ALERT_SPASTICITY)) diseaseIdSelected = MSApplication.SPASTICITY;
        else if (preference.getKey().equals(PREFS_ALERT_PAIN)) diseaseIdSelected = MSApplication.PAIN;
        else if (preference.getKey().equals(PREFS_ALERT_SLEEP)) diseaseIdSelected = MSApplication.SLEEP;
        else if (preference.getKey().equals(PREFS_ALERT_BLADDER)) diseaseIdSelected = MSApplication.BLADDER;
        else if (preference.getKey().equals(PREFS_ALERT_SPASMS)) diseaseIdSelected = MSApplication.SPASMS;
        else if (preference.getKey().equals(PREFS_ALERT_WALKING)) diseaseIdSelected = MSApplication.WALKING;
        else if (preference.getKey().equals(PREFS_ALERT_SUPPORT)) diseaseIdSelected = MSApplication.SUPPORT;
        return diseaseIdSelected;
    }

    @Override
    protected int getResource() {
        return R.xml.alerts;
    }

    @Override
    protected void preferences() {
        // openHelper may already exist from MSPreferences.onCreate, so a new one is made here only
        // when it is still null.
        super.preferences();

        if (openHelper == null)
            openHelper = new MSOpenHelper(this);

        handleDiseases();
    }

    private void handleDiseases() {

    	final DiseaseManager dm = new DiseaseManager(openHelper);
        // An empty table means first use, so defaults are written. Otherwise the stored diseases,
        // with their Crons, drive the screen.
        dm.findAll(new DBManager.DBFindAllCallbacks<Disease>() {
            public void dataFound(List<Disease> diseases) {
                if (diseases.isEmpty())
                    initDiseases(dm);
                else
                    showDiseases(diseases);
            }
        });
    }

    /**
     * Builds the seven default diseases, one per alert key, saves each one, and shows them
     * straight away.
     */
    protected void initDiseases(DiseaseManager dm) {
        List<Disease> diseases = new ArrayList<Disease>();

        diseases.add(new Disease(MSApplication.SPASTICITY, "spasticity_item_title"));
        diseases.add(new Disease(MSApplication.PAIN, "pain_item_title"));
        diseases.add(new Disease(MSApplication.SLEEP, "sleep_item_title"));
        diseases.add(new Disease(MSApplication.BLADDER, "bladder_item_title"));
        diseases.add(new Disease(MSApplication.SPASMS, "spasms_item_title"));
        diseases.add(new Disease(MSApplication.WALKING, "walking_item_title"));
        diseases.add(new Disease(MSApplication.SUPPORT, "support_item_title"));

        // Each save passes no callback, so showDiseases runs on the in-memory list without waiting
        // for the writes to finish.
        for (Disease disease : diseases) {
            dm.save(disease, null);
        }

        showDiseases(diseases);
    }

    protected void showDiseases(List<Disease> diseases) {

        Preference spasticityPreference = getPreferenceManager().findPreference(PREFS_ALERT_SPASTICITY);
        Preference painPreference = getPreferenceManager().findPreference(PREFS_ALERT_PAIN);
        Preference sleepPreference = getPreferenceManager().findPreference(PREFS_ALERT_SLEEP);
        Preference bladderPreference = getPreferenceManager().findPreference(PREFS_ALERT_BLADDER);
        Preference spasmsPreference = getPreferenceManager().findPreference(PREFS_ALERT_SPASMS);
        Preference walkingPreference = getPreferenceManager().findPreference(PREFS_ALERT_WALKING);
        Preference supportPreference = getPreferenceManager().findPreference(PREFS_ALERT_SUPPORT);

        // All seven share one listener instance, which tells the preferences apart only through
        // getDiseaseIdSelected.
        spasticityPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        painPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        sleepPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        bladderPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        spasmsPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        walkingPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        supportPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // Each disease sets only the preference whose id matches its own. Ids matching none are
        // skipped, and a preference with no matching disease keeps its state from the preference
        // store.
        for (Disease disease : diseases) {

            Cron cron = disease.getCron();

            if (disease.getId() == MSApplication.SPASTICITY) {
                ((CheckBoxPreference) spasticityPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(spasticityPreference, cron);
            }
            else if (disease.getId() == MSApplication.PAIN) {
                ((CheckBoxPreference) painPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(painPreference, cron);
            }
            else if (disease.getId() == MSApplication.SLEEP) {
                ((CheckBoxPreference) sleepPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(sleepPreference, cron);
            }
            else if (disease.getId() == MSApplication.BLADDER) {
                ((CheckBoxPreference) bladderPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(bladderPreference, cron);
            }
            else if (disease.getId() == MSApplication.SPASMS) {
                ((CheckBoxPreference) spasmsPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(spasmsPreference, cron);
            }
            else if (disease.getId() == MSApplication.WALKING) {
                ((CheckBoxPreference) walkingPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(walkingPreference, cron);
            }
            else if (disease.getId() == MSApplication.SUPPORT) {
                ((CheckBoxPreference) supportPreference).setChecked(cron != null && cron.isStatus());
                drawSummary(supportPreference, cron);
            }
            
        }

    }

    /**
     * Inverse of the spinner mapping: a null Cron or any interval other than 1, 7, 14 or 30 days
     * gives 0, and so shows as daily. For example, 604,800,000 ms (7 days) gives 1.
     */
    private int getPositionFrequency(Cron cron) {
        int position = 0;
        
        if (cron != null && cron.getInterval() == AlarmManager.INTERVAL_DAY) position = 0;
        else if (cron != null && cron.getInterval() == AlarmManager.INTERVAL_DAY * 7) position = 1;
        else if (cron != null && cron.getInterval() == AlarmManager.INTERVAL_DAY * 14) position = 2;
        else if (cron != null && cron.getInterval() == AlarmManager.INTERVAL_DAY * 30) position = 3;
        
        return position;
    }

}
