/*
 * Runs one geocode query on its own thread, posts the outcome to AppState.uiHandler when it is
 * set, then removes its thread from PlacesSearch.tasks.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.app.AppState;

class SearchTask implements Runnable 
{
	final PlacesSearch owner;
	final String query;
	public Thread thread;
	
	SearchTask(PlacesSearch owner,String query)
	{
		this.owner = owner;
		this.query = query;
	}
	
	@Override
	public void run() 
	{
		try 
		{
			Message msg = new Message();
			msg.arg1 = 2; // Search failed
			
			if (owner.geocodeAddress(query))
			{
				msg.arg1 = 1; // Search succeeded
			}

			if (AppState.uiHandler != null) AppState.uiHandler.sendMessage(msg);
			
			PlacesSearch.tasks.remove(thread);
		} 
		catch (Exception e) {}
	}
}
