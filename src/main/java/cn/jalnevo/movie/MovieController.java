/*
 * Fragment that drives the playback controls for the MovieEquirectangular supplied by its hosting
 * activity, which must implement Holder. onCreate fetches the movie and shared preferences,
 * onCreateView inflates the panel and restores the repeat setting, and initPanel wires the
 * buttons, the seek bar and the player listeners. The completed and seeking flags are shared
 * between those listeners and updatePanel, which callers can invoke repeatedly, directly or as the
 * Runnable body, to move the seek bar along with playback. show and hide slide the panel in and
 * out, cancelling any slide still running.
 */
package cn.jalnevo.movie;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jalnevo.R;
import cn.jalnevo.util.Logger;
import cn.jalnevo.view.SlideAnimation;
import cn.jalnevo.ThetaBaseActivity;

import java.io.IOException;

/**
 * A controller of a movie.
 */
public class MovieController extends Fragment implements Runnable {

    private static final Logger LOG = new Logger(MovieController.class.getSimpleName());
    /**
     * Obtained from the Holder in onCreate; when it is null no view is built and every widget
     * field stays null.
     */
    private MovieEquirectangular movie;

    /**
     * Set when playback ends without looping, so updatePanel stops overwriting the end position
     * shown on the seek bar; it is cleared on play and when a drag starts.
     */
    private boolean completed = false;
    /**
     * Set when a user-driven seek is issued and cleared in onSeekComplete, so at most one seekTo
     * from dragging is pending at a time.
     */
    private boolean seeking = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar positionSeeker;
    private ToggleButton repeatButton;

    private TextView durationText;
    private TextView positionText;

    private LinearLayout panel;
    private ObjectAnimator animation;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.d("onCreate");
        super.onCreate(savedInstanceState);

        // getHolder casts the activity, so an activity that does not implement Holder fails here
        // with a ClassCastException.
        movie = getHolder().getMovieEquirectangular();
        prefs = getActivity().getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.d("onCreateView");

        // Returning null leaves the fragment without a view.
        if (movie == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_movie_controller_view, container, false);

        panel = (LinearLayout) view.findViewById(R.id.layout_movie_controller_area);

        playButton = findImageButton(view, R.id.movie_play);
        pauseButton = findImageButton(view, R.id.movie_pause);
        positionSeeker = (SeekBar) view.findViewById(R.id.movie_seek);
        repeatButton = (ToggleButton) view.findViewById(R.id.movie_repeat);

        // findView
        positionText = (TextView) view.findViewById(R.id.movie_position);
        durationText = (TextView) view.findViewById(R.id.movie_duration);

        // addListener
        View.OnClickListener resetSightButtonListener = getHolder().getResetSightButtonListener();
        // The reset button gets a listener only when the holder offers one.
        if (resetSightButtonListener != null) {
            ImageButton resetSightButton = findImageButton(view, R.id.movie_reset_site);
            resetSightButton.setOnClickListener(resetSightButtonListener);
        }

