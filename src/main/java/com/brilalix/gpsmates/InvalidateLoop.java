/*
 * Requests a redraw of the view every 250 ms by reposting itself on GeoCacheView's static handler.
 */
package com.brilalix.gpsmates;

class InvalidateLoop implements Runnable
{
    final GeoCacheView v;
    InvalidateLoop(final GeoCacheView view) {this.v = view;}
    @Override
    public void run()
    {
        v.postInvalidate();
        GeoCacheView.handler.postDelayed(this, 250L);
    }
}
