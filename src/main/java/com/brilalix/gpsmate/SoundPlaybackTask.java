/*
 * Plays the file at soundPath settings.repeatCount times, pausing repeatDelay ms after each play
 * and endDelay ms after releasing the player, then clears settings.playing. The sleeps block the
 * running thread for the whole sequence.
 */
package com.brilalix.gpsmate;

import android.media.MediaPlayer;

class SoundPlaybackTask implements Runnable
{
	final GeoService service;
	final String soundPath;
	final SoundZone settings;

	SoundPlaybackTask(GeoService service, String soundPath,
			SoundZone settings)
	{
		this.service = service;
		this.soundPath = soundPath;
		this.settings = settings;
	}

	@Override
	public void run()
	{
		MediaPlayer mediaPlayer = null;

		try
		{
			mediaPlayer = new MediaPlayer();
		}
		catch (Exception e)
		{
			return;
		}
		try
		{
			mediaPlayer.setDataSource(soundPath);
			mediaPlayer.prepare();

			for (int i = 0; i < settings.repeatCount; i++)
			{
				mediaPlayer.start();
				// Polls every 100 ms until the current play ends. The same prepared player
				// restarts on the next repeat, and a repeatCount of 0 plays nothing.
				while (mediaPlayer.isPlaying())
				{
					Thread.sleep(100);
				}
				Thread.sleep(settings.repeatDelay);
			}
			mediaPlayer.release();
			Thread.sleep(settings.endDelay);
			settings.playing = false;
		}
		catch (Exception e)
		{
		}
	}
}
