/*
 * Static helpers move the device between a camera's Wi-Fi network, saved general Wi-Fi networks
 * and the mobile network. Camera networks are recognised only by an SSID beginning with
 * RECEPTOR_SSID_START_WITH, compared after double quotes are stripped. The switch methods block
 * the calling thread: they change the network, poll its state at SWITCH_CHECK_WAIT_SECOND
 * intervals, then call waitCommunication to confirm an active connection. switchNetworkFromTheta
 * is asynchronous instead: it closes the camera link in the background and then opens the system
 * Wi-Fi settings.
 */
package cn.jalnevo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jalnevo.R;

import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.connector.PtpipConnector;

import java.util.ArrayList;
import java.util.List;

public class WifiController {

    /**
     * Passed to Thread.sleep, so each poll waits 500 ms despite the name.
     */
    public static final int SWITCH_CHECK_WAIT_SECOND = 500;
    /**
     * Number of polls made by waitCommunication: 8 × 500 ms, about 4 seconds.
     */
    public static final int USABLE_CHECK_WAIT_COUNT = 8;
    public static final String RECEPTOR_SSID_START_WITH = "THETA";

    /**
     * Number of polls made while switching: 12 × 500 ms caps each wait at about 6 seconds.
     */
    private static final int SWITCH_CHECK_WAIT_COUNT = 12;

    /**
     * Returns SSID when connected to wireless lan.
     * @param wifiManager WifiManager
     * @return SSID else null
     */
    public static String getSSID(WifiManager wifiManager) {
        String result = null;
        //wifi接続時
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Signal levels here run from 0 to 4; requiring at least 1 rejects a connection whose
            // signal falls in the weakest bucket.
            if (wifiInfo.getSSID() != null
                    && !wifiInfo.getSSID().equals("0x")
                    && !wifiInfo.getSSID().equals("")
                    && WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) >= 1) {
                // Android reports UTF-8 SSIDs wrapped in double quotes; stripping them lets
                // results compare with the unquoted names used elsewhere, so "\"Home\"" becomes
                // Home.
                result = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return result;
    }

    public static void switchNetworkFromTheta(Context context) {
        new SwitchNetworkFromThetaTask(context).execute();
    }

    public static boolean isConnectedToReceptor(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String connectedSSID = getSSID(wifiManager);
        // Only an SSID starting with RECEPTOR_SSID_START_WITH counts as a camera, and the match is
        // case-sensitive.
        return connectedSSID != null && connectedSSID.startsWith(RECEPTOR_SSID_START_WITH);
    }

