/*
 * Receives SMS broadcasts and joins the bodies of all parts in order. For texts that begin with
 * the app prefix, it parses a title, a time and a coordinate out of the text. The point is
 * appended as a single marker to a new tour file in the POI folder, labelled with the title and
 * the full message. A notification is then posted whose tap opens the app with a geo URI. A static
 * handler, when one is set, gets code 30001 once and is then cleared. showLocationMap can also be
 * called with view set, in which case an existing map with the same title is used instead of
 * writing a file.
 */
package com.brilalix.gpsmate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.GpsFormat;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapoverlay.MarkerGeometry;

import java.util.Locale;

public class SmsReceiver extends BroadcastReceiver
{
/**
 * Set from outside; the first message that writes a file sends to it and resets it to null, so
 * later messages never reach it.
 */
public static Handler messageHandler = null;
/**
 * Starts at 1 and grows by one for each written file; in view mode it gives each notification its
 * own id.
 */
private static int messageCount = 1;
@Override
public void onReceive(Context context, Intent intent)
{
	Bundle extras = intent.getExtras();

	if (extras!=null)
	{
		// Each element of the pdus extra is one raw PDU byte array; a long text arrives as several
		// of them, and the loop below joins their bodies in order.
		Object[] smsextras = (Object[])extras.get("pdus");
		SmsMessage[] smsmsg = new SmsMessage[smsextras.length];		
		String text = "";
		
		for (int i=0; i<smsmsg.length; i++)
		{
			smsmsg[i] = SmsMessage.createFromPdu((byte[])smsextras[i]);
			text += smsmsg[i].getMessageBody().toString();
		}
		
		if (text.startsWith("GPS-Mate:"))
		{
			processGpsMessage(context, text);
			if (context!=null) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
}
public static void processGpsMessage(Context context, String msg)
{
	showLocationMap(context, msg, false);
}
public static void showLocationMap(Context context, String msg, boolean view)
{
	GeoPoint point = new GeoPoint();
	GpsFormat gf = new GpsFormat();
	// For a text such as 'GPS-Mate: a b Home …', the title starts at the third space-separated
	// word, 'Home', and runs to the end of the part after the first ': '.
	String[] msgParts = msg.split(": ");
	if (msgParts.length<2) return;
	String text = msgParts[1];
	String[] parts = text.split("[ ]+");
	if (parts.length<3) return;
	String title = parts[2];
	for (int i=3; parts.length>i; i++) title += " "+parts[i];
	
	// the last bracketed part holds the coordinates, the one before it the time
	int p1 = msg.lastIndexOf("(");
	int p2 = msg.lastIndexOf(")");
	// Returns without writing anything when there is no '(' or when the last ')' comes before the
	// last '('.
	if (p1<0 || p2<p1) return;
	String coord = msg.substring(p1+1, p2);
	text = msg.substring(0, p1);
	p1 = text.lastIndexOf("(");
	p2 = text.lastIndexOf(")");
	if (p1<0 || p2<p1) return;
	String timeText = text.substring(p1+1, p2);
	parts = timeText.split("[ :/]+");
	// The time text is split on spaces, colons and slashes into hour, minute, second, day, month
	// and year, in that order. Parsing stops at the first missing or non-numeric field, and the
	// later fields keep their initial values.
	try
	{
		gf.hour = Integer.parseInt(parts[0]);
		gf.minute = Integer.parseInt(parts[1]);
		gf.second = Integer.parseInt(parts[2]);
		gf.day = Integer.parseInt(parts[3]);
		gf.month = Integer.parseInt(parts[4]);
		gf.year = Integer.parseInt(parts[5]);
	}
	catch (Exception ex)
	{		
	}
	// For example, hour 9 and minute 5 append ' (9h05)' to the title.
	title += String.format(" (%dh%02d)", gf.hour, gf.minute);
	point.timestamp = Clock.fromFormat(gf);
	// Splitting on spaces, commas and 'm' turns 'A, B, 520m' into A, B and 520. A third part
	// becomes the altitude times 100, so 520 is stored as 52000; without one the altitude stays
	// -100000.
	parts = coord.split("[ ,m]+");
	if (parts.length<2) return;
	point.latitude = GeoUnits.parseCoordinate(parts[0]);
	point.longitude = GeoUnits.parseCoordinate(parts[1]);
	point.altitude = -100000;
	if (parts.length>=3) point.altitude = Integer.parseInt(parts[2])*100;

	
	com.brilalix.mapbase.ShareSettings.getInstance().receivedSmsTitle = title;
	AbstractLayer map = null;
	// In view mode a map with this title is looked up first, and a new file is written only when
	// none is found.
	if (view) map = MapCatalog.getInstance().findMapByName(2, title);
	if (!view || map==null)
	{
		AppState.initStoragePaths();
		// Slashes and backslashes in the title would act as path separators, so both become
		// underscores. The compact timestamp prefix keeps apart files from messages that share a
		// title.
		String fileTitle = title.replace('/', '_').replace('\\', '_');
		TourRecorder tr = new TourRecorder(AppState.poiPath+FileUtils.getCompactTimestamp()+"+"+fileTitle+".TUR", 2);
		tr.openForAppend();
		tr.addPoint(1, 1, 0, 0, true, 0 , point);
		tr.writeMarker(tr.getTour(),  "android");
		MarkerGeometry m = new MarkerGeometry();
		m.fileOffset = -1;
		try { m.fileOffset = (int)tr.getTour().file.length(); } catch (Exception ex) {}
		m.fileOffset -= (GeoPoint.byteSizeForLevel(tr.getTour().formatVersion) + 16 + 32);
		m.marker = tr.getTour();
		m.iconKey = "android";
		LabelLayer.writeLabelText(m, title, msg);
		tr.getTour().label = title; 
		tr.stopRecording();
		// Outside view mode the id offset is always 0, so each new notification replaces the
		// previous one. In view mode the running count gives each notification a separate id.
		showNotification(context, msg, view?messageCount:0, point);
		if (messageHandler!=null)
		{
			Message m2 = new Message();
			m2.arg1 = 30001;
			messageHandler.sendMessage(m2);
			messageHandler = null;
		}
		messageCount++;
	}
}
private static void showNotification(Context context, String msg, int idoffs, GeoPoint point)
{
	String ns = Context.NOTIFICATION_SERVICE;
	NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
	int icon = com.brilalix.gpsmated.R.drawable.ic_launcher;
	CharSequence tickerText = msg;
	long when = System.currentTimeMillis();
	Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when);
	CharSequence contentTitle = com.brilalix.mapbase.ShareSettings.getInstance().receivedSmsTitle;
	CharSequence contentText = msg;
	PendingIntent contentIntent = createPendingIntent(context, point);
	Notification notification = builder.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
	notificationManager.notify(2130903070 - idoffs, notification);
}
private static PendingIntent createPendingIntent(Context context, GeoPoint point)
{
	// internal coordinates are radians * 1e8, converted here to degrees
	String s = String.format(Locale.ENGLISH, "geo:%f,%f", point.latitude/1.7453292519943295E06, point.longitude/1.7453292519943295E06);
	// FLAG_ACTIVITY_NEW_TASK is set because the intent can be started from a receiver context, not
	// from an activity. Locale.ENGLISH above keeps a dot as the decimal separator in the URI
	// whatever the device locale.
	android.content.Intent intent = AppState.createDemoIntent(context).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(s));
	return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
}
}
