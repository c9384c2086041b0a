/*
 * Opens the user manual. It calls the activity's downloadFile for a PDF path under the app root,
 * then views that PDF if the file exists. Otherwise it opens an online viewer page for the manual
 * address in R.string.url_manual. Any failure, including no app being able to handle the intent,
 * is silently ignored.
 */
package com.brilalix.gpsmates;

import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

import java.io.File;

class OpenManualTask implements Runnable {

    final GPSMateStart activity;
    OpenManualTask (GPSMateStart activity)
    {
        this.activity = activity;
    }

        @Override
        public void run()
        {
            try {
                String pdfFile = AppState.gpsMateRootPath
                        + "/GPS-Mate_Manual.pdf";
                activity.downloadFile(pdfFile);
                File file = new File(pdfFile);
                Intent target = new Intent(Intent.ACTION_VIEW);
                // The local copy is preferred; the fallback is typed text/html because it points
                // at a web page rather than the PDF itself.
                if(file.exists()) {
                    target.setDataAndType(
                            Uri.parse("file://" + pdfFile),
                            "application/pdf");
                } else {
                    String url = "http://docs.google.com/viewer?url="
                            + activity.getString(R.string.url_manual);
                    target.setDataAndType(Uri.parse(url), "text/html");
                }
                activity.startActivity(target);
            } catch (Exception ex) {
            }
        }
    }// end of OpenManualTask
