/*
 * Refreshes the route list adapter when a message with arg1 equal to 1 arrives; all other codes
 * are ignored.
 */
package com.brilalix.gpsmate;

import android.os.Handler;
import android.os.Message;

class NotifyHandler extends Handler
{
private final RouteListAdapter adapter;
NotifyHandler(RouteListAdapter adapter)
{
	this.adapter = adapter;
}
@Override
public void handleMessage(Message msg)
{
	switch (msg.arg1)
	{
		case 1:
			adapter.notifyDataSetChanged();
			break;
	}
}
}
