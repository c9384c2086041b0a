package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;

import java.io.File;
import java.io.RandomAccessFile;

public class MapTileLayer extends WatermarkImageLayer {
	/**
	 * Opened again by each addView call and closed by removeView once no view remains; composeTile
	 * reads tile bytes from it.
	 */
	protected RandomAccessFile dataFile;
	
	private int decodeDepth=0;
	/**
	 * Shared by all instances and created once; composeTile decodes 256x256 tiles into it for
	 * reuse and never recycles it.
	 */
	private static Bitmap blankBitmap=null;

	Object tileLock;
	/**
	 * A new 8-byte array until loadXorKey replaces it; decrypt cycles through it by index modulo
	 * 8.
	 */
	private byte[] xorKey;
	
	private Canvas canvas;
	private Paint tilePaint;
	private Rect srcRect, dstRect;
	/**
	 * Only grows: it is reallocated when a tile's data is larger than the current buffer, so one
	 * buffer serves all tile reads.
	 */
	private byte[] readBuffer;
	private Rect viewRect;
	/**
	 * Tile range used by the last drawTileGrid; the -1 values force the first draw to start a
	 * loader.
	 */
	private int lastLeft,lastRight,lastBottom,lastTop;
	/**
	 * pending is cleared by startLoader and checked in drawTileGrid. memoryLow is true only while
	 * out-of-memory recovery runs, and drawTileGrid's loops stop while it is set.
	 */
	boolean pending,memoryLow;
	private boolean missing;
	
	// tile cache
	int tileWidth,tileHeight;
	/**
	 * Ceiling division of the image size by the tile size: endX=1000 with tileWidth=256 gives
	 * (1000+255)/256=4 columns.
	 */
	int tilesAcross,tilesDown;
	int tileCount;
	int indexOffset;
	int loadCount;
	/**
	 * Row-major: the tile at column c and row r is tileIndex[tilesAcross*r+c].
	 */
	TileBounds[] tileIndex;
	// header values
	int formatVersion, mapWidth, mapHeight, extraOffset, baseDpi;
	boolean overview, alwaysLoad, dirty2, visible2;
	String copyright;
	private Rect lastRect;

	public MapTileLayer() {
		tileWidth=0;
		tileHeight=0;
		tilesAcross=0;
		tilesDown=0;
		tileCount=0;
		loadCount=0;

		decodeDepth=0;
		tileLock=new Object();
		canvas=new Canvas();
		tilePaint=new Paint();
		tilePaint.setFilterBitmap(true);
		srcRect=new Rect();
		dstRect=new Rect();
		readBuffer=null;
		xorKey=new byte[8];
		viewRect=new Rect();
		lastLeft=-1;
		lastRight=-1;
		lastBottom=-1;
		lastTop=-1;
		pending=false;
		missing=false;
		
		if(blankBitmap==null)
			blankBitmap=Bitmap.createBitmap(256,256,Bitmap.Config.RGB_565);
	}
	
	/**
	 * Succeeds only if the header parses and primaryView calibrates against the image size;
	 * baseDpi is set only then.
	 */
	public boolean open(String fileName, boolean writable) {
		available=true;
		boolean result=false;
		imagePath=fileName;
		label=FileUtils.getBaseName(imagePath);
		dateText=FileUtils.getDateString();
		setVisible(true);
		visible2=true;
		// Resetting the last range and loadCount makes the first draw after reopening start a
		// loader.
		clearState(); // clear temporary state variables
		if(readHeader(fileName)) {
			// The label may by now come from the -7 record instead of the file name; containing
			// this word forces overview even if the header flag was clear.
			if(label.contains("Übersicht"))
				overview=true;
			// get geographic anchors
	    	GeoFix fix1=new GeoFix();
	    	primaryView.anchors.add(fix1);
	    	GeoFix fix2=new GeoFix();
	    	primaryView.anchors.add(fix2);
			if(primaryView.calibrate(endX, endY)) {
				baseDpi=96;
				result=true;
			}
		}
		return result;
	}
	
	private void clearState() {
		lastLeft=-1;
		lastRight=-1;
		lastBottom=-1;
		lastTop=-1;
		pending=false;
		missing=false;
		loadCount=0;
	}

