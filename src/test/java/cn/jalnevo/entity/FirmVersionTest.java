/*
 * Checks which camera features FirmVersion allows for a model and an "NN.NN" firmware string.
 * Capture settings are allowed from 01.21 and Wi-Fi password changes from 01.31, while the model
 * held in the private MODEL_M15 may change its password on any firmware. A malformed version
 * string raises ThetaApplicationException.
 */
package cn.jalnevo.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.lang.reflect.Field;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalnevo.ThetaApplicationException;

@RunWith(RobolectricTestRunner.class)
public class FirmVersionTest {

    /** The model whose Wi-Fi password can change whatever its firmware. */
    private static String m15() throws ReflectiveOperationException {
        // The private constant is read by reflection, so the test follows its value without
        // copying it.
        Field model = FirmVersion.class.getDeclaredField("MODEL_M15");
        model.setAccessible(true);
        return (String) model.get(null);
    }

    @Test
    public void captureSettingsNeedFirmware0121() throws Exception {
        assertFalse(new FirmVersion("360 camera", "01.20").canSetCaptureSettings());
        assertTrue(new FirmVersion("360 camera", "01.21").canSetCaptureSettings());
        assertTrue(new FirmVersion("360 camera", "02.00").canSetCaptureSettings());
    }

    @Test
    public void wifiPasswordNeedsFirmware0131ExceptOnM15() throws Exception {
        assertFalse(new FirmVersion("360 camera", "01.30").canChangeWifiPassword());
        assertTrue(new FirmVersion("360 camera", "01.31").canChangeWifiPassword());
        // Firmware 00.01 is far below 01.31, so it can pass only through the exception for this
        // model.
        assertTrue(new FirmVersion(m15(), "00.01").canChangeWifiPassword());
    }

    @Test
    public void malformedVersionIsRefused() {
        // These cases have no dot, three parts and a non-digit. Either the constructor or the
        // check may throw, and both calls sit inside the try.
        for (String version : new String[] {"0121", "01.21.1", "01.x1"}) {
            try {
                new FirmVersion("360 camera", version).canSetCaptureSettings();
                fail(version);
            } catch (ThetaApplicationException expected) {
            }
        }
    }
}
