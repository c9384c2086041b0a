/*
 * Reads a track file in one pass through a 0xA000-byte buffer, dispatching each record on its
 * leading int tag and folding point records into running totals: distance, climb, descent, and
 * altitude and speed ranges. read() resets the totals and reopens the track's file under
 * track.lock. It then loops: it parses records while a full 84-byte record is buffered, or the
 * file is exhausted, and then moves the unread tail to the front and refills. Subclasses hook in
 * through the protected on* callbacks, classify() and skipBlock(), and stop() ends the loop after
 * the current record. Points pass through addPoint() into update(), which share the static
 * lastPoint and basealt across all readers.
 */
package com.brilalix.mapengine;

import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class TrackFileReader {
	/**
	 * Results of classify() for a -6 block: CONTINUE also skips the block's extra bytes, and
	 * REWIND seeks back to the last remembered block if one was seen.
	 */
	public static int RESULT_CONTINUE = 0;
	public static int RESULT_SKIP = 1;
	public static int RESULT_REWIND = 2;

	byte buffer[] = new byte[0xA000];

	/**
	 * File offset of the record being parsed, kept in step with the buffer by adding the bytes
	 * each record consumes.
	 */
	protected int filePos = 0;
	protected TrackOverlay track;

	protected double distance;

	protected int minAltitude;
	protected int maxAltitude;

	protected int minSpeed;
	protected int maxSpeed;
	public int climb;
	public int descent;
	protected int count;
	private int lastFlags;
	protected int skipCount;
	public int timestamp;
	public double segmentLength;
	private static boolean running = true;
	protected int version;
	private GeoPoint current;
	private BoundsRecord header;
	/**
	 * Static, so every reader instance shares these; update() seeds both from the first point of a
	 * pass.
	 */
	static GeoPoint lastPoint = new GeoPoint();
	static int basealt;

	private boolean reading;

	/**
	 * The explicit -9 test is needed because -9 is 0xFFFFFFF7, which has bit 0x04000000 set.
	 */
	public static final boolean isBreak(GeoPoint pt) {

		return (pt.recordId != -9)
				&& ((pt.recordId & 0x04000000) != 0);

	}

	public TrackFileReader(TrackOverlay track) {
		this.track = track;
		distance = 0;
		// The minimums start at Integer.MAX_VALUE and maxAltitude at -100000, so the first real
		// value replaces them; read() repeats this reset.
		minAltitude = Integer.MAX_VALUE;
		maxAltitude = -100000;
		minSpeed = Integer.MAX_VALUE;
		maxSpeed = 0;
		climb = 0;
		descent = 0;
		count = 0;
		lastFlags = 0;
		skipCount = 0;
		segmentLength = 0;
		version = 5;
		current = new GeoPoint();
		header = new BoundsRecord();
		if ((this.track != null) && (this.track.file == null)) {

		}
	}

	public boolean readFromStart() {
		return read(0, false);
	}

	public boolean readFrom(int position) {
		return read(position, false);
	}

	/**
	 * A nonzero seekCount stops the pass after that many points, or, with seekByType, at the first
	 * record whose tag equals seekCount. Returns true when the loop ends normally, with the file
	 * left open and positioned at its end. Returns false for a missing -3 tag, a null track, or an
	 * exception.
	 */
	public boolean read(int seekCount, boolean seekByType) {
		boolean result = false;
		if (track == null) {
			return false;
		}
		// points counted in this pass, compared against seekCount
		int pointCount = 0;
		// after a seek only one record is read before refilling the buffer
		boolean shortRead = false;
		int rollbackPos = -1;
		reading = true;
		count = 0;
		lastFlags = 0;
		skipCount = 0;
		distance = 0;
		minAltitude = Integer.MAX_VALUE;
		maxAltitude = -100000;
		timestamp = 0;
		minSpeed = Integer.MAX_VALUE;
		maxSpeed = 0;
		climb = 0;
		descent = 0;
		segmentLength = 0;
		synchronized (track.lock) {
			try {
				if (track.file != null) {
					track.file.close();
				}
				// Any earlier handle is closed first, so each pass works on a fresh read-write
				// handle.
				track.file = new RandomAccessFile(new File(track.imagePath),
						"rw");
				track.file.seek(0);
				filePos = 0;
				int bytesRead = track.file.read(buffer, 0, 0xA000);

				// a track file starts with a -3 tag
				if ((bytesRead < 4) || (GeoPoint.readInt(buffer, 0) != -3)) {
					track.file.close();
					track.file = null;
					return false;
				}
				int pos = 0;
				int lastRead = bytesRead;
				while (true) {
					// Unless the last read returned nothing, at least 84 bytes must be buffered,
					// so a record is never split across a refill.
					record: if ((pos < bytesRead) && reading && running &&
							((lastRead == 0) || (pos + 84 <= bytesRead))) {
						int type = GeoPoint.readInt(buffer, pos);
						int cur = pos + 4;
						if (type == -1) {
							onMeta(buffer, cur);
							cur += 12;
						} else if (type == -5) {
							onVersion(buffer, cur);
							cur += 4;
						} else if (type == -4) {
							onCustom(buffer, cur);
							cur += 4;
						} else if (type == -2) {
							onHeader(buffer, cur);
							cur += 4;
						} else if (type == -3) {
							onTrailer(buffer, cur);
							cur += 4;
						} else if (type == -7) {
							// Variable-length records; the helpers return length plus 8 and seek
							// past any part that is not buffered.
							cur += skipPayload(buffer, cur, bytesRead - cur);
						} else if (type == -8) {
							cur += skipExtended(buffer, cur, bytesRead - cur);
						} else if (type == -6) {
							// The 20-byte BoundsRecord is read into the shared header, and
							// classify() decides what to do with the block.
							header.readFrom(buffer, cur);
							cur += 20;
							int blockResult = classify(this.header, filePos);
							if (blockResult == RESULT_CONTINUE) {
								rollbackPos = filePos;
								if (header.extra != 0) {
									cur += header.extra;
									// Extra bytes run past the safe buffer end. The file pointer
									// matches buffer[bytesRead], so with bytesRead 40960, cur
									// 40990 and the pointer at 81920, this seeks to 81950. Only 84
									// bytes are then refilled.
									if (cur + 84 > bytesRead) {
										track.file.seek(cur - bytesRead
												+ track.file.getFilePointer());
										filePos = (int) track.file
												.getFilePointer();
										onSeek();
										shortRead = true;
										pos = 0;
										bytesRead = 0;
										break record;
									}
								}
							} else if ((blockResult == RESULT_REWIND) && (rollbackPos != -1)) {
								// Lands just past the remembered block's 4-byte tag and 20-byte
								// record.
								track.file.seek(rollbackPos + 4 + 20);
								filePos = (int) track.file
										.getFilePointer();
								onSeek();
								pos = 0;
								bytesRead = 0;
								break record;
							}
							rollbackPos = filePos;
						} else if (type == -9) {
							// The point spans sizeForLevel(version) ints including its tag, so the
							// rest is skipped, followed by its trailing record.
							cur += (GeoPoint.sizeForLevel(version) - 1) * 4;
							cur += skipRecord(buffer, cur);
						} else if ((type & 0x9fffffff) == 0x9ffffff6) {
							cur += (GeoPoint.sizeForLevel(version) - 1) * 4;
							if ((type & 0x20000000) != 0) {
								cur += 4;
							}
							if ((type & 0x40000000) != 0) {
								cur += skipRecord(buffer, cur);
							}
						} else if ((type & 0x10000000) != 0) {
							// The point is fetched from elsewhere in the file by readPending(). It
							// is counted only if the fetched record itself does not match the skip
							// pattern. filePos is restored from basePos afterwards.
							byte[] tmp = new byte[84];
							int basePos = filePos;
							readPending(track, Arrays.copyOfRange(buffer, pos, pos + 8), tmp);
							if ((GeoPoint.readInt(tmp, 0) & 0x9fffffff) != 0x9ffffff6) {
								pointCount++;
								filePos += GeoPoint
										.readInt(buffer, cur - 4 + 7);
								current.deserialize(tmp, 0);
								addPoint(current);
								if ((type & 0x40000000) != 0) {
									cur += skipRecord(buffer,
											cur + (GeoPoint.sizeForLevel(version) - 1) * 4);
								}
								if ((tmp[GeoPoint
										.byteSizeForLevel(version)] & 0x20000000) == 0) {
									skipRecord(tmp,
											GeoPoint.byteSizeForLevel(version));
								}
							}
							cur += (GeoPoint.sizeForLevel(version) - 1) * 4;
							filePos = basePos;
						} else {

							pointCount++;
							current.deserialize(buffer, cur - 4);
							addPoint(current);

							// Before version 5 a point is 8 bytes including its tag.
							if (version >= 5) {
								cur += (GeoPoint.sizeForLevel(version) - 1) * 4;
							} else {
								cur = cur + 4;
							}
							if ((type & 0x20000000) != 0) {
								onLevel(buffer[cur]);
								cur += 4;
							}

							if ((type & 0x40000000) != 0) {
								if ((buffer[cur] & 0x20000000) != 0) {
									cur += skipRecord(buffer, cur);
								} else {
									cur += skipRecord(buffer, cur);
								}
							}
						}

						/**
						 * filePos now points just past this record, which is why the stop checks
						 * come after it.
						 */
						filePos = cur - pos + filePos;
						if ((seekCount != 0) && !seekByType && (seekCount == pointCount)) {
							stop();
						}
						if ((seekCount != 0) && seekByType && (seekCount == type)) {
							stop();
						}
						pos = cur;
						continue;
					}
					// move the unread rest to the front and refill the buffer
					if (reading && running) {
						if ((pos != 0) && (pos < bytesRead)) {
							for (int i = pos; i < bytesRead; i++) {
								buffer[i - pos] = buffer[i];
							}
						}
						int kept;
						if (pos < bytesRead) {
							kept = bytesRead - pos;
						} else {
							kept = 0;
						}
						pos = 0;
						if (shortRead) {
							lastRead = track.file.read(buffer, kept, 84);
						} else {
							lastRead = track.file.read(buffer, kept, 0xA000 - kept);
						}
						// End of file (-1) is normalised to 0, so the end test below sees it.
						if (lastRead == -1) {
							lastRead = 0;
						}
						shortRead = false;
						bytesRead = kept + lastRead;
						if (lastRead != 0) {
							pos = 0;
						}
					}
					if (((lastRead == 0) && (pos >= bytesRead)) || !reading || !running) {
						track.file.seek(track.file.length());
						result = true;
						break;
					}
				}
			} catch (Exception e) {
			}
			// When no altitude was seen, both ends become -100000.
			if (minAltitude == Integer.MAX_VALUE) {
				minAltitude = maxAltitude;
			}
			if (minSpeed == Integer.MAX_VALUE) {
				minSpeed = maxSpeed;
			}
			return result;
		}
	}

	public GeoPoint getCurrent() {
		return current;
	}

	public int getCount() {
		return count;
	}

	public double getDistance() {
		return distance;
	}

	protected void onBegin() {

	}

	/**
	 * The count and number test keeps onPoint() to the first points of a track.
	 */
	private void addPoint(GeoPoint pt) {
		// With overrideFullscreen set, only points while count and the point's number (recordId
		// without its flag bits) are below 100 reach onPoint(). All others update only the totals.
		if (!AppState.overrideFullscreen || (((count < 100) && ((pt.recordId & 0x3FFFFFF) < 100)))) {
			onPoint(pt);
		} else {
			update(pt);
		}
	}

	protected void onPoint(GeoPoint pt) {
		update(pt);
	}

	/**
	 * Distance is added only for -9 points or points without bit 0x08000000. On the first point
	 * lastPoint equals pt, so the first segment is 0.
	 */
	private void update(GeoPoint pt) {
		if (count == 0) {
			lastPoint.copyFrom(pt);
			basealt = pt.altitude;
		}
		if ((pt.recordId == -9)
				|| ((pt.recordId & 0x08000000) == 0)) {
			segmentLength = GeoUnits.distanceBetween(pt, lastPoint);
			distance += segmentLength;
		}
		lastPoint.copyFrom(pt);
		if (pt.altitude != -1*100000) {
			if ((pt.recordId & 0x08000000) == 0) {
				// altitude changes below the threshold are ignored
				if (pt.altitude > basealt + ((version<7) ? 5 : 500)) {
					climb += pt.altitude - basealt;
					basealt = pt.altitude;
				}
				if (pt.recordId > 1450) {
					
				}
				if (pt.altitude < basealt - ((version<7) ? 5 : 500)) {
					descent += basealt - pt.altitude;
					basealt = pt.altitude;
				}
			} else {
				// Flagged points reset the reference altitude without adding climb or descent.
				basealt = pt.altitude;
			}
			if (pt.altitude < minAltitude) {
				minAltitude = pt.altitude;
			}
			if (pt.altitude > maxAltitude) {
				// Also true for the first point, since maxAltitude starts at -100000.
				if (pt.altitude > maxAltitude + 1000) {
					timestamp = pt.timestamp;
				}
				maxAltitude = pt.altitude;
			}
			// Speed is the low 16 bits of flags, and 0xffff means no value.
			if ((pt.flags & 0xffff) != 0xffff) {
				if ((pt.flags & 0xffff) < minSpeed) {
					minSpeed = (pt.flags & 0xffff);
				}
				if ((pt.flags & 0xffff) > maxSpeed) {
					maxSpeed = (pt.flags & 0xffff);
				}
			}

		}
		// Points without altitude still count, and lastFlags feeds skipRecord().
		count++;
		lastFlags = pt.recordId;

	}

	protected void onSeek() {
	}

	protected void onHeader(byte[] buf, int pos) {
	}

	protected void onTrailer(byte[] buf, int pos) {
	}

	protected void onMeta(byte[] buf, int pos) {

	}

	// Text written between the writers' XML tags.
	protected static String escapeXml(String s) {
		if (s==null) return null;
		// The ampersand is replaced first, so the entities added afterwards are not escaped again.
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	// A writer that could not write its file says so; the export dialog gets no result.
	protected static void showSaveError() {
		Toast.makeText(AppState.secondaryActivity, R.string.dlg_error_saving, Toast.LENGTH_LONG).show();
	}

	protected void onVersion(byte[] buf, int pos) {
		// The version sets the point size through GeoPoint.sizeForLevel() and the climb threshold
		// in update().
		version = GeoPoint.readInt(buf, pos);
		// The file version is also stored in track.formatVersion.
		track.formatVersion = version;
	}

	protected void onCustom(byte[] buf, int pos) {

	}

	private int skipRecord(byte[] buf, int pos) {
		// Normally the overridable skipBlock() sizes the record. With overrideFullscreen set, only
		// early points (count and lastFlags number below 100, under 5 skips) reach it, and the
		// rest are sized directly.
		if (!AppState.overrideFullscreen) {
			return skipBlock(buf, pos);
		}
		if ((count < 100) && ((lastFlags & 0x3FFFFFF) < 100) && (skipCount < 5)) {
			return skipBlock(buf, pos);

		} else {
			return computeSize(buf, pos);
		}
	}

	protected int skipBlock(byte[] buf, int pos) {
		return computeSize(buf, pos);
	}

	/**
	 * For example, with version 6, flags 0x8000020A give 4 + 4 for the high bit, and masking
	 * leaves 522, adding 8, for 16 bytes. Unlisted codes cost only the 4-byte flag word. Each call
	 * increments skipCount.
	 */
	private int computeSize(byte[] buf, int pos) {
		int size = 4;
		int flags = GeoPoint.readInt(buf, pos);
		if (version >= 6) {
			if ((flags & 0x80000000) != 0) {
				size += 4;
			}
			if ((flags & 0x40000000) != 0) {
				size += 4;
			}
		}
		flags = flags & 0x1fffffff;
		if (flags == 522) {
			size += 8;
		}
		if (flags == 521) {
			size += 8;
		}
		if (flags == 535) {
			size += 4;
		}
		if (flags == 4095) {
			size += 36;
		}
		skipCount++;
		return size;
	}

	protected void onLevel(int level) {

	}

	/**
	 * The length sits in the second int after the tag. With 100 bytes buffered and size 500, the
	 * file seeks 408 bytes further and cur moves 508 bytes. That is past the buffer end, so the
	 * refill keeps nothing.
	 */
	protected int skipPayload(byte[] buf, int pos, int bytesRead) {
		int size = GeoPoint.readInt(buf, pos + 4);
		if (size > bytesRead - 8) {
			try {
				track.file.seek(track.file.getFilePointer() + size
						- (bytesRead - 8));
			} catch (Exception e) {
			}
		}
		return size + 8;
	}

	/**
	 * Same layout and seek as skipPayload(), used for -8 records.
	 */
	protected int skipExtended(byte[] buf, int pos, int bytesRead) {
		int size = GeoPoint.readInt(buf, pos + 4);
		if (size > bytesRead - 8) {
			try {
				track.file.seek(track.file.getFilePointer() + size
						- (bytesRead - 8));
			} catch (Exception e) {
			}
		}
		return size + 8;
	}

	protected void stop() {
		// The loop tests this before each record and after each refill, so the current record
		// finishes.
		reading = false;
	}

	/**
	 * The default SKIP never rewinds and leaves a block's extra bytes to be parsed as records.
	 */
	protected int classify(BoundsRecord record, int pos) {
		return RESULT_SKIP;
	}

	// reads a referenced point record from elsewhere in the file, then restores the file position
	private void readPending(TrackOverlay track,byte[] blockHeader, byte[] pointBuffer) {
		try {
			// The pointer is saved and restored so that the main loop's refill continues where it
			// left off. Failures are swallowed and leave pointBuffer partly filled.
			long oldpos = track.file.getFilePointer();
			// The offset is the single signed byte blockHeader[7], so it ranges from -128 to 127
			// around filePos.
			track.file.seek(filePos + blockHeader[7]);
			// The point is read first, then the first 16 bytes of its trailing record, whose flag
			// word decides on more data.
			track.file.read(pointBuffer, 0, GeoPoint.byteSizeForLevel(version));
			track.file.read(pointBuffer, GeoPoint.byteSizeForLevel(version),
					16);
			int flags = GeoPoint.readInt(pointBuffer,
					GeoPoint.byteSizeForLevel(version));
			if ((flags & 0x1fffffff) == 4095) {
				// A 4095 flag adds 32 bytes, so pointBuffer must hold the point plus 48 bytes.
				track.file.read(pointBuffer,
						GeoPoint.byteSizeForLevel(version)+16, 32);
			}
			track.file.seek(oldpos);
		} catch (Exception e) {
		}
	}

}