	/**
	 * The file is read through a 4096-byte window. The first int must be -2, and the loop then
	 * reads one tag record per pass. It returns false for a missing magic, a version other than 2
	 * or 3, a failed chunk check, a negative length, a bad tile count or any exception.
	 */
	public boolean readHeader(String fileName) {
		boolean exists=true;
		boolean endofHeader=false;
		// Bytes consumed so far across refills, so that offset plus ptr-start is a record's
		// absolute position in the file.
		int ptr=0;
		int bytesRead=0;
		int lastRead=0;
		int offset=0;
		formatVersion=0;
		try {
			RandomAccessFile header = new RandomAccessFile(new File(fileName), "r");
			header.seek(0);
			byte[] buf=new byte[4096];
			bytesRead=header.read(buf,0,4096);
			if (GeoPoint.readInt(buf,0)==-2) { // File has a valid header...
				lastRead=bytesRead;
				while (true) {
					// A record is parsed only while at least 1036 unread bytes remain, or once the
					// file is exhausted, so that no record is split across a refill.
					if ((ptr<bytesRead) && !endofHeader && ((lastRead==0) || (ptr+1036<=bytesRead))) {
						int start=ptr;
						// Records before the -3 tag are read as plain bytes because formatVersion
						// starts at 0. XOR is its own inverse, so the second decrypt restores
						// bytes that were not encoded.
						if(formatVersion==3) {
							decrypt(buf,ptr,8);
							int tag=GeoPoint.readInt(buf,ptr);
							// undo the decryption if it gives no valid key
							if(tag<-264||tag>-2)
								decrypt(buf,ptr,8);
						}
						int key=GeoPoint.readInt(buf,ptr);
						ptr+=4;
			    		// saveFlags writes these same flag bytes back at file offset 4, byte 0
			    		// holding selectable and byte 1 overview.
			    		if (key==-2) { // Header magic with flags
			    			int pointerData=GeoPoint.readInt(buf,ptr);
			    			ptr+=4;
			    			overview=(pointerData&0xff00)!=0;
			    			setVisible((pointerData&0x00ff)!=0);
			    		} else if (key==-3) { // format version
			    			formatVersion=GeoPoint.readInt(buf,ptr);
			    			ptr+=4;
			    			// The chunk right after the version must verify; a return of 0 ends
			    			// parsing and makes the result false.
			    			if(formatVersion==3) {
			    				loadXorKey();
			    				int len=readChunk(buf,ptr);
			    				ptr+=len;
			    				if(len==0) {
			    					endofHeader=true;
			    					exists=false;
			    				}
			    			} else if(formatVersion!=2) {
			    				endofHeader=true;
			    				exists=false;
			    			}
						} else if (key==-4) { // skipped
							ptr+=4;
						} else if (key==-5) { // image size
							endX=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							// The decrypt at the top of the loop only covered the key and the
							// first value, so the second int of each pair needs its own 4-byte
							// decrypt.
							if(formatVersion==3)
								decrypt(buf,ptr,4);
							endY=GeoPoint.readInt(buf,ptr);
							ptr+=4;
						} else if (key==-6) { // tile size
							tileWidth=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(formatVersion==3)
								decrypt(buf,ptr,4);
							tileHeight=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							tilesAcross=(endX+tileWidth-1)/tileWidth;
							tilesDown=(endY+tileHeight-1)/tileHeight;
						} else if (key==-9) { // length-prefixed block, skipped
							int s=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(s<0) {
								header.close();
								return false;
							}
							ptr+=s;
						} else if (key==-7) { // map description
							int s=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(s<0) {
								header.close();
								return false;
							}
							// The key index restarts at 0 for the whole string, not where the
							// record's first 8 bytes left off.
							if(formatVersion==3)
								decrypt(buf,ptr,s);
							int len=0;
							while(len<s) {
								if((buf[ptr+len]==0)&&(buf[ptr+len+1]==0))
									break;
								if(buf[ptr+len]==0x0d)
									buf[ptr+len]=0x20;
								len+=2;
							}
							label=new String(buf,ptr,len,"UTF-16LE");
							ptr+=s;
						} else if (key==-16) { // copyright info
							int s=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(s<0) {
								header.close();
								return false;
							}
							if(formatVersion==3)
								decrypt(buf,ptr,s);
							int len=0;
							while(len<s) {
								if((buf[ptr+len]==0)&&(buf[ptr+len+1]==0))
									break;
								if(buf[ptr+len]==0x0d)
									buf[ptr+len]=0x20;
								len+=2;
							}
							copyright=new String(buf,ptr,len,"UTF-16LE");
							ptr+=s;
						} else if (key==-10) { // map size
							mapWidth=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(formatVersion==3)
								decrypt(buf,ptr,4);
							mapHeight=GeoPoint.readInt(buf,ptr);
							ptr+=4;
						} else if (key==-13) { // dirty
							dirty2=GeoPoint.readInt(buf,ptr)!=0;
							ptr+=4;
						} else if (key==-15) { // skipped
							ptr+=4;
						} else if (key==-12) { // end of header
							indexOffset=offset;
							endofHeader=true;
						} else if (key==-14) { // tile index
							tileCount=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if(tileCount<=0||tileCount>header.length()/12) {
								tileCount=0;
								header.close();
								return false;
							}
							tileIndex=new TileBounds[tileCount];
							int tileno=0;
							do {
								if(formatVersion==3)
									decrypt(buf,ptr, 12);
								tileIndex[tileno]=new TileBounds();
								tileIndex[tileno].width=GeoPoint.readInt(buf,ptr)>>16;
								ptr+=4;
								tileIndex[tileno].height=GeoPoint.readInt(buf,ptr)>>16;
								ptr+=4;
								tileIndex[tileno].dataSize=GeoPoint.readInt(buf,ptr);
								ptr+=4;
								if(tileno==0)
									tileIndex[tileno].fileOffset=ptr-start+offset+tileCount*12+16-66-12;
								else
									tileIndex[tileno].fileOffset=tileIndex[tileno-1].fileOffset+tileIndex[tileno-1].dataSize+16;
								tileno++;
								// The index can be longer than the window, so the unread tail is
								// shifted to the front and the rest refilled whenever fewer than
								// 12 bytes remain.
								if(ptr+12>bytesRead) {
									if((ptr!=0)&&(ptr<bytesRead))
										for(int i=ptr;i<bytesRead;i++)
											buf[i-ptr]=buf[i];
									int remaining;
									if(ptr<bytesRead)
										remaining=bytesRead-ptr;
									else
										remaining=0;
									ptr=0;
									lastRead=header.read(buf,remaining,4096-remaining);
									bytesRead=remaining+lastRead;
									if(lastRead!=0)
										ptr=0;
								}
							} while(tileno<tileCount);
							// Parsing stops after the index, so no tag after it is read.
							endofHeader=true;
						} else if (key==-258) { // geographic reference point
							GeoFix newFix = new GeoFix();
							newFix.screenX=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							newFix.screenY=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							newFix.geoX=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							newFix.geoY=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							primaryView.fixes.add(newFix);
						} else if (key==-259) { // map projection type
							int projectionMethod=GeoPoint.readInt(buf,ptr);
							ptr+=4;
							if (projectionMethod==2) {
								ptr+=4;
								int latitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int longitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
				    			primaryView=new LambertAzimuthalEqualAreaProjection(latitude, longitude);
							}
							if (projectionMethod==3) {
								ptr+=4;
								int baseLatitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int firstParallel = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int secondParallel = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int mirror = GeoPoint.readInt(buf,ptr);
								ptr+=4;
				    			primaryView=new LambertConformalConicProjection(baseLatitude, firstParallel, secondParallel, mirror);
							}
							if (projectionMethod==4) {
								ptr+=4;
								int latitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int longitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
				    			primaryView=new MercatorProjection(latitude, longitude,false);
							}
							if (projectionMethod==7) {
								ptr+=4;
								int latitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int longitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
				    			primaryView=new MercatorProjection(latitude, longitude,true);
							}
							if (projectionMethod==5) {
								ptr+=4;
								int latitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
								int longitude = GeoPoint.readInt(buf,ptr);
								ptr+=4;
				    			primaryView=new TransverseMercatorProjection(latitude, longitude);
							}
							if (projectionMethod==6) {
					    		copyright="This is map is generated from www.openstreetmap.org\r\nSee wiki.openstreetmap.org/wiki/OpenStreetMap_License\r\n";
								ptr+=4;
								double latitude = GeoPoint.readDouble(buf,ptr);
								ptr+=8;
								double longitude = GeoPoint.readDouble(buf,ptr);
								ptr+=8;
				    			primaryView=new OsmProjection(latitude, longitude);
							}
						} else if (key==-260) { // skipped
							ptr+=4;
						} else if (key==-261) { // skipped
							ptr+=4;
						} else if (key==-262) { // Extra data pointer
			    			extraOffset=GeoPoint.readInt(buf,ptr);
			    			ptr+=4;
						}
						// Advances the absolute position by this record's length, which stays
						// correct because refills move unread bytes to the window start.
						offset+=ptr-start;
						continue;
					}
					// Reached when fewer than 1036 unread bytes remain: the tail is moved to the
					// front and the window refilled after it.
					if(!endofHeader) {
						// move the unread rest to the front and refill the buffer
						if((ptr!=0)&&(ptr<bytesRead)) {
							for(int i=ptr;i<bytesRead;i++)
								buf[i-ptr]=buf[i];
						}
						int remaining;
						if(ptr<bytesRead)
							remaining=bytesRead-ptr;
						else
							remaining=0;
						ptr=0;
						lastRead=header.read(buf,remaining,4096-remaining);
						bytesRead=remaining+lastRead;
						if(lastRead!=0)
							ptr=0;
					}
					// Parsing ends when the header end was seen or the file is exhausted. A single
					// fix gets a second one at screen position (endX, 0) so that two points exist.
					if((lastRead==0&&ptr>=bytesRead)||endofHeader) {
						if (primaryView.fixes.size()==1) {
			    			GeoFix newFix = new GeoFix();
							newFix.screenX=endX;
							newFix.screenY=0;
							primaryView.fixes.add(newFix);
						}
						header.close();
						return exists;
					}
				}
			}
			// The first int was not -2, so the file is rejected.
			header.close();
			exists=false;
		} catch (Exception ex) {
			exists=false;
		}
		return exists;
	}	

