package com.brilalix.mapengine;

/**
 * All three fields start null, and setup assigns none of them.
 */
public class Settings2 {
	public String label;
	public String summary;
	public String detail;
	
	
	public Settings2() {
		setup(false);
	}
	
	private void setup(boolean canRestore) {
	}
}
