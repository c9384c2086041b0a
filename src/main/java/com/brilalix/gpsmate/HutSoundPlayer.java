/*
 * Plays Sound/Hut.wav under AppState.gpsMateRootPath three times. Each play starts only after the
 * last has stopped, found by polling every 100 ms, so run blocks its thread for the whole sound.
 * If the player can't be created or any later step throws, it returns quietly.
 */
package com.brilalix.gpsmate;

import android.media.MediaPlayer;

import com.brilalix.app.AppState;

class HutSoundPlayer implements Runnable {
    final MyMapFragment fragment;

    HutSoundPlayer(MyMapFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        MediaPlayer mPlayer = null;
        try {
            mPlayer = new MediaPlayer();
        } catch (Exception e) {
            return;
        }

        try {
            mPlayer.setDataSource(AppState.gpsMateRootPath + "Sound/Hut.wav");
            mPlayer.prepare();
            // play the sound three times in a row
            for (int i = 0;i < 3;i++) {
                mPlayer.start();
                while (mPlayer.isPlaying())
                    Thread.sleep(100);
            }
            mPlayer.release();
        } catch (Exception e) {
        }
    }
}
