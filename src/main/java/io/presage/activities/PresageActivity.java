package io.presage.activities;

import android.app.Activity;
import android.os.Bundle;

import io.presage.cache.Logger;
import io.presage.config.ChangKoehan;
import io.presage.config.ChoiBounge;
import io.presage.helper.AdSessionListener;
import io.presage.helper.Permissions;

/**
 * The SDK's one activity. The extra EXTRA_PAGE names the class of the page it hosts (one of
 * io.presage.activities.handlers); the page gets the activity's lifecycle calls. Without a page
 * it finishes.
 */
public class PresageActivity extends Activity {
    public static final String TAG = PresageActivity.class.getSimpleName();
    public static final String EXTRA_PAGE = "io.presage.extras.PAGE";

    private BasePage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pageName = getIntent().getStringExtra(EXTRA_PAGE);
        try {
            page = Class.forName(pageName).asSubclass(BasePage.class).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Logger.error(TAG, "no page " + pageName);
            finish();
            return;
        }
        AdSessionListener app = new AdSessionListener();
        app.init(this, getPackageName());
        page.activity = this;
        page.client = ChangKoehan.getInstance().getProcessBridge();
        page.permissions = app.getPermissions();
        page.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (page != null) {
            page.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (page != null) {
            page.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (page != null) {
            page.onSaveInstanceState(outState);
        }
    }

    /**
     * A page of PresageActivity, with its activity, the SDK's network client and the app's
     * permissions.
     */
    public static class BasePage {
        protected Activity activity;
        protected ChoiBounge client;
        protected Permissions permissions;

        public void onCreate(Bundle savedInstanceState) {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onStop() {
        }

        public void onSaveInstanceState(Bundle savedInstanceState) {
        }

        public void finish() {
            activity.finish();
        }
    }
}
