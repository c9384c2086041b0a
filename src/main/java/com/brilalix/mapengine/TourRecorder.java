/*
 * Records a track into a file of 4-byte codes, each followed by its data, and keeps the owning
 * TrackOverlay's file handle, header and bounds in step. Every constructor goes through open,
 * which resets state, decides whether an existing .TUR file is appended to or a new one created,
 * and then starts recording through createTourFile. addPoint packs each point into a 9-int record
 * in an int buffer, flushes it to the file and starts a new -6 tile block whenever a point leaves
 * the current tile square; markers, end records and headers go straight to the file. I/O
 * exceptions are caught and dropped throughout, so write failures are not reported to callers.
 */
package com.brilalix.mapengine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.MapState;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Records GPS tracks (tours) to TUR files.
 * 
 * The file is a sequence of numerical codes followed by their data.
 * The codes written by this class are:
 * 
 * -1 - end of tour (tour id, duration, time)
 * -2 - time mark
 * -3 - start of track (time)
 * -4 - orientation at start of track
 * -5 - followed by the value 9
 * -6 - tile (lon/lat limits and length, track data follows header)
 * -7 - file heading and bounds
 * -8 - mode
 * -1073737729 - marker (x, y, style, 32 byte label)
 */

public class TourRecorder {

	/**
	 * Set by markStarted and cleared by stopRecording; only startRecording and isRecording read
	 * it.
	 */
	private boolean recording;
	/**
	 * True when an existing .TUR file is reopened without create: its header is then read instead
	 * of written, and createTourFile appends to the file and closes it again.
	 */
	private boolean fileExists;
	/**
	 * Path without its extension; createTourFile appends ".TUR" to it to get the file actually
	 * written.
	 */
	private String basePath;
	/**
	 * Square of the current tile block; it is all zero at first, so the first point with a nonzero
	 * coordinate opens a block.
	 */
	private PixelBounds tileBounds;
	/**
	 * File offset of the current -6 block header, whose length slot sits at blockStart + 20; 0
	 * means no block has been opened yet, so nothing is patched.
	 */
	private int blockStart;
	private int tourId;
	/**
	 * Holds buffered point records of 9 ints each; it is sized from bufferSize in bytes, so 4096
	 * bytes give 1024 ints.
	 */
	private int[] buffer;
	private int bufferCount;
	private int bufferSize;
	/**
	 * Count of points taken by addPoint, paused ones included; it is also ORed into each record's
	 * flags and checked against maxPoints.
	 */
	public int  pointCount;
	/**
	 * Taken from AppState.maxTourPoints in open; the cap only applies while
	 * AppState.overrideFullscreen is set.
	 */
	public int  maxPoints = 0;
	private int startTime;
	/**
	 * Static, so it is shared by all recorders and reset by each open. It counts markers, and once
	 * it reaches 5 with overrideFullscreen set, markers and paused points are refused.
	 */
	private static int writeCount;
	/**
	 * Static Clock.now() time of the last -2 mark written by any recorder; starting at 0 makes the
	 * first unpaused point of the process write a mark.
	 */
	private static int lastWriteTime = 0;
	private boolean timestampEnabled;
	/**
	 * Set true by open; when true, syncFile forces written data to the storage device.
	 */
	private boolean syncOnWrite;
	private TrackOverlay tour;
		
	public void setSyncOnWrite(boolean flag) {
		syncOnWrite = flag;
	}
	
	/**
	 * Called after each marker, after a new file's start sequence and on every 25th point; sync
	 * failures are ignored.
	 */
	private void syncFile() {
		if (syncOnWrite) {
			try {
				tour.file.getFD().sync();
			} catch (Exception e) {
			}
		}
	}
	
	public TrackOverlay getTour() {
		return tour;
	}
	
	/**
	 * Uses type 1 and labels the tour with the file's base name.
	 */
	public TourRecorder(String path) {
		tour = new TrackOverlay();
		tour.label = FileUtils.getBaseName(path);
		open(path, -1, 1, false);
	}

