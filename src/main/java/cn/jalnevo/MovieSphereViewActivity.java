/*
 * Plays a movie on a sphere. The movie's data URI is opened as a MovieEquirectangular and drawn by
 * a PrimeRenderer in a GLSurfaceView, and the view direction lives in a SightPosition that drag,
 * fling, tap and pinch gestures change. A MovieController fragment is the playback UI, and it
 * reaches the movie, its initial visibility and the reset-sight listener through the Holder
 * methods. updateViews hands the controller to the UI thread after frames. The player is released
 * in onPause and rebuilt through the controller in onRestart, and failures to open or play show a
 * toast and finish the activity.
 */
package cn.jalnevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.movie.MovieController;
import cn.jalnevo.movie.MovieEquirectangular;
import cn.jalnevo.movie.PrimeRenderer;
import cn.jalnevo.opengl.SightPosition;

import java.io.IOException;

/**
 * The sphere view of a movie.
 */
public class MovieSphereViewActivity extends AlbumTabBaseActivity implements MovieController.Holder {

    private MovieEquirectangular movie;
    private SightPosition sight;
    private PrimeRenderer renderer;
    private GLSurfaceView glView;
    private MovieController movieController;
    /**
     * Tracks what each tap toggles, and starts as true to match isMovieControllerVisibleInitially.
     */
    private boolean isMovieControllerVisible = true;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The data URI is the one startMovieSphereView put on the intent.
            movie = MovieEquirectangular.newInstance(this, getIntent().getData());
        } catch (IOException e) {
            Log.e("MovieSphereViewActivity", "failed to open " + getIntent().getData(), e);
            finishWithMessage(R.string.moviesphere_err_failed_to_access);
            // Returning here leaves glView null, which is what the null checks in onResume and
            // onPause test for.
            return;
        }

        sight = new SightPosition();
        DisplayMetrics display = getResources().getDisplayMetrics();
        // The drag scale is the screen diagonal: on 1080x1920 pixels it is about 2203 pixels, so
        // SightPosition turns about 0.082 degrees per pixel dragged, or 180 degrees across the
        // diagonal.
        sight.setGestureModifier((float) Math.hypot(display.widthPixels, display.heightPixels));

        setContentView(R.layout.activity_movie_sphere_view);
        glView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        // The OpenGL ES 2.0 context version has to be set before setRenderer.
        glView.setEGLContextClientVersion(2);
        renderer = new PrimeRenderer(this, sight, movie);
        glView.setRenderer(renderer);

        // Shown while the movie prepares; the movie dismisses it once it can play.
        ProgressDialog loadingIndicator = new ProgressDialog(this);
        loadingIndicator.setMessage(getString(R.string.moviesphere_msg_loading));
        loadingIndicator.show();
        movie.setLoadingIndicator(loadingIndicator);
        // The error finishes the activity, and the listener returns true to report the error as
        // handled.
        movie.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finishWithMessage(R.string.moviesphere_err_no_response);
                return true;
            }
        });

        movieController = new MovieController();
        // The fragment goes into the container view of the layout that was just set, and commit
        // applies the change asynchronously.
        getFragmentManager().beginTransaction()
                .add(R.id.layout_movie_controller_area_container, movieController).commit();

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down halts any running fling, and returning true is what makes
                // GestureDetector deliver the scroll, fling and tap events that follow.
                sight.stopFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                sight.addYaw(distanceX);
                // Scroll distances run from the new point back to the old one, and the pitch takes
                // the opposite sign of the vertical distance.
                sight.addPitch(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities run the other way from scroll distances, so the X velocity is negated
                // and the Y velocity is not. This gives a fling the same direction as a drag
                // moving the same way, and SightPosition turns these pixels per second into motion
                // per frame.
                sight.setFlingX(-velocityX);
                sight.setFlingY(velocityY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap shows or hides the controller.
                if (isMovieControllerVisible) {
                    movieController.hide();
                } else {
                    movieController.show();
                }
                isMovieControllerVisible = !isMovieControllerVisible;
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(this, new SphereScaleGestureListener(sight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, and one-finger gestures are skipped while
        // a pinch is in progress so that zooming does not also turn the sight.
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Every touch event is consumed, whichever detector used it.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_movie_controller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_moviesphere_panes_single) {
            renderer.setSplitPattern(PrimeRenderer.SplitPattern.FullScreen);
            return true;
        } else if (item.getItemId() == R.id.menu_moviesphere_panes_two) {
            renderer.setSplitPattern(PrimeRenderer.SplitPattern.TwoPane);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released, keeping its position, and rebuilt on restart.
        if (glView != null) {
            // The movie is released before the GL view pauses.
            movie.release();
            glView.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // The controller rebuilds the released player, and a failure gives the same message as
            // a failure to open in onCreate.
            movieController.onRestart();
        } catch (IOException e) {
            Log.e("MovieSphereViewActivity", "failed to reopen " + getIntent().getData(), e);
            finishWithMessage(R.string.moviesphere_err_failed_to_access);
        }
    }

    private void finishWithMessage(int message) {
        // The application context is used so the toast can stay on screen after this activity
        // finishes.
        Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Updates the controller after a frame is drawn. Called on the GL thread.
     */
    public void updateViews() {
        // The controller is passed as a Runnable because this is called on the GL thread and its
        // views may only be touched on the UI thread.
        runOnUiThread(movieController);
    }

    @Override
    public boolean isMovieControllerVisibleInitially() {
        return true;
    }

    @Override
    public MovieEquirectangular getMovieEquirectangular() {
        return movie;
    }

    @Override
    public View.OnClickListener getResetSightButtonListener() {
        // Each call makes a new listener. Resetting puts yaw, pitch and roll back to 0 and stops
        // the fling but leaves the zoom as it is.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sight.initPosition();
            }
        };
    }

    /**
     * Display the sphere view of a movie picked in the gallery. May be called off the UI thread.
     *
     * @param activity
     *            Activity that transits to this
     * @param movieUri
     *            the movie
     */
    public static void startFromGallery(final Activity activity, final Uri movieUri) {
        // The start is either immediate or stored in onActivityStartListener, replacing any
        // earlier pending start, in the same way as the app info screen.
        if (isApplicationForeground(activity)) {
            startMovieSphereView(activity, movieUri);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startMovieSphereView(activity, movieUri);
                }
            };
        }
    }

    private static void startMovieSphereView(Activity activity, Uri movieUri) {
        Intent intent = new Intent(activity, MovieSphereViewActivity.class);
        intent.setData(movieUri);
        activity.startActivity(intent);
    }
}
