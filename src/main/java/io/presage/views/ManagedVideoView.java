/*
 * Builds a video player view from an ad config. A SurfaceView rendered by a VideoSurfacePlayer
 * sits inside an AspectRatioFrameLayout, which is centered in this FrameLayout over a configured
 * background color. The player reports video dimensions back through onVideoSizeChanged, which
 * resets the container's aspect ratio. Touches become clicks that are passed, as this NamedView,
 * to an optional listener.
 */
package io.presage.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import io.presage.cache.LayoutHelper;
import io.presage.cache.TouchClickListener;
import io.presage.formats.multiwebviews.video.AspectRatioFrameLayout;
import io.presage.formats.multiwebviews.video.VideoSurfacePlayer;
import io.presage.geometry.AdConfig;

public class ManagedVideoView extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener, NamedView {

    private String name;

    private int backgroundColor;

    private NamedView.OnClickViewListener onClickViewListener;

    private VideoSurfacePlayer videoController;

    private SurfaceView surfaceView;

    private AspectRatioFrameLayout videoContainer;

    /**
     * Private, so instances come only from create(), which wires up the player, the surface and
     * the listeners.
     */
    private ManagedVideoView(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static ManagedVideoView create(Context context, AdConfig config) {
        ManagedVideoView videoView = new ManagedVideoView(context);
        // A null color falls back to black; a non-null string must be in a form Color.parseColor
        // accepts, or it throws IllegalArgumentException.
        String backgroundColor = config.getBackgroundColor();
        if (backgroundColor != null) {
            videoView.backgroundColor = Color.parseColor(backgroundColor);
        } else {
            videoView.backgroundColor = Color.BLACK;
        }
        videoView.setBackgroundColor(videoView.backgroundColor);
        videoView.setName(config.getName());
        videoView.surfaceView = new SurfaceView(context);
        videoView.videoController = new VideoSurfacePlayer(context, config.getUrl(), config.getVideoAutoPlay(),
                config.getVideoLoop(), videoView.surfaceView);
        // Registering this view lets the player push size changes, which drive the container's
        // aspect ratio.
        videoView.videoController.setVideoSizeListener(videoView);
        videoView.videoContainer = new AspectRatioFrameLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.videoContainer.addView(videoView.surfaceView);
        videoView.addView(videoView.videoContainer, params);
        videoView.setLayoutParams(LayoutHelper.createLayoutParams(context, config));
        // The touchListener field initializer has already run during construction, so the listener
        // set here is non-null.
        videoView.setOnTouchListener(videoView.touchListener);
        return videoView;
    }

    @Override
    public String getName() {
        return name;
    }

    public VideoSurfacePlayer getVideoController() {
        return videoController;
    }

    /**
     * Takes the container ratio from its layout width and height and scales it by the video's
     * width-to-height ratio. A video height of zero sets the ratio to 1 instead of dividing by
     * zero.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        float containerAspectRatio = videoContainer.getLayoutParams().width / videoContainer.getLayoutParams().height;
        if (videoContainer != null)
            videoContainer.setAspectRatio(height == 0 ? 1 : containerAspectRatio * width / height);
    }

    public void setName(String name) {
        this.name = name;
    }

    /*
     *
     * Touch
     *
     */

    private OnTouchListener touchListener = new TouchClickListener(new TouchClickListener.ClickCallback() {
        // Reports the touched view as a NamedView only when a click listener has been set; with
        // none, the click is dropped.
        @Override
        public void onClick(View v) {
            if (onClickViewListener != null)
                onClickViewListener.onClick((NamedView) v);
        }
    }, 2);

    public void setOnClickViewListener(NamedView.OnClickViewListener onClickViewListener) {
        this.onClickViewListener = onClickViewListener;
    }
}
