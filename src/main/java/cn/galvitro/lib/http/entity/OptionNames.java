/*
 * Collects option name strings through chainable calls, each adding one fixed string and returning
 * this same set, e.g. new OptionNames().iso().shutterSpeed() yields {"iso", "shutterSpeed"}.
 * Because it is a HashSet, repeated calls add nothing new and iteration order does not follow call
 * order. Most strings equal a field name in Options, leading underscore included, such as
 * "_captureInterval" or "_autoBracket".
 */
package cn.galvitro.lib.http.entity;

import java.util.HashSet;

/**
 * It extends HashSet directly, so add, remove and contains stay usable alongside the builder
 * methods.
 */
public class OptionNames extends HashSet<String> {

  public OptionNames captureMode() {
    add("captureMode");
    return this;
  }

  /**
   * Adds "_captureInterval" with the underscore the method name drops; the same holds for every
   * method below whose string starts with one.
   */
  public OptionNames captureInterval() {
    add("_captureInterval");
    return this;
  }

  public OptionNames captureIntervalSupport() {
    add("_captureIntervalSupport");
    return this;
  }

  public OptionNames captureNumber() {
    add("_captureNumber");
    return this;
  }

  public OptionNames captureNumberSupport() {
    add("_captureNumberSupport");
    return this;
  }

  public OptionNames exposureProgram() {
    add("exposureProgram");
    return this;
  }

  public OptionNames exposureProgramSupport() {
    add("exposureProgramSupport");
    return this;
  }

  public OptionNames iso() {
    add("iso");
    return this;
  }

  public OptionNames isoSupport() {
    add("isoSupport");
    return this;
  }

  public OptionNames shutterSpeed() {
    add("shutterSpeed");
    return this;
  }

  public OptionNames shutterSpeedSupport() {
    add("shutterSpeedSupport");
    return this;
  }

  public OptionNames whiteBalance() {
    add("whiteBalance");
    return this;
  }

  public OptionNames whiteBalanceSupport() {
    add("whiteBalanceSupport");
    return this;
  }

  public OptionNames colorTemperature() {
    add("_colorTemperature");
    return this;
  }

  public OptionNames exposureCompensation() {
    add("exposureCompensation");
    return this;
  }

  public OptionNames exposureCompensationSupport() {
    add("exposureCompensationSupport");
    return this;
  }

  public OptionNames fileFormat() {
    add("fileFormat");
    return this;
  }

  public OptionNames fileFormatSupport() {
    add("fileFormatSupport");
    return this;
  }

  public OptionNames remainingPictures() {
    add("remainingPictures");
    return this;
  }

  public OptionNames remainingVideos() {
    add("_remainingVideos");
    return this;
  }

  public OptionNames wdr() {
    add("_wdr");
    return this;
  }

  public OptionNames zenith() {
    add("_zenith");
    return this;
  }

  public OptionNames filter() {
    add("_filter");
    return this;
  }

  public OptionNames filterSupport() {
    add("_filterSupport");
    return this;
  }

  public OptionNames uvcBitRate() {
    // The string is "_UVCBitRate", which differs in case from the method name, and set lookups on
    // it are case-sensitive.
    add("_UVCBitRate");
    return this;
  }

  public OptionNames sleepDelay() {
    add("sleepDelay");
    return this;
  }

  public OptionNames offDelay() {
    add("offDelay");
    return this;
  }

  public OptionNames wifiPassword() {
    // Only the name "wifiPassword" is added; the set holds names, never option values.
    add("wifiPassword");
    return this;
  }

  public OptionNames hdmiReso() {
    // Adds "_HDMIreso" exactly, with its mixed case, not a form built from the method name.
    add("_HDMIreso");
    return this;
  }

  public OptionNames dateTimeZone() {
    add("dateTimeZone");
    return this;
  }

  public OptionNames exposureDelay() {
    add("exposureDelay");
    return this;
  }

  public OptionNames latestEnabledExposureDelayTime() {
    add("_latestEnabledExposureDelayTime");
    return this;
  }

  public OptionNames shutterVolume() {
    add("_shutterVolume");
    return this;
  }

  public OptionNames compositeShootingTime() {
    add("_compositeShootingTime");
    return this;
  }

  public OptionNames compositeShootingTimeSupport() {
    add("_compositeShootingTimeSupport");
    return this;
  }

  public OptionNames compositeShootingOutputInterval() {
    add("_compositeShootingOutputInterval");
    return this;
  }

  public OptionNames compositeShootingOutputIntervalSupport() {
    add("_compositeShootingOutputIntervalSupport");
    return this;
  }

  public OptionNames autoBracket() {
    // Pairs with the _autoBracket field in Options, whose value is an AutoBracket.
    add("_autoBracket");
    return this;
  }

}
