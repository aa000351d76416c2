package cn.jalnevo;

import cn.jalnevo.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app's jobs. Robolectric makes a new application for each test, but the app's
 * static state and the camera stand-in live on: each test starts as the app would after a
 * fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshStart() {
        App.reset();
        ThetaBaseActivity.rejectTransition = false;
        ThetaBaseActivity.onActivityStartListener = null;
        ThumbListBaseActivity.selectMode = false;
        ThumbListBaseActivity.isTransfer = false;
        ThumbListBaseActivity.isTransferCancel = false;
        ThumbListBaseActivity.selectedTabInCameraActivity = 0;
    }

    @After
    public void cameraOff() {
        App.reset();
    }
}
