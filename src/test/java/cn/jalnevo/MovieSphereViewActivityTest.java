/*
 * Opens the 360 movie viewer on a Robolectric fake media file and exercises its controls. The open
 * helpers register media info for the file URI before building the activity, because the shadow
 * player looks up its source by that data source. The tests cover the one- and two-pane menu on
 * the renderer, play, pause, seek and repeat against the shadow clock, and a scheduled playback
 * error that must end the viewer.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import cn.jalnevo.movie.MovieEquirectangular;
import cn.jalnevo.movie.PrimeRenderer;
import cn.jalnevo.testing.App;
import cn.jalnevo.testing.GL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class MovieSphereViewActivityTest extends AppTest {

    private static MovieSphereViewActivity open() {
        // The default media is 10000 ms long with a preparation delay of 0.
        return open(new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static MovieSphereViewActivity open(ShadowMediaPlayer.MediaInfo info) {
        Uri uri = Uri.parse("file:///sdcard/movie.mp4");
        // This must run before buildActivity, or the shadow player has no info for the URI the
        // activity opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), info);
        return Robolectric.buildActivity(MovieSphereViewActivity.class, new Intent().setData(uri)).setup().get();
    }

    @Test
    public void theMenuShowsOneOrTwoPanes() {
        MovieSphereViewActivity activity = open();
        // GL.surface is given a 1080 by 1920 size, and the renderer it returns is cast to
        // PrimeRenderer so its split pattern can be read.
        PrimeRenderer renderer = (PrimeRenderer) GL.surface((GLSurfaceView) activity.findViewById(R.id.glSurfaceView), 1080, 1920);
        App.menu(activity, R.string.moviesphere_panes_two);
        assertEquals(PrimeRenderer.SplitPattern.TwoPane, renderer.getSplitPattern());
        // Draws one frame in two-pane mode, so drawing with the split is exercised before
        // switching back.
        renderer.onDrawFrame(null);
        App.menu(activity, R.string.moviesphere_panes_single);
        assertEquals(PrimeRenderer.SplitPattern.FullScreen, renderer.getSplitPattern());
    }

    @Test
    public void moviePlaysPausesSeeksAndRepeats() {
        MovieSphereViewActivity activity = open();
        MovieEquirectangular movie = activity.getMovieEquirectangular();
        // Idling the main looper lets the queued prepare and start callbacks run before playback
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(movie.isPlaying());

        activity.findViewById(R.id.movie_pause).performClick();
        assertFalse(movie.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_play).getVisibility());
        activity.findViewById(R.id.movie_play).performClick();
        assertTrue(movie.isPlaying());

        SeekBar seeker = (SeekBar) activity.findViewById(R.id.movie_seek);
        assertEquals(10000, seeker.getMax());
        // Calls the listener directly with fromUser true, as a drag would. A progress of 4000 out
        // of the 10000 maximum is the 4-second mark, and 100 ms of slack is allowed.
        shadowOf(seeker).getOnSeekBarChangeListener().onProgressChanged(seeker, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, movie.getCurrentPosition(), 100);

        // repeating (the default) keeps playing past the end; without it playback ends there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(movie.isPlaying());
        activity.findViewById(R.id.movie_repeat).performClick();
        // With repeat turned off, 11 seconds is longer than the whole 10000 ms movie, so playback
        // must have reached the end from any position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(movie.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_play).getVisibility());
    }

    @Test
    public void anErrorDuringPlaybackIsToldAndEndsTheViewer() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error fires 3000 ms into playback, so the 4 seconds idled below reach it.
        info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        MovieSphereViewActivity activity = open(info);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the error, the loading dialog exists with its message but is already dismissed,
        // and playback has begun.
        assertEquals(activity.getString(R.string.moviesphere_msg_loading),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getMovieEquirectangular().isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(activity.getString(R.string.moviesphere_err_no_response), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
