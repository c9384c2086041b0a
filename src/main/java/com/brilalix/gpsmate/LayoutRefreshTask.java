/*
 * Updates GPSMate's fragment layout and lock button, then asks each registered
 * FragmentRelativeLayout listener to refresh its view, in list order.
 */
package com.brilalix.gpsmate;

class LayoutRefreshTask implements Runnable {
    final FragmentRelativeLayout layout;

    LayoutRefreshTask(FragmentRelativeLayout layout) {
        this.layout = layout;
    }

    public void run() {
        GPSMate.instance.updateFragmentLayout();
        GPSMate.instance.updateLockButton();
        for (int i = 0;i < FragmentRelativeLayout.listeners.size();i++)
            FragmentRelativeLayout.listeners.get(i).refreshView();
    }
}
