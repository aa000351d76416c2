/*
 * Holds the projection, pixel sizes, crop offsets and view angles for an equirectangular image,
 * starting from a 2048x1024 frame with no crop. setInitialViewDegrees fills the initial view
 * fields from a SightPosition. setCorrectZenithValue turns a compass angle, adjusted for tilt,
 * into a heading and then sets pitch and roll to zero. Both methods pass each angle through
 * roundNewScale before storing it.
 */
package cn.jalnevo.entity;

import cn.jalnevo.opengl.SightPosition;

import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.entity.OmniInfo;

import java.io.IOException;
import java.math.BigDecimal;

public class Xmp {
    /**
     * Passed as the BigDecimal scale, so 1 keeps one digit after the point, e.g. 12.345 becomes
     * 12.3.
     */
    private static final int TWO_DECIMAL = 1;

    /**
     * The image size defaults to the same values as the full size, so with zero crop offsets the
     * image fills the whole frame at a 2:1 ratio.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 2048;
    private static final int DEFAULT_IMAGE_HEIGHT = 1024;
    private static final int DEFAULT_FULL_WIDTH = 2048;
    private static final int DEFAULT_FULL_HEIGHT = 1024;

    private ProjectionType projectionType = ProjectionType.EQUIRECTANGULAR;

    private boolean usePanoramaViewer = true;

    /**
     * Boxed, but always non-null because each starts from a default and its setter takes a
     * primitive int, so the int getters can unbox without failing.
     */
    private Integer imageWidthPixels = DEFAULT_IMAGE_WIDTH;

    private Integer imageHeightPixels = DEFAULT_IMAGE_HEIGHT;

    private Integer fullWidthPixels = DEFAULT_FULL_WIDTH;

    private Integer fullHeightPixels = DEFAULT_FULL_HEIGHT;

    private Integer croppedAreaLeftPixels = 0;

    private Integer croppedAreaTopPixels = 0;

    /**
     * Stays null until setCorrectZenithValue is called, and stays null after it when the compass
     * angle is missing or out of range.
     */
    private Double headingDegrees;

    private Double pitchDegrees;

    private Double rollDegrees;

    /**
     * The initial view fields stay null until setInitialViewDegrees gets a non-null sight;
     * initialRollDegrees is only set through its own setter.
     */
    private Double initialHeadingDegrees;

    private Double initialPitchDegrees;

    private Double initialRollDegrees;

    private Double initialFOVDegrees;

    private Double initialDolly;

    public ProjectionType getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    public boolean getUsePanoramaViewer() {
        return usePanoramaViewer;
    }

    public void setUsePanoramaViewer(boolean usePanoramaViewer) {
        this.usePanoramaViewer = usePanoramaViewer;
    }

    public int getImageWidthPixels() {
        return imageWidthPixels;
    }

    public void setImageWidthPixels(int imageWidthPixels) {
        this.imageWidthPixels = imageWidthPixels;
    }

    public int getImageHeightPixels() {
        return imageHeightPixels;
    }

    public void setImageHeightPixels(int imageHeightPixels) {
        this.imageHeightPixels = imageHeightPixels;
    }

    public int getFullWidthPixels() {
        return fullWidthPixels;
    }

    public void setFullWidthPixels(int fullWidthPixels) {
        this.fullWidthPixels = fullWidthPixels;
    }

    public int getFullHeightPixels() {
        return fullHeightPixels;
    }

    public void setFullHeightPixels(int fullHeightPixels) {
        this.fullHeightPixels = fullHeightPixels;
    }

    public int getCroppedAreaLeftPixels() {
        return croppedAreaLeftPixels;
    }

    public void setCroppedAreaLeftPixels(int croppedAreaLeftPixels) {
        this.croppedAreaLeftPixels = croppedAreaLeftPixels;
    }

    public int getCroppedAreaTopPixels() {
        return croppedAreaTopPixels;
    }

    public void setCroppedAreaTopPixels(int croppedAreaTopPixels) {
        this.croppedAreaTopPixels = croppedAreaTopPixels;
    }

    public Double getHeadingDegrees() {
        return headingDegrees;
    }

    public void setHeadingDegrees(Double headingDegrees) {
        this.headingDegrees = headingDegrees;
    }

    public Double getPitchDegrees() {
        return pitchDegrees;
    }

    public void setPitchDegrees(Double pitchDegrees) {
        this.pitchDegrees = pitchDegrees;
    }

    public Double getRollDegrees() {
        return rollDegrees;
    }

    public void setRollDegrees(Double rollDegrees) {
        this.rollDegrees = rollDegrees;
    }

    public Double getInitialHeadingDegrees() {
        return initialHeadingDegrees;
    }

    public void setInitialHeadingDegrees(Double initialHeadingDegrees) {
        this.initialHeadingDegrees = initialHeadingDegrees;
    }

    public Double getInitialPitchDegrees() {
        return initialPitchDegrees;
    }

    public void setInitialPitchDegrees(Double initialPitchDegrees) {
        this.initialPitchDegrees = initialPitchDegrees;
    }

