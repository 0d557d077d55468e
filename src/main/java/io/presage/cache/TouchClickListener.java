package io.presage.cache;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * onTouch always returns false, so the view's own touch and click handling still runs.
 */
public class TouchClickListener implements OnTouchListener {

    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int MOVE = 2;
    private static final int BROKEN = 3;

    // Modes selecting at which touch action the click is dispatched
    private static final int CLICK_DOWN = 0;
    private static final int CLICK_UP = 1;
    private static final int CLICK_BOTH = 2;

    private ClickCallback listener;
    /**
     * Starts at DOWN, and every ACTION_UP or ACTION_CANCEL puts it back there.
     */
    private int state = DOWN;
    private int mode;

    public interface ClickCallback {
        void onClick(View v);
    }

    public TouchClickListener(ClickCallback listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    private void dispatchClick(View v) {
        if (this.listener != null) {
            this.listener.onClick(v);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (state == DOWN) {
                    state = UP;
                } else {
                    state = BROKEN;
                }
                // CLICK_BOTH fires on every press, before any move or release.
                if (this.mode ==  CLICK_BOTH) {
                    dispatchClick(v);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release after a move gives no click in CLICK_DOWN mode.
                if (state == MOVE) {

                    if (state == MOVE) {
                        state = DOWN;
                    } else {
                        state = BROKEN;
                    }
                } else {
                    state = DOWN;

                    // CLICK_DOWN fires on a release that has no move before it.
                    if (this.mode ==  CLICK_DOWN) {
                        dispatchClick(v);
                    }
                }
                // CLICK_UP fires on every release, moved or not.
                if (this.mode == CLICK_UP) {
                    dispatchClick(v);
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == UP || state == MOVE) {
                    state = MOVE;
                } else {
                    state = BROKEN;
                }
                break;
            // A cancel ends the gesture without a release, so the next press starts afresh.
            case MotionEvent.ACTION_CANCEL:
                state = DOWN;
                break;
            // Any other action, such as a second pointer, marks the sequence as broken until the
            // next release.
            default: state = BROKEN;
        }
        return false;
    }
}
