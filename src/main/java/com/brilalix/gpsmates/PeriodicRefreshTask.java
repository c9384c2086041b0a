/*
 * Self-rescheduling task: it syncs the profile graph and then reposts itself on the fragment's
 * handler, after 1 s when AppState.refreshMode is 0 and after 5 s for any other mode.
 */
package com.brilalix.gpsmates;

import com.brilalix.app.AppState;

class PeriodicRefreshTask implements Runnable {
    final ProfileFragment fragment;

    PeriodicRefreshTask(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public void run() {
        this.fragment.syncGraph();
        this.fragment.handler.postDelayed(this, AppState.refreshMode==0?1000:5000);                
    }
}
