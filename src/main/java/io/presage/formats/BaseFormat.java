package io.presage.formats;

import android.content.Context;

import io.presage.actions.Action;
import io.presage.ads.AdContainer;
import io.presage.config.ChangKoehan;
import io.presage.jsonutil.ActionLoader;
import io.presage.jsonutil.JsonList;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A format of the advert page's path: the ad it shows, the ad's params (content) and a runner of
 * the ad's actions. Closing hides it.
 */
public abstract class BaseFormat implements Format {

    protected Context context;
    protected String defaultFormatPath;
    protected String method;
    protected AdContainer ad;
    protected JsonList content;
    private ActionRunner actionRunner;

    public BaseFormat(Context context, String defaultFormatPath, String method, AdContainer adContainer, JsonList content) {
        this.context = context;
        this.defaultFormatPath = defaultFormatPath;
        this.method = method;
        this.ad = adContainer;
        this.content = content;
    }

    public void setContainer(AdContainer adContainer) {
        this.ad = adContainer;
    }

    /**
     * The value of the param with that name; an array comes as an ArrayList of strings.
     */
    public Object getValue(String name) {
        Object value = content.getValue(name);
        if (value instanceof JSONArray) {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                items.add(((JSONArray) value).optString(i));
            }
            return items;
        }
        return value;
    }

    public ActionRunner getActionRunner() {
        if (actionRunner == null) {
            actionRunner = new ActionRunner();
        }
        return actionRunner;
    }

    @Override
    public void close() {
        hide();
    }

    /**
     * Runs the ad's actions by name, with the ad's params; "close" closes the ad.
     */
    public class ActionRunner extends ActionLoader {

        ActionRunner() {
            super(BaseFormat.this.context, ChangKoehan.getInstance().getProcessBridge(), ad.getActions(), content);
        }

        public void runAction(String name) {
            if (name.equals("close")) {
                ad.onClose();
                return;
            }
            Action action = createAction(name);
            if (action != null) {
                action.run();
            }
        }
    }
}