	/**
	 * XORs len bytes in place, with key index i%8 restarting at each call: decrypt(buf,10,3) XORs
	 * buf[10..12] with xorKey[0..2]. Calling it again on the same range undoes it.
	 */
	private void decrypt(byte[] data,int offset,int len) {
		for(int i=0;i<len;i++)
			data[offset+i]^=xorKey[i%8]; 
	}

    /**
     * Decrypts the tag and length, then expects tag -9 with a length that includes a 4-byte CRC
     * trailer. The CRC32 is taken over the clen-4 encoded payload bytes before they are decrypted,
     * then compared with the decrypted trailer. clen=20 checks 16 payload bytes against the int at
     * ptr+16 and returns 28 consumed bytes; any failure returns 0.
     */
    private int readChunk(byte[] buf,int base) {
    	int ptr=base;
    	decrypt(buf,ptr,8);
    	int key=GeoPoint.readInt(buf,ptr);
    	int clen;
    	if(key==-9) {
			ptr+=4;
			// read chunk length
			clen=GeoPoint.readInt(buf,ptr);
			ptr+=4;
			// Rejects lengths too short for the trailer or running past the buffer, before any CRC
			// or decrypt touches those bytes.
			if(clen<4||clen>buf.length-ptr)
				return 0;
			// calculate checksum over the still encrypted contents
			int crcval=Crc32.checksum(buf,ptr,clen-4);
			decrypt(buf,ptr,clen-4);
			// The trailer is decrypted as its own range, so its key index starts again at 0.
			decrypt(buf,ptr+clen-4,4);
			if(crcval==GeoPoint.readInt(buf,ptr+clen-4))
				return clen+8;
    	}
    	return 0;
    }

