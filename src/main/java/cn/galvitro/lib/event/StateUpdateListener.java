package cn.galvitro.lib.event;

import cn.galvitro.lib.http.entity.StateResponseBody;

import java.util.EventListener;

/**
 * This method receives the update notification of status
 * acquired by ThetaController#getState() in time series.
 */
public class StateUpdateListener implements EventListener{

    /**
     * Get results from ThetaController#getState().
     * This method notify even if the state remains the same.
     * @param state :getting results from ThetaController.getState()
     */
    public void onGetState(StateResponseBody state){};
    /**
     * State changed.
     *
     * @param state :new state.
     */
    public void onStateChange(StateResponseBody state){};

    /**
     * Sessionid changed.
     *
     * @param newSessionId :new SessionId.
     */
    public void onSessionIdChange(String newSessionId){};
    /**
     *  Battery level.
     *
     * @param batteryState : battery state.
     * @param batteryLevel :new battery level.
     */
    public void onBatteryLevelChange(String batteryState,float batteryLevel){};
    /**
     * Capture status.
     *
     * @param captureStatus :new capture status.
     */
    public void onCaptureStatusChange(String captureStatus){};
    /**
     * Recorded time.
     *
     * @param recordedTime :new recorded time.
     */
    public void onRecordedTimeChange(int recordedTime){};
    /**
     * Recordabled time.
     *
     * @param recordableTime :new recordabled time.
     */
    public void onRecordableTimeChange(int recordableTime){};
    /**
     * Latest file uri.
     *
     * @param latestFileUri :new latest file uri.
     */
    public void onLatestFileUriChange(String latestFileUri){};

    /**
     *  Battery state.
     *
     * @param batteryState :new battery state.
     * @param batteryLevel :battery level.
     */

    public void onBatteryStateChange(String batteryState,float batteryLevel){ };

    /**
     *  Composite shooting elapsed time.
     *
     * @param compositeShootingElapsedTime :new composite shooting elapsed time.
     */
    public void onCompositeShootingElapsedTimeChanged(int compositeShootingElapsedTime){ };

    /**
     *  Camera error.
     *
     * @param cameraError :new camera error.
     */
    public void onCameraErrorChange(String cameraError){ };

    /**
     *  Exception.
     * @param e :the exception which has occurred.
     */
    public void onException(Exception e){};
}
