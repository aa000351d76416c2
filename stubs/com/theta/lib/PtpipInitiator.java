/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib;

import com.theta.lib.ptpip.entity.DeviceInfo;
import com.theta.lib.ptpip.entity.ObjectHandles;
import com.theta.lib.ptpip.entity.ObjectInfo;
import com.theta.lib.ptpip.entity.PtpObject;
import com.theta.lib.ptpip.entity.StorageInfo;
import com.theta.lib.ptpip.eventlistener.DataReceivedListener;
import com.theta.lib.ptpip.eventlistener.PtpipEventListener;
import com.theta.lib.ptpip.settingvalue.BatteryLevel;
import com.theta.lib.ptpip.settingvalue.ISOSpeed;
import com.theta.lib.ptpip.settingvalue.ShutterSpeed;
import com.theta.lib.ptpip.settingvalue.WhiteBalance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import javax.net.SocketFactory;

/**
 * Commands to the camera. Each instance opens, or reuses, the one process-wide session.
 */
public class PtpipInitiator {

    /**
     * @param socketFactory not used by the simulated camera
     * @param ipAddress not used by the simulated camera
     * @throws IOException when the camera is not reachable
     */
    public PtpipInitiator(SocketFactory socketFactory, String ipAddress) throws IOException, ThetaException {
        SimulatedCamera.open();
    }

    /** Ends the session; the GPS data sent in it is forgotten. */
    public static void close() throws ThetaException {
        SimulatedCamera.close();
    }

    public static void setPtpipEventListener(PtpipEventListener listener) {
        SimulatedCamera.setListener(listener);
    }

    public void setTime(Date date) throws IOException, ThetaException {
        // Unlike the real camera, whose clock is set, the stub stores only the difference from
        // this device's clock. SimulatedCamera.now adds that difference to later reads, so new
        // shots are stamped with the sent time plus whatever time has passed since.
        SimulatedCamera.set("timeOffset", date.getTime() - System.currentTimeMillis());
    }

    public short getStillCaptureMode() throws IOException, ThetaException {
        return (short) SimulatedCamera.getInt("stillCaptureMode");
    }

    public void setStillCaptureMode(short mode) throws IOException, ThetaException {
        SimulatedCamera.set("stillCaptureMode", mode);
    }

    public short getCaptureStatus() throws IOException, ThetaException {
        return SimulatedCamera.captureStatus();
    }

    public int getTimeLapseNumber() throws IOException, ThetaException {
        return SimulatedCamera.getInt("timelapseNumber");
    }

    public void setTimeLapseNumber(int number) throws IOException, ThetaException {
        SimulatedCamera.set("timelapseNumber", number);
    }

    public int getTimeLapseInterval() throws IOException, ThetaException {
        return SimulatedCamera.getInt("timelapseInterval");
    }

    public void setTimeLapseInterval(int interval) throws IOException, ThetaException {
        SimulatedCamera.set("timelapseInterval", interval);
    }

    public DeviceInfo getDeviceInfo() throws IOException, ThetaException {
        return new DeviceInfo(SimulatedCamera.get("model"), SimulatedCamera.get("firmware"),
                SimulatedCamera.get("serial"));
    }

    public void setGpsInfo(double latitude, double longitude, double altitude, Date date, String datum)
            throws IOException, ThetaException {
        SimulatedCamera.set("gps", latitude + "," + longitude + "," + altitude + "," + date.getTime() + "," + datum);
    }

    public BatteryLevel getBatteryLevel() throws IOException, ThetaException {
        return BatteryLevel.valueOf(SimulatedCamera.get("battery").trim());
    }

    public void setExposureCompensation(short value) throws IOException, ThetaException {
        SimulatedCamera.setCaptureSetting("exposure", value);
    }

    public void setWhiteBalance(WhiteBalance whiteBalance) throws IOException, ThetaException {
        SimulatedCamera.setCaptureSetting("whiteBalance", whiteBalance);
    }

