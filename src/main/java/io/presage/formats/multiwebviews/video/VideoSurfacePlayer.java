/*
 * Plays a video URI on a SurfaceView through one MediaPlayer and reports buffering, progress,
 * preparation and completion to a MultiViewLayoutControl. The constructor only wires listeners.
 * surfaceCreated sets the source and prepares asynchronously, and onPrepared attaches the surface,
 * starts playback and schedules a runnable that reports the position every second while playing.
 * The handler, the progressTicking flag and the player are shared between the control methods and
 * these callbacks. surfaceDestroyed stops and releases the player, after which it cannot be used
 * again.
 */
package io.presage.formats.multiwebviews.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.presage.formats.multiwebviews.MultiViewLayoutControl;

public class VideoSurfacePlayer implements OnBufferingUpdateListener,
        OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, SurfaceHolder.Callback {

    private Context context;

    private MultiViewLayoutControl listener;

    private SurfaceView surfaceView;

    /**
     * Milliseconds, read from the player in onPrepared; it stays 0 until then.
     */
    private int duration;

    private MediaPlayer mediaPlayer;

    private Uri uri;

    /**
     * Changed only by pause() and resume(), so togglePlayback goes by these calls and not by the
     * player's own state.
     */
    private boolean paused = false;
    private boolean muted = false;

    private Handler handler = new Handler();
    /**
     * Set true by the progress runnable after its first report and cleared by stop, completion and
     * error; getPosition and restart both read it.
     */
    private boolean progressTicking = false;

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public VideoSurfacePlayer(Context context, String strUri,
                              boolean autoCloseOnEnd, boolean startMuted, SurfaceView surfaceView) {
        this.uri = Uri.parse(strUri);
        this.duration = 0;
        this.surfaceView = surfaceView;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.context = context;
        // inverted here because toggleMute() toggles the mute state once
        this.muted = !startMuted;
        this.toggleMute();
        // Nothing is prepared until the surface exists, because surfaceCreated drives the setup.
        this.surfaceView.getHolder().addCallback(this);
    }

    /**
     * Returns milliseconds as a float string: 1500 ms gives "1500.0", and before progress starts
     * ticking the result is "0.0".
     */
    public String getPosition() {
        float pos = 0;
        if (mediaPlayer != null && progressTicking) {
            pos = mediaPlayer.getCurrentPosition();
        }
        return String.valueOf(pos);
    }

    public void setVideoSizeListener(OnVideoSizeChangedListener resizeListener) {
        mediaPlayer.setOnVideoSizeChangedListener(resizeListener);
    }

    public void setPlaybackListener(MultiViewLayoutControl listener) {
    }

    public void setVideoListener(MultiViewLayoutControl listener) {
        this.listener = listener;
    }

    public String getUrl() {
        return uri.toString();
    }

    // pauses playback
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
        }
    }

    // resumes playback
    public void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            paused = false;
        }
    }

    // toggles between paused and playing
    public void togglePlayback() {
        if (mediaPlayer != null && paused) {
            resume();
        } else if (mediaPlayer != null && !paused) {
            pause();
        }
    }

    // toggles the sound on and off
    public void toggleMute() {
        // A volume of 1 is full and 0 is silent, on both channels.
        if (mediaPlayer != null && muted) {
            muted = false;
            mediaPlayer.setVolume(1f, 1f);
        } else if (mediaPlayer != null) {
            muted = true;
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    public void stop() {
        try {
            // Only a playing player is stopped; an IllegalStateException from isPlaying or stop
            // still cancels progress reporting.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.removeCallbacks(progressRunnable);
                progressTicking = false;
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            handler.removeCallbacks(progressRunnable);
            progressTicking = false;
        }
    }

    // restarts playback from the beginning
    public void restart() {
        // Skips posting while progress is already ticking, so a restart does not start a second
        // one-second chain.
        if (handler != null && !progressTicking)
            handler.postDelayed(progressRunnable, 1000);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    // returns the video duration in milliseconds
    public int getDuration() {
        // A 0 duration becomes 300 seconds (300000 ms) only when there is no player; with a
        // player, the stored value is returned, which is 0 before prepare.
        if (mediaPlayer != null)
            return duration;
        else if (duration == 0)
            return 300 * 1000;
        else
            return duration;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (handler != null) {
            progressTicking = false;
            handler.removeCallbacks(progressRunnable);
        }
        if (listener != null) {
            // The last progress value is the full duration, and it is sent before completion is
            // signalled.
            listener.onVideoProgress("" + getDuration());
            listener.onVideoCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        progressTicking = false;
        handler.removeCallbacks(progressRunnable);
        // Returning false lets MediaPlayer go on to call its OnCompletionListener.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                listener.onVideoBuffer("start");
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                listener.onVideoBuffer("end");
            }
        }
        // Only buffering start and end are forwarded; returning false marks the info as not
        // handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Surface surface = this.surfaceView.getHolder().getSurface();
        // With no valid surface, the prepared player stays idle and no progress is scheduled.
        if (surface != null && surface.isValid()) {
            mp.setDisplay(this.surfaceView.getHolder());
            mp.start();
            duration = mp.getDuration();
            handler.postDelayed(progressRunnable, 1000);
            if (listener != null) listener.onVideoPrepared();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // On failure the stack trace is printed and setup stops, so prepareAsync and
            // onPrepared never run.
            mediaPlayer.setDataSource(context, this.uri);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Clears the surface to transparent, then unlocks and posts the canvas before prepareAsync
        // hands the surface to the player. A surface that gives no canvas is left as it is.
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawPaint(paint);
            holder.unlockCanvasAndPost(canvas);
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop() cancels progress reporting before the surface and the player are released.
        this.stop();
        if (surfaceView != null && surfaceView.getHolder() != null
                && surfaceView.getHolder().getSurface() != null)
            this.surfaceView.getHolder().getSurface().release();

        if (this.mediaPlayer != null) mediaPlayer.release();
    }

    /**
     * Reports the position and reposts itself every second only while the player is playing; once
     * it stops playing, the runnable stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (listener != null && mediaPlayer != null
                        && mediaPlayer.isPlaying()) {

                    listener.onVideoProgress(getPosition());
                    // Set only after a report, so getPosition returns real positions from here on.
                    progressTicking = true;

                    handler.postDelayed(this, 1000);
                }
            } catch (IllegalStateException e) {
                // player is no longer in a usable state; stop reporting progress
            }
        }
    };

}
