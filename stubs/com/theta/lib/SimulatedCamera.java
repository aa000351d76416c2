/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib;

import android.graphics.BitmapFactory;

import com.theta.lib.ptpip.eventlistener.PtpipEventListener;
import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;
import com.theta.lib.rexif.entity.JpegImageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The simulated camera behind PtpipInitiator and PtpipConnector, one per process.
 * <ul>
 * <li>The camera is on while the folder named by the system property {@value #STORAGE_PROPERTY}
 * exists. Its *.jpg / *.jpeg files are its objects.</li>
 * <li>Its settings live in camera.properties in that folder, written with defaults when missing:
 * getters read it and setters write it, so a person can set the camera's state and read back
 * what the app sent.</li>
 * </ul>
 */
public final class SimulatedCamera {
    public static final String STORAGE_PROPERTY = "camera.storage";
    static final int FORMAT_JPEG = 0x3801;
    static final int STATUS_INVALID_HANDLE = 0x2009;
    static final int STATUS_STORE_FULL = 0x200C;
    static final int STATUS_DEVICE_BUSY = 0x2019;
    static final int STATUS_INVALID_VALUE = 0x201C;
    static final int PROP_CAPTURE_STATUS = 0xD808;
    static final int PROP_REMAINING_RECORDING_TIME = 0xD80A;
    private static final String SETTINGS_FILE = "camera.properties";
    private static final String[][] DEFAULTS = {
            {"model", "Simulated 360 Camera"}, {"firmware", "01.82"}, {"serial", "00000001"},
            {"battery", "FULL"}, {"stillCaptureMode", "1"}, {"capacity", "1000"},
            {"recordingLimit", "180"}, {"shutterVolume", "100"}, {"sleepDelay", "180"},
            {"autoPowerOffDelay", "8"}, {"timelapseNumber", "0"}, {"timelapseInterval", "5000"},
    };

    private static boolean connected;
    private static PtpipEventListener listener;
    private static final Map<String, Integer> handles = new HashMap<>();
    private static final Map<Integer, String> names = new HashMap<>();
    private static int nextHandle = 1;
    private static int transactionId;
    private static short captureStatus;
    private static long recordingStart;
    private static ScheduledFuture<?> openCapture;
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "simulated-camera");
        thread.setDaemon(true);
        return thread;
    });

    private SimulatedCamera() {
    }

    static File folder() {
        String path = System.getProperty(STORAGE_PROPERTY);
        return path == null ? null : new File(path);
    }

    private static boolean isOn() {
        File folder = folder();
        return folder != null && folder.isDirectory();
    }

    static synchronized void open() throws IOException {
        if (!isOn()) {
            boolean wasConnected = connected;
            connected = false;
            if (wasConnected) {
                PtpipEventListener l = listener;
                if (l != null) {
                    l.onEventListenerInterrupted();
                }
            }
            throw new IOException("Camera is not reachable");
        }
        connected = true;
    }

    public static synchronized void close() {
        connected = false;
        stopOpenCapture();
        if (isOn()) {
            try {
                Properties settings = settings();
                settings.remove("gps");
                save(settings);
            } catch (IOException e) {
                // the camera went off meanwhile: nothing to forget
            }
        }
    }

    public static synchronized boolean isConnected() {
        return connected && isOn();
    }

    static synchronized void setListener(PtpipEventListener l) {
        listener = l;
    }

    // settings

    static synchronized String get(String key) throws IOException {
        return settings().getProperty(key);
    }

    static synchronized int getInt(String key) throws IOException {
        return Integer.parseInt(get(key).trim());
    }

    static synchronized void set(String key, Object value) throws IOException {
        Properties settings = settings();
        settings.setProperty(key, String.valueOf(value));
        save(settings);
    }

    private static Properties settings() throws IOException {
        if (!isOn()) {
            throw new IOException("Camera is not reachable");
        }
        Properties settings = new Properties();
        File file = new File(folder(), SETTINGS_FILE);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        boolean changed = false;
        for (String[] entry : DEFAULTS) {
            if (!settings.containsKey(entry[0])) {
                settings.setProperty(entry[0], entry[1]);
                changed = true;
            }
        }
        if (changed) {
            save(settings);
        }
        return settings;
    }

    private static void save(Properties settings) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder(), SETTINGS_FILE))) {
            settings.store(out, "simulated camera settings");
        }
    }

    static synchronized Date now() throws IOException {
        String offset = get("timeOffset");
        return new Date(System.currentTimeMillis() + (offset == null ? 0 : Long.parseLong(offset)));
    }

    // objects

    /** @return the handles of the JPEGs in the folder, each kept for the life of the process */
    static synchronized List<Integer> objectHandles() {
        String[] found = folder().list((dir, name) -> name.toLowerCase(Locale.US).matches(".*\\.jpe?g"));
        List<Integer> result = new ArrayList<>();
        if (found != null) {
            Arrays.sort(found);
            for (String name : found) {
                result.add(handleOf(name));
            }
        }
        return result;
    }

    private static int handleOf(String name) {
        Integer handle = handles.get(name);
        if (handle == null) {
            handle = nextHandle++;
            handles.put(name, handle);
            names.put(handle, name);
        }
        return handle;
    }

    static synchronized File file(int handle) throws ThetaException {
        String name = names.get(handle);
        File file = name == null ? null : new File(folder(), name);
        if (file == null || !file.exists()) {
            throw new ThetaException(STATUS_INVALID_HANDLE, "Invalid object handle: " + handle);
        }
        return file;
    }

    static String captureDate(File file) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(file.lastModified()));
    }

    static byte[] thumb(File file) throws IOException {
        try {
            JpegImageData thumbnail = new ExifReader(file).getThumbnail();
            if (thumbnail != null) {
                return thumbnail.getData();
            }
        } catch (ExifReadException e) {
            // not a JPEG: the file itself is all there is
        }
        return Files.readAllBytes(file.toPath());
    }

    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    static synchronized int freeSpaceInImages() throws IOException {
        // A real camera works out free space from its memory. Here it is the capacity setting
        // minus the number of JPEGs in the folder, floored at 0, so capacity 1000 with 3 files
        // reports 997.
        return Math.max(0, getInt("capacity") - objectHandles().size());
    }

    private static int freeSpace() {
        try {
            return freeSpaceInImages();
        } catch (IOException e) {
            return 0;
        }
    }

    // capture

    private static void checkReady() throws IOException, ThetaException {
        if (captureStatus != 0) {
            throw new ThetaException(STATUS_DEVICE_BUSY, "Device busy");
        }
        if (freeSpaceInImages() <= 0) {
            throw new ThetaException(STATUS_STORE_FULL, "Store full");
        }
    }

    /** Capture settings can't change while an open capture runs. */
    static synchronized void setCaptureSetting(String key, Object value) throws IOException, ThetaException {
        if (captureStatus != 0) {
            throw new ThetaException(STATUS_DEVICE_BUSY, "Device busy");
        }
        set(key, value);
    }

    /** Copies the capture source (the captureSource setting, else the newest JPEG) to a new file. */
    private static int shoot() throws IOException {
        File source = get("captureSource") == null ? null : new File(get("captureSource"));
        if (source == null) {
            for (int handle : objectHandles()) {
                File file = new File(folder(), names.get(handle));
                if (source == null || file.lastModified() > source.lastModified()) {
                    source = file;
                }
            }
        }
        if (source == null) {
            throw new IOException("Nothing to capture from");
        }
        String name;
        int number = objectHandles().size();
        do {
            name = String.format(Locale.US, "R%07d.JPG", ++number);
        } while (new File(folder(), name).exists());
        File shot = new File(folder(), name);
        Files.copy(source.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shot.setLastModified(now().getTime());
        return handleOf(name);
    }

    static void initiateCapture(PtpipEventListener l) throws IOException, ThetaException {
        int handle;
        int tx;
        synchronized (SimulatedCamera.class) {
            checkReady();
            listener = l;
            handle = shoot();
            tx = ++transactionId;
        }
        if (l != null) {
            l.onObjectAdded(handle);
            l.onCaptureComplete(tx);
        }
    }

    static void initiateOpenCapture() throws IOException, ThetaException {
        synchronized (SimulatedCamera.class) {
            checkReady();
            captureStatus = 1;
            if (getInt("stillCaptureMode") == 0) {
                recordingStart = System.currentTimeMillis();
                // A real camera in movie mode records a video. Here the task only fires a
                // remaining-recording-time change each second and ends the capture once
                // recordingLimit seconds have passed, and no object is ever added.
                openCapture = scheduler.scheduleAtFixedRate(SimulatedCamera::recordingTick, 1, 1, TimeUnit.SECONDS);
            } else {
                final int number = getInt("timelapseNumber");
                final int[] shots = {0};
                openCapture = scheduler.scheduleAtFixedRate(() -> intervalShot(shots, number),
                        0, getInt("timelapseInterval"), TimeUnit.MILLISECONDS);
            }
        }
        fire(PROP_CAPTURE_STATUS);
    }

    private static void intervalShot(int[] shots, int number) {
        int handle;
        synchronized (SimulatedCamera.class) {
            if (captureStatus == 0 || !isOn()) {
                return;
            }
            try {
                handle = shoot();
            } catch (IOException e) {
                return;
            }
            shots[0]++;
        }
        PtpipEventListener l = listener;
        if (l != null) {
            l.onObjectAdded(handle);
        }
        if (number > 0 && shots[0] >= number || freeSpace() <= 0) {
            terminateOpenCapture();
        }
    }

    private static void recordingTick() {
        fire(PROP_REMAINING_RECORDING_TIME);
        int remaining;
        try {
            remaining = remainingRecordingTime();
        } catch (IOException e) {
            remaining = 0;
        }
        if (remaining <= 0) {
            terminateOpenCapture();
        }
    }

    static void terminateOpenCapture() {
        synchronized (SimulatedCamera.class) {
            if (captureStatus == 0) {
                return;
            }
            stopOpenCapture();
        }
        fire(PROP_CAPTURE_STATUS);
    }

    private static void stopOpenCapture() {
        if (openCapture != null) {
            openCapture.cancel(false);
            openCapture = null;
        }
        captureStatus = 0;
        recordingStart = 0;
    }

    static synchronized short captureStatus() {
        return captureStatus;
    }

    static synchronized int remainingRecordingTime() throws IOException {
        int limit = getInt("recordingLimit");
        if (captureStatus == 0 || recordingStart == 0) {
            return limit;
        }
        return Math.max(0, limit - (int) ((System.currentTimeMillis() - recordingStart) / 1000));
    }

    private static void fire(int devicePropCode) {
        PtpipEventListener l = listener;
        if (l != null) {
            l.onDevicePropChanged(devicePropCode);
        }
    }
}
