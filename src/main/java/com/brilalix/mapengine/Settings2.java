package com.brilalix.mapengine;

/**
 * A waypoint's label: its icon key, name and description. All three start null, and setup
 * assigns none of them.
 */
public class Settings2 {
	public String iconKey;
	public String name;
	public String description;
	
	
	public Settings2() {
		setup(false);
	}
	
	private void setup(boolean canRestore) {
	}
}
