/*
 * Each click reads owner.recordState, performs one step of the record and playback cycle, stores
 * the next state and switches the button icon to match. The clip path is rebuilt on every click
 * from the typed name and kept in owner.soundPath. The recorder and player are held on the owner,
 * so the cancel and save listeners can release them. The end of playback is detected by a
 * PlaybackWatcher thread, not here.
 */
package com.brilalix.mapengine;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;

import java.io.File;

class AudioRecordClickListener implements View.OnClickListener {
	
	final MapDialogs     owner;
	final EditText       nameText;
	final ImageButton    recordButton;
	
	AudioRecordClickListener(final MapDialogs owner,final EditText nameText,final ImageButton recordButton) {
	
		this.owner        = owner;
		this.nameText     = nameText;
		this.recordButton = recordButton;
	
	}
	
	@Override
	public void onClick(final View v) {
		
		// Record states: 0 = off, 1 = recording, 2 = ready to play, 3 = playing
		
		MapCatalog.getInstance().recordName = nameText.getText().toString();
		
		if (MapCatalog.getInstance().recordName==null || MapCatalog.getInstance().recordName.equals("")){	// Disallow empty
			owner.soundPath = "";
		}
		else{
			// For a name "bell" and language code "en", the path ends in Sound/en/ followed by the
			// icon key, an underscore and bell.
			owner.soundPath = AppState.gpsMateRootPath + "Sound/" + AppState.languageCode + "/" + MapCatalog.getInstance().iconKey + "_" + MapCatalog.getInstance().recordName;
		}
		
		if (owner.recordState==0){
			
			// Start recording
			owner.recordState = 1;
			// Kept so that a failed start can put the original icon back.
			final Drawable previousImage = recordButton.getDrawable();
			
			try {
				recordButton.setImageResource(R.drawable.btn_stop);
				
				new File(FileUtils.getParentPath(owner.soundPath)).mkdirs();	// Ensure that path exists
				
				// Created lazily and reused; it is null again after the dialog is cancelled or
				// saved.
				if (owner.recorder==null){
					owner.recorder = new MediaRecorder();
				}
				
				// MediaRecorder requires this order: source, format, encoder, output file,
				// prepare, then start.
				owner.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				owner.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				owner.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				owner.recorder.setOutputFile(owner.soundPath);
				owner.recorder.prepare();
				owner.recorder.start();   // Recording is now started
			}
			catch (Exception e) {
				owner.recordState = 0;
				recordButton.setImageDrawable(previousImage);
				if (owner.recorder!=null){
					// reset returns the recorder to its idle state, so the next click can
					// configure it from scratch.
					owner.recorder.reset();
				}
			}
			
		}
		else if (owner.recordState==1){
			
			// Stop recording
			try {
				// State and icon change before stop, so an exception from stop is swallowed with
				// the button already showing play.
				owner.recordState = 2;
				recordButton.setImageResource(R.drawable.btn_play);
				
				owner.recorder.stop();
			}
			catch (Exception e) {}
			
		}
		else if (owner.recordState==2){
			
			// Start playback
			owner.recordState = 3;
			recordButton.setImageResource(R.drawable.btn_stop);
			
			try {
				if (owner.player==null){
					owner.player = new MediaPlayer();
				}
				
				// A reused player must be reset to idle before setDataSource is allowed.
				owner.player.reset();
				
				owner.player.setDataSource(owner.soundPath);
				
				owner.player.prepare();
				owner.player.start();
				
				// New thread "watches" playback status and updates button when done
				
				new Thread(new PlaybackWatcher(this)).start();
			}
			catch (Exception e) {
				// A missing or unreadable file lands here and returns the button to state 2 with
				// the play icon.
				owner.recordState = 2;
				recordButton.setImageResource(R.drawable.btn_play);
			}
			
		}
		else if (owner.recordState==3){
			
			// Stop playback
			owner.player.stop();
			
			// Playback stopped state and reset play button are not handled here, runnable "PlaybackWatcher" started above does it when playback finishes
			
		}
		
	}
	
}
