package com.brilalix.mapoverlay;

public class ImportThread extends Thread {
	final GpxImporter owner;

	public ImportThread(GpxImporter importer) {
		super();
		this.owner = importer;
	}
	
	/**
	 * Runs the whole parse off the UI thread with the owner's handler and importMode.
	 */
	public void run() {
		owner.parseAndClose(owner.handler, owner.importMode);
	}

	private boolean signalled = false;

	/**
	 * The flag keeps a signal() that comes before this wait starts, so the wait then returns at once.
	 */
	public void awaitSignal () {
		synchronized (this) {
			try {while (!signalled) wait();} catch(Exception e) {}
			signalled = false;
		}
	}
	public void signal () {
		synchronized (this) {
			signalled = true;
			try {notifyAll();} catch(Exception e) {}
		}
	}
}
