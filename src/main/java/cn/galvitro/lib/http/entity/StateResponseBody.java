/*
 * Mutable bean pairing a fingerprint string with a nested State that holds session, battery,
 * capture and error fields. State is an inner class, so each State instance is bound to an
 * enclosing StateResponseBody.
 */
package cn.galvitro.lib.http.entity;

public class StateResponseBody {

  private String fingerprint;
  private State state;

  public String getFingerprint() {
    return fingerprint;
  }

  public void setFingerprint(String fingerprint) {
    this.fingerprint = fingerprint;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /**
   * Non-static, so creating one directly needs an outer instance, as in body.new State().
   */
  public class State {
    private String sessionId;
    /**
     * Primitive float, unlike the wrapper types in Options, so an unset level reads as 0.0f rather
     * than null.
     */
    private float batteryLevel;
    private String _captureStatus;
    /**
     * The three int fields default to 0 when never set, so 0 cannot be told apart from an absent
     * value.
     */
    private int _recordedTime;
    private int _recordableTime;
    private String _latestFileUri;
    private String _batteryState;
    /**
     * The getter returns this array itself, not a copy.
     */
    private String[] _cameraError;
    private int _compositeShootingElapsedTime;

    public String getSessionId() {
      return sessionId;
    }

    public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
    }

    public float getBatteryLevel() {
      return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
      this.batteryLevel = batteryLevel;
    }

    public String getCaptureStatus() {
      return _captureStatus;
    }

    /**
     * Setter parameters here drop the field's underscore; the stored field keeps it.
     */
    public void setCaptureStatus(String captureStatus) {
      this._captureStatus = captureStatus;
    }

    public int getRecordedTime() {
      return _recordedTime;
    }

    public void setRecordedTime(int recordedTime) {
      this._recordedTime = recordedTime;
    }

    public int getRecordableTime() {
      return _recordableTime;
    }

    public void setRecordableTime(int recordableTime) {
      this._recordableTime = recordableTime;
    }

    public String getLatestFileUri() {
      return _latestFileUri;
    }

    public void setLatestFileUri(String latestFileUri) {
      this._latestFileUri = latestFileUri;
    }

    public String getBatteryState() {
      return _batteryState;
    }

    public void setBatteryState(String _batteryState) {
      this._batteryState = _batteryState;
    }

    public String[] getCameraError() {
      return _cameraError;
    }

    public void setCameraError(String[] _cameraError) {
      this._cameraError = _cameraError;
    }

    public int getCompositeShootingElapsedTime() {
      return _compositeShootingElapsedTime;
    }

    public void setCompositeShootingElapsedTime(int _compositeShootingElapsedTime) {
      this._compositeShootingElapsedTime = _compositeShootingElapsedTime;
    }
  }



}
