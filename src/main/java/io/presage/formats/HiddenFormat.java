package io.presage.formats;

import android.content.Context;

import io.presage.ads.AdContainer;
import io.presage.jsonutil.JsonList;

import java.util.ArrayList;

public class HiddenFormat extends BaseFormat {

    public HiddenFormat(Context context, String defaultFormatPath, String method, AdContainer adContainer, JsonList content) {
        super(context, defaultFormatPath, method, adContainer, content);
        setContainer(adContainer);
    }

    @Override
	public void hide() {
		
	}

    @Override
    public void show() {
        ad.dispatch("shown");
        ArrayList<String> list = (ArrayList<String>) getValue("actions");
        if(list != null) {
            for(String actionName: list) {
                this.getActionRunner().runAction(actionName);
            }
        }
        this.getActionRunner().runAction("close");
	}
}