    public Double getInitialRollDegrees() {
        return initialRollDegrees;
    }

    public void setInitialRollDegrees(Double initialRollDegrees) {
        this.initialRollDegrees = initialRollDegrees;
    }

    public Double getInitialFOVDegrees() {
        return initialFOVDegrees;
    }

    public void setInitialFOVDegrees(Double initialFOVDegrees) {
        this.initialFOVDegrees = initialFOVDegrees;
    }

    public Double getInitialDolly() {
        return initialDolly;
    }

    public void setInitialDolly(Double initialDolly) {
        this.initialDolly = initialDolly;
    }

    /**
     * A null sight leaves every field unchanged. Yaw maps to heading, camera angle to FOV and
     * camera Z to dolly, each rounded to one decimal place.
     */
    public void setInitialViewDegrees(SightPosition sight) {
            if (sight != null) {
            setInitialHeadingDegrees(roundNewScale(TWO_DECIMAL, sight.getYaw()));
            setInitialPitchDegrees(roundNewScale(TWO_DECIMAL, sight.getPitch()));
            setInitialFOVDegrees(roundNewScale(TWO_DECIMAL, sight.getCameraAngle()));
            setInitialDolly(roundNewScale(TWO_DECIMAL, sight.getCameraZ()));
        }
    }

    /**
     * Has a single constant; getValue returns the string form and getFromValue parses it.
     */
    public enum ProjectionType {
        EQUIRECTANGULAR("equirectangular");

        private String value;

        ProjectionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive; any other string, or null, finds no match and
         * returns null.
         */
        public static ProjectionType getFromValue(String value) {
            for (ProjectionType type : ProjectionType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Heading is written only when the compass angle is valid, but pitch and roll are always set
     * to 0.0, even when omniInfo is null.
     */
    public void setCorrectZenithValue(final OmniInfo omniInfo) throws IOException, ExifReadException {
        if (omniInfo != null) {
            final Double thetaCompass = omniInfo.getOrientationAngle();
            final Double thetaPitch = omniInfo.getElevationAngle();
            final Double thetaRoll = omniInfo.getHorizontalAngle();

            // A null angle counts as invalid. Compass and roll must fall in [0, 360) and pitch in
            // [-90, 90].
            final boolean isThetaCompassValid = thetaCompass != null && 0 <= thetaCompass && thetaCompass < 360;
            final boolean isThetaPitchValid = thetaPitch != null && -90 <= thetaPitch && thetaPitch <= 90;
            final boolean isThetaRollValid = thetaRoll != null && 0 <= thetaRoll && thetaRoll < 360;

            if (isThetaCompassValid) {
                // The tilt correction needs all three angles; if pitch or roll is invalid, the
                // rounded compass value is used as it is.
                if (isThetaPitchValid && isThetaRollValid) {
                    setHeadingDegrees(createGpanoHeadingDegrees(thetaCompass, thetaPitch, thetaRoll));
                } else {
                    setHeadingDegrees(roundNewScale(TWO_DECIMAL, thetaCompass));
                }
            }
        }
        // The tilt has already been folded into the heading, so pitch and roll are stored as
        // level.
        setPitchDegrees(0.0);
        setRollDegrees(0.0);
    }

    private static double createGpanoHeadingDegrees(final double thetaCompass, final double thetaPitch, final double thetaRoll) {
        // For pitch within ±45 degrees the compass reading is used directly; only steeper tilts
        // need the vector correction below.
        if (-45 <= thetaPitch && thetaPitch <= 45) {
            return roundNewScale(TWO_DECIMAL, thetaCompass);
        } else {
            final double alpha = Math.toRadians(thetaPitch);
            final double beta = Math.toRadians(thetaRoll);

            double compassBaseVectorX = 0;
            double compassBaseVectorY = 0;

            // The signs of both components flip between pitch below -45 and pitch above 45.
            if (thetaPitch < -45) {
                compassBaseVectorX = Math.sin(beta);
                compassBaseVectorY = -Math.sin(alpha) * Math.cos(beta);
            } else if (thetaPitch>45) {
                compassBaseVectorX = -Math.sin(beta);
                compassBaseVectorY = Math.sin(alpha) * Math.cos(beta);
            }

            // Example: pitch 90, roll 0, compass 10 gives X = -0.0 and Y = 1, so atan2(0.0, -1) is
            // 180 and (180 - (180 - 10)) % 360 = 10. Since atan2 lies in [-180, 180] and the
            // compass in [0, 360), the dividend is never negative, so % leaves the result in [0,
            // 360).
            return roundNewScale(TWO_DECIMAL, (180 - (Math.toDegrees(Math.atan2(-compassBaseVectorX, -compassBaseVectorY)) - thetaCompass)) % 360);
        }
    }

    /**
     * new BigDecimal(double) uses the exact binary value, so half-up rounding applies to that
     * value: 0.15 is stored just below 0.15 and rounds to 0.1. NaN or an infinite value makes the
     * constructor throw NumberFormatException.
     */
    private static double roundNewScale(final int newScale, final double value) {
        final BigDecimal bigDecimal = new BigDecimal(value).setScale(newScale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }
}
