package cn.jalnevo.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalnevo.ThetaApplicationException;

@RunWith(RobolectricTestRunner.class)
public class FirmVersionTest {

    @Test
    public void captureSettingsNeedFirmware0121() throws Exception {
        assertFalse(new FirmVersion("RICOH THETA", "01.20").canSetCaptureSettings());
        assertTrue(new FirmVersion("RICOH THETA", "01.21").canSetCaptureSettings());
        assertTrue(new FirmVersion("RICOH THETA", "02.00").canSetCaptureSettings());
    }

    @Test
    public void wifiPasswordNeedsFirmware0131ExceptOnM15() throws Exception {
        assertFalse(new FirmVersion("RICOH THETA", "01.30").canChangeWifiPassword());
        assertTrue(new FirmVersion("RICOH THETA", "01.31").canChangeWifiPassword());
        assertTrue(new FirmVersion("RICOH THETA m15", "00.01").canChangeWifiPassword());
    }

    @Test
    public void malformedVersionIsRefused() {
        for (String version : new String[] {"0121", "01.21.1", "01.x1"}) {
            try {
                new FirmVersion("RICOH THETA", version).canSetCaptureSettings();
                fail(version);
            } catch (ThetaApplicationException expected) {
            }
        }
    }
}
