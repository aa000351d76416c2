/*
 * Runs one background thread that pulls a live MJPEG preview from the camera in thetaController
 * and hands each frame to the registered PreviewEventListener. The thread uses both without null
 * checks, so setTheta and setEventListener have to be called before start. The start method
 * creates the thread under lock only when none is alive, and stop clears the two volatile flags
 * that end the frame loop and the outer retry loop. Each pass of the outer loop opens a preview
 * connection, reads frames until too many empty reads or an error, closes the stream, sleeps one
 * second, and repeats while retryFlag holds.
 */
package cn.galvitro.lib.service;

import android.util.Log;

import cn.galvitro.lib.ThetaController;
import cn.galvitro.lib.ThetaException;
import cn.galvitro.lib.ThetaIOException;
import cn.galvitro.lib.eventlistener.PreviewEventListener;
import cn.galvitro.lib.http.entity.OptionNames;
import cn.galvitro.lib.http.util.MjpegInputStream;

import java.io.IOException;
import java.net.HttpURLConnection;

public class PreviewEventListeningService {

    /**
     * A pass in start that finds a live thread with both flags cleared (stop requested, thread not
     * yet exited) sleeps one second and checks again, up to this many passes.
     */
    private static final int RETRY_TIMES_TO_START_THREAD = 3;

    /**
     * Length in milliseconds of the window over which null frames are counted; with
     * MAX_COUNT_MJPEG_FALSE, five or more null reads within one 1000 ms window end the frame loop
     * so the preview is reopened.
     */
    private static final int MEASUREMENT_TIME = 1000;

    private static final int MAX_COUNT_MJPEG_FALSE = 5;

    /**
     * Pause after getLivePreview fails, before the next retry pass.
     */
    private static final int WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME = 2000;

    /**
     * Set by start and set back to null by the worker when it exits, so a null or dead thread
     * means a new one may be created.
     */
    private static Thread eventListeningThread;

    private static ThetaController thetaController = null;

    private static PreviewEventListener previewEventListener = null;

    private static MjpegInputStream mjpegInputStream = null;
    /**
     * Written by start and stop on the caller's thread and read by the worker, hence volatile.
     */
    private static volatile boolean readMjpegFrameFlag = true;
    private static volatile boolean retryFlag = true;

    private static final Object lock = new Object();

    /**
     * 开始事件监听。
     */
    public static void start() {
        synchronized (lock) {
            for (int i = 0; i < RETRY_TIMES_TO_START_THREAD; i++) {
                // The flags are reset before the thread starts, so an earlier stop cannot end the
                // new thread at once.
                if (eventListeningThread == null || !eventListeningThread.isAlive()) {
                    eventListeningThread = createEventListeningThread();
                    retryFlag = true;
                    readMjpegFrameFlag = true;
                    eventListeningThread.start();
                    break;
                } else if (retryFlag) {
                    break;
                } else if (readMjpegFrameFlag) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("getLivePreview start", "Thread.sleep error", e);
                    }
                }
            }
        }
    }

    /**
     * 停止事件监听。
     */
    public static void stop() {
        synchronized (lock) {
            if (eventListeningThread != null) {
                // Only the flags are cleared; the worker sees them at its next check, so a
                // blocking readMjpegFrame keeps it alive until that read returns.
                readMjpegFrameFlag = false;
                retryFlag = false;
            }
        }
    }

    /**
     * 设置服务将与之通信的相机。
     *
     * @param theta 相机。
     */
    public static void setTheta(ThetaController theta) {
        thetaController = theta;
    }

    /**
     * 指定此服务将向其描述事件的PreviewEventListener。
     *
     * @param paramListener PreviewEventListener。
     */
    public static void setEventListener(PreviewEventListener paramListener) {
        previewEventListener = paramListener;
    }


    private static Thread createEventListeningThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                while (retryFlag) {
                    // Measure time
                    int countMjpegFalse = 0;
                    long start = System.currentTimeMillis();

                    // Call webApi
                    HttpURLConnection httpURLConnection;
                    try {
                        httpURLConnection = thetaController.getLivePreview();
                    } catch (ThetaException e) {
                        try {
                            // After a failed preview request the capture mode is read; any mode
                            // other than "image" is reported to the listener before waiting.
                            String captureMode = thetaController.getOptions(new OptionNames().captureMode()).getCaptureMode();
                            if (!captureMode.equals("image")) {
                                previewEventListener.onCaptureModeChange(captureMode);
                            }
                            Thread.sleep(WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME);
                        } catch (InterruptedException ie) {
                            Log.e("getLivePreview thread", "Thread.sleep error", ie);
                        } catch (ThetaIOException ie) {
                            previewEventListener.onError("stop", ie);
                        } catch (ThetaException ie) {
                            previewEventListener.onError("stop", ie);
                        }
                        // Only these status codes are worth retrying
                        if (ThetaException.STATUS_DISABLED_COMMAND == e.getStatus()
                                || ThetaException.STATUS_SERVICE_UNAVAILABLE == e.getStatus()) {
                            // Only disabled-command and service-unavailable statuses lead to
                            // another pass; any other status ends the thread.
                            continue;
                        } else {
                            break;
                        }
                    } catch (ThetaIOException e) {
                        previewEventListener.onError("stop", e);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                    try {
                        // Convert to readable object
                        mjpegInputStream = new MjpegInputStream(httpURLConnection);
                    } catch (IOException e) {
                        previewEventListener.onError("stop", e);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                    // Reads frames until stop is called, an exception occurs, or a window ends
                    // with too many null frames.
                    while (readMjpegFrameFlag) {
                        try {
                            // Read Frame
                            byte[] bytes = mjpegInputStream.readMjpegFrame();

                            if (bytes != null) {
                                // Event>onGetFrameData
                                previewEventListener.onGetFrameData(bytes);
                            } else {
                                // Read null
                                countMjpegFalse++;
                            }

                            // For example, 1000 ms elapsed with 5 null reads breaks out; with 3
                            // null reads the counter and start time reset for a new window.
                            if (System.currentTimeMillis() - start >= MEASUREMENT_TIME) {
                                if (countMjpegFalse >= MAX_COUNT_MJPEG_FALSE) {
                                    break;
                                } else {
                                    // Reset time
                                    start = System.currentTimeMillis();
                                    countMjpegFalse = 0;
                                }
                            }
                        } catch (NullPointerException e) {
                            break;
                        } catch (IOException e) {
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    // The stream is closed before the retry sleep so each pass opens a fresh
                    // connection.
                    closeInputStream();

                    // create PreviewSession failed retry
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d("getLivePreview retry", "Failed Thread.sleep", e);
                    }
                }
                closeInputStream();
                // Clearing the reference lets a later start create a new thread; this write
                // happens outside lock.
                eventListeningThread = null;
            }
        });
    }

    /**
     * The field is nulled after closing, so the second call made when the thread exits does
     * nothing.
     */
    private static synchronized void closeInputStream() {
        if(mjpegInputStream != null) {
            try {
                mjpegInputStream.close();
            } catch (IOException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                Log.d("closeInputStream", "Exception: ", e);
            }
            mjpegInputStream = null;
        }
    }
}