	public TourRecorder(String path, int type) {
		tour = new TrackOverlay();
		tour.label = FileUtils.getBaseName(path);
		open(path, -1, type, false);
	}

	/**
	 * Leaves the label unset, so createTourFile falls back to the file name of basePath; create
	 * discards any file already at the path.
	 */
	public TourRecorder(String path, int type, int colorIndex, boolean create) {
		tour = new TrackOverlay();
		open(path, colorIndex, type, create);
	}
	
	/**
	 * Reopens the overlay's own file with type 1, adopting the given TrackOverlay instead of a new
	 * one.
	 */
	public TourRecorder(TrackOverlay tourp) {
		tour = tourp; 
		open(tour.imagePath, -1, 1, false);
	}
	
	private void open(String path, int colorIndex, int type, boolean create) {
		boolean result = true;
		// Resets the recorder state, including the static writeCount shared with other recorders,
		// before touching the file.
		blockStart = 0;
		fileExists = false;
		timestampEnabled = true;
		syncOnWrite = true;
		writeCount = 0;
		maxPoints = AppState.maxTourPoints;
		bufferSize = 4 * 1024;
		bufferCount = 0;
		buffer = new int[bufferSize >> 2];
		if (path != null) {
			path = FileUtils.sanitizeFileName(path);
			File f = new File(path);
			// With create, any old file is deleted so it is rewritten from scratch; otherwise an
			// existing file marks this as an append.
			if (create) f.delete();
			else if (f.exists()) fileExists = true;
			// endsWith is case-sensitive: any path not ending in "TUR" is treated as new even if
			// it exists, and the file written becomes basePath + ".TUR".
			if (!path.endsWith("TUR")) {
				basePath = FileUtils.stripExtension(path);
				fileExists = false;
			}
			else {
				basePath = FileUtils.stripExtension(path);
			}
		}
		else basePath = "";
		tileBounds = new PixelBounds();
		tileBounds.minX = 0;
		tileBounds.minY = 0;
		tileBounds.maxX = 0;
		tileBounds.maxY = 0;
		recording = false;
		pointCount = 0;
		tourId = 0;
		// Color order: the app default first, then any color read from the header, then colorIndex
		// if it is not -1.
		tour.setColorIndex(AppState.newTourColor);
		if (fileExists) {
			tour.imagePath = path;
			// readHeader fails when the file lacks a -7 record at offset 8; only then does type
			// set minZoom for an existing file.
			if (!readHeader(tour)) {
				tour.minZoom = (byte) type;
			}
		}
		else tour.minZoom = (byte) type;
		if (colorIndex != -1) tour.setColorIndexRefresh(colorIndex);
		// Always starts recording, which sets tour.imagePath and opens or creates the file.
		startRecording();
		// Only new tours are registered with MapCatalog; if addMap refuses the tour, the file just
		// created is deleted again.
		if (!fileExists) {
			result = MapCatalog.getInstance().addMap(tour);
		}
		if (!result) {
			File f1 = new File(tour.imagePath);
			f1.delete();
		}
	}
	
	/**
	 * Replaces tour.file with a read-write handle positioned at the end; if opening fails,
	 * tour.file keeps its previous value.
	 */
	public void openForAppend() {
		try {
			tour.file = new RandomAccessFile(new File(tour.imagePath), "rw");
			tour.file.seek(tour.file.length());
		} catch (Exception e) {}
	}
	
