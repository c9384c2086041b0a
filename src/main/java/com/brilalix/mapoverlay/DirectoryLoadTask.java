/*
 * Scans one icon directory into a given map on a background thread by calling the renderer's scan
 * method; any exception it throws is caught and dropped.
 */
package com.brilalix.mapoverlay;

import java.util.TreeMap;

class DirectoryLoadTask implements Runnable 
{
	final MarkerRenderer owner;
	final String path;
	final TreeMap target;
	
	DirectoryLoadTask(MarkerRenderer owner, String path, TreeMap target)
	{
		this.owner = owner;
		this.path = path;
		this.target= target;
	}
	@Override
	public void run() 
	{
		try
		{
    		owner.scanIconDirectory(this.path, this.target);
		}
		catch (Exception e)
		{
		}
	}
}
