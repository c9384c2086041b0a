/*
 * Refreshes the cockpit fragment's view when a message arrives with arg1 equal to 1; any other
 * message only reaches the base handler.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

class CockpitHandler extends Handler
{
	final CockpitFragment fragment;

	CockpitHandler(CockpitFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		if (msg.arg1 == 1)
		{
			fragment.updateView();
		}
	}
}
