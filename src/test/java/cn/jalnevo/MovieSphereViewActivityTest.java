package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import cn.jalnevo.movie.MovieEquirectangular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MovieSphereViewActivityTest {

    @Test
    public void moviePlaysPausesSeeksAndRepeats() {
        Uri uri = Uri.parse("file:///sdcard/movie.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<MovieSphereViewActivity> controller = Robolectric.buildActivity(
                MovieSphereViewActivity.class, new Intent().setData(uri)).setup();
        MovieSphereViewActivity activity = controller.get();
        MovieEquirectangular movie = activity.getMovieEquirectangular();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(movie.isPlaying());

        activity.findViewById(R.id.movie_pause).performClick();
        assertFalse(movie.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_play).getVisibility());
        activity.findViewById(R.id.movie_play).performClick();
        assertTrue(movie.isPlaying());

        SeekBar seeker = (SeekBar) activity.findViewById(R.id.movie_seek);
        assertEquals(10000, seeker.getMax());
        shadowOf(seeker).getOnSeekBarChangeListener().onProgressChanged(seeker, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, movie.getCurrentPosition(), 100);

        // repeating (the default) keeps playing past the end; without it playback ends there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(movie.isPlaying());
        activity.findViewById(R.id.movie_repeat).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(movie.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_play).getVisibility());
    }
}
