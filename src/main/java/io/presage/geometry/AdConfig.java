package io.presage.geometry;

/**
 * A view of a multi-webview ad, its frame or one of its zones: a name, the page or video it shows,
 * a background colour ("#RRGGBB"), its size and its offset in dp (-1 fills the parent), and the
 * video and web view flags. The video view hands video_auto_play and video_loop to its player as
 * autoCloseOnEnd and startMuted.
 */
public class AdConfig {

    private String name;
    private String url;
    private String backgroundColor;
    private int width = -1;
    private int height = -1;
    private int x;
    private int y;
    private boolean videoAutoPlay;
    private boolean videoLoop;
    private boolean suspended;
    private boolean destroyed;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean getVideoAutoPlay() {
        return videoAutoPlay;
    }

    public boolean getVideoLoop() {
        return videoLoop;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
