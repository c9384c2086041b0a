/*
 * Ends the app's own process as soon as any message reaches this handler, whatever its contents.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class KillHandler extends Handler {
    final Kill activity;
    KillHandler(final Kill kill)
    {
        activity = kill;
    }
    @Override
    public void handleMessage(Message msg) {
        android.os.Process.killProcess(android.os.Process.myPid());
        }
};