    public static boolean isConnectedToMobileNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no mobile network type, which is treated as not connected.
        NetworkInfo networkInfoMb = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfoMb != null&& networkInfoMb.isConnected();
    }

    /**
     * True when connected to a camera over wifi and not to a mobile network.
     */
    public static boolean isNeedToSwitchGeneralNetwork(Context context) {
        return !isConnectedToMobileNetwork(context) && isConnectedToReceptor(context);
    }

    public static List<String> getConfiguredGeneralNetworkList(final WifiManager wifiManager, final Activity activity) {
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        List<String> configuredNetworkList = new ArrayList<String>();

        TelephonyManager telManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The localised mobile-network label goes first in the list, and is added only when a SIM
        // is ready.
        if (telManager != null
                && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            configuredNetworkList.add(activity.getString(R.string.text_mobile_network));
        }

        // The list is null while Wi-Fi is off.
        for (int i = 0; wifiConfigList != null && i < wifiConfigList.size(); i++) {
            // Quotes are removed so the names match what getSSID returns and what
            // switchToWifiNetwork compares against.
            String configuredSSID = wifiConfigList.get(i).SSID.replace("\"", "");
            if (configuredSSID != null
                    && !configuredSSID.isEmpty()
                    && !configuredSSID.startsWith(RECEPTOR_SSID_START_WITH)) {
                configuredNetworkList.add(configuredSSID);
            }
        }
        return configuredNetworkList;
    }

    public static List<String> getConfiguredCameraList(WifiManager wifiManager) {
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        List<String> configuredThetaList = new ArrayList<String>();
        // The list is null while Wi-Fi is off.
        for (int i = 0; wifiConfigList != null && i < wifiConfigList.size(); i++) {
            String configuredSSID = wifiConfigList.get(i).SSID.replace("\"", "");
            if (configuredSSID != null
                    && !configuredSSID.isEmpty()
                    && (configuredSSID.startsWith(WifiController.RECEPTOR_SSID_START_WITH))
                    && wifiConfigList.get(i).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                configuredThetaList.add(configuredSSID);
            }
        }
        return configuredThetaList;
    }

    public static boolean switchToCarrierNetwork(WifiManager wifiManager, ConnectivityManager cm) {
        // Turning Wi-Fi off lets the system fall back to mobile data. The loop then waits up to
        // about 6 seconds for the radio to report disabled, but goes on to waitCommunication even
        // if it never does.
        wifiManager.setWifiEnabled(false);
        for (int i = 0; i < SWITCH_CHECK_WAIT_COUNT; i++) {
            if (!wifiManager.isWifiEnabled()) {
                break;
            }
            try {
                Thread.sleep(SWITCH_CHECK_WAIT_SECOND);
            } catch (InterruptedException e) {
                Log.d("WifiController", "InterruptedException : 3G/LTE connection wait err", e);
            }
        }
        return waitCommunication(cm);
    }

    public static boolean switchToWifiNetwork(final WifiManager wifiManager, final String selectedSSID, ConnectivityManager cm) {
        boolean isSwitchWifiNetwork = false;

        // Returns false without trying when there is no manager or Wi-Fi is off, because the
        // saved-network loop below needs the list that is unavailable while Wi-Fi is off.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return isSwitchWifiNetwork;
        }

        WifiConfiguration wifiConf = null;
        // The selected SSID must already be a saved network; the comparison uses quote-stripped
        // names.
        for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
            if (wc.SSID.replace("\"", "").equals(selectedSSID)) {
                wifiConf = wc;
                break;
            }
        }
        if (wifiConf == null) {
            return isSwitchWifiNetwork;
        }

        String connectedSSID = null;
        for (int i = 0; i < SWITCH_CHECK_WAIT_COUNT; i++) {
            // Enabling with disableOthers set to true is repeated on each poll until getSSID
            // reports the selected network, for at most 12 attempts. enableAllNetworks can
            // re-enable the other networks afterwards.
            wifiManager.enableNetwork(wifiConf.networkId, true);

            connectedSSID = WifiController.getSSID(wifiManager);
            if (connectedSSID != null && connectedSSID.equals(selectedSSID)) {
                break;
            }
            try {
                Thread.sleep(SWITCH_CHECK_WAIT_SECOND);
            } catch (InterruptedException e) {
                Log.d("SettingTopActivity", "InterruptedException : wifi connection wait err", e);
            }
        }

        // An attempt that timed out returns false without waiting for connectivity.
        if (connectedSSID != null && connectedSSID.equals(selectedSSID)) {
            isSwitchWifiNetwork = waitCommunication(cm);
        }

        return isSwitchWifiNetwork;
    }

    /**
     * Polls the active network all 8 times even after it becomes connected, so it always takes
     * about 4 seconds and returns true if any poll saw a connection.
     */
    public static boolean waitCommunication(ConnectivityManager cm) {
        boolean isUsable = false;
        for (int i = 0; i < USABLE_CHECK_WAIT_COUNT; i++) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isUsable = true;
            }
            try {
                Thread.sleep(SWITCH_CHECK_WAIT_SECOND);
            } catch (InterruptedException e) {
                Log.d("SettingTopActivity", "InterruptedException : Network connection wait err", e);
            }
        }
        return isUsable;
    }

    public static void enableAllNetworks(WifiManager wifiManager) {
        if (wifiManager.getConfiguredNetworks() != null)
        {
            for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                // With disableOthers set to false, every saved network is enabled again, undoing
                // the exclusive enable done by switchToWifiNetwork.
                wifiManager.enableNetwork(wc.networkId, false);
            }
        }
    }

    public static boolean updateWifiPassword(WifiManager wifiManager, String ssid, String password) {
        boolean updated = false;
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return updated;
        }

        WifiConfiguration wifiConf = null;
        for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
            if (wc.SSID.replace("\"", "").equals(ssid)) {
                wifiConf = wc;
                break;
            }
        }

        if (wifiConf != null) {
            int networkId = wifiConf.networkId;
            // A WPA passphrase is set wrapped in double quotes.
            wifiConf.preSharedKey = "\"" + password + "\"";
            int updateResult = wifiManager.updateNetwork(wifiConf);
            // updateNetwork returns the network id on success and -1 on failure, so a match with
            // the original id marks success.
            if (networkId == updateResult) {
                updated = true;
            }
        }

        return updated;
    }


    /**
     * Closes the camera connection off the UI thread, ignoring ThetaException, then opens the
     * system Wi-Fi settings from onPostExecute on the UI thread.
     */
    protected static class SwitchNetworkFromThetaTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held until onPostExecute uses it to launch the settings screen.
         */
        Context context;

        private SwitchNetworkFromThetaTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // disconnect Theta.
                PtpipConnector.close();
            } catch (ThetaException e) {
                // ignore.
            }
            return null;
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets the launch work when the stored context is not an Activity.
         */
        @Override
        protected void onPostExecute(Void params) {
            // intent to wifi setting.
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
