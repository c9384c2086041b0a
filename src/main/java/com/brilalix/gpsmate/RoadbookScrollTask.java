/*
 * Scrolls the roadbook list so highlightedIndex sits 32 dp below the top. At densityScale 2 that
 * is 64 px.
 */
package com.brilalix.gpsmate;

import com.brilalix.app.AppState;

class RoadbookScrollTask implements Runnable {
    final RoadbookFragment fragment;

    RoadbookScrollTask(RoadbookFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.getListView().setSelectionFromTop(fragment.highlightedIndex, (int)(32f* AppState.densityScale));
    }
}
