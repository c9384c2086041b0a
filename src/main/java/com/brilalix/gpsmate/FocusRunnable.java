/*
 * When posted, tells the fragment's list view that it can now take focus.
 */
package com.brilalix.gpsmate;

class FocusRunnable implements Runnable
{
private final ExpandableListFragment fragment;
FocusRunnable(ExpandableListFragment fragment)
{
	this.fragment = fragment;
}
@Override
public void run()
{
	fragment.listView.focusableViewAvailable(this.fragment.listView);			
}
}
