/*
 * Shares the own position or a stored poi as plain text through the system chooser. requestSend
 * picks a dialog from the ShareSettings mode. sendSavedInfo and sendEmail fill the message
 * template from ShareSettings, SettingsStore and AppState, then start the chooser with request
 * code 49720. onSendResult answers that code with a toast and a 15001 message to
 * ShareSettings.messageHandler.
 */
package com.brilalix.mapbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.brilalix.gpsmated.R;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.MapItem;

import java.net.URLEncoder;
import java.util.Locale;

public class ShareInfoHelper {


	private static ShareInfoHelper instance = new ShareInfoHelper();

	public static ShareInfoHelper getInstance()
	{
		return instance;
	}
	
	private ShareInfoHelper()
	{
		
	}

	public void requestSend(Activity act)
	{
		// The low four bits of modeSetting pick the mode: 0 shares the own position, any other value
		// shares the stored poi.
		int mode=ShareSettings.getInstance().modeSetting&0x0f;
		
		// With overrideFullscreen set, dialog 21 is shown with a prefix chosen by the mode, and
		// nothing is sent.
		if (com.brilalix.app.AppState.overrideFullscreen)
		{
			DialogFactory df=DialogFactory.getInstance();
			
			df.messagePrefix=act.getText(mode==0?R.string.demo_sendpos:R.string.demo_sendmeeting);
			act.showDialog(21);
		}
		else
		{
			// In mode 0, longitude and latitude both 0 count as no position and only show a toast;
			// otherwise sendText and poiName are cleared before dialog 12 opens.
			if (mode==0 && MapState.getInstance().longitude==0 && MapState.getInstance().latitude==0)
				Toast.makeText(com.brilalix.app.AppState.currentActivity, R.string.toast_generalnogps, Toast.LENGTH_LONG).show();	
			else
			{
				ShareSettings.getInstance().sendText="";
				ShareSettings.getInstance().poiName="";
				act.showDialog(12);
			}
		}
	}
	
	public void sendSavedInfo()
	{
		sendEmail(ShareSettings.getInstance().sendText,ShareSettings.getInstance().messageText);
	}

