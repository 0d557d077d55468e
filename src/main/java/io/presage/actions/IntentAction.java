package io.presage.actions;

import android.content.Context;
import android.content.Intent;

import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

/**
 * The "intent" action ("home"): takes the user to the home screen. It needs no permission.
 */
public class IntentAction extends PermissionAction {

    public IntentAction(Context context, ChoiBounge client, String name, JsonList params, Permissions permissions) {
        super(context, client, name, params, permissions, null);
    }

    @Override
    protected void perform() {
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
