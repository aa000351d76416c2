/*
 * Stand-in for the Cardboard VR SDK, which no registry here serves: a GLSurfaceView that draws
 * the two eyes side by side with the head held still. No lens distortion, no head tracking.
 */
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        this.cardboardView = cardboardView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardboardView != null) {
            cardboardView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardboardView != null) {
            cardboardView.onPause();
        }
    }
}
