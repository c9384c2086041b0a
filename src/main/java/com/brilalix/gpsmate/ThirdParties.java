/*
 * Shows a list of entries from an XML feed whose URL comes from the launching intent's data.
 * onCreate clears the shared static entry list, shows progress dialog 1 and starts a load task on
 * a new thread. Tapping an entry with order 0 opens its link in a viewer. Any other entry is
 * downloaded on a worker thread into the map folder and then loaded into the map catalog; a failed
 * download posts code 2 to the handler. The geo service is bound from onStart to onStop, and it is
 * paused and re-initialized with the activity.
 */
package com.brilalix.gpsmate;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapengine.MapCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ThirdParties extends ListActivity
{
/**
 * Static and shared across instances, cleared in each onCreate, and indexed by list position in
 * onListItemClick.
 */
public static Vector<ThirdPartyEntry> entries;
/**
 * Null until the service connection fills it, and set back to null when unbinding.
 */
GeoService geoService;
private ServiceConnection serviceConnection;
private String url;
/**
 * Makes unbindService run only after bindGeoService has run in this start cycle.
 */
private boolean bound = false;

@Override
public void onCreate(Bundle bundle)
{	
	AppState.setActivity(this); 
	super.onCreate(bundle);
	url = getIntent().getDataString();
	if (entries==null) entries = new Vector();
	else entries.removeAllElements();
	// Dialog 1 is the cancelable, indeterminate 'Downloading...' spinner built in onCreateDialog.
	showDialog(1);
	
	new Thread(new ThirdPartyLoadTask(this)).start();

	IconTextAdapter adapter = new IconTextAdapter(this);
	setListAdapter(adapter);
	setContentView(R.layout.custom_list_activity_view);
	setTitle(getIntent().getStringExtra("title"));

	Drawable sideLine = getResources().getDrawable(R.color.solid_grey);
	getListView().setDivider(sideLine);
	getListView().setDividerHeight(1);

	// The connection is created here, before onStart binds with it, so bindGeoService always has a
	// non-null connection.
	serviceConnection = new ThirdPartiesServiceConnection(this);
}
@Override
protected void onStart()
{
	super.onStart();
	bindGeoService();
}
@Override
protected void onResume()
{
	super.onResume();
	AppState.setFullscreen(this);
	if (geoService!=null) geoService.initialize();
	AppState.applyKeepScreenOn(this);
}
@Override
protected void onPause()
{
	super.onPause();
	AppState.checkAdReturn(this);
	if (geoService!=null) geoService.pause();
	// The shared AppState reference is dropped on each pause; onResume re-initializes only the
	// local service and does not restore this field.
	AppState.geoService = null;
}
@Override
protected void onStop()
{
	super.onStop();
	unbindGeoService();
}
@Override
protected void onDestroy()
{
	super.onDestroy();
}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	if (event.getAction()==KeyEvent.ACTION_DOWN)
	{
		// Records a back press in AppState before the default handling runs.
		if (keyCode==KeyEvent.KEYCODE_BACK) AppState.adReturnFlagP = 1;
	}
	return super.onKeyDown(keyCode, event);
}
@Override
protected void onListItemClick(ListView l, View v, int position, long id)
{
	AppState.adReturnFlagP = 1;
	ThirdPartyEntry e = entries.get(position);
	try
	{
		String url = e.targetUrl;
		// A value wrapped in double quotes loses its first and last characters, so '"x"' becomes
		// 'x'.
		if (url.startsWith("\"")) url = url.substring(1, url.length()-1);
		// Order 0 opens the link with a VIEW intent; any other order downloads it as a map file.
		if (e.order==0)
		{
			Intent browse = new Intent().setAction("android.intent.action.VIEW");
			browse.setData(Uri.parse(url));
			startActivity(browse);
		}
		else startDownload(url);
	} catch (Exception ex) {}
}
@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
{
	// Result code 11 from a child activity is passed upward and closes this screen too, so a chain
	// of screens unwinds together.
	if (resultCode==11)
	{
		setResult(11);
		finish();
	}
}
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog = null;
	ProgressDialog progressDialog;
	switch (id)
	{
		case 1:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Downloading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnKeyListener(new ThirdPartiesKeyListener(this));
			dialog = progressDialog;
			break;
	}
	return dialog;
}
/**
 * Created on the main thread along with the activity, so worker threads can hand UI work to it,
 * such as code 2 after a failed download.
 */
public Handler handler = new ThirdPartiesHandler(this);
final void parseFeed()
{
	// Selects the XmlPull-backed SAX driver so that XMLReaderFactory can create a reader.
	System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver"); 
	URL url = null;
	
	try
	{
		// If the URL is malformed, url stays null and openConnection below throws; the second
		// catch absorbs that, so nothing is parsed.
		url = new URL(this.url);
	} 
	catch (MalformedURLException e) {}

	try
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connect and each read time out after 10 seconds, and any network or parse error ends the
		// method quietly.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoInput(true);
		connection.connect();
	
		InputStream istream = connection.getInputStream();
		XMLReader xr = XMLReaderFactory.createXMLReader();
		ThirdPartiesXmlHandler lh = new ThirdPartiesXmlHandler();
		xr.setContentHandler(lh);
		xr.parse(new InputSource(istream));
		
		connection.disconnect();
	}
	catch (Exception ex) {	}
}
private void startDownload(String url)
{
	showDialog(1);
	new Thread(new ThirdPartyDownloadTask(this, url)).start();	
}
final void downloadMap(String url)
{
	String filename = AppState.mapPath + FileUtils.getFileName(url);
	byte[] buffer = new byte[16384];
	URL murl = null;
	
	try 
	{
		// Only the file name is URL-encoded, and '+' becomes '%20' so that spaces encode as in a
		// path: 'my map.x' turns into 'my%20map.x'.
		murl = new URL(FileUtils.getParentPath(url) + "/" + URLEncoder.encode(FileUtils.getFileName(url), "UTF-8").replace("+", "%20"));
	} catch (Exception e2) { } 
			
	try
	{
		// The parent folder of the target file is created first, so the output stream can be
		// opened.
		File path = new File(FileUtils.getParentPath(filename));
		path.mkdirs();
		FileOutputStream ostream = new FileOutputStream (filename);
	
		HttpURLConnection connection = (HttpURLConnection)murl.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoInput(true);
		connection.connect();
		InputStream istream = connection.getInputStream();

		// Copies the stream in 16 KB chunks until read returns -1 at end of stream.
		while (true)
		{
			int len = istream.read(buffer, 0, 16384);
			if (len== -1) break;
			ostream.write(buffer, 0, len);
		}
		
		connection.disconnect();
		ostream.close();
		
		// The stream is closed before this call, so the catalog gets the fully written file.
		MapCatalog.getInstance().loadFile(new File(filename));
	}
	catch (Exception ex)
	{
		// A failed download leaves no partial map file, and the user is told.
		new File(filename).delete();
		Message message = new Message();
		message.arg1 = 2;
		handler.sendMessage(message);
	}
}
private void bindGeoService()
{
	bindService(new Intent(this, GeoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	bound = true;
}
private void unbindGeoService()
{
	if (bound)
	{
		unbindService(serviceConnection);
		bound = false;
		geoService = null;
	}
}

}