        // initialize properties
        boolean repeating = prefs.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, true);
        movie.setLooping(repeating);

        // setChecked runs before initPanel attaches the change listener, so restoring the state
        // does not write the preference back.
        repeatButton.setChecked(repeating);

        enablePauseButton();
        initPanel();

        return view;
    }

    @Override
    public void onStart() {
        LOG.d("onStart");
        super.onStart();
        // panel is null when there was no movie to build a view for.
        if (panel != null && !getHolder().isMovieControllerVisibleInitially()) {
            panel.setVisibility(View.INVISIBLE);
        }
    }

    public void rebuildMovie() throws IOException {
        movie.rebuild();
    }

    /**
     * Recreates or re-prepares the player, then reapplies the duration, the position and all
     * listeners. initPanel needs the widgets, so this must come after onCreateView.
     */
    public void onRestart() throws IOException {
        movie.rebuild();
        initPanel();
    }

    /**
     * Places the panel so that its bottom edge sits at the given y; for example, bottom 1080 with
     * a 120-pixel panel gives y = 960.
     */
    public void setBottomY(int bottom) {
        if (panel != null) {
            panel.setY(bottom - panel.getHeight());
        }
    }

    /**
     * Cancelling first keeps two slide animations from acting on the panel at once. The new
     * animator is stored so a later call can cancel it.
     */
    public void show() {
        if (isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }
        animation = SlideAnimation.In.slideUp(panel);
    }

    public void hide() {
        if (isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }

        animation = SlideAnimation.Out.slideDown(panel);
    }

    /**
     * play and pause both do nothing until the movie reports a playable state, so button presses
     * during preparation are ignored.
     */
    public void play() {
        if (movie.isPrepared()) {
            enablePauseButton();
            completed = false;
            movie.start();
        }
    }

    public void pause() {
        if (movie.isPrepared()) {
            enablePlayButton();
            movie.pause();
        }
    }

    /**
     * While completed is set, this leaves the seek bar at the duration that the completion
     * listener placed there.
     */
    public void updatePanel() {
        if (!completed) {
            setPositionSeekerPos(movie.getCurrentPosition());
        }
    }

    @Override
    public void run() {
        updatePanel();
    }

    private static ImageButton findImageButton(View view, int id) {
        return (ImageButton) view.findViewById(id);
    }

    /**
     * Called from onCreateView and onRestart. The movie listeners are set again each time because
     * the movie hands them to whichever player it currently holds.
     */
    private void initPanel() {
        // A non-positive duration, such as the -1 returned before preparation, disables the seek
        // bar until onPrepared supplies the real one.
        setDuration(movie.getDuration());

        setPositionSeekerPos(movie.getCurrentPosition());

        // addButtonListeners
        playButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              play();
                                          }
                                      }
        );

        pauseButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               pause();
                                           }
                                       }
        );

        positionSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the movie was playing when the drag began, so playback resumes on
            // release only in that case.
            private boolean played;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic progress updates and drops further drag events until the
                // pending seek completes.
                if (fromUser && !seeking && movie.isPrepared()) {
                    seeking = true;
                    movie.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                played = movie.isPlaying();
                // Pausing during the drag keeps playback from moving under the finger. Clearing
                // completed lets updatePanel track the new position again.
                pause();
                completed = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (played) {
                    play();
                }
            }
        });

        repeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRepeating(isChecked);
            }
        });

        // addListeners
        movie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Counts as looping only when the user has not paused and repeat is on.
                boolean looping = !movie.isPaused() && movie.isLooping();

                // Workaround in case onCompletion() is called and playing stops even though
                // isLooping() of MediaPlayer returns true. Replay the movie in such case.
                if (looping) {
                    LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                    // Rewinds and restarts the player directly. When the fragment is still
                    // attached, RestartEnforcer then calls start once more from a background task
                    // posted through the UI thread.
                    mp.seekTo(0);
                    mp.start();

                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new RestartEnforcer(mp));
                    }
                } else {
                    enablePlayButton();
                    LOG.cv("Finished pos: %d/%d", mp.getCurrentPosition(), mp.getDuration());
                    // Pins the seek bar and time text to the full duration, for example 1:05 for a
                    // 65000 ms movie, instead of the position the player reports at the end.
                    setPositionSeekerPos(mp.getDuration());
                    completed = true;
                }
            }
        });

        movie.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                setPositionSeekerPos(mp.getCurrentPosition());
                // Cleared after the seek bar is updated, so the next drag event may issue a new
                // seek.
                seeking = false;
            }
        });

        movie.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = movie.getDuration();
                LOG.d("Duration: " + duration);

                // Enables the seek bar now that the duration is known.
                setDuration(duration);
            }
        });
    }

    private void enablePlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    private void enablePauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private boolean isAnimating() {
        return animation != null && animation.isRunning();
    }

    /**
     * The duration becomes the seek bar's maximum, so progress values are positions in
     * milliseconds.
     */
    private void setDuration(int duration) {
        if (0 < duration) {
            positionSeeker.setEnabled(true);
            positionSeeker.setMax(duration);
            setTimeText(duration, durationText);
        } else {
            positionSeeker.setEnabled(false);
        }
    }

    private void setPositionSeekerPos(int position) {
        positionSeeker.setProgress(position);

        setTimeText(position, positionText);
    }

    private void setRepeating(boolean isRepeating) {
        movie.setLooping(isRepeating);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, isRepeating);
        editor.apply();
    }

    /**
     * @param time time in millisecond
     * @param text TextView to set the new text
     */
    private void setTimeText(int time, TextView text) {
        int min;
        int sec;
        // For example, 125500 ms gives 125500 / 60000 = 2 minutes and 125500 / 1000 % 60 = 5
        // seconds. Minutes do not wrap at 60, and zero or negative times show as 0 and 0.
        if (0 < time) {
            min = time / 60000;
            sec = time / 1000 % 60;
        } else {
            min = 0;
            sec = 0;
        }
        String newText = String.format(getResources().getString(R.string.moviesphere_time_format), min, sec);
        text.setText(newText);
    }

    private Holder getHolder() {
        return (Holder) getActivity();
    }

    /**
     * Posted to the UI thread as a Runnable; run then executes the task, so start reaches the
     * player from the AsyncTask's background thread.
     */
    private static class RestartEnforcer extends AsyncTask<Void, Void, Void> implements Runnable {

        private final MediaPlayer player;

        public RestartEnforcer(MediaPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            player.start();
            return null;
        }
    }

    /**
     * Implemented by the activity that hosts this fragment; getHolder casts the activity to this
     * type.
     */
    public interface Holder {

        boolean isMovieControllerVisibleInitially();

        MovieEquirectangular getMovieEquirectangular();

        View.OnClickListener getResetSightButtonListener();
    }
}
