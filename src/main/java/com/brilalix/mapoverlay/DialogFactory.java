/*
 * Builds the app's dialogs by integer id, using the same ids that activities pass to showDialog
 * and dismissDialog. createDialog makes a dialog, and prepareDialog rewrites its title, message or
 * web content before each show. One lazily created instance holds the shared state the dialogs
 * read, such as titleText, messageText, titleResId and messageResId, so callers set these before
 * showing ids 16, 23, 24 or 29. Button actions live in small listener classes that receive this
 * instance. Some listeners answer the caller through the static pendingHandler. The import
 * progress dialog is kept in importProgress so that ImportProgressHandler and setImportTitle can
 * update it later.
 */
package com.brilalix.mapoverlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

import java.io.InputStream;
import java.util.Locale;

public class DialogFactory {
    /**
     * Filled on the first getInstance call; the constructor is private, so getInstance is the only
     * way to obtain the object.
     */
    protected static DialogFactory instance = null;

    /**
     * Help dialog (id 32) from the last createWebViewDialog call.
     */
    public Dialog helpDialog;

    /**
     * Base URL for relative links in the help page that prepareDialog loads for id 32; it is
     * computed once, when the instance is built.
     */
    public String helpPath = AppState.gpsMateRootPath + "help/";
    /**
     * The default holds only until id 32 is first created.
     */
    public  String helpHtml = "1.html";

    /**
     * Plain-text title and message. Id 23 uses both on every show, and ids 16 and 29 use the title
     * only.
     */
    public CharSequence titleText;
    public CharSequence messageText;
    /**
     * String resource ids for the message dialog (id 24). A title id of 0 or below gives a
     * one-space title. The message id must be a valid string, because prepareDialog passes it to
     * getString on each show.
     */
    public int titleResId;
    public int messageResId;

    /**
     * Text placed before R.string.demo_std in the blank dialog (id 21) each time it is shown.
     */
    public CharSequence messagePrefix;

    public boolean dismissed;

    /**
     * SmsSendListener stores a SaveRouteListener here just before it shows the date dialog (id
     * 14).
     */
    public DialogInterface.OnClickListener timeApplyListener;

    /**
     * The Handler is created in the constructor, so it is bound to the looper of the thread that
     * first calls getInstance. Its messages drive importProgress.
     */
    public Handler messageHandler;

    /**
     * Static reply channel. AbortImportListener and CancelImportListener each send one message and
     * then null it, and ClearHandlerListener nulls it without sending. As a result, a stored
     * handler gets at most one reply from these buttons.
     */
    public static Handler pendingHandler = null;

    /**
     * Import progress dialog (id 16). prepareDialog reassigns it to the dialog actually shown.
     * ImportProgressHandler calls it for every message whose arg1 is not 200, so it must exist by
     * then.
     */
    ProgressDialog importProgress;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    static public DialogFactory getInstance() {
        if (instance == null) {
            instance = new DialogFactory();
        }
        return instance;
    }

    /**
     * Both resource ids start at R.string.threeq, so id 24 has valid text to show before any
     * caller sets its own ids.
     */
    private DialogFactory () {
        titleResId = R.string.threeq;
        messageResId = R.string.threeq;

        messageHandler = new ImportProgressHandler(this);
    }

    /**
     * Message dialog (id 12), kept so its list and key listeners can reach its ListView; each
     * build of id 12 replaces it.
     */
    AlertDialog smsDialog;


    public Dialog createImportDialog(final Context context) {
        return(createProgressDialog(context, "Importing..."));
    }


    /**
     * The title comes from titleText. The new dialog is stored in importProgress so progress
     * messages reach it. Because it is not cancelable, it stays up until code dismisses it, as
     * ImportProgressHandler does with dismissDialog(16).
     */
    public Dialog createProgressDialog(final Context context, String title) {
        importProgress = new ProgressDialog(context);
        importProgress.setTitle(titleText);
        importProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        importProgress.setMax(100);
        importProgress.setCancelable(false);
        return importProgress;
    }

    /**
     * Posts the title change to AppState.currentActivity's UI thread, so callers on other threads
     * can use it. It does nothing until a progress dialog has been built.
     */
    public void setImportTitle(String title) {
        if (importProgress != null) {
            AppState.currentActivity.runOnUiThread(new SetTitleRunnable(this, title));
        }
    }

    private ProgressDialog scanProgress;
    private ProgressDialog licenseProgress;

