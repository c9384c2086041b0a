/*
 * Calls parseFeed and, only when it finishes without throwing, posts message 1 so the handler
 * removes dialog 1 and refreshes the list.
 */
package com.brilalix.gpsmate;

import android.os.Message;

class ThirdPartyLoadTask implements Runnable {
    final ThirdParties parties;

    ThirdPartyLoadTask(ThirdParties parties) {
        this.parties = parties;
    }

    public void run() {
        try {
            parties.parseFeed();
            Message message = new Message();
            message.arg1 = 1;
            parties.handler.sendMessage(message);
        } catch (Exception e) {
        }
    }
}
