/*
 * Settings screen that lists the camera's model, firmware version and serial number. onCreate sets
 * the layout and starts GetDeviceInfoTask, which reads the camera's DeviceInfo over PTP-IP on a
 * background thread and returns null if the read fails. onPostExecute turns the result into rows
 * and binds them to the list view through DeviceInfoListArrayAdapter. startView opens the screen
 * at once when the app is in the foreground, or stores a listener to open it later.
 */
package cn.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.view.DeviceInfoListArrayAdapter;
import cn.jalnevo.view.DeviceInfoListRow;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.entity.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity of Device Informations.
 */
public class DeviceInfoActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_info);
        super.onCreate(savedInstanceState);

        // Runs once per creation, so the list is not refreshed when the screen is resumed.
        new GetDeviceInfoTask().execute();
    }

    /**
     * Display a device information screen.
     *
     * @param activity
     *            The instance of {@link Activity}
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startDeviceInfoView(activity);
        } else {
            // The stored listener replaces any one already held in the shared static field.
            onActivityStartListener = new OnActivityStartListener() {
                public void onStartActivity() {
                    startDeviceInfoView(activity);
                }
            };
        }
    }

    /**
     * View an Activity with Intent.
     *
     * @param activity
     *            The instance of {@link Activity}
     */
    private static void startDeviceInfoView(Activity activity) {
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        // Together these flags reuse an existing instance and clear the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Task to get device informations.
     */
    private class GetDeviceInfoTask extends AsyncTask<Void, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(Void... params) {
            // Stays null when either exception is caught, which onPostExecute shows as a
            // disconnected row.
            DeviceInfo deviceInfo = null;
            try {
                PtpipInitiator ptp =
                        new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                                getString(R.string.theta_ip_address));
                deviceInfo = ptp.getDeviceInfo();
            } catch (IOException e) {
                Log.e("GetDeviceInfoTask", "PtpipInitiator getDeviceInfo IOException", e);
            } catch (ThetaException e) {
                Log.e("GetDeviceInfoTask", "PtpipInitiator getDeviceInfo ThetaException", e);
            }
            return deviceInfo;
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {

            List<DeviceInfoListRow> deviceSettingListRows = new ArrayList<DeviceInfoListRow>();
            // Example: a failed read yields one row with the disconnected text, while a successful
            // read always yields three rows.
            if (deviceInfo == null) {
                DeviceInfoListRow disconnectedView = new DeviceInfoListRow();
                disconnectedView.setText(getString(R.string.text_wifi_status_disconnected));
                deviceSettingListRows.add(disconnectedView);
            } else {
                DeviceInfoListRow modelView = new DeviceInfoListRow();
                modelView.setText(getString(R.string.model));
                String model = deviceInfo.getModel();
                if (model == null) {
                    // A missing field gets a placeholder value but keeps its row, so the list
                    // always has the same three entries.
                    model = "----";
                }
                modelView.setValue(model);
                deviceSettingListRows.add(modelView);

                DeviceInfoListRow firmView = new DeviceInfoListRow();
                firmView.setText(getString(R.string.firmware_version));
                String ver = deviceInfo.getDeviceVersion();
                if (ver == null) {
                    ver = "----";
                }
                firmView.setValue(ver);
                deviceSettingListRows.add(firmView);

                DeviceInfoListRow serialView = new DeviceInfoListRow();
                serialView.setText(getString(R.string.serial_number));
                String serial = deviceInfo.getSerialNumber();
                if (serial == null) {
                    serial = "----";
                }
                serialView.setValue(serial);
                deviceSettingListRows.add(serialView);

            }

            // The adapter is built in both cases, so the list always shows the new rows.
            DeviceInfoListArrayAdapter deviceSettingListArrayAdapter =
                    new DeviceInfoListArrayAdapter(DeviceInfoActivity.this,
                            R.layout.listlayout_device_info, deviceSettingListRows);
            ListView deviceSettingList = (ListView) findViewById(R.id.device_info_list);
            deviceSettingList.setAdapter(deviceSettingListArrayAdapter);
        }
    }
}