    /**
     * Indeterminate spinner for id 17; the user cannot cancel it, so it stays until code dismisses
     * it.
     */
    private Dialog createScanDialog(final Context context) {
        scanProgress = new ProgressDialog(context);
        scanProgress.setMessage(context.getString(R.string.info_scanning));
        scanProgress.setIndeterminate(true);
        scanProgress.setCancelable(false);
        return scanProgress;
    }

    /**
     * Indeterminate spinner for id 18, built the same way as the scan dialog.
     */
    private Dialog createLicenseDialog(final Context context) {
        licenseProgress = new ProgressDialog(context);
        licenseProgress.setMessage(context.getString(R.string.info_checklicense));
        licenseProgress.setIndeterminate(true);
        licenseProgress.setCancelable(false);
        return licenseProgress;
    }

    /**
     * Dialog for id 19. The positive and neutral buttons go to RegisterClickListener and
     * PlayStoreClickListener, and decline finishes AppState.currentActivity. Since it is not
     * cancelable, the back key does not close it.
     */
    private Dialog createWebsiteDialog(final Context context) {
        return(new AlertDialog.Builder(context)
         .setIcon(R.drawable.ic_launcher)
         .setMessage("www.mapapp.example")
         .setTitle("GPS-Mate")
         .setCancelable(false)
         .setPositiveButton("mapapp.example", new RegisterClickListener(this, context))
         .setNeutralButton("Play Store", new PlayStoreClickListener(this, context))
         .setNegativeButton(R.string.info_decline, new DeclineFinishListener(this))
         .create());
    }

    /**
     * Shown as id 20; its single OK button is handled by DismissClickListener.
     */
    private Dialog createLicenseFailedDialog(final Context context) {
        return(new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("GPS-Mate")
                .setCancelable(false)
                .setMessage(R.string.info_licensecheckfailed)
                .setNegativeButton("OK", new DismissClickListener(this))
                .create());
    }

    /**
     * Loads an asset page that matches the locale. For example, a device set to German tries
     * html/de/gpsmate.html and falls back to html/en/gpsmate.html when that file cannot be opened.
     */
    private Dialog createFullFeaturePackDialog(final Context context) {
        View infoLayout = LayoutInflater.from(context).inflate(R.layout.dlg_generalscroll, null);
        WebView webView = (WebView)infoLayout.findViewById(R.id.webview);
        String path = "html/" + Locale.getDefault().getLanguage() + "/gpsmate.html";

        AssetManager am = context.getResources().getAssets();

        // fall back to the English page if there is none for the current language
        try {
            // The open only tests whether the file exists; the stream is closed at once, and the
            // WebView loads the page by URL.
            InputStream bitmapFile = am.open(path);
            if (bitmapFile == null) {
                path = "html/en/gpsmate.html";
            } else {
                bitmapFile.close();
            }
        } catch (Exception e) {
            path = "html/en/gpsmate.html";
        }

        webView.loadUrl("file:///android_asset/" + path);

        return(new AlertDialog.Builder(context)
          .setIcon(R.drawable.ic_launcher)
          .setView(infoLayout)
          .setTitle(R.string.full_feature_pack)
          .setPositiveButton(R.string.buy, new PurchaseClickListener(this))
          .setNegativeButton(R.string.close, new NeutralClickListener(this))
          .create());
    }

    /**
     * AppState.counterC below 2 selects info_spottypersonalrequired, and any other value selects
     * info_spottyrequired. prepareDialog has no case 31, so a reused dialog keeps the text chosen
     * at build time.
     */
    private Dialog createSpottyDialog(final Context context) {
        return(new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(context.getString((AppState.counterC < 2)?R.string.info_spottypersonalrequired:R.string.info_spottyrequired))
                .setTitle("GPS-Mate")
                .setCancelable(false)
                .setPositiveButton("Website", new WebsiteClickListener(this, context))
                .setNegativeButton("OK", new SilentClickListener(this))
                .create());
    }

    /**
     * Kills this process at once, with no further activity lifecycle callbacks.
     */
    final void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The title is the fixed prefix followed by the installed versionName. If the package lookup
     * throws, the exception is swallowed and the title keeps only the prefix.
     */
    private Dialog createVersionInfoDialog(final Context context) {

        View infoLayout = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);

        TextView infoText = (TextView)infoLayout.findViewById(R.id.id_dlg_edit_comment);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setText(context.getString(R.string.spotty_info_body));

        String pName = "GPS-Mate Free V";
        PackageInfo pInfo;
        PackageManager pManager = context.getPackageManager();

        try {
            pInfo = pManager.getPackageInfo("com.brilalix.gpsmated", 0);
            pName += pInfo.versionName;
        } catch (Exception e) {
        }

