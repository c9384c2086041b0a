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

	/**
	 * No flag is kept, so a signal() that comes before this wait starts is lost.
	 */
	public void awaitSignal () {
		synchronized (this) {
			try {wait();} catch(Exception e) {}
		}
	}
	public void signal () {
		synchronized (this) {
			try {notifyAll();} catch(Exception e) {}
		}
	}
}
