package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class KillHandler extends Handler {
    final Kill _blk;
    KillHandler(final Kill kill)
    {
        _blk = kill;
    }
    @Override
    public void handleMessage(Message msg) {
        android.os.Process.killProcess(android.os.Process.myPid());
        }
};
