package io.presage.actions;

import android.content.Context;

import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

/**
 * An action that needs a permission of the app, or none when it is null: it refuses to run while
 * the app does not declare it. Any failure of the run itself comes out as an ActionException too.
 */
public abstract class PermissionAction extends Action {

    private final Permissions permissions;
    private final String permission;

    protected PermissionAction(Context context, ChoiBounge client, String name, JsonList params,
                               Permissions permissions, String permission) {
        super(context, client, name, params);
        this.permissions = permissions;
        this.permission = permission;
    }

    @Override
    public void execute() throws ActionException {
        if (permission != null && !permissions.has(permission)) {
            throw new ActionException(permission + " is not declared");
        }
        try {
            perform();
        } catch (Exception e) {
            throw new ActionException(e.toString());
        }
    }

    protected abstract void perform() throws Exception;
}
