/*
 * Mutable bean of option values, many paired with a *Support field such as isoSupport beside iso.
 * Every field is an object or array reference, so an option never set stays null rather than zero.
 * Most setters assign and return this, allowing chains like new
 * Options().setIso(100).setShutterSpeed(0.01). Five setters return void and end a chain. Many
 * field names, underscores included, equal the strings OptionNames adds.
 */
package cn.galvitro.lib.http.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Options implements Serializable {

  /**
   * Fixed stream version id; changing it makes streams written with the old value fail to
   * deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = -5952276106371830075L;

  // 撮影モード
  private String captureMode;
  // 露出プリセット
  private Integer exposureProgram;
  // 露出プリセットリスト
  private List<Integer> exposureProgramSupport;
  // ISO
  private Integer iso;
  // ISOリスト
  private List<Integer> isoSupport;
  // シャッター速度
  private Double shutterSpeed;
  // シャッター速度リスト
  private List<Double> shutterSpeedSupport;
  // EV
  private Double exposureCompensation;
  // EVリスト
  private List<Double> exposureCompensationSupport;
  // ホワイトバランス
  private String whiteBalance;
  // ホワイトバランスリスト
  private String[] whiteBalanceSupport;
  // ホワイトバランスの色温度
  private Integer _colorTemperature;
  // 日時とタイムゾーン
  private Date dateTimeZone;
  // インターバル撮影間隔
  private Integer _captureInterval;
  // インターバル撮影枚数
  private Integer _captureNumber;
  // 撮影フォーマット
  private FileFormat fileFormat;
  // 撮影フォーマットリスト
  private List<FileFormat> fileFormatSupport;
  /**
   * Wrapper Integer, so null means never set, distinct from 0.
   */
  private Integer remainingPictures;
  private Integer _remainingVideos;
  /**
   * These two support fields are their own classes rather than lists like isoSupport.
   */
  private CaptureIntervalSupport _captureIntervalSupport;
  private CaptureNumberSupport _captureNumberSupport;
  // スリープまでの時間
  private Integer sleepDelay;
  // オフまでの時間
  private Integer offDelay;
  // GPS
  private GpsInfo gpsInfo;
  // パスワード
  private String wifiPassword;
  // 色味の設定
  private String _filter;
  /**
   * Array paired with _filter; its getter and setter hand over the same reference without copying.
   */
  private String[] _filterSupport;
  // シャッター音
  private Integer _shutterVolume;
  // 露出ディレイ
  private Integer exposureDelay;
  /**
   * Only reachable through a void setter, so it cannot sit inside a setter chain.
   */
  private Integer _latestEnabledExposureDelayTime;

  // 合成長秒撮影の撮影継続
  private Integer _compositeShootingTime;
  /**
   * Both composite support fields also have void setters.
   */
  private CompositeShootingTimeSupport _compositeShootingTimeSupport;
  // 合成長秒撮影 経過中間画像保存
  private Integer _compositeShootingOutputInterval;
  private CompositeShootingOutputIntervalSupport _compositeShootingOutputIntervalSupport;

  // 露出ブラケット撮影
  private AutoBracket _autoBracket;


  public String getCaptureMode() {
    return captureMode;
  }

  /**
   * Stored as given with no check against any allowed set; the same holds for every setter here,
   * e.g. setIso(-1) keeps -1.
   */
  public Options setCaptureMode(String captureMode) {
    this.captureMode = captureMode;
    return this;
  }

  public Integer getExposureProgram() {
    return exposureProgram;
  }

  public Options setExposureProgram(Integer exposureProgram) {
    this.exposureProgram = exposureProgram;
    return this;
  }
  /**
   * Returns the stored list itself, so edits through the result change this Options; the same
   * holds for every list and array getter here.
   */
  public List<Integer> getExposureProgramSupport() {
    return exposureProgramSupport;
  }

  public Options setExposureProgramSupport(List<Integer> exposureProgramSupport) {
    this.exposureProgramSupport = exposureProgramSupport;
    return this;
  }

  public Integer getIso() {
    return iso;
  }

  public Options setIso(Integer iso) {
    this.iso = iso;
    return this;
  }

  public List<Integer> getIsoSupport() {
    return isoSupport;
  }

  public Options setIsoSupport(List<Integer> isoSupport) {
    this.isoSupport = isoSupport;
    return this;
  }

  public Double getShutterSpeed() {
    return shutterSpeed;
  }

  public Options setShutterSpeed(Double shutterSpeed) {
    this.shutterSpeed = shutterSpeed;
    return this;
  }
  public List<Double> getShutterSpeedSupport() {
    return shutterSpeedSupport;
  }

  public Options setShutterSpeedSupport(List<Double> shutterSpeedSupport) {
    this.shutterSpeedSupport = shutterSpeedSupport;
    return this;
  }

  public Double getExposureCompensation() {
    return exposureCompensation;
  }

  /**
   * A Double, so a value such as -0.3 is kept exactly as passed; nothing rounds it to an entry of
   * exposureCompensationSupport.
   */
  public Options setExposureCompensation(Double exposureCompensation) {
    this.exposureCompensation = exposureCompensation;
    return this;
  }

  public List<Double> getExposureCompensationSupport() {
    return exposureCompensationSupport;
  }

  public Options setExposureCompensationSupport(List<Double> exposureCompensationSupport) {
    this.exposureCompensationSupport = exposureCompensationSupport;
    return this;
  }

  public String getWhiteBalance() {
    return whiteBalance;
  }

  public Options setWhiteBalance(String whiteBalance) {
    this.whiteBalance = whiteBalance;
    return this;
  }

  public String[] getWhiteBalanceSupport() {
    return whiteBalanceSupport;
  }

  public Options setWhiteBalanceSupport(String[] whiteBalanceSupport) {
    this.whiteBalanceSupport = whiteBalanceSupport;
    return this;
  }

  public Integer getColorTemperature() {
    return _colorTemperature;
  }

  /**
   * Accessor names drop the underscore while the field keeps it, matching the "_colorTemperature"
   * string OptionNames adds.
   */
  public Options setColorTemperature(Integer _colorTemperature) {
    this._colorTemperature = _colorTemperature;
    return this;
  }

  /**
   * java.util.Date stores only a millisecond instant, so this field keeps no time zone of its own.
   */
  public Date getDateTimeZone() {
    return dateTimeZone;
  }

  public Options setDateTimeZone(Date dateTimeZone) {
    this.dateTimeZone = dateTimeZone;
    return this;
  }

  public Integer getCaptureInterval() {
    return _captureInterval;
  }

  /**
   * Chainable: setCaptureInterval(10).setCaptureNumber(5) sets both fields on the same object.
   */
  public Options setCaptureInterval(Integer _captureInterval) {
    this._captureInterval = _captureInterval;
    return this;
  }

  public Integer getCaptureNumber() {
    return _captureNumber;
  }

  public Options setCaptureNumber(Integer _captureNumber) {
    this._captureNumber = _captureNumber;
    return this;
  }

  public FileFormat getFileFormat() {
    return fileFormat;
  }
  public List<FileFormat> getFileFormatSupport() {
    return fileFormatSupport;
  }

  /**
   * Returns void, unlike setFileFormat below, so setFileFormat can sit inside a chain but
   * setFileFormatSupport cannot.
   */
  public void setFileFormatSupport(List<FileFormat> fileFormatSupport) {
    this.fileFormatSupport = fileFormatSupport;
  }

  public Options setFileFormat(FileFormat fileFormat) {
    this.fileFormat = fileFormat;
    return this;
  }

  public Integer getRemainingPictures() {
    return remainingPictures;
  }

  public Options setRemainingPictures(Integer remainingPictures) {
    this.remainingPictures = remainingPictures;
    return this;
  }

  public Integer getRemainingVideos() {
    return _remainingVideos;
  }

  public Options setRemainingVideos(Integer _remainingVideos) {
    this._remainingVideos = _remainingVideos;
    return this;
  }

  public CaptureIntervalSupport getCaptureIntervalSupport() {
    return _captureIntervalSupport;
  }

  /**
   * Takes the CaptureIntervalSupport object as given; the getter returns that same instance.
   */
  public Options setCaptureIntervalSupport(CaptureIntervalSupport _captureIntervalSupport) {
    this._captureIntervalSupport = _captureIntervalSupport;
    return this;
  }

  public CaptureNumberSupport getCaptureNumberSupport() {
    return _captureNumberSupport;
  }

  public Options setCaptureNumberSupport(CaptureNumberSupport _captureNumberSupport) {
    this._captureNumberSupport = _captureNumberSupport;
    return this;
  }

  public Integer getSleepDelay() {
    return sleepDelay;
  }

  /**
   * No unit or range is enforced here; the Integer passes through unchanged.
   */
  public Options setSleepDelay(Integer sleepDelay) {
    this.sleepDelay = sleepDelay;
    return this;
  }

  public Integer getOffDelay() {
    return offDelay;
  }

  public Options setOffDelay(Integer offDelay) {
    this.offDelay = offDelay;
    return this;
  }

  public GpsInfo getGpsInfo() {
    return gpsInfo;
  }

  public Options setGpsInfo(GpsInfo gpsInfo) {
    this.gpsInfo = gpsInfo;
    return this;
  }

  public String getWifiPassword() {
    return wifiPassword;
  }

  /**
   * Held as a plain String field and carried with the rest of the bean whenever it is serialized.
   */
  public Options setWifiPassword(String wifiPassword) {
    this.wifiPassword = wifiPassword;
    return this;
  }

  public String getFilter() {
    return _filter;
  }

  /**
   * The value is not checked against _filterSupport; the two fields are stored independently.
   */
  public Options setFilter(String _filter) {
    this._filter = _filter;
    return this;
  }

  public String[] getFilterSupport() {
    return _filterSupport;
  }

  /**
   * Void setter, so set _filterSupport in its own statement after any chain.
   */
  public void setFilterSupport(String[] _filterSupport) {
    this._filterSupport = _filterSupport;
  }

  public Integer getShutterVolume() {
    return _shutterVolume;
  }

  public Options setShutterVolume(Integer _shutterVolume) {
    this._shutterVolume = _shutterVolume;
    return this;
  }

  public Integer getExposureDelay() {
    return exposureDelay;
  }

  /**
   * exposureDelay and _latestEnabledExposureDelayTime are independent fields; setting one never
   * updates the other.
   */
  public Options setExposureDelay(Integer exposureDelay) {
    this.exposureDelay = exposureDelay;
    return this;
  }

  public Integer getLatestEnabledExposureDelayTime() {
    return _latestEnabledExposureDelayTime;
  }

  public void setLatestEnabledExposureDelayTime(Integer _latestEnabledExposureDelayTime) {
    this._latestEnabledExposureDelayTime = _latestEnabledExposureDelayTime;
  }

  public Integer getCompositeShootingTime() {
    return _compositeShootingTime;
  }

  /**
   * Chainable, unlike the void setter for the matching support field below.
   */
  public Options setCompositeShootingTime(Integer _compositeShootingTime) {
    this._compositeShootingTime = _compositeShootingTime;
    return this;
  }

  public CompositeShootingTimeSupport getCompositeShootingTimeSupport() {
    return _compositeShootingTimeSupport;
  }

  public void setCompositeShootingTimeSupport(CompositeShootingTimeSupport _compositeShootingTimeSupport) {
    this._compositeShootingTimeSupport = _compositeShootingTimeSupport;
  }

  public Integer getCompositeShootingOutputInterval() {
    return _compositeShootingOutputInterval;
  }

  public Options setCompositeShootingOutputInterval(Integer _compositeShootingOutputInterval) {
    this._compositeShootingOutputInterval = _compositeShootingOutputInterval;
    return this;
  }

  public CompositeShootingOutputIntervalSupport getCompositeShootingOutputIntervalSupport() {
    return _compositeShootingOutputIntervalSupport;
  }

  public void setCompositeShootingOutputIntervalSupport(CompositeShootingOutputIntervalSupport _compositeShootingOutputIntervalSupport) {
    this._compositeShootingOutputIntervalSupport = _compositeShootingOutputIntervalSupport;
  }

  public AutoBracket getAutoBracket() {
    return _autoBracket;
  }

  /**
   * Stores the AutoBracket reference itself, so later changes to its list show through this
   * Options.
   */
  public Options setAutoBracket(AutoBracket _autoBracket) {
    this._autoBracket = _autoBracket;
    return this;
  }
}
