/*
 * Walks the given range in strides of step and composes each tile whose key the controller's tile
 * cache lacks. The pass stops early once the owner reports memoryLow, and it ends by setting
 * owner.pending.
 */
package com.brilalix.mapengine;

import com.brilalix.app.AppState;

/**
 * Composes missing tiles of one level for the given row and column range, holding the layer's
 * tileLock for the whole pass.
 */
class TileLoadTask implements Runnable 
{
	final MapTileLayer owner;
	final int step,startRow,endRow,startCol,endCol;
	final MapController tile;
	
	TileLoadTask(MapTileLayer owner,int step,int startRow,int endRow,int startCol,int endCol,MapController tile)
	{
		this.owner = owner;
		this.step = step;
		this.startRow = startRow;
		this.endRow = endRow;
		this.startCol = startCol;
		this.endCol = endCol;
		this.tile = tile;
	}
	
	@Override
	public void run()
	{ 
		synchronized (owner.tileLock) 
		{
			StringBuilder key = new StringBuilder(72);
			
			int level = this.step;
			try 
			{
				for (int row = this.startRow; row <= this.endRow;row += level)
				{
					if (row >= owner.tilesDown) break;
					if (owner.memoryLow) break;

					for (int col = this.startCol; col <= this.endCol; col += level)
					{
						if (col >= owner.tilesAcross) break;
						if (owner.memoryLow) break;

						for (int row2 = row; row2 < row+this.step; row2 += level)
						{
							if (row2 > this.endRow) break;
							if (row2 >= owner.tilesDown) break;
							if (owner.memoryLow) break;

							for (int col2 = col; col2 < col+this.step; col2 += level)
							{
								if (col2 > this.endCol) break;
								if (col2 >= owner.tilesAcross) break;
								if (owner.memoryLow) break;

								// Keys have the form s<level>_<col>_<row>: level 2, column 6, row
								// 4 gives "s2_6_4".
								key.setLength(0);
								
								key.append("s");
								key.append(level);
								key.append("_");
								key.append(col2);
								key.append("_");
								key.append(row2);
								
								// With overrideFullscreen set, tiles whose block position col,row
								// passes owner.hitTest are skipped.
								if (AppState.overrideFullscreen&&owner.hitTest(col,row)) continue;

								if (!tile.drawState.tileCache.contains(key))
								{		
									// A null entry is stored first, so the key counts as present
									// while composeTile builds the tile.
									tile.drawState.tileCache.putEntry(key,null,false);
									
									owner.composeTile(tile,key,col2,row2,level);
									tile.setLayoutFlags(false, true);
								}
							}
						}
					}
				}
			}		
			catch (Exception e) {}

			// Runs once the loops finish, break or throw, still under tileLock.
			owner.pending = true;
		}
	}
}