	public void sendEmail(String text,String message)
	{
		// The own position is the default; a mode above 0 replaces it with the stored poi.
		GeoPoint pos=GeoServiceBase.position;
		
		int sendMode=ShareSettings.getInstance().modeSetting&0x0f;
		// waypointSymbol is reset from the settings iconKey on every call, so a null there lets
		// the defaults below apply.
		ShareSettings.getInstance().waypointSymbol=SettingsStore.getInstance().iconKey;		
		
		if (sendMode>0)
		{
			// A poi with a nonzero timestamp defaults its label to "meet", otherwise to
			// "information"; a non-null settings iconKey always wins.
			if ((ShareSettings.getInstance().poi.timestamp)!=0)
			{
				if (ShareSettings.getInstance().waypointSymbol==null) ShareSettings.getInstance().waypointSymbol="meet";
			}
			else
				if (ShareSettings.getInstance().waypointSymbol==null) ShareSettings.getInstance().waypointSymbol="information";
			pos=ShareSettings.getInstance().poi;			
		}
		
		if (message==null) message="?";

		double latitudeDeg,longitudeDeg;
		// The integer coordinates are divided by one common scale; the same doubles fill template
		// arguments 0/1 and 9/10.
		latitudeDeg=(double)pos.latitude/1.7453292519943295E06;
		longitudeDeg=(double)pos.longitude/1.7453292519943295E06;

		// compile email body
		
		String langExt = com.brilalix.app.AppState.languageCode.equals("de") ? "" : com.brilalix.app.AppState.languageCode + "/";
		// langExt is empty for "de" and otherwise the code plus a slash, for example "fr/".
		// itemInfo stays empty unless the poi record has a description.
		String itemInfo = "";
		if (ShareSettings.getInstance().poiRecord!=null) 
		{
			if (ShareSettings.getInstance().poiRecord.description!=null) itemInfo=ShareSettings.getInstance().poiRecord.description;
		}

		MapItem waypointItem;
		
		// With a poi record, its copy gets the user-name placeholder prefixed to its description.
		// Without one, a new item takes pos, the placeholder as title and waypointSymbol as icon.
		if (ShareSettings.getInstance().poiRecord!=null)
		{
			waypointItem=ShareSettings.getInstance().poiRecord.copy();
			waypointItem.description=com.brilalix.app.AppState.userNamePlaceholder+": "+ShareSettings.getInstance().poiRecord.description;
			waypointItem.subtitle=message;
		}
		else
		{
			waypointItem=new MapItem();
			waypointItem.position.copyFrom(pos);
			waypointItem.title=com.brilalix.app.AppState.userNamePlaceholder;
			waypointItem.subtitle=message;
			waypointItem.iconKey=ShareSettings.getInstance().waypointSymbol;
		}
		
		String email="";
		// Any exception while formatting leaves email as "", and the intent is still sent with
		// that empty text.
		try
		{
			String altitudeText="";
			// -100000 marks a missing altitude and leaves altitudeText empty; otherwise 52340 becomes ",
			// 523m".
			if (pos.altitude!=-100000)
			{
				altitudeText=String.format(", %dm",pos.altitude/100);
			}

			String poiText=ItemFormatter.format(waypointItem);
			
			String poiQryTitle="";
			if (ShareSettings.getInstance().poiRecord!=null) 
			{
				if (ShareSettings.getInstance().poiRecord.title!=null) poiQryTitle="("+ShareSettings.getInstance().poiRecord.title+")";
			}

			// Locale.ENGLISH keeps a decimal point in the coordinates whatever the device locale.
			email = String.format(Locale.ENGLISH,com.brilalix.app.AppState.currentActivity.getString(R.string.emailtemplate),
					/* 0 */ latitudeDeg ,
					/* 1 */ longitudeDeg,
					/* 2 */ altitudeText,
					/* 3 */ com.brilalix.app.AppState.userNamePlaceholder+(
							(ShareSettings.getInstance().poiRecord!=null && ShareSettings.getInstance().poiRecord.title!=null)?(": "+ShareSettings.getInstance().poiRecord.title):""),
					/* 4 */ pos.timestamp==0?"":Clock.formatTime(pos.timestamp),
					/* 5 */ itemInfo ,
					/* 6 */ message ,
					/* 7 */ langExt ,
					/* 8 */ poiText,
					/* 9 */ latitudeDeg,
					/* 10 */ longitudeDeg,
					/* 11 */ URLEncoder.encode(poiQryTitle),
					/* 12 */ "");
		}
		catch (Exception e) 
		{
		}				

		// email subject "Spotty-Info: " + user name

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Spotty-Info: "+com.brilalix.app.AppState.userNamePlaceholder);

		try { 
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email);
		}
		catch (Exception e2) 
		{
		}

		emailIntent.setType("text/plain");
		// 49720 is the request code that onSendResult matches.
		com.brilalix.app.AppState.currentActivity.startActivityForResult(Intent.createChooser(emailIntent, com.brilalix.app.AppState.currentActivity.getString(R.string.sendwith)),49720);
	}	

	public void onSendResult(int requestCode, int resultCode, final Intent data, Activity act) {
		
		switch(requestCode)
		{
			// The toast and message follow any return from the chooser with this code, whatever
			// resultCode is.
			case 49720: 
				Toast.makeText(com.brilalix.app.AppState.currentActivity, R.string.info_msgsent, Toast.LENGTH_SHORT).show();
				if (ShareSettings.messageHandler!=null)
				{
					Message msg = new Message();
					msg.arg1=15001;
					ShareSettings.messageHandler.sendMessage(msg);
				}
				break;
			default:
				break;
		}
		
	}	
	
}
