/*
 * Builds and refreshes the app's map dialogs through one shared instance. createDialog maps a
 * numeric id to a builder method; each builder inflates a layout, fills it from MapCatalog and
 * AppState, and wires the small listener classes of this package. prepareDialog rewrites the
 * state-dependent parts (texts, titles, the edit-POI web view) each time it runs, for ids 50, 51,
 * 55, 56, 57, 62 and 64. Some listeners reach back through their owner reference:
 * FindDirApplyListener fills folderField, and both web dialog buttons clear webDialog.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapoverlay.DialogFactory;

import java.io.File;

public class MapDialogs {
	
	/**
	 * The single instance, created on the first getInstance call and kept in this static field
	 * afterwards.
	 */
	private static MapDialogs instance = null;

	/**
	 * Target of the folder picker: FindDirApplyListener writes the chosen path here, so it must
	 * reference a live EditText before that picker's apply button is pressed.
	 */
	public EditText folderField;
	
	/**
	 * Set by createWebDialog and reset to null by either of the web dialog's two buttons.
	 */
	public Dialog webDialog;
	/**
	 * HTML shown by the web dialog (id 55). It is loaded when the dialog is built and again in
	 * prepareDialog, so changing it before the next showing updates the page.
	 */
	public String htmlContent;
	public boolean dirty;
	/**
	 * Base against which relative links and resources in htmlContent resolve; computed once per
	 * instance from the external storage directory.
	 */
	public String baseUrl = "file://" + Environment.getExternalStorageDirectory() + "/GPS-Mate/offline/";
	/**
	 * Title of the overwrite dialog (id 57); read at creation and reapplied by prepareDialog, so
	 * later changes show up.
	 */
	public String dialogTitle = "";
	
	/**
	 * Set to 2 by updateRecordButton when a recording file exists for the current record, and to 0
	 * when none does.
	 */
	int recordState = 0;
	MediaRecorder recorder = null;
	MediaPlayer player = null;
	/**
	 * Path of the current record's recording, rebuilt by updateRecordButton; empty when the record
	 * has no name.
	 */
	String soundPath = "";

	public static MapDialogs getInstance() {
		if (instance == null) {
			instance = new MapDialogs();
		}
		return instance;
	}

	private MapDialogs() {
	}
	
	private Dialog createInfoDialog(Context context) {
    	LayoutInflater factory = LayoutInflater.from(context);
    	View textEntryView = factory.inflate(R.layout.dialog_info, null);
        TextView editComment = (TextView) textEntryView.findViewById(R.id.id_dlg_edit_comment);
        // The text field shows the current map view's image path, and the dialog title shows its
        // label.
        editComment.setText(MapCatalog.getInstance().mapView.imagePath);

        AlertDialog dialog = new AlertDialog.Builder(context)
          .setTitle((MapCatalog.getInstance().mapView)
        		  .label)
        		  .setView(textEntryView)
        		  .setPositiveButton("OK", new InfoOkListener(this))
        		  .create();
        
        return dialog;
	}
	
	private Dialog createHeightDiffDialog(Context context) {

		LayoutInflater factory = LayoutInflater.from(context);
		
    	View textEntryView = factory.inflate(R.layout.dialog_heightdiff, null);
    	// Handed to FloatInputClickListener so the OK button can read the value typed here.
    	EditText editText = (EditText)textEntryView.findViewById(R.id.id_dlg_edit_height);

        return new AlertDialog.Builder(context)
           .setTitle(R.string.pref_title_heightdifference)
           .setView(textEntryView)
           .setPositiveButton("OK", new FloatInputClickListener(this, editText))
           .setNegativeButton(R.string.cancel, new HeightDiffCancelListener(this))
           .create();
	}
	
	private void fillHeightDiffDialog(Context context, Dialog dialog) {
    	EditText editText = (EditText)dialog.findViewById(R.id.id_dlg_edit_height);
		// Refreshed on each prepare with the stored value rounded to whole units by %.0f, so 12.6
		// shows as 13; String.format uses the default locale.
		editText.setText(String.format("%.0f", AppState.heightDifference));		
	}
	
	private Dialog createEditPoiDialog(Context context) {
		Dialog dialog = new Dialog(context);

		// requestWindowFeature must come before setContentView, because the platform rejects
		// feature requests once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_editpoi);
		
		ImageView icon = (ImageView) dialog.findViewById(R.id.icon);
		EditText editName = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
		EditText editComment = (EditText) dialog.findViewById(R.id.id_dlg_edit_comment);
		TextView text_tourname = (TextView)dialog.findViewById(R.id.id_dlg_text_tourname);
		// Set again in fillEditPoiDialog, which runs on every prepare.
		text_tourname.setText(MapCatalog.getInstance().tourName);
		editName.addTextChangedListener(new NameTextWatcher(this, dialog));
		
		ImageButton buttonRecord = (ImageButton) dialog.findViewById(R.id.id_dlg_record);
		// The record listener and the clear listener get the same buttonRecord, the one
		// updateRecordButton sets up in fillEditPoiDialog.
		buttonRecord.setOnClickListener(new AudioRecordClickListener(this, editName, buttonRecord));
		
		ImageButton buttonClear = (ImageButton) dialog.findViewById(R.id.id_dlg_clear_time);
		buttonClear.setOnClickListener(new DeleteRecordingClickListener(this, buttonRecord));
		
		View apply = dialog.findViewById(R.id.dlg_id_apply);
		View cancel = dialog.findViewById(R.id.dlg_id_cancel);		
		// Apply gets the name and comment fields to read when saving; cancel gets only the dialog.
		apply.setOnClickListener(new SaveDialogClickListener(this, editName, editComment, dialog));		
    	cancel.setOnClickListener(new CancelDialogClickListener(this, dialog));
   	
    	return dialog;
	}  
	
	/**
	 * Loads the current MapCatalog record into the edit-POI dialog: tour name, record button
	 * state, icon, name, and either a web view for linked descriptions or the plain description
	 * text.
	 */
	private void fillEditPoiDialog(Context context, Dialog dialog) {
		TextView text_tourname = (TextView)dialog.findViewById(R.id.id_dlg_text_tourname);
		text_tourname.setText(MapCatalog.getInstance().tourName);

		ImageButton buttonRecord = (ImageButton) dialog.findViewById(R.id.id_dlg_record);
		updateRecordButton(buttonRecord);
		
    	ImageView imageView = (ImageView)dialog.findViewById(R.id.icon);
    	EditText editName = (EditText)dialog.findViewById(R.id.id_dlg_edit_name);
    	EditText editText = (EditText)dialog.findViewById(R.id.id_dlg_edit_comment);
    	
    	ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollview);
    	FrameLayout cont = (FrameLayout) dialog.findViewById(R.id.webview_container);
        
		Bitmap tourIcon = LabelLayer.getInstance().getIcon(MapCatalog.getInstance().iconKey);
		// Falls back to the icon stored under LabelLayer.unknownText when the tour's iconKey has
		// no icon.
		if (tourIcon == null) 
			tourIcon = LabelLayer.getInstance().getIcon(LabelLayer.unknownText);		
		imageView.setImageBitmap(tourIcon);		
		
		editName.setText(MapCatalog.getInstance().recordName);
		// Removes any web view added by an earlier showing, so the container holds at most one.
		cont.removeAllViews();
		// a description with the NV link marker points to a local HTML page
		if (MapCatalog.getInstance().recordDescription != null
				&& MapCatalog.getInstance().recordDescription.startsWith("@@NV-link@@")) {
			WebView webView = new WebView(context);
			cont.addView(webView);
    		webView.loadUrl("file://" + AppState.gpsMateRootPath + "NV-data/" +
    				MapCatalog.getInstance().recordDescription.substring(11));
    		webView.requestLayout();
    		webView.requestFocus();
			webView.getSettings().setBuiltInZoomControls(true);
			
			// setDisplayZoomControls is absent on older platform versions; catching
			// NoSuchMethodError leaves the built-in controls visible there instead of crashing.
			try {
				webView.getSettings().setDisplayZoomControls(false);
			} catch (NoSuchMethodError e) {};
			
	        // Only one area is visible at a time: the web container for linked pages, or the
	        // scroll view holding the comment field otherwise.
	        cont.setVisibility(View.VISIBLE);
	        scrollView.setVisibility(View.GONE);
		} else {
			editText.setText(MapCatalog.getInstance().recordDescription);
			cont.setVisibility(View.GONE);
	        scrollView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Points soundPath at the current record's recording and switches b between the play and
	 * record icons. With iconKey "hut", recordName "Summit" and languageCode "de", soundPath
	 * becomes gpsMateRootPath + "Sound/de/hut_Summit".
	 */
	void updateRecordButton(ImageButton b) {
		// update button
		if (MapCatalog.getInstance().recordName != null
				&& !MapCatalog.getInstance().recordName.equals(""))
			soundPath = AppState.gpsMateRootPath + "Sound/" + AppState.languageCode + "/" + MapCatalog.getInstance().iconKey + "_" + MapCatalog.getInstance().recordName;
		else
			soundPath = "";
		
		File soundFile = new File(soundPath);
		if (soundFile.exists()) {
			b.setImageResource(R.drawable.btn_play);
			recordState = 2;
		} else {
			b.setImageResource(R.drawable.buttonrecord);
			recordState = 0;
		}
		// The button is disabled only when the record has no name, since then no recording path is
		// built.
		b.setEnabled(!soundPath.equals(""));
	}	
	
	/**
	 * Directory picker in which one FileListAdapter is shared by the list's item clicks, the up
	 * button and the apply button, so all of them work on the same current path; apply copies that
	 * path into folderField.
	 */
	private Dialog createFindDirDialog(Context cx) {
		Dialog dialog = new Dialog(cx);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_finddir);

		TextView textView = (TextView) dialog.findViewById(R.id.id_dlg_folder);

		ListView listView = (ListView) dialog.findViewById(android.R.id.list);
	    // The adapter also gets textView, which is initialised just below with the adapter's
	    // starting path.
	    FileListAdapter adapter = new FileListAdapter(cx, textView);
		listView.setAdapter(adapter);	
		textView.setText(adapter.getCurrentPath());
		
		listView.setOnItemClickListener(new ItemClickListener(this, adapter));
		dialog.findViewById(R.id.id_dlg_up).setOnClickListener(new ButtonClickListener(this, adapter));
		dialog.findViewById(R.id.dlg_id_apply).setOnClickListener(new FindDirApplyListener(this, adapter, dialog));       		
		dialog.findViewById(R.id.dlg_id_cancel).setOnClickListener(new FindDirCancelListener(this, dialog));       		

		return dialog;
	}
	
	/**
	 * Location search dialog: the search button and the Enter key both run PlacesSearch on the
	 * typed text, the neutral button opens the last results, and cancel moves the marker longitude
	 * to 190 degrees.
	 */
	private Dialog createLocSearchDialog(Context cx) {
    	LayoutInflater factory = LayoutInflater.from(cx);
    	View textEntryView = factory.inflate(R.layout.dialog_locsearch, null);
    	
    	Spinner spinner = (Spinner) textEntryView.findViewById(R.id.id_dlg_spinner_loc);
    	ArrayAdapter<CharSequence> adapter_loc = ArrayAdapter.createFromResource(
    	        cx, R.array.dlg_regions, android.R.layout.simple_spinner_item);
    	adapter_loc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter_loc);
    	// Preselects the entry at index 9, the tenth, of dlg_regions.
    	spinner.setSelection(9);

    	// The key listener is set on the whole dialog, which passes key events to it before its
    	// views handle them, so Enter searches wherever the focus is.
    	return new AlertDialog
    	.Builder(cx)
    	.setView(textEntryView)
    	.setPositiveButton(R.string.menu_search, new LocSearchApplyListener(this, textEntryView))
    	.setNeutralButton(R.string.menu_lastresults, new LocSearchLastResultsListener(this))
    	.setNegativeButton(R.string.cancel, new LocSearchCancelListener(this))
    	.setOnKeyListener(new LocSearchKeyListener(this, textEntryView))
    	.create();
	}
	
	private Dialog createSaveMapDialog(Context cx) {
		LayoutInflater factory = LayoutInflater.from(cx);
		View textEntryView = factory.inflate(R.layout.dialog_savemap, null);		

		TextView textView = (TextView) textEntryView.findViewById(R.id.id_dlg_text_name);
        EditText cmdName =(EditText) textEntryView.findViewById(R.id.id_dlg_edit_name);
        EditText cmdZoomFrom =(EditText) textEntryView.findViewById(R.id.id_dlg_edit_zoomfrom);
        EditText cmdZoomTo =(EditText) textEntryView.findViewById(R.id.id_dlg_edit_zoomto);
        
        AlertDialog dialog = null;
        
        try {
            
            // Records the tracking view's active layer as the tile layer to save. A layer that is
            // not a TileMapLayer throws ClassCastException, which the catch below turns into a
            // null dialog.
            MapCatalog.getInstance().tileLayer = (TileMapLayer)MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getActiveLayer();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
            textView.setText(String.format("%s (in %s)", cx.getString(R.string.dlg_name), AppState.mapPath));
	        // The zoom range comes from shared preferences and defaults to 12 and 13 when no value
	        // was stored.
	        cmdZoomFrom.setText(Integer.valueOf(prefs.getInt("data_savemap_zoomfrom", 12)).toString());
	        cmdZoomTo.setText(Integer.valueOf(prefs.getInt("data_savemap_zoomto", 13)).toString());

			dialog = new AlertDialog.Builder(cx)
		    .setTitle(MapCatalog.getInstance().tileLayer != null ? MapCatalog.getInstance().tileLayer.label : "?")
		    .setView(textEntryView)
		    .setPositiveButton(R.string.menu_savemap, new SaveMapApplyListener(this))
		    .setNegativeButton(R.string.cancel, new SaveMapCancelListener(this))
		    .create();          	
        } catch (Exception e) {
        }
	
        // Null when anything in the try block threw.
        return dialog;
	}
	
	private Dialog createWebDialog(Context cx, String url) {
    	LayoutInflater factory = LayoutInflater.from(cx);
    	View textEntryView = factory.inflate(R.layout.dialog_webview, null);
        WebView webview = (WebView) textEntryView.findViewById(R.id.webview);
        
        // Relative URLs inside htmlContent resolve against baseUrl.
        webview.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "utf-8", null);    	    	
        // Register the WebViewClient.        
        
        webview.setWebViewClient(new ReloadOnFinishClient(webview, this));
        
        // Kept in webDialog until one of its buttons clears it.
        webDialog = new AlertDialog.Builder(cx)
	    .setView(textEntryView)
	    .setPositiveButton(R.string.menu_download, new WebDialogDownloadListener(this))
	    .setNeutralButton(R.string.menu_close, new WebDialogCloseListener(this))
	    .create();
        
        return webDialog;
	}
	
	private Dialog createRenameDialog(Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		View textEntryView = factory.inflate(R.layout.dialog_rename, null);
		EditText nameText = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_name);
		nameText.setText(MapCatalog.getInstance().mapView.label);
		return new AlertDialog.Builder(context)
			.setTitle(R.string.dlg_title_rename)
			.setView(textEntryView)
			.setPositiveButton(R.string.dlg_apply, new RenameApplyListener(this, nameText, context))
			.setNegativeButton(R.string.cancel, new RenameCancelListener(this))
			.create();
   }	
	
	private Dialog createExportDialog(Context context) {		
		LayoutInflater factory = LayoutInflater.from(context);
		View textEntryView = factory.inflate(R.layout.dialog_export, null);

		CheckBox checkGpx = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpx);
		CheckBox checkGpx11 = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpx11);
		CheckBox checkGpxSpeed = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpxspeed);
		CheckBox checkKml = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_kml);
		CheckBox checkLoc = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_loc);

		// The '1' value of gpxMinorVersion is the same flag ExportApplyListener writes when the GPX
		// 1.1 box is checked.
		checkGpx11.setChecked(AppState.gpxMinorVersion == '1');
		// The GPX 1.1 and speed boxes restore the last choices from AppState; the three format
		// boxes are not set here and keep the state they have in the layout.
		checkGpxSpeed.setChecked(AppState.exportGpxSpeed);

		return new AlertDialog.Builder(context)
			.setTitle(MapCatalog.getInstance().mapView.label)
			.setView(textEntryView)
			.setPositiveButton(R.string.dlg_export, new ExportApplyListener(this, checkGpx, checkGpx11, checkGpxSpeed, checkKml, checkLoc))
			.setNegativeButton(R.string.cancel, new ExportCancelListener(this))
			.create();
	}

	private Dialog createDeleteDialog(Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		View textEntryView = factory.inflate(R.layout.dialog_askfordelete, null);
		return new AlertDialog.Builder(context)
					.setTitle(MapCatalog.getInstance().mapView.label)
					.setView(textEntryView)
					.setPositiveButton(R.string.menu_delete, new RouteSaveClickListener(this, context))
					.setNegativeButton(R.string.cancel, new DialogDismissListener(this))
					.create();	 
	}
	
	private Dialog createImportDialog(Context context) {
		return new AlertDialog.Builder(context)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(R.string.gm_start_actions_tourimport)
	        .setMessage(R.string.dlg_tourimport)
	        .setPositiveButton(R.string.dlg_autoimport, new ExportClickListener(this))
	        .setNeutralButton(R.string.dlg_fileopen, new TourImportClickListener(this))
	        .setNegativeButton(R.string.cancel, new NoOpClickListener(this))
	        .create();
	}

	private Dialog createPlanDialog(Context context) {	
		return new AlertDialog.Builder(context)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(R.string.gm_start_actions_tourplan)
	        .setMessage(R.string.dlg_track)
	        .setPositiveButton(R.string.menu_save, new ShowDialogClickListener(this))
	        .setNeutralButton(R.string.continue_, new CancelClickListener(this))
	        .setNegativeButton(R.string.close, new ReloadClickListener(this))
	        .create();
	}
	
	private Dialog createOverwriteDialog(Context context) {	
		return new AlertDialog.Builder(context)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(dialogTitle)
	        .setMessage(R.string.dlg_overwrite)
	        .setPositiveButton(R.string.yes, new EnableFlagClickListener(this))
	        .setNeutralButton(R.string.no, new DisableFlagClickListener(this))
	        .create();
	}

    /**
     * Needed because createOverwriteDialog reads dialogTitle only when the dialog is built.
     */
    private void applyDialogTitle(Dialog dialog) {
    	((AlertDialog) dialog).setTitle(dialogTitle);
    }	
	
	/**
	 * Returns a new dialog for the given id, or null for any id without a case. Ids 59 and 60 are
	 * indeterminate, cancelable progress dialogs that differ only in their message;
	 * ExportApplyListener shows 59 around each export.
	 */
	public Dialog createDialog(Activity activity, int id) {
		Dialog dialog = null;
		switch (id) {
		case 51:
			dialog = createEditPoiDialog(activity);
			break;		
		case 52:
			dialog = createRenameDialog(activity);
		    break;
		case 53:
			dialog = createExportDialog(activity);
		    break;
		case 54:
			dialog = createInfoDialog(activity);
		    break;
		case 55:
			dialog = createWebDialog(activity, htmlContent);
		    break;
		case 56:
			dialog = createDeleteDialog(activity);
			break;
		case 65:
			dialog = createImportDialog(activity);
			break;
		case 58:
			dialog = createPlanDialog(activity);
			break;	      		
		case 57:
			dialog = createOverwriteDialog(activity);
			break;
		case 59:		
			ProgressDialog exportDialog = new ProgressDialog(activity);
			dialog = exportDialog;
			exportDialog.setMessage(activity.getString(R.string.dlg_exportwait));
			exportDialog.setIndeterminate(true);
			exportDialog.setCancelable(true);
		    break;
		case 60:
			ProgressDialog searchDialog = new ProgressDialog(activity);
			dialog = searchDialog;
			searchDialog.setMessage(activity.getString(R.string.dlg_waitlocsearch));
			searchDialog.setIndeterminate(true);
			searchDialog.setCancelable(true);
		    break;	      		
		case 61:
			dialog = createLocSearchDialog(activity);
			break;
		case 62:
			dialog = createSaveMapDialog(activity);
			break;
		case 64:  
			dialog = createHeightDiffDialog(activity);
	    	break;
		case 66:		
			dialog = createFindDirDialog(activity);
			break;
		}

		return dialog;
	}
	
	/**
	 * Updates the parts of an already built dialog that depend on current state; ids without a
	 * case are left as they were created.
	 */
	public void prepareDialog(Activity activity, int id, Dialog dialog) {
		switch (id) {
        case 64:			
			fillHeightDiffDialog(activity , dialog);
			break;
		case 55:
	        WebView webview = (WebView) dialog.findViewById(R.id.webview);
	        // Null-checked, so a dialog without that view is left alone.
	        if (webview != null)        
	        	webview.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "utf-8", null);   
	        break;
		case 51:
			fillEditPoiDialog(activity, dialog);	        
		break;
		case 56:
			// Resets the title to the current map view's label, since createDeleteDialog sets it
			// only at creation.
			dialog.setTitle(MapCatalog.getInstance().mapView.label);
			break;
		case 57:
			applyDialogTitle(dialog);
			break;

		case 62:
			{
				// The id_dlg_info text stays visible only when AppState.overrideFullscreen is set.
				// The click listener then set on the positive button takes the place of the one
				// given to the builder, including its automatic dismiss, so
				// DismissDialogClickListener decides what a click does.
				TextView textView = (TextView) dialog.findViewById(R.id.id_dlg_info);
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DismissDialogClickListener(this, dialog));
				if (!AppState.overrideFullscreen) 
					textView.setVisibility(View.GONE);

				// Any failure here, such as a null active layer, is swallowed and leaves the
				// previous title and name text in place.
				try {
		            
					MapCatalog.getInstance().tileLayer = (TileMapLayer)MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getActiveLayer();
					dialog.setTitle(MapCatalog.getInstance().tileLayer.label);

					textView = (TextView) dialog.findViewById(R.id.id_dlg_text_name);
					textView.setText(String.format("%s (in %s)", activity.getString(R.string.dlg_name), AppState.mapPath));
				} catch (Exception e) {
				}
			}
			break;
		case 50:
			{
        		EditText editName = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
		        EditText editComment = (EditText) dialog.findViewById(R.id.id_dlg_edit_folder);
		        		
		        TextView textView = (TextView) dialog.findViewById(R.id.id_dlg_info);
				if (!AppState.overrideFullscreen) 
					textView.setVisibility(View.GONE);
				
		        // Unless AppState.geoService is set, only the info text visibility changes.
		        if (AppState.geoService != null) {
		        	// tourType 0 is a new tour: a generated file name is filled in only when the
		        	// name field is empty, so a typed name survives being shown again.
		        	if (MapCatalog.getInstance().tourType == 0) {
						dialog.setTitle(R.string.dlg_title_newtour);
						textView.setText(R.string.dlg_free_limitstour);
						if (editName.getText().toString().equals("")) {
							editName.setText(FileUtils.buildTurFileName());
						}
						editComment.setText(AppState.newTourFolder);
		        	} else {
		        		dialog.setTitle(R.string.dlg_title_plantour);
						textView.setText(R.string.dlg_free_limitstourplan);
						// keep a name that is not an automatic plan name ("P" followed by a digit)
						if (MapCatalog.getInstance().tourType == 2
								&& DialogFactory.getInstance().messageText != null
								&& (DialogFactory.getInstance().messageText.charAt(0) != 'P'
								|| DialogFactory.getInstance().messageText.charAt(1) < '0'
								|| DialogFactory.getInstance().messageText.charAt(1) > '9'))
								editName.setText(DialogFactory.getInstance().messageText);
						else {
							// For example, a messageText of "Lakes" is kept. "P1 walk", a null
							// text or any tourType other than 2 reach this branch, which generates
							// a name, turns its first "T" into "P", and stores the result in
							// messageText too.
							DialogFactory.getInstance().messageText = FileUtils.buildTurFileName().replaceFirst("T", "P");
							editName.setText(DialogFactory.getInstance().messageText);				
						}
						editComment.setText(AppState.planTourFolder);
		        	}	        	
		        }		        		
			}
	        break;
		
		}
	}
}
