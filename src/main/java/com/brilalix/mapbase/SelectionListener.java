/*
 * Callbacks reporting one selected provider, a cleared selection or a changed provider set.
 */
package com.brilalix.mapbase;

import java.util.Set;

public interface SelectionListener {

	public void onSelected(String provider);
	public void onCleared();
	public void onSelectionChanged(Set providers);
	
}