	@Override
	public void setVisibility(boolean visible, boolean selectable, boolean updateFile) {
		if (selectable) {
			this.selectable=visible;
			if(updateFile)
				saveFlags();
		}
		this.visible=visible;
	}

	/**
	 * Overwrites the 4 flag bytes after the -2 magic at offset 4, the same bytes readHeader masks
	 * with 0x00ff and 0xff00; any I/O failure is ignored.
	 */
	private void saveFlags() {
		try {
			RandomAccessFile header=new RandomAccessFile(new File(imagePath),"rw");
			if(header!=null) {
				header.seek(4);
				byte[] data=new byte[4];
				data[0]=(byte) (isSelectable()?1:0);
				data[1]=(byte) (overview?1:0);
				data[3]=0;
				data[2]=0;
				header.write(data);
				header.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void addView(MapController view) {
		try {
			if(dataFile!=null)
				dataFile.close();
			dataFile=new RandomAccessFile(new File(imagePath), "r");
		} catch (Exception ex) {
		}
		if (containsView(view))
			return;
		for(int i=0;i<2;i++) {
			if (views[i]==view) break;
			if (views[i]==null) {
				views[i]=view;
				break;
			}
		}
	}

	@Override
	public boolean removeView(MapController view) {
		view.drawState.tileCache.clear();
		for(int i=0;i<2;i++)
			if (views[i]==view) {
				views[i]=null;
				break;
			}
		boolean removed=!hasViews();
		if (removed) {
			try {
				dataFile.close();
			} catch (Exception ex) {
			}
			reset();
		}
		return removed;
	} 
	
	@Override
	public void reset() {
	}
	
	@Override
	public void draw(MapController view, Rect clipRect) {
		Rect r1=clipRect;
    	if (view.drawState.tileCache==null)
    		view.drawState.tileCache=new BitmapCache(view,true);
    	else if (view.drawState.tileCache.enabled) { // check cache sanity
    		view.drawState.tileCache.setCapacity(view.width,view.height,true);
    		view.drawState.tileCache.trimToCapacity();
    		view.drawState.tileCache.enabled=false;
    	}
    	drawBorderAndLabel(view);
		if(isActiveNow() && isVisible() && available) {
    		// Nothing is drawn when getItemIndex returns Integer.MIN_VALUE for the current zoom.
    		if(getItemIndex(view, view.viewState.zoomLevel)!=Integer.MIN_VALUE) {
				Rect r2=toScreenRect(view,r1);

				if (hasViews() && (r2.left<endX) && (r2.right>=0) &&
					(r2.bottom<endY) && (r2.top>=0)) {
					if(r2.left<0) r2.left=0;
					if(r2.right>endX) r2.right=endX;
					if(r2.bottom<0) r2.bottom=0;
					if(r2.top>endY) r2.top=endY;
					drawTileGrid(view, r2);
	    		}
    			drawBorderAndLabel(view);
    		}
    	}
	}

	/**
	 * With a null bitmap, the next decode only fills outWidth and outHeight; with a bitmap, it
	 * decodes fully into that bitmap. The catch covers platform versions that lack the mutable and
	 * reuse fields.
	 */
	private void configureDecode(BitmapFactory.Options options, Bitmap inBitmap) {
		options.inJustDecodeBounds=inBitmap==null;
		options.inSampleSize=inBitmap==null?0:1;
		try {
			options.inMutable=true;
			options.outMimeType=null;
			options.inBitmap=inBitmap;
		} catch(NoSuchFieldError e) {}
	}

	/**
	 * For size>1, the composite is the sum of the top row's widths, each capped at 256, divided by
	 * size, by the left column's summed heights divided by size. Widths 256 and 100 at size 2 give
	 * wt=178. A cached bitmap of exactly that size is redrawn into; otherwise a new one is tried
	 * at most twice, with unused cache entries evicted between tries.
	 */
	final void composeTile(MapController view, StringBuilder key, int leftTile, int topTile, int size) {
    	try {
			decodeDepth++;
    		int sectionHeight=0;
			// Copied so that the cache key stays fixed if the caller later edits its builder.
			StringBuilder key2=new StringBuilder(key.toString());
    		BitmapFactory.Options options=new BitmapFactory.Options();
    		BitmapDrawable existingTile=(BitmapDrawable) view.drawState.tileCache.lookup(key2);
			int w=0,h=0,wt=0,ht=0;
    		if (existingTile!=null) {
				w=existingTile.getBitmap().getWidth();
				h=existingTile.getBitmap().getHeight();
			}
    		Bitmap targetBitmap=null;
    		if (size!=1) {
				int wt2=0;
				for(int i=leftTile;(i<leftTile+size)&&(i<tilesAcross);i++)
					wt2+=tileIndex[tilesAcross*topTile+i].width>256?256:tileIndex[tilesAcross*topTile+i].width;
				for(int i=topTile;(i<topTile+size)&&(i<tilesDown);i++)
					sectionHeight+=tileIndex[tilesAcross*i+leftTile].height;
				wt=wt2/size;
				ht=sectionHeight/size;
    			if((w!=0)&&(h!=0)&&(wt==w)&&(ht==h)) {
    				targetBitmap=existingTile.getBitmap();
    				canvas.setBitmap(targetBitmap);
    			} else {
    				int retries=2;
    				do {
    					retries--;
	    				try  {
		    				targetBitmap=Bitmap.createBitmap(wt,ht,Bitmap.Config.RGB_565);
		    				targetBitmap.setDensity(AppState.densityDpi);
		    				canvas.setBitmap(targetBitmap);
		    				retries=0;
	    				} catch(OutOfMemoryError e) {
	    					memoryLow=true;
	    					view.drawState.tileCache.evictUnused();
	    					System.gc();
	    					memoryLow=false;
	    				}
    				} while(retries>0);
    			}
    		}    		
    		for(int i2=topTile;(i2<topTile+size)&&(i2<tilesDown);i2++)
    			for(int j2=leftTile;(j2<leftTile+size)&&(j2<tilesAcross);j2++) {
    				int jpegSize=tileIndex[tilesAcross*i2+j2].dataSize;
    				int pos=tileIndex[tilesAcross*i2+j2].fileOffset;
    				// Tiles marked -1 or whose data would run past the end of the file are skipped
    				// and leave that area of the composite undrawn.
    				if (pos!=-1&&tileInFile(pos,jpegSize)) {
    					if ((readBuffer==null)||(jpegSize>readBuffer.length))
    						readBuffer=new byte[jpegSize];
    					try {
	    					if (dataFile.getFilePointer()!=pos+66)
	    						dataFile.seek(pos+66);
	    					dataFile.read(readBuffer,0, jpegSize);
    						// This bounds-only pass gives the dimensions used to decide whether an
    						// existing bitmap can be reused.
    						configureDecode(options,null);
	    					BitmapFactory.decodeByteArray(readBuffer,0,readBuffer.length,options);
	    					if(size==1) {
								int retries=2;
	    						// Decodes into the cached bitmap when the dimensions match; w and
	    						// h are 0 when nothing was cached.
	    						if(w==options.outWidth&&h==options.outHeight) {
		    						configureDecode(options,existingTile.getBitmap());
		    						targetBitmap=BitmapFactory.decodeByteArray(readBuffer,0,readBuffer.length,options);
	    						} else {
	    							do {
	    								retries--;
			    						try {
				    						targetBitmap=BitmapFactory.decodeByteArray(readBuffer,0,readBuffer.length);
				    						retries=0;
			    						} catch(OutOfMemoryError e) {
			    							memoryLow=true;
			    							view.drawState.tileCache.evictUnused();
			    							System.gc();
			    							memoryLow=false;
			    						}
	    							} while(retries>0);
		    						options.inJustDecodeBounds=false;
	    						}
	    					} else { // size != 1
								int retries=2;
								Bitmap sourceBitmap;
	    						if(blankBitmap.getWidth()==options.outWidth&&blankBitmap.getHeight()==options.outHeight) {
		    						configureDecode(options,blankBitmap);
		    						sourceBitmap=BitmapFactory.decodeByteArray(readBuffer,0,readBuffer.length,options);
	    						} else {
									sourceBitmap=null;
	    							do {
	    								retries--;
										try {
											sourceBitmap=BitmapFactory.decodeByteArray(readBuffer,0,readBuffer.length);
											retries=0;
										} catch(OutOfMemoryError e) {
											memoryLow=true;
											view.drawState.tileCache.evictUnused();
											System.gc();
											memoryLow=false;
										}
	    							} while(retries>0);
	    						}
								Rect tileSrc=new Rect();
								tileSrc.left=0;
								tileSrc.top=0;
								tileSrc.right=tileIndex[tilesAcross*i2+j2].width;
								if(tileSrc.right>256)
									tileSrc.right=256;
								tileSrc.bottom=tileIndex[tilesAcross*i2+j2].height;
								Rect tileDst=new Rect();
								// Rows are placed upward from the bitmap's bottom edge. At size 2
								// with tileHeight=256 and ht=256, row topTile fills y 128..256 and
								// the next row fills 0..128.
								tileDst.left=(j2-leftTile)*tileWidth/size;
								tileDst.right=tileDst.left+tileSrc.right/size;
								tileDst.bottom=ht-(i2-topTile)*tileHeight/size;
								tileDst.top=tileDst.bottom-tileSrc.bottom/size;
								tilePaint.setFilterBitmap(true);
								if(sourceBitmap!=null)
									canvas.drawBitmap(sourceBitmap,tileSrc,tileDst,tilePaint);
		    					// The shared blank bitmap must survive for later tiles, so only
		    					// freshly decoded bitmaps are recycled.
		    					if(sourceBitmap!=blankBitmap)
		    						sourceBitmap.recycle();
	    					}
	    				} catch(Exception ex) {
	    				}
	    			}
    			}
    		decodeDepth--;
    		BitmapDrawable bd=new BitmapDrawable(targetBitmap);
    		bd.setTargetDensity(AppState.densityDpi);
    		view.drawState.tileCache.put(key2, bd);
			// Detaches the shared canvas so it no longer draws into the bitmap now held by the
			// cache.
			if(canvas!=null)
				canvas.setBitmap(null);
    	} catch(Exception ex) {
    	}
	}
	
	private boolean tileInFile(int pos, int size) {
		try {
			// The long cast keeps pos+66+size from overflowing int for large offsets.
			return pos>=0&&size>=0&&(long) pos+66+size<=dataFile.length();
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Each call starts a new thread. Note that the task takes the range as size, minY, maxY, minX,
	 * maxX.
	 */
	private void startLoader(MapController view, int minX, int minY, int maxX, int maxY, int size) {
		try {
			pending=false;
			missing=false;
			Thread thread=new Thread(new TileLoadTask(this,size,minY,maxY,minX,maxX,view));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Tile ranges come from the clipped image rect, with maxX and maxY widened by one. A zoom of
	 * at least 4x or 2x baseScale gives blocks of 4 or 2 tiles. minX=5 at size 4 rounds down to 4,
	 * so every block starts on a multiple of size and matches the cache keys.
	 */
	private void drawTileGrid(MapController view, Rect r1) {
		viewRect.set(r1);
		Rect r1b;
		int minX,maxX,minY,maxY;
		final StringBuilder key=new StringBuilder(72);
		if ((viewRect.left>=endX)||(viewRect.right<0)||
			(viewRect.bottom>=endY)||(viewRect.top<0))
			return; // check for panned-out situation
		else {
			int size;
			maxX=viewRect.right/tileWidth+1;
			minX=viewRect.left/tileWidth;
			minY=viewRect.bottom/tileHeight;
			maxY=viewRect.top/tileHeight+1;
			if(view.viewState.zoomLevel>=4*baseScale)
				size=4;
			else if(view.viewState.zoomLevel>=2*baseScale)
				size=2;
			else
				size=1;
			minX=(minX/size)*size;
			minY=(minY/size)*size;
			// Expands viewRect to whole tiles and clips it to the image before mapping it back to
			// view coordinates.
			viewRect.bottom=tileHeight*minY;
			viewRect.top=tileHeight*(maxY);
			viewRect.left=tileWidth*minX;
			viewRect.right=tileWidth*maxX;
			if(viewRect.right>endX)
				viewRect.right=endX;
			if(viewRect.top>endY) {
				int t=viewRect.top-endY;
				viewRect.top=endY;
			}
			
			view.drawState.tileCache.resetUsed();

			lastRect=viewRect;
			r1b=toMapRect(view,viewRect);

			// A loader runs only on a range change, a dirty view, a missing tile or autoRefresh,
			// and only for the active layer unless alwaysLoad is set.
			if ((lastLeft!=minX)||(lastRight!=maxX)||(lastBottom!=minY)||
					(lastTop!=maxY)||view.drawState.dirty||missing||autoRefresh) {
				lastLeft=minX;
				lastRight=maxX;
				lastBottom=minY;
				lastTop=maxY;
				view.drawState.dirty=false;
	    			
				if(view.getActiveLayer()==this||alwaysLoad)
					startLoader(view,minX,minY,maxX,maxY,size);
			}
			float scaleX=0,scaleY=0;
			int dstHeight=0,dstWidth=0;
			try {
				int prevEndY=0,prevEndX=0;
    			// The inner loops start at i and j and step by size below i+size, so each runs
    			// once, with i3=i and j3=j.
    			for(int i=minY;(i<=maxY)&&(i<tilesDown);i+=size) {
	    			for(int j=minX;(j<=maxX)&&(j<tilesAcross);j+=size) {
						if(memoryLow)
							break;
	    				for(int i3=i;(i3<i+size)&&(i3<=maxY)&&(i3<tilesDown);i3+=size) {
	    	    			for(int j3=j;(j3<j+size)&&(j3<=maxX)&&(j3<tilesAcross);j3+=size) {
								if(memoryLow)
									break;
	    	    				// The key has the form s<size>_<column>_<row>, for example s2_4_6.
	    	    				key.setLength(0);
	    	    				key.append("s");
	    	    				key.append(size);
	    	    				key.append("_");
	    	    				key.append(j3);
	    	    				key.append("_");
	    	    				key.append(i3);
		    	    			final BitmapDrawable tile;
	    				    	// hitTest receives the column first, so column 3, row 4 shows the
	    				    	// watermark instead of the tile.
	    				    	if(AppState.overrideFullscreen&&hitTest(j, i))
	    				    		tile=watermarkDrawable;
	    				    	else {
			    	    			if (!view.drawState.tileCache.contains(key)) {
			    	    			}
			    	    			tile=(BitmapDrawable) view.drawState.tileCache.peek(key);
	    				    	}

								// The scale and size are recomputed only when a tile's dimensions
								// differ from the previous tile's. A width of 256 at baseScale 1
								// and zoom 2 gives dstWidth 128.
								if(size==1) {
	    			    			if(((tileIndex[tilesAcross*i3+j3].width!=prevEndX)||(tileIndex[tilesAcross*i3+j3].height!=prevEndY)))
	    			    			{
	    		    					srcRect.left=0;
	    		    					srcRect.top=0;
	    		    					srcRect.right=tileIndex[tilesAcross*i3+j3].width;
	    		    					if(srcRect.right>256)
	    		    						srcRect.right=256;
	    		    					srcRect.bottom=tileIndex[tilesAcross*i3+j3].height;
	    		    					double ex=tileIndex[tilesAcross*i3+j3].width;
	    		    					if(ex>256)
	    		    						ex=256;
	    				    			dstWidth=(int) (0.5+ex*baseScale/view.viewState.zoomLevel);
	    				    			dstHeight=(int) (0.5+(double) tileIndex[tilesAcross*i3+j3].height*baseScale/view.viewState.zoomLevel);
	    				    			scaleX=(float) ((double) tileWidth*baseScale/view.viewState.zoomLevel);
	    				    			scaleY=(float) ((double) tileHeight*baseScale/view.viewState.zoomLevel);
	    		    					prevEndX=tileIndex[tilesAcross*i3+j3].width;
	    		    					prevEndY=tileIndex[tilesAcross*i3+j3].height;
	    			    			}
			    	    			dstRect.left=r1b.left+(int) (scaleX*(j3-minX));
			    	    			dstRect.right=dstRect.left+dstWidth;
			    	    			dstRect.bottom=r1b.bottom-(int) (scaleY*(i3-minY));
			    	    			dstRect.top=dstRect.bottom-dstHeight;
		    						if(tile!=null) {
										tile.setBounds(dstRect);
										tile.draw(view.canvas);
		    	    	    		} else if(pending)
		    	    	    			missing=true;
								} else { // size!=1
									srcRect.left=0;
									srcRect.top=0;
									srcRect.right=tileWidth;
									srcRect.bottom=tileHeight;
			    					if(tile!=null) {
			    						srcRect.right=tile.getMinimumWidth();
			    						srcRect.bottom=tile.getMinimumHeight();
			    					}
			    					dstWidth=(int) ((double) (srcRect.right*size)*baseScale/view.viewState.zoomLevel+0.5);
			    					dstHeight=(int) ((double) (srcRect.bottom*size)*baseScale/view.viewState.zoomLevel+0.5);
			    					scaleX=(float) ((double) tileWidth*baseScale/view.viewState.zoomLevel);
			    					scaleY=(float) ((double) tileHeight*baseScale/view.viewState.zoomLevel);
			    					prevEndX=tileWidth;
			    					prevEndY=tileHeight;
			    	    			dstRect.left=r1b.left+(int) (scaleX*(j-minX));
			    	    			dstRect.right=dstRect.left+dstWidth;
			    	    			dstRect.bottom=r1b.bottom-(int) (scaleY*(i-minY));
			    	    			dstRect.top=dstRect.bottom-dstHeight;
									
									if(tile!=null) {
										tile.setBounds(dstRect);
										tile.draw(view.canvas);
	    	    	    	    		} else if(pending)
	    	    	    	    			missing=true;
								}
			    			}
		    		}
	    		}
	    	}
	    	}
	    	catch (OutOfMemoryError e) {
				memoryLow=true;
				view.drawState.tileCache.evictUnused();
				System.gc();
				memoryLow=false;
				Log.i("GMM",String.format("D1 %s",e.getMessage()));
			}
		}
	}

	@Override
	protected boolean hitTest(int i, int j) {
		// The pattern repeats every 3 columns and 6 rows, with one hit per column in each 6 rows:
		// column%3 of 0, 1 and 2 hit row%6 of 4, 2 and 0.
		return (i%3==0&&j%6==4)||(i%3==1&&j%6==2)||(i%3==2&&j%6==0);
	}

	/**
	 * Builds the key from the device id with every odd-indexed byte bit-inverted; the loop expects
	 * at least 8 bytes.
	 */
	public void loadXorKey() {
		xorKey=FileUtils.readDeviceId(AppState.currentActivity);
		for(int i=1;i<8;i+=2)
			xorKey[i]=(byte) (~xorKey[i]);
	}

}
