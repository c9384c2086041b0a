/*
 * Runnable that shows the PDF manual under AppState.gpsMateRootPath after calling
 * manager.downloadFile on that path. Any exception is swallowed, so a failure opens nothing.
 */
package com.brilalix.gpsmates;

import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;

import java.io.File;

class ManualOpener implements Runnable {
    final Manager manager;

    ManualOpener(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            String manualPath=""+AppState.gpsMateRootPath+"/GPS-Mate_Manual.pdf";                            
            this.manager.downloadFile(manualPath);
            File f = new File(manualPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The existence check runs after downloadFile, so a file that the call wrote is opened
            // locally. Otherwise the manual URL goes to an online viewer as HTML.
            if(f.exists()) intent.setDataAndType(Uri.parse("file://"+manualPath), "application/pdf");
            else intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+this.manager.getString(R.string.url_manual)), "text/html");            	            
            this.manager.startActivity(intent);
        } catch (Exception ex) {}
    }
}
