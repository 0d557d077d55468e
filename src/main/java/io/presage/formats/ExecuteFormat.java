package io.presage.formats;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import io.presage.actions.ActionException;
import io.presage.actions.PermissionAction;
import io.presage.ads.Ad;
import io.presage.ads.AdInstance;
import io.presage.ads.BaseAdFormat;
import io.presage.cache.Logger;
import io.presage.geometry.ActionSpec;
import io.presage.helper.Permissions;

import java.util.List;

public class ExecuteFormat extends BaseAdFormat {

	public ExecuteFormat(AdInstance container, Ad ad, Permissions permissions, int flags) {
		super(container, ad, permissions, flags);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void show() {
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>)ad.getValue("actions", List.class);
		if(list == null){
			Logger.warning("ExecuteFormat", "Hidden format called without any actions to execute.");
			notifyHidden();
			return;
		}
		for(final String actionName: list) {
			ActionSpec spec = ad.getActionSpec(actionName);
			if(spec == null) {
				Logger.warning("ExecuteFormat", String.format("The action %s does not exist.", actionName));
				continue;
			}
			final PermissionAction action = spec.createAction(container.getContext(), permissions, ad.getId());
			if(action == null){
				Logger.warning("ExecuteFormat", String.format("Unable to instantiate the action %s", actionName));
				continue;
			}
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>(){
				@Override
				protected String doInBackground(String... params) {
					try {
						action.execute();
					} catch (ActionException e) {
						ad.putValue("action:"+actionName, e.getMessage());
					}
					return null;
				}
			};
			task.execute();
		}
		notifyHidden();
	}

	@Override
	public void hide() {
		
	}

}
