/*
 * Drives cockpit blinking: bit 0x400 of the clock gives the phase, so within each 2048 ms cycle
 * 0–1023 ms reads false and 1024–2047 ms reads true. The task reposts itself every 1024 ms and
 * sends a refresh message (arg1 = 1) only when the phase differs from the last one. Both phase
 * fields are static on CockpitFragment.
 */
package com.brilalix.gpsmates;

import android.os.Message;

    class CockpitBlinkTask implements Runnable {
        final CockpitFragment fragment;
        CockpitBlinkTask(final CockpitFragment fragment) {this.fragment = fragment;}

        @Override
        public void run() {
            // the phase flips about once per second
            CockpitFragment.blinkPhase = (System.currentTimeMillis() & 0x400L) != 0L;
            if (CockpitFragment.blinkPhase != CockpitFragment.lastBlinkPhase) {
                Message msg = new Message();
                msg.arg1 = 1;
                fragment.refreshHandler.sendMessage(msg);
                CockpitFragment.lastBlinkPhase = CockpitFragment.blinkPhase;
            }
            fragment.refreshHandler.postDelayed(this, 1024L);
        }
    }// end of class CockpitBlinkTask