        return (new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(pName)
                .setView(infoLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.info_accept, new AcceptClickListener(this))
                .setNegativeButton(R.string.info_decline, new DeclineFinishListener(this))
                .create());

    }

    /**
     * Single-choice list of preset texts from R.array.menu_smsinfo, with an EditText below it. The
     * last index, numItems - 1, stands for the typed text and is given to each listener as
     * customPosition. For a 4-entry array, rows 0 to 2 are presets and row 3 means custom.
     */
    private Dialog createSmsInfoDialog(final Context context) {

        View infoLayout = LayoutInflater.from(context).inflate(R.layout.dialog_smsinfo, null);

        final EditText customInput = (EditText)infoLayout.findViewById(R.id.id_dlg_smsinfo);

        final int numItems = context.getResources().getStringArray(R.array.menu_smsinfo).length;

        customInput.setOnFocusChangeListener(new ChoiceFocusListener(this, numItems-1));

        // Row 0 is checked at first. The title joins the SMS title with poiName and, in
        // parentheses, sendText; prepareDialog rebuilds it on each show.
        smsDialog = new AlertDialog.Builder(context)
          .setIcon(0)
          .setTitle(context.getString(R.string.dlg_title_smsinfo) +
          com.brilalix.mapbase.ShareSettings.getInstance().poiName + " (" +
          com.brilalix.mapbase.ShareSettings.getInstance().sendText + ")")
          .setView(infoLayout)
          .setSingleChoiceItems(R.array.menu_smsinfo, 0, new ChoiceFocusRequestListener(this))
          .setPositiveButton(R.string.dlg_send, new SmsSendListener(this, numItems - 1, customInput, context))
          .setNegativeButton(R.string.cancel, new ResetClickListener2(this))
          .setOnKeyListener(new ListKeyListener(this, customInput, numItems - 1))
          .create();

        return(smsDialog);

    }

    /**
     * Delete runs CancelImportListener, which replies to pendingHandler with 20004. Cancel runs
     * ClearHandlerListener, which only drops pendingHandler.
     */
    private Dialog createDeleteFavoritesDialog(final Context context) {

        return( new AlertDialog.Builder(context)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle(titleText)
          .setMessage(R.string.dlg_delete_favorites)
          .setPositiveButton(R.string.menu_delete, new CancelImportListener(this))
          .setNegativeButton(R.string.cancel, new ClearHandlerListener(this))
          .create());

    }

    /**
     * The message starts empty; prepareDialog fills it from messagePrefix and demo_std on each
     * show.
     */
    private Dialog createBlankDialog(final Context context) {
        return(new AlertDialog.Builder(context)
          .setIcon(R.drawable.ic_launcher)
          .setTitle("GPS-Mate Free")
          .setMessage("")
          .setCancelable(false)
          .setPositiveButton(R.string.info_ok, new BlankOkListener(this))
          .create());
    }

    private Dialog createRateAppDialog(final Context context) {
        // The same fixed name is passed as both format arguments of dlg_rate_app_text.
        String strRateAppText = String.format(context.getString(R.string.dlg_rate_app_text),
        "GPS-Mate Free", "GPS-Mate Free");
        return(new AlertDialog.Builder(context)
         .setIcon(R.drawable.ic_launcher)
         .setTitle("GPS-Mate Free")
         .setMessage(strRateAppText)
         .setCancelable(false)
         .setPositiveButton(R.string.dlg_rate_app_button, new RateAppClickListener(this, context))
         .setNegativeButton(R.string.later, new LaterClickListener(this))
         .create());
    }

    /**
     * A title id of 0 or below gives a one-space title instead of none.
     */
    private Dialog createMessageDialog(final Context context, int titleId, int messageId) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(messageId)
                .setPositiveButton(R.string.info_ok, new MessageOkListener(this));

        if (titleId > 0) {
            b.setTitle(titleId);
        } else {
            b.setTitle(" ");
        }

        return (b.create());
    }

    /**
     * Copies titleText and messageText into id 23 on every show; the cast assumes the dialog was
     * built as an AlertDialog.
     */
    private void updateInfoDialog(final Dialog infoDialog) {
        final AlertDialog alertDialog = (AlertDialog) infoDialog;
        alertDialog.setTitle(titleText);
        alertDialog.setMessage(messageText);
    }

    /**
     * Refreshes id 24 from the resource ids on every show, with the same one-space rule for title
     * ids of 0 or below.
     */
    private void updateDialogResources(final Context context, final Dialog infoDialog) {
        final AlertDialog alertDialog = (AlertDialog) infoDialog;
        if (titleResId > 0) {
            alertDialog.setTitle(titleResId);
        } else {
            alertDialog.setTitle(" ");
        }
        alertDialog.setMessage(context.getString(messageResId));
    }

    /**
     * updateInfoDialog replaces these texts before each show, so the arguments matter only for the
     * first build.
     */
    private Dialog createSimpleDialog(final Context context, CharSequence title, CharSequence message) {
        return(new AlertDialog.Builder(context)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.info_ok, new SimpleOkListener(this))
                .create());
    }

    /**
     * The caller supplies the yes action; the no button runs the empty NoClickListener, so
     * choosing no only closes the dialog. createDialog never returns this dialog.
     */
    public Dialog createOverwriteDialog(final Context context, String title, DialogInterface.OnClickListener listener) {
        return(new AlertDialog.Builder(context)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(title)
                .setMessage(R.string.dlg_overwrite)
                .setPositiveButton(R.string.yes, listener)
                .setNeutralButton(R.string.no, new NoClickListener(this))
                .create());
    }

    /**
     * Open-settings goes to OpenSettingsClickListener. Cancel runs AbortImportListener, which
     * clears AppState.flagX and replies to pendingHandler.
     */
    private Dialog createGpsDialog(final Activity activity) {
        return
                (new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("GPS")
                        .setMessage(R.string.dlg_systemgps)
                        .setPositiveButton(R.string.dlg_opensettings,
                                new OpenSettingsClickListener(this, activity))
                        .setNeutralButton(R.string.cancel,
                                new AbortImportListener(this))
                        .create());
    }

    /**
     * The message is messagePrefix followed by the demo_std text, resolved from
     * AppState.currentActivity rather than the dialog's context.
     */
    private void updateDemoMessage(final Dialog dialog) {
        final AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.setMessage(TextUtils.concat(messagePrefix, AppState.currentActivity.getText(R.string.demo_std)));
    }

    /**
     * The WebView first shows the raw resource page g0.html and gets a WebDialogViewClient tied to
     * this instance. prepareDialog swaps in helpHtml before each show.
     */
    private Dialog createWebViewDialog(final Context context, String file) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
        WebView webView = (WebView)dialogLayout.findViewById(R.id.webview);
        webView.loadUrl("file:///android_res/raw/g0" + ".html");

        webView.setWebViewClient(new WebDialogViewClient(webView, this));

        helpDialog = (new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setNeutralButton(R.string.menu_close, new CloseClickListener(this))
                .create());

        return(helpDialog);
    }

    /**
     * Turns an id into a new dialog; any id without a case returns null.
     */
    public Dialog createDialog(final Activity activity, int id) {
        Dialog dialog;
        switch(id) {
            case 21:
                dialog = createBlankDialog(activity);
                break;

            case 1:
                // Inline build of the info dialog (id 1). The body starts empty and prepareDialog
                // fills it. Accept goes to ExitClickListener and decline to ResetClickListener.
                View infoLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);

                TextView infoText = (TextView)infoLayout.findViewById(R.id.id_dlg_edit_comment);
                infoText.setMovementMethod(LinkMovementMethod.getInstance());
                infoText.setText("");

                String pName = "GPS-Mate Free V";
                PackageInfo pInfo;
                PackageManager pManager = activity.getPackageManager();

                try {
                    pInfo = pManager.getPackageInfo("com.brilalix.gpsmated", 0);
                    pName += pInfo.versionName;
                } catch (Exception e) {
                }

                dialog = (new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(pName)
                        .setView(infoLayout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.info_accept, new ExitClickListener(this, activity))
                        .setNegativeButton(R.string.info_decline, new ResetClickListener(this))
                        .create());

                break;

            case 16:
                dialog = createImportDialog(activity);
                break;

            case 17:
                dialog = createScanDialog(activity);
                break;

            case 18:
                dialog = createLicenseDialog(activity);
                break;

            case 20:
                dialog = createLicenseFailedDialog(activity);
                break;

            case 19:
                dialog = createWebsiteDialog(activity);
                break;

            case 23:
                dialog = createSimpleDialog(activity, titleText, messageText);
                break;

            case 24:
                dialog = createMessageDialog(activity, titleResId, messageResId);
                break;

            case 25:
                dialog = createVersionInfoDialog(activity);
                break;

            case 27:
                dialog = createGpsDialog(activity);
                break;

            case 29:
                dialog = createDeleteFavoritesDialog(activity);
                break;

            case 31:
                dialog = createSpottyDialog(activity);
                break;

            case 12:
                dialog = createSmsInfoDialog(activity);
                break;

            case 14:
                // Date dialog seeded with the meeting year, month and day stored in ShareSettings.
                dialog = new DateEditDialog(this,
                        activity, null,
                        com.brilalix.mapbase.ShareSettings.getInstance().meetingYear,
                        com.brilalix.mapbase.ShareSettings.getInstance().meetingMonth,
                        com.brilalix.mapbase.ShareSettings.getInstance().meetingDay);
                break;

            case 15:
                // Time dialog seeded with the meeting hour and minute stored in ShareSettings.
                dialog = new TimeDialog(this,
                        activity,
                        null,
                        com.brilalix.mapbase.ShareSettings.getInstance().meetingHour,
                        com.brilalix.mapbase.ShareSettings.getInstance().meetingMinute,
                        true);
                break;

            case 33:
                // Tour-planning info: the positive button goes to SelectModeClickListener and
                // close goes to IgnoreClickListener. It is not cancelable.
                View tourLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_tourplan, null);
                TextView tourText = (TextView)tourLayout.findViewById(R.id.id_dlg_edit_comment);
                tourText.setMovementMethod(LinkMovementMethod.getInstance());
                tourText.setText(activity.getText(R.string.info_tourplanning));
                dialog = (new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.posmarker_all)
                        .setTitle(activity.getText(R.string.gm_start_actions_tourplan))
                        .setView(tourLayout)
                        .setCancelable(false)

                        .setPositiveButton(R.string.dlg_posbut_tomap, new SelectModeClickListener(this))
                        .setNegativeButton(R.string.close, new IgnoreClickListener(this))
                        .create());
                break;

            case 34:
                dialog = createRateAppDialog(activity);
                break;

            case 35:
                dialog = createFullFeaturePackDialog(activity);
                break;

            case 32:
                // helpHtml must be set before the build, because prepareDialog loads it on each
                // show.
                helpHtml = activity.getString(R.string.html1);
                dialog = createWebViewDialog(activity, helpHtml);
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Runs before each show of an already built dialog and refreshes only the ids that read shared
     * state; ids without a case show as first built.
     */
    public void prepareDialog(Activity activity, int id, Dialog dialog) {
        switch(id) {
            case 21:
                updateDemoMessage(dialog);
                break;

            case 1:
                // AppState.overrideFullscreen selects info_demobody, otherwise info_body.
                // expandTemplate fills the template's placeholders with AppState.emptyStringAm.
                TextView infoText = (TextView)dialog.findViewById(R.id.id_dlg_edit_comment);
                infoText.setText(TextUtils.expandTemplate(activity.getText(
                        (AppState.overrideFullscreen)?R.string.info_demobody:R.string.info_body),
                        AppState.emptyStringAm));
                break;

            case 16:
                // Recaptures the dialog actually on screen, so progress messages and
                // setImportTitle act on it.
                importProgress = (ProgressDialog)dialog;
                dialog.setTitle(titleText);
                break;

            case 23:
                updateInfoDialog(dialog);
                break;

            case 24:
                updateDialogResources(activity, dialog);
                break;

            case 29:
                dialog.setTitle(titleText);
                break;

            case 12:
                    // A modeSetting of 16 or more shows the info-text title; for example, 18 shows
                    // dlg_title_infotext. Lower values show the SMS title with poiName and
                    // sendText, as in createSmsInfoDialog.
                    if (com.brilalix.mapbase.ShareSettings.getInstance().modeSetting >= 16) {
                        dialog.setTitle(activity.getString(R.string.dlg_title_infotext));
                    } else {
                        dialog.setTitle(activity.getString(R.string.dlg_title_smsinfo) +
                                com.brilalix.mapbase.ShareSettings.getInstance().poiName + " (" +
                                com.brilalix.mapbase.ShareSettings.getInstance().sendText + ")");
                    }

                    final AlertDialog alertDialog = (AlertDialog) dialog;
                    // When a neutral button is present, it is hidden whatever smsPending holds.
                    Button b = alertDialog.getButton(DialogInterface.BUTTON3);
                    if (b != null) {
                        if (com.brilalix.mapbase.ShareSettings.getInstance().smsPending) {
                        }
                        b.setVisibility(View.INVISIBLE);
                    }

                break;

            case 32:
                WebView webView = (WebView)dialog.findViewById(R.id.webview);
                // If the layout has no webview, the page is not reloaded.
                if (webView != null) {
                    // helpHtml is passed as the page content itself, not a file name. helpPath is
                    // the base for relative links.
                    webView.loadDataWithBaseURL(helpPath, helpHtml, "text/html", "utf-8", null);
                }
                break;

            default:
                break;
        }
    }
}