	/**
	 * Buffered points are written before the handle is closed; tour.file is then null, so addPoint
	 * returns false until openForAppend runs.
	 */
	public void close() {
		try {
			synchronized (tour.lock) {
				flushBuffer();
				tour.file.close();
				tour.file = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Flushes after each point.
	 */
	public boolean addPoint(int x, int y, int altitude, int time, boolean pause, int speed, GeoPoint geoPoint) {
		return addPoint(x, y, altitude, time, pause, speed, geoPoint, true);
	}
	
	/**
	 * Checks run in this order: a paused point with overrideFullscreen set and 5 or more markers,
	 * or pointCount at maxPoints with overrideFullscreen set, flushes and returns false; no open
	 * file returns false; an unpaused point at x = 0 and y = 0 returns false. Anything else is
	 * recorded and counted, and the result is true.
	 */
	public boolean addPoint(int x, int y, int altitude, int time, boolean pause, int speed, GeoPoint geoPoint, boolean flush) {
		boolean result = true;
		int[] coder;
		coder = new int[6];
		int flags;
		
		if ((pause) && (AppState.overrideFullscreen) && (writeCount >= 5)) {
			result = false;
			flushBuffer();
		}
		else if ((AppState.overrideFullscreen) && (pointCount >= maxPoints)) {
			result = false;
			flushBuffer();
		}
		else if (tour.file == null) result = false;
		else if ((x != 0) || (y != 0) || (pause)) {
			// A geoPoint's coordinates replace x and y before the tile test, so the block follows
			// the stored position.
			if (geoPoint != null) {
				x = geoPoint.longitude;
				y = geoPoint.latitude;
			}
			synchronized (tour.lock) {
				if ((x < tileBounds.minX) || (x > tileBounds.maxX) || (y < tileBounds.minY) || (y > tileBounds.maxY)) {
					// not inside tile
					if (blockStart > 0) {
						// close existing tile block
						flushBuffer();
						try {
						    // Patches the finished block: its header is 6 ints (code, four bounds,
						    // length), so the length slot is at blockStart + 20 and the stored
						    // length excludes those 24 bytes. Example: a block at offset 100
						    // holding 3 points ends at 100 + 24 + 3 * 36 = 232, so 108 is stored.
						    int i = (int) tour.file.getFilePointer();
						    tour.file.seek(blockStart + 20);
							coder[0] = i - blockStart - 24;
							tour.file.write(GeoPoint.intToBytes(coder[0]));
							// Back to the end, so the new block is appended after the old one.
							tour.file.seek(tour.file.length());
						} catch (Exception e) {}
					}
					// Tiles are 58178-unit squares aligned to multiples of 58178; integer division
					// truncates toward zero, so a negative coordinate is moved down one tile.
					// Example: x = 100000 gives minX 58178 and maxX 116355; x = -100000 gives minX
					// -116356 and maxX -58179.
					tileBounds.minX = (x / 58178) * 58178;
					if (x < 0) tileBounds.minX -= 58178;
					tileBounds.maxX = tileBounds.minX + 58178 - 1;
					tileBounds.minY = (y / 58178) * 58178;
					if (y < 0) tileBounds.minY -= 58178;
					tileBounds.maxY = tileBounds.minY + 58178 - 1;
					// Grows the tour's clip rectangle to cover the new tile; top holds the largest
					// y and bottom the smallest.
					if (tileBounds.maxX > tour.clipRect.right) tour.clipRect.right = tileBounds.maxX;
					if (tileBounds.minX < tour.clipRect.left) tour.clipRect.left = tileBounds.minX;
					if (tileBounds.maxY > tour.clipRect.top) tour.clipRect.top = tileBounds.maxY;
					if (tileBounds.minY < tour.clipRect.bottom) tour.clipRect.bottom = tileBounds.minY;
					try {
						// blockStart is taken before the header so the later length patch can find
						// it; the length is written as 0 for now.
						blockStart = (int) tour.file.getFilePointer();
						tour.file.write(GeoPoint.intToBytes(-6));
						tour.file.write(GeoPoint.intToBytes(tileBounds.minX));  //              <- lon1
						tour.file.write(GeoPoint.intToBytes(tileBounds.maxY));  //              <- lat2
						tour.file.write(GeoPoint.intToBytes(tileBounds.maxX));  //              <- lon2
						tour.file.write(GeoPoint.intToBytes(tileBounds.minY));  //              <- lat1
						tour.file.write(GeoPoint.intToBytes(0)); 			 	//             <- space for length
						// save tile extents in header
						writeBounds(tour, tour.file);
						// writeBounds moves the pointer into the header, so this seek is needed
						// before point data can follow the block header.
						tour.file.seek(tour.file.length());
					} catch (Exception e) {}
				}
				// flags ORs together the point index, bit 30 when paused, and speed.
				flags = pointCount;
				if (pause) flags |= 0x40000000;
				flags |= speed;
				// Live fixes pack the fix's satellite count into the top byte, its fix type into
				// the next byte and the low 16 bits of time into the rest, and are stamped with
				// Clock.now(); for example, 7 satellites, fix type 3 and time 0x12345 give
				// 0x07032345.
				if (geoPoint == null) {
					int style_visibility = MapState.getInstance().fix.satelliteCount & 0xFF;
					style_visibility = style_visibility << 24;
					int style_zoom = MapState.getInstance().fix.fixType & 0xFF;
					style_zoom = style_zoom << 16;
					int style_direction = 0xFFFF & time;
					this.buffer[bufferCount + 4] = style_visibility | style_zoom | style_direction;
					this.buffer[bufferCount + 8] = Clock.now();
				}
				else {
					// A stored point keeps its own altitude and timestamp, and its style word sets
					// bits 16 and 17 plus the point's low 16 flag bits under its level byte.
					x = geoPoint.longitude;
					y = geoPoint.latitude;
					altitude = geoPoint.altitude;
					int geopoint_level = geoPoint.level << 24;
					int geopoint_flags = 0x30000 | (geoPoint.flags & 0xFFFF);
					this.buffer[bufferCount + 4] = geopoint_level | geopoint_flags;
					this.buffer[bufferCount + 8] = geoPoint.timestamp; //time
				}
				// Record layout: flags, x, y, altitude, style, easting, northing, zone with the
				// band shifted 16 bits up, and time; the converter takes y first, then x.
				CoordConverter converter = new CoordConverter(y, x);
				this.buffer[bufferCount + 0] = flags;
				this.buffer[bufferCount + 1] = x;
				this.buffer[bufferCount + 2] = y;
				this.buffer[bufferCount + 3] = altitude;
				this.buffer[bufferCount + 5] = converter.getEasting();
				this.buffer[bufferCount + 6] = converter.getNorthing();
				int utmBandZone = converter.getZone() | (converter.getBand() << 16);
				this.buffer[bufferCount + 7] = utmBandZone;
				bufferCount += 9;

				// Flushes when fewer than one more 36-byte record fits in the 4096-byte buffer, or
				// when asked to.
				if ((((bufferCount << 2) >= (bufferSize - 4 * 9)) || (flush))) {
					flushBuffer();
				}
				// This flush runs on every call, so each point record reaches the file before any
				// -2 or -4 record written below, and the buffer is empty between calls.
				flushBuffer();
				// store in file unless pause bit set
				if (!pause) {
					if (timestampEnabled) {
						// store time mark every 10 minutes
						int now = Clock.now(); // Seconds
						// Example: with lastWriteTime 1000, a point at 1601 writes a mark and one
						// at 1600 does not.
						if (now > (lastWriteTime + 600)) {
							flushBuffer();
							lastWriteTime = now;
							try {
								tour.file.write(GeoPoint.intToBytes(-2));
								tour.file.write(GeoPoint.intToBytes(now));
							} catch (Exception e) {}
						}
						// pointCount counts paused points too, so if the first point is paused no
						// -4 record is written.
						if (pointCount == 0) {
							// store orientation marker at start of tour
							flushBuffer();
							try {
								tour.file.write(GeoPoint
										.intToBytes(-4));
								tour.file.write(GeoPoint
										.intToBytes(MapState.getInstance().fix.extra));
							} catch (Exception e) {
							}
						}
					}
				}
				// Tested before the increment, so points 0, 25, 50 and so on trigger a sync.
				if ((pointCount % 25) == 0) syncFile();
			}
			// Incremented outside the lock, after the point is written.
			pointCount++;
		}
		else result = false;
		return result;
	}
	
	/**
	 * Writes a marker with style 0 at x = 0, y = 0.
	 */
	public boolean writeMarker(TrackOverlay tour, String label) {return writeMarker(tour, label, 0, 0, 0);}
	
	/**
	 * Record: code, x, y, style, then the label as 32 ASCII bytes padded with zeros. A label over
	 * 32 bytes is cut to its first 32 bytes.
	 */
	public boolean writeMarker(TrackOverlay tour, String label, int style, int x, int y) {
		// Refused under the same overrideFullscreen caps as addPoint. A marker is written directly
		// to the file, and because addPoint leaves the buffer empty, it lands after the last
		// point.
		boolean result = false;
		if ((AppState.overrideFullscreen) && (writeCount >= 5)) {
			flushBuffer();
		}
		else if ((AppState.overrideFullscreen) && (pointCount >= maxPoints)) {
			flushBuffer();
		}
		else if (tour.file != null) {
			synchronized (tour.lock) {
				try {
					tour.file.write(GeoPoint.intToBytes(-1073737729));
					tour.file.write(GeoPoint.intToBytes(x));
					tour.file.write(GeoPoint.intToBytes(y));
					tour.file.write(GeoPoint.intToBytes(style));
					// Characters that US-ASCII cannot encode are replaced by the charset's
					// replacement byte.
					byte[] by = label.getBytes("US-ASCII");
					if (by.length > 32) by = java.util.Arrays.copyOf(by, 32);
					tour.file.write(by);
					// Pads short labels so each marker record is exactly 48 bytes.
					for (int i = by.length; i < 32; i++)
						tour.file.writeByte(0);
				} catch (Exception e) {}
				syncFile();
			}
			// Counts toward the 5-marker cap checked by addPoint and writeMarker.
			writeCount++;
			result = true;
		}
		return result;
	}
   
  /**
   * Opens the file itself and writes only the main record.
   */
  public static void writeHeader(TrackOverlay tour) {
    writeHeader(tour, true, false);
  }

  /**
   * Writes the header to the file indicated by [tour.path].
   * @param tour a TrackOverlay object
   * @param openFile whether the file is opened here instead of using tour.file
   * @param extended whether the bounds and the mode are written as well
   */
  public static void writeHeader(TrackOverlay tour, boolean openFile, boolean extended) {
	  // The main record goes at offset 8, after the 8-byte -3 start record: code -7, 0, length 48,
	  // then the color shifted left 8 bits, a visibility byte, a type byte and 21 shorts. That is
	  // 4 + 1 + 1 + 42 = 48 bytes, so the record ends at 68, where writeBounds begins. With
	  // openFile false, tour.file must already sit at offset 8.
	  RandomAccessFile file = null;
	  synchronized (tour.lock) {
		  if (openFile) {
		    try {
		      file = new RandomAccessFile(new File(tour.imagePath), "rw");
		      file.seek(8);
		    } catch (Exception e) {}
		  }
		  else file = tour.file;
		  if (file != null) {
		    try {
		      file.write(GeoPoint.intToBytes(-7));
		      file.write(GeoPoint.intToBytes(0));
		      file.write(GeoPoint.intToBytes(48));  //                                   <- length
		      // Shifting left by 8 drops the color's top byte; readHeader rebuilds the low 24 bits
		      // from the first three bytes.
		      file.writeInt(tour.getColor() << 8);
		      file.writeByte(tour.isVisible() ? 1 : 0);
		      file.writeByte(tour.minZoom == 2 ? 1 : 0);
		      for (int j = 0; j < 21; j++) {
		        file.write(GeoPoint.shortToBytes((short)32));
		      }
		    } catch (Exception e) {}
		    // The extended form adds the bounds record at 68 and a -8 mode record after it.
		    if (extended) {
			  writeBounds(tour, file);
			  try {
				file.write(GeoPoint.intToBytes(-8));
				file.write(GeoPoint.intToBytes(0));
				file.write(GeoPoint.intToBytes(4));
				file.write(GeoPoint.intToBytes(tour.mode));
			  } catch (Exception e) {}
		    }
		  }
	    // Only a handle opened here is closed; tour.file stays open for the caller.
	    if (openFile) {
	      try {
		    file.close();
	      } catch (Exception e) {}
	    }
	  }
  }
  
  /**
   * Skipped below format version 8. Otherwise it leaves the pointer at 96 (68 + 28), so callers must seek
   * back to the end.
   */
  private static void writeBounds(TrackOverlay tour, RandomAccessFile file) {
	  // Rewrites the record in place at 68, so each call replaces the previous bounds instead of
	  // adding a record.
	  if (tour.formatVersion >= 8) {
		    try {
			      file.seek(68);
			      file.write(GeoPoint.intToBytes(-7));
			      file.write(GeoPoint.intToBytes(0));
			      file.write(GeoPoint.intToBytes(16));
			      file.write(GeoPoint.intToBytes(tour.clipRect.left));
			      file.write(GeoPoint.intToBytes(tour.clipRect.top));
			      file.write(GeoPoint.intToBytes(tour.clipRect.right));
			      file.write(GeoPoint.intToBytes(tour.clipRect.bottom));
		    } catch (Exception e) {}
		  }	  
  }
  public static boolean readHeader(TrackOverlay tour) {
	  // Reads the full header, not only the bounds and mode.
	  return readHeader(tour, false);
  }
  
  /**
   * Reads the header from the file indicated by [tour.path].
   * @param tour a TrackOverlay object
   * @param metaOnly whether the color, visibility, type and dateText are skipped
   */
  public static boolean readHeader(TrackOverlay tour, boolean metaOnly) {
    // Returns true when the file opens and has -7 at offset 8; a missing bounds or mode record
    // does not make it false.
    boolean result = false;
    RandomAccessFile file = null;
    int type = 0;
    byte[] buffer = new byte[48];
    
    synchronized (tour.lock) {
      try {
          file = new RandomAccessFile(new File(tour.imagePath), "r");
      } catch (Exception e) {
      }
      if (file != null) {
        result = true;
        try {
          file.seek(8);
          file.read(buffer, 0, 12);
          type = GeoPoint.readInt(buffer, 0);
        } catch (Exception e) {};
        if (type == -7) {
          if (!metaOnly) {
            try {
              file.read(buffer, 0, 48);
              GeoPoint.readInt(buffer, 0);
            } catch (Exception e) {};
            // Rebuilds the 24-bit color from the first three bytes of the int written by
            // writeHeader.
            int i = (((int)(buffer[0]) & 0xFF) << 16);
            i += (((int)(buffer[1]) & 0xFF) << 8);
            i += (((int)(buffer[2]) & 0xFF));
            tour.setColor(i);
            tour.setVisible(buffer[4] == 0 ? false : true);
            // A zero type byte leaves minZoom unchanged rather than resetting it.
            if (buffer[5] != 0)
              tour.minZoom = 2;
            // The last 42 bytes of the record become dateText, decoded with the platform default
            // charset.
            tour.dateText = new String(buffer, 6, 42);
          }
          try {
            // The optional bounds record sits at 68; when its code is not -7, the pointer is moved
            // back over the 12 bytes read.
            file.seek(68);
            file.read(buffer, 0, 12);
            if (GeoPoint.readInt(buffer, 0) == -7) {
              file.read(buffer, 0, 4);
              tour.clipRect.left = GeoPoint.readInt(buffer, 0);
              file.read(buffer, 0, 4);
              tour.clipRect.top = GeoPoint.readInt(buffer, 0);
              file.read(buffer, 0, 4);
              tour.clipRect.right = GeoPoint.readInt(buffer, 0);
              file.read(buffer, 0, 4);
              tour.clipRect.bottom= GeoPoint.readInt(buffer, 0);
              file.read(buffer, 0, 12);
              // An optional -8 mode record may follow the bounds.
              if (GeoPoint.readInt(buffer, 0) == -8) {
                file.read(buffer, 0, 4);
                tour.mode = GeoPoint.readInt(buffer, 0);
              }
              else file.seek(file.getFilePointer() - 12);
            }
            else file.seek(file.getFilePointer() - 12);
          }
          catch (Exception e) {};
        }
        else result = false;
        try {
          file.close();
        } catch (Exception e) {}
      }
    }
    return result;
  }
  
	
	/**
	 * Whether a recording is active
	 */
	public boolean isRecording() {return recording;}
	
	/**
	 * Suspend writing to file
	 */
	public boolean isPaused() {return(AppState.tourPaused);}
	
	/**
	 * Suspend writing to file
	 */
	public void setPaused(boolean value) {AppState.tourPaused = value;}
	
	/**
	 * Stop track
	 */
	public void stopRecording() {
		// close flushes buffered points first. The -1 end record is then appended only when not
		// paused, and the file is closed again, leaving tour.file null either way.
		close();
		if (!isPaused()) {
			synchronized (tour.lock) {
				openForAppend();
				int t = Clock.now();
				// store EOT marker and current time
				try {
					tour.file.write(GeoPoint.intToBytes(-1));
					// store tour id
					tour.file.write(GeoPoint.intToBytes(tourId));
					tour.file.write(GeoPoint.intToBytes(t - startTime));
					tour.file.write(GeoPoint.intToBytes(t));
				} catch (Exception e) {}
			}
			close();
		}
		recording = false;
	}
	
	private void markStarted() {
		if (AppState.currentActivity != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
			String curtour = prefs.getString("data_curtour", "");
			if ((curtour != null) && (!curtour.equals(""))) {
			}
		}
		recording = true;
	}
	
	public void startRecording() {
		markStarted();
		// markStarted always sets recording, so the file is always created or reopened here.
		if (recording)
			createTourFile();
	}
	
	private void createTourFile() {
		boolean opened = true;
		
		// create a track file
		tour.imagePath = basePath + ".TUR";
		// Creates any missing parent directories of the .TUR path.
		File parent = new File(FileUtils.getParentPath(tour.imagePath));
		parent.mkdirs();
		// An existing file is appended to and then closed again below, so such a recorder has no
		// file handle after open until openForAppend is called.
		if (fileExists) {
			// if the file exists, we have already loaded the header
			openForAppend();
			opened = true;
		}
		else {
			opened = true;
			try {
				// Opened at 0, but the seek to the end below decides whether this counts as a new
				// file.
				tour.file = new RandomAccessFile(new File(tour.imagePath), "rw");
				tour.file.seek(0);
			} catch (Exception e) {
				opened = false;
			}
		}
		if (opened) {
			// The date text is always replaced by the current date and time, even for a reopened
			// file whose header supplied one.
			tour.dateText = FileUtils.getDateTimeString();
			if (tour.label == null) tour.label = FileUtils.getFileName(basePath);
			tour.setVisible(true);
			if (!fileExists) {
				synchronized (tour.lock) {
					try {
						// An empty file gets the -3 start record at 0 and then the extended header
						// at 8. A non-empty file (for example, when a non-TUR path maps onto an
						// existing .TUR file) keeps its header, which is read back, and the
						// records are appended.
						tour.file.seek(tour.file.length());
						boolean newMap = (tour.file.getFilePointer() == 0);
						// M 3 <start time>
						tour.file.write(GeoPoint.intToBytes(-3));
					    tour.file.write(GeoPoint.intToBytes(Clock.now()));
						if (newMap) {
						  writeHeader(tour, false, true);
						}
						else {
							readHeader(tour, false);
							tour.file.seek(tour.file.length());
						}
						// Ends the start sequence with a -5 record holding 9.
						tour.file.write(GeoPoint.intToBytes(-5));
						tour.file.write(GeoPoint.intToBytes(9));
					} catch (Exception e) {}
					syncFile();
				}
			}
			if (fileExists)
				close();
		}
	}
	
	/**
	 * Writes the buffered ints one at a time; on an exception the remaining ints are dropped,
	 * since bufferCount is reset either way.
	 */
	private void flushBuffer() {
		int index = 0;
		try {
			while (index < bufferCount) {
				tour.file.write(GeoPoint.intToBytes(buffer[index]));
				index++;
			}
		} catch (Exception e) {}
		bufferCount = 0;
	}
	
}
