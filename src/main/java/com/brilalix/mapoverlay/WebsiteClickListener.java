/*
 * Website button of the spotty dialog (id 31). It builds an ACTION_VIEW intent for a fixed web
 * address and starts it from the dialog's context, so the system picks an app to open it.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class WebsiteClickListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogs;
    final Context context;
    WebsiteClickListener(DialogFactory dialogs, Context context) {
        this.dialogs = dialogs;
        this.context = context;
    }
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent().setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.places.example/spot/1010"));
        context.startActivity(intent);
    }
}
