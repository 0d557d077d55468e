/*
 * Lifecycle hook that, on every start of the card screen, runs each Refreshable registered with
 * MakingManager on the TaskExecutor instead of the caller's thread. Its other lifecycle steps do
 * nothing.
 */
package com.lemon.sweetcandy.notification.card;

import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.util.TaskExecutor;

import java.util.List;

public class CardRefresher extends GuideCard {

    @Override
    public void onAttach() {
    }

    @Override
    public void onStart() {
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // The list is fetched inside the task, so it reflects the registrations present
                // when the task runs.
                List<Refreshable> refreshables = MakingManager.getInstance(context).getRefreshables();

                int len = refreshables.size();
                for (int i = 0; i < len; i++) {
                    refreshables.get(i).refresh();
                }
            }
        });
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDetach() {

    }
}
