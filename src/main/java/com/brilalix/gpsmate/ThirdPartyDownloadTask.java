/*
 * Calls downloadMap with the stored query. Only if it returns without throwing does it post
 * message 1, which makes the handler remove dialog 1 and refresh the list.
 */
package com.brilalix.gpsmate;

import android.os.Message;

class ThirdPartyDownloadTask implements Runnable {
    final ThirdParties parties;
    final String query;

    ThirdPartyDownloadTask(ThirdParties parties, String s) {
        this.parties = parties;
        query = s;
    }

    public void run() {
        try {
            parties.downloadMap(query);
            Message message = new Message();
            message.arg1 = 1;
            parties.handler.sendMessage(message);
        } catch (Exception e) {
        }
    }
}
