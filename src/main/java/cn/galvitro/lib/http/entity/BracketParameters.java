/*
 * Holds one AutoBracket entry: iso, shutterSpeed and _colorTemperature, each a nullable wrapper
 * set through the constructor and changeable afterward through its setter.
 */
package cn.galvitro.lib.http.entity;

import java.io.Serializable;

public class BracketParameters implements Serializable {
    private Integer iso;
    private Double shutterSpeed;
    private Integer _colorTemperature;

    /**
     * There is no no-argument constructor, so every instance is built with all three values given;
     * passing null leaves that value unset.
     */
    public BracketParameters(Integer iso, Double shutterSpeed, Integer _colorTemperature) {
        this.iso = iso;
        this.shutterSpeed = shutterSpeed;
        this._colorTemperature = _colorTemperature;
    }

    public Integer getIso() {
        return iso;
    }

    public void setIso(Integer iso) {
        this.iso = iso;
    }

    public Double getShutterSpeed() {
        return shutterSpeed;
    }

    public void setShutterSpeed(Double shutterSpeed) {
        this.shutterSpeed = shutterSpeed;
    }

    public Integer getColorTemperature() {
        return _colorTemperature;
    }

    public void setColorTemperature(Integer _colorTemperature) {
        this._colorTemperature = _colorTemperature;
    }
}
