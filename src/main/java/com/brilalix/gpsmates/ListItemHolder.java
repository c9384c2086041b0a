/*
 * Holds a row's label view so list adapters can skip repeated findViewById calls.
 */
package com.brilalix.gpsmates;

import android.widget.TextView;

class ListItemHolder {
    TextView label;
}
