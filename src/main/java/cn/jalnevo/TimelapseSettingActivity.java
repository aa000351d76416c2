/*
 * Screen for the time-lapse still-capture settings, which live in the app's private shared
 * preferences: a switch chooses capture mode 3 or 1, and two rows open dialogs for the shot
 * interval and the shot count. onCreate reads the stored values once to fill the rows. Each dialog
 * reads the preferences again when it is shown, and on OK it writes its value with commit and
 * updates the matching status view in the host activity directly. startView opens the screen at
 * once when the app is in the foreground; otherwise it leaves a deferred start in the shared
 * onActivityStartListener.
 */
package cn.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import cn.jalnevo.camera.settingvalue.AppTimelapseInterval;
import cn.jalnevo.camera.settingvalue.AppTimelapseNumber;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.view.ThetaDialogFragment;
import cn.jalnevo.view.TimelapseIntervalView;

public class TimelapseSettingActivity extends ThetaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_timelapse_setting);
        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);

        Switch timelapseSwitch = (Switch) findViewById(R.id.setting_row_timelapse_switch);
        // The mode defaults to 1, so the switch starts off when nothing is stored.
        int currentStillCaptureMode = sharedPreferences
                .getInt(SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 1);
        // capture mode 3 is time-lapse, 1 is a normal still image
        timelapseSwitch.setChecked(currentStillCaptureMode == 3);
        timelapseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (isChecked) {
                    edit.putInt(SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 3);
                } else {
                    edit.putInt(SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 1);
                }
                // commit writes synchronously, so the value is saved before the handler returns.
                edit.commit();
            }
        });

        View timelapseIntervalSetting = findViewById(R.id.setting_row_timelapse_interval);
        // The interval is kept in milliseconds, and the status view receives that raw value.
        int currentTimelapseInterval = sharedPreferences.getInt(
                SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, AppTimelapseInterval.DEFAULT_VALUE);
        timelapseIntervalSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a new dialog, which reads the current preference itself rather
                // than taking it from this method.
                TimelapseIntervalDialog timelapseIntervalDialog = new TimelapseIntervalDialog();
                timelapseIntervalDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        TimelapseIntervalView timelapseIntervalStatus = (TimelapseIntervalView) findViewById(R.id.timelapse_interval_status);
        timelapseIntervalStatus.setValue(currentTimelapseInterval);

        View timelapseNumberSetting = findViewById(R.id.setting_row_timelapse_number);
        int currentTimelapseNumber = sharedPreferences.getInt(
                SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, AppTimelapseNumber.DEFAULT_VALUE);
        timelapseNumberSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimelapseNumberDialog numberDialog = new TimelapseNumberDialog();
                numberDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        TextView timelapseNumberStatus = (TextView) findViewById(R.id.timelapse_number_status);
        // a stored number of 0 means no limit
        if (currentTimelapseNumber == 0) {
            timelapseNumberStatus.setText(getString(R.string.not_slected));
        } else {
            // Any other count is shown as the number followed by the unit string.
            timelapseNumberStatus.setText(currentTimelapseNumber
                    + getString(R.string.timelapse_number_unit));
        }
    }

    public static void startView(Activity activity) {
        // In the background, the start is stored in the inherited static onActivityStartListener
        // and replaces any start still pending there.
        if (isApplicationForeground(activity)) {
            startTimelapseSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startTimelapseSettingView(activity);
                }
            };
        }
    }

    private static void startTimelapseSettingView(Activity activity) {
        Intent intent = new Intent(activity, TimelapseSettingActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing instance in the task: the screens
        // above it are closed, and it receives the intent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static class TimelapseNumberDialog extends ThetaDialogFragment {

        /**
         * Picker position 1 stands for an unlimited count, which the preferences store as 0.
         */
        private static final int UNLIMITED = 1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            int currentTimelapseNumber = sharedPreferences.getInt(
                    SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, AppTimelapseNumber.DEFAULT_VALUE);
            // A stored 0 (unlimited) maps to picker position 1; any other stored count is used as
            // the position unchanged.
            if (currentTimelapseNumber == 0) {
                currentTimelapseNumber = UNLIMITED;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = inflater.inflate(R.layout.dialog_timelapse_number, null);
            final NumberPicker timelapseNumberPicker = (NumberPicker) view
                    .findViewById(R.id.timelapse_number_picker);
            // Label table for picker values 1 to 200. Value 1 shows the not-selected text, and
            // each value v from 2 up shows v, because the label at index v-1 is the string of v.
            // For example, value 10 uses index 9, which holds "10".
            final String[] displayedValues = new String[200];
            displayedValues[0] = getString(R.string.not_slected);
            for (int i = 1; i < displayedValues.length; i++) {
                displayedValues[i] = String.valueOf(i + 1);
            }
            // A maximum of 200 and a minimum of 1 give exactly 200 positions, matching the 200
            // labels one to one.
            timelapseNumberPicker.setMaxValue(displayedValues.length);
            timelapseNumberPicker.setMinValue(UNLIMITED);
            timelapseNumberPicker.setDisplayedValues(displayedValues);
            timelapseNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The unit label is hidden on the unlimited position and shown again only when
                    // the picker leaves it, so moves among numbered positions leave it alone.
                    if (newVal == UNLIMITED) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(
                                View.INVISIBLE);
                    } else if (oldVal == UNLIMITED) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(View.VISIBLE);
                    }
                }
            });
            // setValue does not fire the change listener, so the check that follows sets the
            // unit's starting visibility.
            timelapseNumberPicker.setValue(currentTimelapseNumber);
            if (currentTimelapseNumber == UNLIMITED) {
                view.findViewById(R.id.timelapse_number_unit).setVisibility(View.INVISIBLE);
            }

            builder.setTitle(R.string.timelapse_number);
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen position is stored as it is, except position 1, which is
                            // stored as 0 and shows the not-selected label; for example, position
                            // 25 stores 25 and shows 25 with the unit.
                            int newTimelapseNumber = timelapseNumberPicker.getValue();
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            // The host activity's status row is updated directly, so the screen
                            // matches the stored value without a reload.
                            TextView timelapseNumberStatus = (TextView) activity
                                    .findViewById(R.id.timelapse_number_status);
                            if (newTimelapseNumber == UNLIMITED) {
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, 0);
                                timelapseNumberStatus.setText(displayedValues[0]);
                            } else {
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER,
                                        newTimelapseNumber);
                                timelapseNumberStatus.setText(newTimelapseNumber
                                        + getString(R.string.timelapse_number_unit));
                            }
                            edit.commit();
                        }
                    });

            // Cancel writes nothing, so the stored count and the status row stay unchanged.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Interval dialog with separate minute and second pickers; the value is kept in milliseconds
     * and split into minutes and seconds for display.
     */
    public static class TimelapseIntervalDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int currentTimelapseInterval = getActivity().getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE).getInt(
                    SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, AppTimelapseInterval.DEFAULT_VALUE);
            // Splits milliseconds into whole minutes and the seconds left over, dropping any part
            // below a second: 90500 ms gives 1 minute and 30 seconds.
            final int currentMinutes = currentTimelapseInterval / 1000 / 60;
            final int currentseconds = (currentTimelapseInterval / 1000) % 60;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = inflater.inflate(R.layout.dialog_timelapse_interval, null);
            final NumberPicker minutesPicker = (NumberPicker) view
                    .findViewById(R.id.timelapse_interval_minutes_picker);
            final NumberPicker secondsPicker = (NumberPicker) view
                    .findViewById(R.id.timelapse_interval_seconds_picker);
            // Minutes run from 0 to 10, and the seconds range then depends on the minute value.
            minutesPicker.setMaxValue(10);
            minutesPicker.setMinValue(0);
            minutesPicker.setValue(currentMinutes);
            // The seconds range is set before the seconds value, so the stored seconds are applied
            // within the range that fits the stored minutes.
            setValidSecondsRange(currentMinutes, secondsPicker);
            secondsPicker.setValue(currentseconds);
            // Each minute change resets the seconds range: moving to 10 limits the seconds to 0,
            // and moving to 0 raises their minimum to 5.
            minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    setValidSecondsRange(newVal, secondsPicker);
                }
            });

            builder.setTitle(R.string.timelapse_interval);
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int newMinutes = minutesPicker.getValue();
                            int newSeconds = secondsPicker.getValue();
                            // Converts back to milliseconds; for example, 1 minute 30 seconds
                            // gives (60 + 30) * 1000 = 90000.
                            int newTimelapseInterval = ((newMinutes * 60) + newSeconds) * 1000;
                            SharedPreferences sharedPreferences = getActivity()
                                    .getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                                            Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL,
                                    newTimelapseInterval);
                            edit.commit();

                            // The host's interval status view is refreshed with the same
                            // millisecond value that was saved.
                            TimelapseIntervalView timelapseIntervalStatus = (TimelapseIntervalView) getActivity()
                                    .findViewById(R.id.timelapse_interval_status);
                            timelapseIntervalStatus.setValue(newTimelapseInterval);
                        }
                    });

            // Cancel leaves the stored interval and its status untouched.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel
                        }
                    });

            return builder.create();
        }

        // limits the interval to between 5 seconds and 10 minutes
        private void setValidSecondsRange(int currentMinutes, final NumberPicker secondsPicker) {
            // Exactly 10 minutes allows only 0 seconds, 0 minutes allows 5 to 59 seconds, and any
            // other minute value allows the full 0 to 59.
            if (currentMinutes == 10) {
                secondsPicker.setMaxValue(0);
                secondsPicker.setMinValue(0);
            } else if (currentMinutes == 0) {
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(5);
            } else {
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(0);
            }
        }
    }

}
