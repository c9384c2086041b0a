/*
 * Pairs a name with a Vector of items; both fields are public.
 */
package com.brilalix.mapengine;

import java.util.Vector;

public class NamedList {
	public Vector items;
	public String name;

	public NamedList(String n) {
		items = new Vector();
		name = n;
	}
}
