/*
 * A FrameLayout whose children can be found by name. It records which of them are ManagedWebViews,
 * can put a centred progress spinner beneath them, and reports the back key to a listener.
 * addManagedView and removeManagedView keep the child list, the name map and the web-view name set
 * in step.
 */
package io.presage.views;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ManagedLayout extends FrameLayout {

    private ProgressBar progressBar;
    private HashMap<String, NamedView> managedViews;
    private HashSet<String> managedWebViewNames;
    private OnBackListener onBackListener;


    public ManagedLayout(Context context) {
        super(context);
        managedViews = new HashMap<String, NamedView>();
        managedWebViewNames = new HashSet<String>();
    }

    public NamedView getView(String name) {
        return managedViews.get(name);
    }

    public void showProgress () {
        // Repeated calls keep a single spinner.
        if (progressBar != null)
            return;

        progressBar = new ProgressBar(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Index 0 puts the spinner behind every child already added, so views drawn later cover
        // it.
        addView(progressBar, 0, params);
    }

    public void addManagedView(NamedView managedView) {
        addView((View) managedView);
        // A second view with the same name replaces the map entry but stays a child, so
        // removeManagedView by that name removes only the newer one.
        managedViews.put(managedView.getName(), managedView);

        if (managedView instanceof ManagedWebView)
            managedWebViewNames.add(managedView.getName());
    }

    public void hideProgress() {
        if (progressBar != null) {
            removeView(progressBar);
            progressBar = null;
        }
    }

    public void removeManagedView(String name) {
        removeView((View) managedViews.remove(name));
        managedWebViewNames.remove(name);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (onBackListener != null) {
            // Only the key-up of back calls onBack, so one press fires once. The event still
            // reaches the children whatever the listener does.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    onBackListener.onBack();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public Set<String> getManagedViewNames() {
        // This is the map's live key set: removing a name from it drops the map entry but leaves
        // the child view in place.
        return managedViews.keySet();
    }

    public HashSet<String> getManagedWebViewNames() {
        // Returns the set itself, not a copy.
        return managedWebViewNames;
    }

    public void setOnBackListener (OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public interface OnBackListener {
        void onBack();
    }
}