    public void setShutterSpeed(ShutterSpeed shutterSpeed) throws IOException, ThetaException {
        SimulatedCamera.setCaptureSetting("shutterSpeed", shutterSpeed);
    }

    public void setISOSpeed(ISOSpeed isoSpeed) throws IOException, ThetaException {
        SimulatedCamera.setCaptureSetting("isoSpeed", isoSpeed);
    }

    /** One shot; its events go to the given listener: onObjectAdded, then onCaptureComplete. */
    public void initiateCapture(PtpipEventListener listener) throws IOException, ThetaException {
        SimulatedCamera.initiateCapture(listener);
    }

    /** Interval shooting (still capture mode 3) or movie recording (mode 0). */
    public void initiateOpenCapture() throws IOException, ThetaException {
        SimulatedCamera.initiateOpenCapture();
    }

    public void terminateOpenCapture() throws IOException, ThetaException {
        SimulatedCamera.terminateOpenCapture();
    }

    /** The object's JPEG bytes as they are, with the transfer's progress in percent. */
    public PtpObject getResizedImageObject(int handle, int width, int height, DataReceivedListener listener)
            throws IOException, ThetaException {
        byte[] data = Files.readAllBytes(SimulatedCamera.file(handle).toPath());
        if (listener != null) {
            for (int percent = 25; percent <= 100; percent += 25) {
                listener.onDataPacketReceived(percent);
            }
        }
        return new PtpObject(data);
    }

    public PtpObject getThumb(int handle) throws IOException, ThetaException {
        return new PtpObject(SimulatedCamera.thumb(SimulatedCamera.file(handle)));
    }

    public ObjectInfo getObjectInfo(int handle) throws IOException, ThetaException {
        File file = SimulatedCamera.file(handle);
        android.graphics.BitmapFactory.Options bounds = SimulatedCamera.bounds(file);
        return new ObjectInfo(SimulatedCamera.FORMAT_JPEG, (int) file.length(),
                SimulatedCamera.thumb(file).length, bounds.outWidth, bounds.outHeight, file.getName(),
                SimulatedCamera.captureDate(file));
    }

    /** All objects; the arguments are not used. */
    public ObjectHandles getObjectHandles(int storageId, int format, int parent) throws IOException, ThetaException {
        return new ObjectHandles(SimulatedCamera.objectHandles());
    }

    public void deleteObject(int handle, int format) throws IOException, ThetaException {
        if (!SimulatedCamera.file(handle).delete()) {
            throw new IOException("Failed to delete object " + handle);
        }
    }

    public StorageInfo getStorageInfo(int storageId) throws IOException, ThetaException {
        return new StorageInfo(SimulatedCamera.freeSpaceInImages());
    }

    public int getRemainingRecordingTime() throws IOException, ThetaException {
        return SimulatedCamera.remainingRecordingTime();
    }

    /** 8..63 printable ASCII characters, else 0x201C invalid value. */
    public void setPassphrase(String passphrase) throws IOException, ThetaException {
        if (passphrase == null || !passphrase.matches("[\\x20-\\x7E]{8,63}")) {
            throw new ThetaException(SimulatedCamera.STATUS_INVALID_VALUE, "Invalid passphrase");
        }
        SimulatedCamera.set("passphrase", passphrase);
    }

    public int getSleepDelay() throws IOException, ThetaException {
        return SimulatedCamera.getInt("sleepDelay");
    }

    public void setSleepDelay(short delay) throws IOException, ThetaException {
        SimulatedCamera.set("sleepDelay", delay);
    }

    public void setAutoPowerOffDelay(int delay) throws IOException, ThetaException {
        SimulatedCamera.set("autoPowerOffDelay", delay);
    }

    public int getShutterVolume() throws IOException, ThetaException {
        return SimulatedCamera.getInt("shutterVolume");
    }

    public void setShutterVolume(int volume) throws IOException, ThetaException {
        SimulatedCamera.set("shutterVolume", volume);
    }
}
