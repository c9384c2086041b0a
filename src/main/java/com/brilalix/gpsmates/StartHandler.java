package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class StartHandler extends Handler {
        final GPSMateStart activity;
        StartHandler(GPSMateStart activity) {
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;
        }
};
