/*
 * Forwards a click on its view to Manager.onOpenMap, passing null instead of the clicked view.
 */
package com.brilalix.gpsmates;

import android.view.View;

class ManagerOpenMapListener implements View.OnClickListener
    {
    final Manager _blk;
    ManagerOpenMapListener(final Manager manager)
    {
        _blk = manager;
    }
        @Override
        public void onClick(View v)
        {
            _blk.onOpenMap(null);
        }
    }
