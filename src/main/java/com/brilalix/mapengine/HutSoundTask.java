/*
 * Plays a sound file from the application root path three times in a row on the calling thread,
 * sleeping in 100 ms steps until each playback ends; any exception ends the task without notice.
 */
package com.brilalix.mapengine;

import android.media.MediaPlayer;

import com.brilalix.app.AppState;

class HutSoundTask implements Runnable {
	
	final MapFragment mapFragment;
	
	HutSoundTask(MapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}
	
	@Override
	public void run() {
        MediaPlayer mp = null;

		try {
			mp = new MediaPlayer();
		} catch (Exception e) {
			return;
		}

        try {
          	mp.setDataSource(AppState.gpsMateRootPath+"Sound/Hut.wav");
         	mp.prepare();
       		for (int i=0;i<3;++i){
            	mp.start();
           		while(mp.isPlaying()){
           			Thread.sleep(100);
           		}
       		}
       		mp.release();
       	} catch (Exception e) {
       	}
		
	}
	

}
