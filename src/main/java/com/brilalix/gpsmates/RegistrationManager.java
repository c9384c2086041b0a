/*
 * Decides whether the app counts as registered and keeps AppState.registered current. An offline
 * license decides alone when present; it is imported from a file into preferences as hex, then
 * decoded, CRC-checked and parsed. Otherwise a persisted state (reg_st, reg_ti) is refreshed and
 * may start an online check with LicenseChecker, followed by a second licenser. Their callbacks
 * post runnables that end in updateRegistrationState on the shared instance.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.brilalix.app.AppState;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.Crc32;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RegistrationManager {

    /**
     * Activity whose dialogs the license callbacks and runnables open and close; set by both start
     * methods.
     */
    static Activity activity;
    /**
     * Built when the class loads, so AppState.currentActivity must already be set for the
     * constructor's service lookup.
     */
    private static RegistrationManager instance = new RegistrationManager();
    // XOR keys for the stored license data (placeholder values)
    private static int[] xorKeyA = new int[32];
    private static int[] xorKeyB = new int[32];
    // salt of the license obfuscator (placeholder values)
    private static final byte[] saltBytes = new byte[20];
    /**
     * Public key that LicenseChecker uses to verify the server's signed responses.
     */
    private static String licensePublicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr7e4ILXgXZhj9pTFrWrgTeTv7vNOa/tGNkxxcCv394Vy0thXVYyTkHCu1ppR9ZRXRpgoPmZNVRhwoqHXdC/VJUBWayevq+WlrvIfoA/GH87X4gzfEfh1LfdyZcJIgbUQtqB3HOPHIxHPEzgEMN1g7ktG+tQU1S7WVtjI7JaV3TZT1ZHsRvMUdjwATp5IfaZ1nu3wEdJRXFajR95Flcxs/ceAnX/Bx8rxBksHaTwdK5Ys0+kAlei/IywaJLP3i28moor5qk1ibg2O9MOoElB6KY4PfHmfWQ9jRpg4q8EqoosUGvprUmvy8rMTmJxgvvpze+PIr2cXkL36TYdE7z74hwIDAQAB";
    private static String licenseKeyBlob =
        "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAu2N/uK1MB+CYpSoUl8ZRxz7N4LPTE/PhX3Ru/A5+HgLwzQES7GCKLz7Adg1FbbuhVDqPEJKxD0NcwytpJfM8DlOGoDnU+ln/xLgjDA1t2b0L6GBmitWCNFCkF8H3Pl/SqtEwJ3CixZjYKkfL+vvc+uYPG3fdJS00G9n5yepwcS14c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";

    public LicenseChecker licenseChecker;
    public de.androidpit.a.b androidPitLicenser;
    /**
     * Created on the thread that first starts a check; the callbacks post their runnables to it.
     */
    Handler handler;

    int registrationState = 0;
    /**
     * Clock.now() at the last positive result, persisted as reg_ti and used as the base for
     * expiry.
     */
    private int registrationTime = 0;
    private ConnectivityManager mConnMgr = null;

    public static RegistrationManager getInstance() {
        return instance;
    }

    RegistrationManager() {
        if (mConnMgr == null)
            mConnMgr = (ConnectivityManager) AppState.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Copies one license file into the data_license preference as uppercase hex, two characters
     * per byte, so bytes 0x0A and 0xFF give "0AFF". The file is deleted afterwards, so later
     * starts find only the stored copy. Returns false without importing when
     * AppState.overrideFullscreen is set or any step throws, as it does for a missing file.
     */
    private static boolean importLicenseFile(String fileName,Activity activity) {

        boolean licenseFound = true;
        if(!AppState.overrideFullscreen) {
            File licenseFile = new File(fileName);
            int size = (int) licenseFile.length();
            try {
                RandomAccessFile ra = new RandomAccessFile(new File(fileName), "r");
                ra.seek(0);
                byte data[] = new byte[size];
                int len = ra.read(data, 0, size);
                ra.close();
                licenseFile.delete();
                SharedPreferences.Editor prefs = PreferenceManager
                        .getDefaultSharedPreferences(activity).edit();
                String encodedData = "";
                for (int i = 0; i < len; i++) {
                    encodedData += String.format("%02X", data[i]);
                }
                prefs.putString("data_license", encodedData);
                prefs.commit();
            } catch (Exception ex) {
                licenseFound = false;
            }
        } else {
            licenseFound = false;
        }
        return licenseFound;
    }

    /**
     * Imports the first registration file found among three paths, then decodes whatever license
     * the preferences hold, possibly from an earlier run. Returns the license lines, each ending
     * in a newline, or an empty string. AppState.licenseInfo receives the result only when stored
     * data exists.
     */
    public static String loadLicense( Activity activity) {
        String result = "";
        String filenamesList[] = {  AppState.gpsMateRootPath + "Registration",
                Environment.getExternalStorageDirectory() + "/external_sd/Registration",
                Environment.getExternalStorageDirectory() + "/external_sd/GPS-Mate/Registration"};
        boolean licenseFound = false;
        int i = 0;
        do {
            licenseFound = importLicenseFile(filenamesList[i],activity);
            i++;
        } while(licenseFound==false && i<filenamesList.length);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        String encodedData = prefs.getString("data_license", "");
        int encodedDataLength = encodedData.length();
        if(encodedDataLength != 0) {
            // Two hex characters make one byte, e.g. 40 characters give 20 bytes. The 100 spare
            // bytes cover unscrambleLicenseData, which writes up to index len + 4.
            int binDataLength = encodedDataLength >> 1;
            byte binData[] = new byte[binDataLength+100];
            for (int i1 = 0; i1 < binDataLength; i1++) {
                int v = encodedData.charAt(i1 * 2);
                // Expects digits and uppercase A–F: 'A' (65) maps to 10 and '0' (48) to 0, so "3F"
                // gives 3*16 + 15 = 63.
                if (v >= 65) {v -= 65;v += 10;} else {v -= 48;}
                binData[i1] = (byte) (v * 16);
                v = encodedData.charAt(i1 * 2 + 1);
                if (v >= 65) {v -= 65;v += 10;} else {v -= 48;}
                binData[i1] += v;
            }
            unscrambleLicenseData(binData, binDataLength);
            // Unscrambled layout: the int read at position 0 is the text length and the one at 4
            // (1<<2) is the stored CRC. The text itself starts at byte 8 (2<<2).
            int jsonLength = GeoPoint.readInt(binData,0);
            int checksum = Crc32.checksum(binData, 2<<2,jsonLength);
            int checksumStored = GeoPoint.readInt(binData,1<<2);
            if(checksum == checksumStored) {
                String registrationContent = "";
                try {
                    // A decoding exception leaves the content empty, so the Product-ID test fails.
                    registrationContent = new String(binData, 2<<2, jsonLength, "UTF16-LE");
                } catch (Exception ex){}
                if(registrationContent.contains("Product-ID")) {

                    Scanner scanner = new Scanner(registrationContent);
                    scanner.useDelimiter("[:,}\r\n]+");
                    if (scanner.hasNext()) {
                        try {
                            // Worked example: {X,Product-ID:P10050,License-ID:7,A, a line break,
                            // then B} splits into {X, Product-ID, P10050, License-ID, 7, A and B.
                            // The first two tokens are skipped and P10050 passes the check. Tokens
                            // up to License-ID and the 7 after it are consumed, and result becomes
                            // A and B, each followed by a newline.
                            scanner.next();
                            scanner.next();
                            // the product code decides whether the license lines are read
                            licenseFound = scanner.next().endsWith("10050") || licenseFound;
                            while (scanner.hasNext()) {
                                if (scanner.next().equals("License-ID"))
                                    break;
                            }
                            scanner.next();
                            result = "";
                            // A next() past the end throws into the catch, keeping whatever result
                            // holds so far.
                            while (licenseFound && scanner.hasNext()) {
                                result += scanner.next() + "\n";
                            }
                        } catch (Exception ex) {}
                    } else {
                        result = "";
                    }
                    scanner.close();
                }
            }
            AppState.licenseInfo = result;
        }
        return result;
    }// end of loadLicense()

    /**
     * Starts the first online check. Dialog 18 shows while waiting, and a new LicenseChecker
     * reports to LicenseCallback; its policy data is bound to this package and the device's
     * ANDROID_ID. checkAccess returns before the answer arrives.
     */
    public void startLicenseCheck(Activity activity) {
        RegistrationManager.activity = activity;
        if (handler == null)
            handler = new Handler();
        try { activity.dismissDialog(18); } catch (Exception e) {}
        activity.showDialog(18);

        String deviceId = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);
        LicenseCallback logger = new LicenseCallback(this);

        licenseChecker = new LicenseChecker(activity,
                new ServerManagedPolicy(activity, new AESObfuscator(saltBytes, activity
                        .getPackageName(), deviceId)),
                licensePublicKey);

        licenseChecker.checkAccess(logger);

    }// end of startLicenseCheck()

    /**
     * Starts the second check after the first one denies or fails: dialog 18 shows again and
     * LicenseCallbackAdapter receives the outcome.
     */
    public void startAndroidPitCheck(Activity activity) {
        RegistrationManager.activity = activity;
        if (handler == null)
            handler = new Handler();
        try { activity.dismissDialog(18); } catch (Exception e) {}
        activity.showDialog(18);

        LicenseCallbackAdapter logger = new LicenseCallbackAdapter(this);

        androidPitLicenser = new de.androidpit.a.b(activity,
                activity.getPackageName(), licenseKeyBlob);

        androidPitLicenser.a(logger);
    }// end of startAndroidPitCheck()

    /**
     * Reverses the stored scrambling in place in five passes: XOR with both keys over len + 2
     * bytes, shift up by 3, XOR with keyB over len + 5 bytes, shift down by 5, then XOR with keyA
     * over len bytes. Output byte i comes from input byte i + 2, so data needs at least len + 5
     * bytes.
     */
    private static void unscrambleLicenseData(byte data[], int len) {
        int i;
        for (i = 0; i < len + 2; i++) {
            data[i] ^= xorKeyA[i % xorKeyA.length] ^ xorKeyB[i % xorKeyB.length];
        }
        for (i = len + 1; i >= 0; i--) {
            data[i + 3] = data[i];
        }
        for (i = 0; i < len + 5; i++) {
            data[i] ^= xorKeyB[i % xorKeyB.length];
        }
        for (i = 0; i < len; i++) {
            data[i] = data[i + 5];
        }
        for (i = 0; i < len; i++) {
            data[i] ^= xorKeyA[i % xorKeyA.length];
        }
    }

    /**
     * True only when the telephony device ID equals the first 15 characters of x. A missing
     * telephony service, a null ID or an x shorter than 15 characters throws and gives false.
     */
    private boolean checkDeviceId(String x) {
        String deviceId ;
        boolean result;
        result = false;
        try {
            TelephonyManager tm = (TelephonyManager)AppState.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            result = deviceId.equals( x.substring(0,15));
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * POSITIVE_LICENSE and NEGATIVE_LICENSETIME count as registered; RETRY_CHECK is only a request
     * to updateRegistrationState and is never stored.
     */
    final static int POSITIVE_LICENSE      = 1;
    final static int NEGATIVE_LICENSE      = 0;
    final static int RETRY_CHECK           = 4;
    final static int NEGATIVE_LICENSETIME  = 2;
    final static int RETRY_CHECKTIME       = 3;

    /**
     * Does nothing once AppState.registered is true. A stored offline license decides alone: one
     * starting with a digit must match the device ID, any other is accepted, and a mismatch shows
     * dialog 19. Without one, the persisted state is refreshed and an online check starts when it
     * is NEGATIVE_LICENSE or RETRY_CHECKTIME.
     */
    public void checkRegistration() {
        if (AppState.registered)
            return;
        loadLicense(AppState.currentActivity);
        if (!AppState.licenseInfo.equals("")) {
            AppState.lastScreen = -1;
            char c = AppState.licenseInfo.charAt(0);
            if (c>='0' && c<='9')
                AppState.registered = checkDeviceId(AppState.licenseInfo);
            else
                AppState.registered = true;
            if (!AppState.registered)
                AppState.currentActivity.showDialog(19);
            try { PlatformHelper.platform.refresh(AppState.currentActivity);} catch (Exception e) {}
            return;
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(AppState.currentActivity);
        // The defaults make a first run NEGATIVE_LICENSE at time 0, so the online check below
        // starts.
        registrationState = prefs.getInt("reg_st", NEGATIVE_LICENSE);
        registrationTime    = prefs.getInt("reg_ti", 0);
        refreshRegistration();

        if (registrationState == NEGATIVE_LICENSE || registrationState == RETRY_CHECKTIME) {
            startLicenseCheck(AppState.currentActivity);
        }

    }// end of checkRegistration()

    private void refreshRegistration() {
        updateRegistrationState(-1);
    }

    /**
     * Advances and persists the state. A POSITIVE_LICENSE older than 12*3600 Clock units becomes
     * NEGATIVE_LICENSETIME; stamped at 1000, it drops at 44200. That state turns into
     * RETRY_CHECKTIME once a network is connected. A non-negative newState then replaces the
     * state, and POSITIVE_LICENSE restamps the time. RETRY_CHECK makes HTTP requests, which is why
     * the retry runnables call it on their own threads.
     */
    void updateRegistrationState(int newState) {


        if(registrationState==POSITIVE_LICENSE && Clock.now() >= registrationTime + 12*3600)
            registrationState = NEGATIVE_LICENSETIME;

        if(registrationState==NEGATIVE_LICENSETIME && checkInternetReachable(false))
            registrationState = RETRY_CHECKTIME;

        // without internet access the license is kept, otherwise it is checked again later
        if(newState==RETRY_CHECK) {
            if (checkInternetReachable(true))
                newState = RETRY_CHECKTIME;
            else
                newState = POSITIVE_LICENSE;
        }

        if(newState>=0) {
            registrationState = newState;
            if(registrationState==POSITIVE_LICENSE)
                registrationTime = Clock.now();
        }

        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(AppState.currentActivity).edit();
        prefs.putInt("reg_st", registrationState);
        prefs.putInt("reg_ti", registrationTime);
        prefs.commit();

        // NEGATIVE_LICENSETIME still counts, so an expired license stays usable while no network
        // is connected.
        AppState.registered = registrationState==POSITIVE_LICENSE || registrationState==NEGATIVE_LICENSETIME;
        try { PlatformHelper.platform.refresh(AppState.currentActivity);} catch (Exception e){}
    }// end of updateRegistrationState()

    /**
     * Returns false without an active, connected network; with fullCheck false a connected network
     * is enough. With fullCheck true, a first fixed site must answer HTTP 200, and a second is
     * tried only when the first answers with another code. Any exception, such as exceeding the
     * 5000 ms connect timeout, gives false.
     */
    private boolean checkInternetReachable(boolean fullCheck) {
        boolean internetAvailable = true;
        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
        NetworkInfo.State state;
        if(netInfo != null) {
            state = netInfo.getState();
            if(state == NetworkInfo.State.CONNECTED) {
                if(fullCheck) {
                    try {
                        URL url = new URL("http://www.google.com");
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setConnectTimeout(5000);
                        urlc.connect();
                        internetAvailable = urlc.getResponseCode() == 200;
                        if (!internetAvailable) {
                            url = new URL("http://www.zdf.de");
                            urlc = (HttpURLConnection) url.openConnection();
                            urlc.setConnectTimeout(5000);
                            urlc.connect();
                            internetAvailable = urlc.getResponseCode() == 200;
                        }
                    } catch (Exception ex) {
                        internetAvailable = false;
                    }
                }
            } else {
                internetAvailable = false;
            }
        } else {
            internetAvailable = false;
        }
        return internetAvailable;
    }// end of checkInternetReachable()

}
