/*
 * Wraps a MediaPlayer for one movie URI and tracks its lifecycle in PlayerStatus, so start, pause,
 * seek and duration calls reach the player only in states that allow them. newInstance creates the
 * player and prepares it, synchronously for file and content URIs and asynchronously otherwise.
 * onPrepared then restores the saved position, applies looping, dismisses the loading indicator,
 * notifies the prepared listener and starts playback if autoplay is set. release saves the
 * position and playing state and frees the player; rebuild makes a new player and prepares it
 * again, so playback resumes where it stopped. URIs in the app's own scheme get no player until
 * resolveMovie replaces them.
 */
package cn.jalnevo.movie;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import cn.jalnevo.R;
import cn.jalnevo.api.ThetaApiConnector;
import cn.jalnevo.api.ThetaApiException;
import cn.jalnevo.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MovieEquirectangular implements MediaPlayer.OnPreparedListener
        , MediaPlayer.OnErrorListener
        , MediaPlayer.OnInfoListener {

    /**
     * Named codes used only as keys for toMessage's label table.
     */
    private static final int MEDIA_PLAYER_MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_MALFORMED = -1007;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT = -110;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED = -1010;

    private static final int MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static final Logger LOG = new Logger(MovieEquirectangular.class.getSimpleName());

    /**
     * Holds labels for both error and info codes; toMessage looks up the what and extra values in
     * this one table.
     */
    private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;
    /**
     * Movies with these schemes are prepared synchronously in prepare; every other scheme uses
     * prepareAsync.
     */
    private static final Set<String> LOCAL_SCHEMES;

    static {
        Map<Integer, String> msgs = new HashMap<>();
        msgs.put(MEDIA_PLAYER_MEDIA_ERROR_IO, "IO");
        msgs.put(MEDIA_PLAYER_MEDIA_ERROR_MALFORMED, "Malformed");
        msgs.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "Not valid for progressive");
        msgs.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Server died");
        msgs.put(MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT, "Timeout");
        msgs.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "UNKNOWN");
        msgs.put(MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED, "Unsupported");
        msgs.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "Bad interleaving");
        msgs.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "Buffering end");
        msgs.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "Buffering start");
        msgs.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "Metadata update");
        msgs.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "Not seekable");
        msgs.put(MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START, "Rendering start");
        msgs.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "Video track lagging");
        msgs.put(0x0, "");

        MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(msgs);
    }

    static {
        Set<String> schemes = new HashSet<>();
        schemes.add(ContentResolver.SCHEME_CONTENT);
        schemes.add(ContentResolver.SCHEME_FILE);

        LOCAL_SCHEMES = Collections.unmodifiableSet(schemes);
    }

    /**
     * Guards the swap of the player in rebuild and release, so the status snapshot and the player
     * reference are taken together. Other methods read the field without it.
     */
    private final Object playerLock = new Object();
    private final Context context;

    /**
     * release captures position and autoplay, and onPrepared reapplies them, carrying playback
     * across a release and rebuild. Initially the movie starts at 0 and plays.
     */
    private boolean autoplay = true;
    private int position = 0;
    /**
     * Kept apart from the player so the setting survives player replacement and is applied on each
     * prepare.
     */
    private boolean looping;
    private Uri movieFile;
    private MediaPlayer player;
    /**
     * Reset to false whenever the player is replaced, so each new player needs setSurface again.
     */
    private boolean surfacePrepared;

    private ProgressDialog loadingIndicator;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;

    private PlayerStatus status = PlayerStatus.Null;

    /**
     * Local movies are already prepared when this returns; for remote ones, preparation continues
     * asynchronously after the return.
     */
    public static MovieEquirectangular newInstance(Context context, Uri movieFile) throws IOException {
        MovieEquirectangular movie = new MovieEquirectangular(context, movieFile);
        try {
            return movie.prepare();
        } catch (IOException e) {
            // The player is released before the failure is passed on.
            movie.release();
            throw e;
        }
    }

    /**
     * newPlayer returns null for the app's own scheme, so an unresolved movie starts with no
     * player and status Null.
     */
    private MovieEquirectangular(Context context, Uri movieFile) throws IOException {
        MediaPlayer player = newPlayer(context, movieFile);

        this.context = context;
        this.movieFile = movieFile;
        this.player = player;
    }

    public void setSurface(Surface sface) {
        MediaPlayer player = getPlayer();
        if (player != null) {
            player.setSurface(sface);
            surfacePrepared = true;
        }
    }

    public boolean isValid() {
        MediaPlayer player = getPlayer();

        // Unresolved movies pass without a check. Otherwise the video must be exactly twice as
        // wide as it is tall: 3840 by 1920 passes, while 1920 by 1080 fails.
        return isUnresolved()
                || (player != null && player.getVideoWidth() == player.getVideoHeight() * 2);
    }

    public boolean isSurfacePreparing() {
        MediaPlayer player = getPlayer();
        return !surfacePrepared && player != null;
    }

    public boolean isUnresolved() {
        return context.getString(R.string.app_scheme).equals(movieFile.getScheme());
    }

    /**
     * Only the URI changes. An unresolved movie has no player, so a following rebuild creates one
     * for the resolved URI.
     */
    public void resolveMovie() throws ThetaApiException {
        final Uri movie = this.movieFile;
        LOG.i("Resolve a movie file for " + movie);

        movieFile = Uri.parse(ThetaApiConnector.getSharedMovieSource(movie.getPath()));
        LOG.i("Resolved a movie file for " + movie + " : " + movieFile);
    }

    public boolean isPrepared() {
        return status.canPlay();
    }

    public boolean isPaused() {
        return PlayerStatus.Paused == status;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * The current player is set first, then the field that onPrepared reapplies to later players.
     */
    public void setLooping(boolean looping) {
        setLoopingOfPlayer(looping);

        this.looping = looping;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    /**
     * Stored for later players and also applied to the current one; setOnCompletionListener works
     * the same way.
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
        MediaPlayer player = getPlayer();
        if (player != null) {
            player.setOnSeekCompleteListener(seekCompleteListener);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
        MediaPlayer player = getPlayer();
        if (player != null) {
            player.setOnCompletionListener(completionListener);
        }
    }

    /**
     * Consulted only from onError and never installed on the player directly.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public Uri getMovieFile() {
        return movieFile;
    }

    /**
     * start, pause and seekTo do nothing in states that don't allow them, for example seekTo while
     * Preparing.
     */
    public void start() {
        if (status.canPlay()) {
            player.start();
            status = PlayerStatus.Started;
        }
    }

    public void pause() throws IllegalStateException {
        if (status.canPause()) {
            player.pause();
            status = PlayerStatus.Paused;
        }
    }

    public void seekTo(int msec) {
        if (status.canPlay()) {
            player.seekTo(msec);
        }
    }

    /**
     * With no player, a new one is created and prepared. With an existing player, it is prepared
     * again only from Stopped.
     */
    public void rebuild() throws IOException {
        LOG.d("rebuild()");
        boolean needPrepareAsync;
        synchronized (playerLock) {
            if (player == null) {
                setPlayer(newPlayer(context, movieFile));
                needPrepareAsync = true;
            } else {
                needPrepareAsync = status.canPrepare();
            }
        }
        if (needPrepareAsync) {
            // Shown for each re-prepare and dismissed in onPrepared or release.
            if (loadingIndicator != null && !loadingIndicator.isShowing()) {
                loadingIndicator.show();
            }
            prepare();
        }
    }

    public void release() {
        LOG.d("release()");
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        MediaPlayer player;
        boolean isStarted;
        // The reference is read and the field cleared under one lock, so no other thread picks up
        // the player that is being released.
        synchronized (playerLock) {
            player = this.player;
            isStarted = status.canPlay();
            setPlayer(null);
        }

        if (player != null) {
            // Position and playing state are saved only when the player had been prepared;
            // otherwise the earlier saved values remain for the next onPrepared.
            if (isStarted) {
                this.position = player.getCurrentPosition();
                this.autoplay = player.isPlaying();
            }
            player.release();
        }
    }

    public int getCurrentPosition() {
        MediaPlayer player = getPlayer();
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 until the movie is prepared.
        return status.canPlay() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        MediaPlayer player = getPlayer();
        return player != null && player.isPlaying();
    }

    public void setLoadingIndicator(ProgressDialog loadingIndicator) {
        // If the movie is already prepared, no onPrepared will follow to dismiss a new indicator,
        // so it is dismissed here.
        if (status.canPlay() && loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.w("Error happened: " + toMessage(what, extra));
        status = PlayerStatus.Error;
        // Returns true when no error listener is set; otherwise it returns the listener's answer.
        return errorListener == null || errorListener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOG.i("Info received: " + toMessage(what, extra));
        return infoListener == null || infoListener.onInfo(mp, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LOG.d("Movie is prepared.");
        status = PlayerStatus.Prepared;
        // Seeks to the saved position before playback, so a rebuilt movie resumes where release
        // left off.
        mp.seekTo(position);
        setLoopingOfPlayer(looping);
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
        // Status is already Prepared here, so start passes through to the player.
        if (autoplay) {
            start();
        }
    }

    private void setLoopingOfPlayer(boolean looping) {
        // Looping is not set on the player at the LOLLIPOP_MR1 API level, while the looping field
        // still records the choice for isLooping.
        if (player != null && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            player.setLooping(looping);
        }
    }

    private static MediaPlayer newPlayer(Context context, Uri movieFile) throws IOException {
        // A null URI fails with an IOException, and the app's own scheme yields no player until
        // the movie is resolved.
        if (movieFile == null) {
            throw LOG.d("No URI specified.", new IOException("No movie file."));
        } else if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();

        try {
            player.setDataSource(context, movieFile);
        } catch (IOException e) {
            // The half-built player is released before rethrowing.
            player.release();
            throw e;
        }

        initializePlayer(player);
        return player;
    }

    private static void initializePlayer(MediaPlayer player) {
        LOG.d("Initialize MediaPlayer " + player.hashCode());
        // These logging listeners are installed on every new player. prepare and the listener
        // setters replace the completion and seek listeners when callers have supplied their own.
        DefaultListener defaultListener = new DefaultListener();
        player.setOnBufferingUpdateListener(defaultListener);
        player.setOnCompletionListener(defaultListener);
        player.setOnVideoSizeChangedListener(defaultListener);
        player.setOnSeekCompleteListener(defaultListener);
    }

    private static String toMessage(int what, int extra) {
        // Both codes use the same table, and a code missing from it falls back to its number, so
        // 42 appears as what: 42.
        String w = MEDIAPLAYER_MESSAGES.get(what);
        if (w == null) {
            w = "what: " + what;
        }
        String ex = MEDIAPLAYER_MESSAGES.get(extra);
        if (ex == null) {
            ex = "extra: " + extra;
        }
        return w + ", " + ex;
    }

    /**
     * Sets this object again as the prepared, error and info listener and applies any stored
     * caller listeners, since the player may be new. With no player, nothing happens.
     */
    private MovieEquirectangular prepare() throws IOException {
        MediaPlayer player = getPlayer();

        if (player != null) {
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            if (seekCompleteListener != null) {
                player.setOnSeekCompleteListener(seekCompleteListener);
            }
            if (completionListener != null) {
                player.setOnCompletionListener(completionListener);
            }

            if (LOCAL_SCHEMES.contains(movieFile.getScheme())) {
                // Local files prepare synchronously without passing through Preparing; remote ones
                // stay in Preparing until onPrepared.
                player.prepare();
                LOG.d("#prepare " + movieFile);
            } else {
                LOG.d("#prepareAsync " + movieFile);
                status = PlayerStatus.Preparing;
                player.prepareAsync();
            }
        }

        return this;
    }

    private MediaPlayer getPlayer() {
        return player;
    }

    private void setPlayer(MediaPlayer player) {
        // A new player always starts Initialized, and clearing the player returns to Null.
        status = player != null ? PlayerStatus.Initialized : PlayerStatus.Null;
        surfacePrepared = false;
        this.player = player;
    }

    /**
     * Only Prepared, Started and Paused allow start, seek and duration queries; only Started and
     * Paused allow pause.
     */
    private enum PlayerStatus {
        Null,

        Initialized,

        Preparing,

        Prepared(true, false),

        Started(true, true),

        Paused(true, true),

        Stopped,

        Error;

        private final boolean play;
        private final boolean pause;

        PlayerStatus() {
            this(false, false);
        }

        PlayerStatus(boolean play, boolean pause) {
            this.play = play;
            this.pause = pause;
        }

        public boolean canPause() {
            return pause;
        }

        public boolean canPlay() {
            return play;
        }

        public boolean canPrepare() {
            return Stopped == this;
        }
    }

    /**
     * Logs the buffering, completion, size and seek events of each player set up by
     * initializePlayer.
     */
    private static class DefaultListener implements MediaPlayer.OnBufferingUpdateListener
            , MediaPlayer.OnCompletionListener
            , MediaPlayer.OnVideoSizeChangedListener
            , MediaPlayer.OnSeekCompleteListener {

        public DefaultListener() {
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LOG.d("Buffer updated: " + percent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LOG.d("Complete!");
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            LOG.d("Video size changed " + width + "x" + height);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            LOG.d("Seek complete");
        }
    }
}
