/*
 * Lists the alarms (crons) of one medication and lets the user create, edit, switch on or off, and
 * delete them. Loading looks up the medication whose "medication_id" sits on the item at
 * itemSelected in itemList, which handleArguments restores from a cache. Each of the medication's
 * crons becomes a row showing frequency and start time; with no crons, the add dialog opens
 * straight away. Tapping a row or the add menu opens a dialog that edits a Cron in place;
 * confirming starts it, makes it the medication's only cron, saves and refreshes. One
 * MSOpenHelper, made in onCreate and closed in onDestroy, backs every manager and CronHandler.
 */
package com.pelnodor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.pelnodor.R;
import com.pelnodor.adapter.MSAlarmsListAdapter;
import com.pelnodor.alarm.MCronService;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.model.Medication;
import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.CronHandler;
import com.quavilio.cron.db.CronManager;
import com.quavilio.cron.model.Cron;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAlarmsMedication extends BaseVerticalTableView {

    private static final String CLASSTAG = MyAlarmsMedication.class.getSimpleName();

    /* DATA ATTRIB */

    protected int itemSelected;
    /**
     * Items restored from the view cache; itemSelected indexes into this list to pick the
     * medication to show.
     */
    protected List<LIListItem> itemList;
    /**
     * Set by loadContent; the dialog reads its name and start date and replaces its crons, so it
     * must be loaded before showMedicationAlarm runs.
     */
    private Medication medication;
    /**
     * Shared by every CronManager, MedicationManager and CronHandler made here.
     */
    private MSOpenHelper openHelper;

    /* CALLBACK */

    private View.OnClickListener onClickCheckBoxListener = new View.OnClickListener() {
        // Loads the cron named by the row's "alarm_id" and stores a status matching the checkbox,
        // so checked means enabled.
        @Override
        public void onClick(View v) {

            // The clicked view's tag must be the row's LIListItem; anything else fails the cast.
            String alarmId = ((LIListItem) v.getTag()).getAttribute("alarm_id");

            final CronManager manager = new CronManager(openHelper);
            manager.find(alarmId, new DBManager.DBFindCallbacks<Cron>() {
                @Override
                public void dataFound(final Cron cron) {

                    if (((CheckBox) v).isChecked()) {
                        cron.setStatus(true);
                    }
                    else {
                        cron.setStatus(false);
                    };

                    // A null callback means nothing follows the save and the list is not reloaded;
                    // the checkbox already shows the new state.
                    manager.save(cron, null);
                }
            });
        }
    };

    /* ACTION */

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Positions count header rows but the adapter does not, so they are subtracted: with one
        // header, position 3 reads adapter item 2.
        int headerViews = this.getListView().getHeaderViewsCount();
        LIListItem item = (LIListItem) this.getAdapter().getItem(position - headerViews);

        String alarmId = item.getAttribute("alarm_id");

        // The stored cron is loaded so the dialog opens with its saved interval and time, in
        // update/delete mode when its id is above zero.
        CronManager manager = new CronManager(openHelper);
        manager.find(alarmId, new DBManager.DBFindCallbacks<Cron>() {
            @Override
            public void dataFound(final Cron cron) {
                showMedicationAlarm(cron);
            }
        });
    }

    /* FRAGMENT */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Database */

        if (openHelper == null) {
            // Created only when absent, so an existing helper is reused.
            openHelper = new MSOpenHelper(getActivity());
        }
    }

    @Override
    protected void handleArguments() {
        super.handleArguments();

        if(getArguments() != null) {

            // if the fragment is opened by a target fragment don't do anything
            if (this.getViewFragmentTargetTag() == null) {

                // restore the data in cache
                Map<String, Object> bundleViewValues = (HashMap<String, Object>)LIResourceManager.getCache("view_" + this.getViewDefinition().getName());

                // The cache entry is keyed by "view_" plus the view definition name and holds
                // "position" and an "items" array.
                if (bundleViewValues != null) {

                    Log.d(CLASSTAG, "PAGER: handleArguments - restore data!!!");

                    // "position" must be present; unboxing a missing Integer throws.
                    itemSelected = (Integer)bundleViewValues.get("position");
                    // A missing items array gives an empty list; Arrays.asList returns a
                    // fixed-size list backed by the array.
                    itemList = Arrays.asList(bundleViewValues.get("items") != null ? (LIListItem[])bundleViewValues.get("items") : new LIListItem[0]);

                    // Removed after reading so a later call does not restore the same data again.
                    LIResourceManager.removeCache("view_" + this.getViewDefinition().getName());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* TABLE */

    @Override
    protected void loadContent() {

        MedicationManager manager = new MedicationManager(openHelper);

        if (manager != null) {

            this.preLoadContent();

            // Relies on handleArguments having set itemList and an in-range itemSelected; get
            // throws otherwise.
            if (itemList.get(itemSelected) != null) {

                String id = itemList.get(itemSelected).getAttribute("medication_id");

                manager.find(id, new DBManager.DBFindCallbacks<Medication>() {
                    @Override
                    public void dataFound(Medication medication) {

                        if (medication != null) {

                            MyAlarmsMedication.this.medication = medication;

                            // Null or empty cron lists take the else branch and open the add
                            // dialog.
                            if (medication.getCrons() != null && !medication.getCrons().isEmpty()) {

                                List<LIListItem> items = new ArrayList<LIListItem>();

                                for (int i = 0; i < medication.getCrons().size(); i++) {

                                    Cron cron = medication.getCrons().get(i);

                                    if (cron != null) {

                                        LIListItem item = new LIListItem();
                                        // The cron id stored here is what the checkbox and row
                                        // click handlers read back.
                                        item.getAttributes().put("alarm_id", Long.toString(cron.getId()));
                                        item.getAttributes().put("alarm_status", cron.isStatus()?"true":"false");
                                        // Numbers come from the index in the cron list, so a
                                        // skipped null cron still uses up a number.
                                        item.setTitle(MyAlarmsMedication.this.getString(R.string.alarm_label) + " " + (i + 1));

                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(cron.getTriggerAtTime());

                                        String[] frequencies = MyAlarmsMedication.this.getResources().getStringArray(R.array.alarm_frequency_entries);

                                        // The frequency label is picked by getPositionFrequency;
                                        // hours are not padded but minutes are, so a trigger at
                                        // 7:05 shows "7:05" after the label.
                                        item.setSubtitle(frequencies[getPositionFrequency(cron)]
                                                + " - "
                                                + cal.get(Calendar.HOUR_OF_DAY)
                                                + ":"
                                                + (cal.get(Calendar.MINUTE) < 10?"0"+cal.get(Calendar.MINUTE):cal.get(Calendar.MINUTE)) );

                                        items.add(item);
                                    }
                                }

                                MyAlarmsMedication.this.fillAdapter(items);
                            }
                            else {

                                MyAlarmsMedication.this.addMedicationAlarm(); // if not exist any cron create a default cron for user
                            }
                        }

                        // Runs after the medication lookup whether or not a medication was found.
                        MyAlarmsMedication.this.postLoadContent();
                    }
                });
            }
        }
    }

    @Override
    protected void fillAdapter(List<LIListItem> items) {

        super.fillAdapter(items);

        // Set listener

        ((MSAlarmsListAdapter)this.getAdapter().getLISections().get(0).getAdapter()).setOnClickCheckBoxListener(onClickCheckBoxListener);
    }

    @Override
    public void onDestroy() {

        if (openHelper != null) {
            // Closed after every manager here has used it; callbacks arriving later would use a
            // closed helper.
            openHelper.close();
        }

        super.onDestroy();
    }

    /* DIALOG */

    private void addMedicationAlarm() {

        // 86400000 ms is 24 hours, which getPositionFrequency maps to spinner position 0.
        Cron cron = new Cron(0L, 0L, 86400000L); // default frequency: one day

        this.showMedicationAlarm(cron);
    }

    private void showMedicationAlarm(final Cron cron) {

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // No parent is given because the view goes into a dialog, not into this fragment's layout.
        final View view = inflater.inflate(R.layout.dialog_alert, null);

        // Frequency

        Spinner spinnerFrequency = (Spinner) view.findViewById(R.id.spinner_alert);

        ArrayAdapter<CharSequence> adapterForSpinner = ArrayAdapter.createFromResource(
                this.getActivity(),
                R.array.alarm_frequency_entries,
                android.R.layout.simple_spinner_item);

        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrequency.setAdapter(adapterForSpinner);
        // Shows the cron's current interval; an interval not in the table shows the first entry.
        spinnerFrequency.setSelection(getPositionFrequency(cron));
        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) { // on selecting a spinner item
                // Positions 0 to 7 set (position + 1) days, e.g. position 2 gives 3 × 86400000 =
                // 259200000 ms; position 8 sets 30 days; any other position leaves the interval
                // unchanged.
                if (position == 0) {
                    cron.setInterval(86400000L);
                }
                else if (position == 1) {
                    cron.setInterval(172800000L);
                }
                else if (position == 2) {
                    cron.setInterval(259200000L);
                }
                else if (position == 3) {
                    cron.setInterval(345600000L);
                }
                else if (position == 4) {
                    cron.setInterval(432000000L);
                }
                else if (position == 5) {
                    cron.setInterval(518400000L);
                }
                else if (position == 6) {
                    cron.setInterval(604800000L);
                }
                else if (position == 7) {
                    cron.setInterval(691200000L);
                }
                else if (position == 8) {
                    cron.setInterval(2592000000L);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Change Start Alarm Time

        final Calendar cal = Calendar.getInstance();

        // A stored cron with a trigger time keeps it; otherwise the date is today, or the
        // medication's start date if that lies in the future, with the current hour and minute.
        if (cron != null && cron.getId() > 0 && cron.getTriggerAtTime() > 0) {
            cal.setTimeInMillis(cron.getTriggerAtTime());
        }
        else {

            long nowTime = Calendar.getInstance().getTimeInMillis();

            // Uses the loaded medication; seconds and milliseconds of the chosen instant are kept.
            if (medication.getFrom() > nowTime) {
                cal.setTimeInMillis(medication.getFrom());
            }

            cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)); // set current Hour
            cal.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE)); // set current Minute
        }


        // Written back at once so a cron is saved with this time even if the picker is never
        // touched.
        cron.setTriggerAtTime(cal.getTimeInMillis());

        TimePicker timePickerAlert = (TimePicker) view.findViewById(R.id.timepicker_alert);
        timePickerAlert.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePickerAlert.setCurrentMinute(cal.get(Calendar.MINUTE));
        // Only hour and minute change; the date picked above stays, and the cron follows every
        // change.
        timePickerAlert.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                cal.set(Calendar.HOUR_OF_DAY, hourOfDay); // set Hour
                cal.set(Calendar.MINUTE, minute); // set Minute

                cron.setTriggerAtTime(cal.getTimeInMillis());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(medication.getName() + " " + this.getString(R.string.dialog_alarm));
        builder.setView(view);

        // A cron with id above zero is shown as stored, so the buttons read update and delete
        // instead of create and cancel.
        builder.setPositiveButton((cron != null && cron.getId() > 0)? R.string.dialog_update: R.string.dialog_create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                long nowTime = Calendar.getInstance().getTimeInMillis();
                long triggerAtTime = cron.getTriggerAtTime();

                // A past time is moved forward by whole intervals: trigger yesterday 08:00, now
                // 10:00, daily interval gives today 08:00, still past, then tomorrow 08:00. The
                // loop needs a positive interval to end.
                if (triggerAtTime < nowTime) {

                    do {
                        triggerAtTime+= cron.getInterval();
                    } while(triggerAtTime < nowTime);

                    cron.setTriggerAtTime(triggerAtTime);
                }

                // The started cron is scheduled through MCronService using the shared helper.
                CronHandler cronHandler = new CronHandler(MyAlarmsMedication.this.getActivity(), openHelper, MCronService.class);
                cronHandler.start(cron, new CronHandler.StartCronCallbacks() {
                    @Override
                    public void onCronStarted(Cron cron) {

                        // Replace the medication alarms with the started one

                        MyAlarmsMedication.this.medication.setCrons(new ArrayList<Cron>());
                        // The medication is saved holding only this cron, so an add from the menu
                        // takes the place of any earlier alarm.
                        MyAlarmsMedication.this.medication.addCron(cron);

                        MedicationManager manager = new MedicationManager(openHelper);
                        manager.save(MyAlarmsMedication.this.medication, new DBManager.DBSaveCallbacks<Medication>() {
                            @Override
                            public void dataSaved(Medication data) {
                                // Reloads the list so the new or changed alarm appears.
                                MyAlarmsMedication.this.refresh();
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton((cron != null && cron.getId() > 0)? R.string.dialog_delete: R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // For an unsaved cron this button only closes the dialog.
                        if (cron != null && cron.getId() > 0) {

                            MedicationManager manager = new MedicationManager(openHelper);
                            // The alarm is removed from the medication first; the cron is finished
                            // and the list refreshed only after that delete succeeds.
                            manager.deleteAlarm(MyAlarmsMedication.this.medication, cron, new DBManager.DBDeleteCallbacks<Medication>() {
                                @Override
                                public void dataDeleted(Medication data) {

                                    CronHandler cronHandler = new CronHandler(MyAlarmsMedication.this.getActivity(), openHelper, MCronService.class);
                                    cronHandler.finish(cron, new CronHandler.FinishCronCallbacks() {
                                        @Override
                                        public void onCronFinished(Cron cron) {
                                            MyAlarmsMedication.this.refresh();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reverses the spinner mapping: 172800000 ms gives 1 and 2592000000 ms gives 8; any other
     * interval, including zero, gives 0.
     */
    private int getPositionFrequency(Cron cron) {

        int position = 0;

        if (cron.getInterval() == 86400000L) {
            position = 0;
        }
        else if (cron.getInterval() == 172800000L) {
            position = 1;
        }
        else if (cron.getInterval() == 259200000L) {
            position = 2;
        }
        else if (cron.getInterval() == 345600000L) {
            position = 3;
        }
        else if (cron.getInterval() == 432000000L) {
            position = 4;
        }
        else if (cron.getInterval() == 518400000L) {
            position = 5;
        }
        else if (cron.getInterval() == 604800000L) {
            position = 6;
        }
        else if (cron.getInterval() == 691200000L) {
            position = 7;
        }
        else if (cron.getInterval() == 2592000000L) {
            position = 8;
        }

        return position;
    }

    /* MENU */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Adds the add button whose tap reaches onOptionsItemSelected as menu_add.
        this.showMenuButton(menu, R.id.menu_add, android.R.drawable.ic_menu_add, R.string.diary_medication_add, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_add:

                // Opens the dialog for a new default cron even when the medication already has
                // alarms.
                this.addMedicationAlarm();
                handled = true;
                break;

            default:
                // Other items go to the base fragment, whose result says whether they were
                // handled.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
