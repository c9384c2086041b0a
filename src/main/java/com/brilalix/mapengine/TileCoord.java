/*
 * A tile's column and row, plus the MapCatalog it belongs to.
 */
package com.brilalix.mapengine;

public class TileCoord
{
	final MapCatalog owner;

	public int column;
	public int row;		
	
	TileCoord(MapCatalog owner,int column,int row)
	{
		this.owner = owner;
		this.column = column; this.row = row;
	}
}
