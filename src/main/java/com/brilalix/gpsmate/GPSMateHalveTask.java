/*
 * Halves AppState.timeoutLong while it is above 500, so 2000 becomes 1000 and 600 becomes 300. It
 * then sends message 11 to the activity's handler.
 */
package com.brilalix.gpsmate;

import android.os.Message;

import com.brilalix.app.AppState;

class GPSMateHalveTask implements Runnable {
    final GPSMate mate;

    GPSMateHalveTask(GPSMate mate) {
        this.mate = mate;
    }

    public void run() {
        if (AppState.timeoutLong > 500)
            AppState.timeoutLong /= 2;
        Message message = new Message();
        message.arg1 = 11;
        this.mate.handler.sendMessage(message);
    }
}
