/*
 * Lays out an OverScrollableScrollView as a weighted child of a vertical LinearLayout and checks
 * that, with a refresh listener set, it still gets the height its weight gives.
 */
package cn.jalnevo.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverScrollableScrollViewTest {

    @Test
    public void aPullableViewKeepsItsWeightedShareOfTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        OverScrollableScrollView list = new OverScrollableScrollView(context);
        // Height 0 with weight 1 gives the view all the space left over after margins and any
        // other children.
        LinearLayout.LayoutParams share = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        share.topMargin = 100;
        screen.addView(list, share);
        list.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        // On a 720 x 1280 screen, the only child, with a 100 px top margin, gets 1280 - 100 =
        // 1180.
        screen.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        assertEquals(1180, list.getHeight());
    }
}
