package com.brilalix.mapengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MarkerGeometry;
import com.brilalix.mapoverlay.MarkerRenderer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Collects marker labels for drawing, hit-tests them, and reads and writes
 * their two text strings in the binary file of the owning marker.
 * <p>
 * Each label entry has a 12-byte slot whose ints at offsets 4 and 8 point
 * (relative to the entry) to the primary and the secondary text record.
 * </p>
 *
 * <h3>Text encoding</h3>
 * <p>Strings are stored in <em>UTF-16LE</em>.
 * Carriage-return characters ({@code 0x0D}) in the raw bytes are
 * replaced with spaces on read-back.</p>
 *
 * <h3>Singleton access</h3>
 * <p>Access via {@link #getInstance()} which returns the shared
 * {@code LabelLayer} instance held by {@link MarkerRenderer}.</p>
 */
public class LabelLayer extends com.brilalix.mapoverlay.MarkerRenderer {

    /** Default text value. */
    public static String unknownText = "unknown";

    private Paint paint3 = new Paint();
    private Point tempPoint = new Point();

    /**
     * Instance initialisation (called once by {@link #getInstance()}).
     */
    protected LabelLayer() { }

    /** Return the singleton {@code LabelLayer} instance, creating it on first call. */
    public static LabelLayer getInstance() {
        // instance is a field of MarkerRenderer; the cast on return requires that no other
        // subclass has created it first.
        if (instance == null) {
            instance = new LabelLayer();
        }
        return ((LabelLayer) instance);
    }

    /**
     * Find the label whose hit box contains the given screen point.
     * <p>If several labels match, the last one in the list is returned.</p>
     *
     * @param pt     Screen point to test.
     * @param radius Half width and height of the hit box in pixels; 0 = use the label bounds.
     * @return The containing {@link MarkerGeometry}, or {@code null}.
     */
    public com.brilalix.mapoverlay.MarkerGeometry findLabelAt(Point pt, int radius) {
        // -1 means no hit. Each later match overwrites hitIndex, so the last matching entry in pending
        // wins.
        int hitIndex = -1;
        for (int i = 0; i < pending.size(); i++) {
            // Centre of the bounds: left 10 and right 30 give 20, and with radius 0 the half width
            // is (30-10)>>1 = 10. Both edges count as inside.
            int centerX = (((MarkerGeometry)pending.get(i)).bounds.left+((MarkerGeometry)pending.get(i)).bounds.right) >> 1;
            int centerY = (((MarkerGeometry)pending.get(i)).bounds.top+((MarkerGeometry)pending.get(i)).bounds.bottom) >> 1;
            int halfWidth = radius!=0?radius:(((MarkerGeometry)pending.get(i)).bounds.right-((MarkerGeometry)pending.get(i)).bounds.left) >> 1;
            int halfHeight = radius!=0?radius:(((MarkerGeometry)pending.get(i)).bounds.bottom-((MarkerGeometry)pending.get(i)).bounds.top) >> 1;
            if (pt.x>=centerX-halfWidth&&pt.x<=centerX+halfWidth) {
                if (pt.y>=centerY-halfHeight&&pt.y<=centerY+halfHeight)
                    hitIndex = i;
            }
        }
        if (hitIndex!=-1)
            return (MarkerGeometry)pending.get(hitIndex);
        return null;
    }
    /**
     * Queue a label for rendering.
     * <p>The label is only added to {@code pending} when the first point
     * lies inside the view; it is drawn during the next {@link #drawLabels} call.</p>
     *
     * @param view       View whose size is used for the visibility test.
     * @param geo        Geographic position of the label anchor point.
     * @param iconKey    Icon key (may be {@code null}).
     * @param text       Text stored on the label.
     * @param parent     Owning {@link TrackOverlay}.
     * @param entryOffset Entry offset of the label in the parent's file.
     * @param corners    The label's two screen points.
     * @param status     Status value stored on the label.
     */
    public void addLabel(OverlayLayer view, GeoPoint geo, String iconKey,
                         String text, TrackOverlay parent, int entryOffset,
                         Point[] corners, int status) {
        // Only the first point is tested, inclusive of width and height; the second point may lie
        // off screen. Labels outside the view are dropped without notice.
        if (corners[0].x>=0&&corners[0].x<=view.width) {
            if (corners[0].y>=0&&corners[0].y<=view.height) {
                MarkerGeometry li = new MarkerGeometry();
                li.corners[0].x = corners[0].x; li.corners[0].y = corners[0].y;
                li.corners[1].x = corners[1].x; li.corners[1].y = corners[1].y;
                li.bounds.left = -1;
                li.textBounds.left = -1;
                li.fileOffset = entryOffset;
                li.status = status;
                li.text = text;
                // drawLabels uses the geographic location; the screen corners set above are
                // replaced on every draw.
                li.location.copyFrom(geo);
                if (iconKey!=null)
                    li.iconKey = iconKey;
                else
                    li.iconKey = null;
                li.text = text;
                li.marker = parent;
                pending.add(li);
            }
        }
    }

    /**
     * Render all pending labels to the canvas.
     *
     * @param canvas Target canvas.
     * @param controller Current controller state.
     */
    public void drawLabels (Canvas canvas, MapController controller) {
        for (int i = 0; i < pending.size(); i++) {
            MarkerGeometry li = (MarkerGeometry)pending.get(i);
            // The screen position is recomputed from location on each draw, so a label follows
            // panning without being added again.
            li.corners[0] = controller.toScreenWithFlag(li.location,true,li.corners[0]);
            controller.trackingView.toScreen(li.corners[0]);
            // Both corners collapse to the same screen point.
            li.corners[1].set(li.corners[0].x, li.corners[0].y);
            this.draw(canvas, li);
        }
    }
    /** Remove all pending labels from the list. */
    public void clearLabels () {
        // addLabel only appends, so the list keeps growing until this is called.
        pending.removeAllElements();
    }
    /**
     * Read the first (primary) text string from the binary file associated
     * with a label item.
     * <p>
     * The method reads the 12-byte entry at
     * {@code fileOffset + byteSizeForLevel(zoom)}, follows the offset stored at
     * byte 4 of it to the text record, and decodes the record as UTF-16LE,
     * replacing embedded {@code CR} bytes ({@code 0x0D}) with spaces.
     * </p>
     * <p>
     * Access to the file is synchronized on the marker's lock;
     * if the marker has no open file a temporary one is opened and closed again.
     * </p>
     *
     * @param item Geometry item; its {@code fileOffset} field must be the file offset.
     * @return Text string or {@code null}.
     */
    public String readPrimaryText(MarkerGeometry item) {
        int i = 0;
        int currentPos = -1;
        int arrayLength = -1;
        int textOffset = 0;
        String result = null;
        RandomAccessFile rf = null;
        byte []byteArray = new byte[12];
        boolean disposeFlag = false;
        // Without an owning marker there is no file, and null is returned.
        if(item.marker!=null){
            long fo = item.fileOffset;
            // If the marker has no open file, a private handle is opened and closed after reading.
            // A shared handle is left open.
            if(item.marker.file==null) {                
                disposeFlag = true;
                try {
                    rf = new RandomAccessFile(new File(((TrackOverlay)item.marker).imagePath),"rw");
                } catch (Exception e) {
                    rf = null;
                }
            }
            else {
                rf = item.marker.file;
            }

            if(rf!=null){

                synchronized(item.marker.lock)
                {
                    try {
                        // The shared handle's position is saved and restored at the end, so other
                        // users of the marker file find it unchanged.
                        currentPos = (int)rf.getFilePointer();
                        // Entry address is the item offset plus the level-dependent size from
                        // GeoPoint. The pointer read from it is relative to item.fileOffset, not to this
                        // address.
                        int of = ((int)fo) + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion));
                        rf.seek(of);
                        rf.read(byteArray);

                        textOffset = GeoPoint.readInt(byteArray,4);
                        // 0 in the pointer field means no primary text; result stays null.
                        if(textOffset!=0){
                            of = item.fileOffset + textOffset;
                            rf.seek(of);
                            rf.read(byteArray);
                            // Record header: the int at byte 8 is the paddedLength written by
                            // appendTextRecord, and the text follows the 12-byte header.
                            arrayLength = GeoPoint.readInt(byteArray,8);
                            byte []chtArray = new byte[arrayLength];
                            rf.read(chtArray,0,arrayLength);
                            // Scans UTF-16LE code units two bytes at a time and stops at the first
                            // 00 00 unit, which appendTextRecord always writes after the text.
                            // Expects an even length so that i+1 stays inside the array.
                            while(i<arrayLength){
                                if(chtArray[i+0]==0 && chtArray[i+1]==0) break;
                                if(chtArray[i+0]==13) chtArray[i+0]=32;
                                i+=2;
                            }
                            // i is the byte count up to, but not including, the terminator.
                            result = new String(chtArray,0,i,"UTF-16LE");
                        }
                        rf.seek(currentPos);
                        if(disposeFlag){
                            rf.close();
                            rf = null;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }
    /**
     * Read the second (alternative/hint) text string from the binary file
     * associated with a label item.
     * <p>
     * Same as {@link #readPrimaryText} but follows the offset stored at
     * byte 8 of the entry (secondary text offset field).
     * </p>
     *
     * @param item Geometry item; its {@code fileOffset} field must be the file offset.
     * @return Text string or {@code null}.
     */
    public String readSecondaryText(MarkerGeometry item) {
        int i = 0;
        int currentPos = -1;
        int arrayLength = -1;
        int textOffset = 0;
        String result = null;
        RandomAccessFile rf = null;
        byte []byteArray = new byte[12];
        boolean disposeFlag = false;
        if(item.marker!=null){
            long fo = item.fileOffset;
            if(item.marker.file==null) {                
                disposeFlag = true;
                try {
                    rf = new RandomAccessFile(new File(((TrackOverlay)item.marker).imagePath),"rw");
                } catch (Exception e) {
                    rf = null;
                }
            }
            else {
                rf = item.marker.file;
            }
            if(rf!=null){
                synchronized(item.marker.lock)
                {
                    try {
                        // The position is restored at the end for the same reason as in
                        // readPrimaryText.
                        currentPos = (int)rf.getFilePointer();
                        int of = ((int)fo) + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion));
                        rf.seek(of);
                        rf.read(byteArray);
                        // Same as readPrimaryText except that the pointer comes from entry byte 8;
                        // 0 means no secondary text.
                        textOffset = GeoPoint.readInt(byteArray,8);
                        if(textOffset!=0){
                            of = item.fileOffset + GeoPoint.readInt(byteArray, 8);
                            rf.seek(of);
                            rf.read(byteArray);
                            arrayLength = GeoPoint.readInt(byteArray,8);
                            byte []chtArray = new byte[arrayLength];
                            rf.read(chtArray,0,arrayLength);
                            while(i<arrayLength){
                                if(chtArray[i+0]==0 && chtArray[i+1]==0) break;
                                if(chtArray[i+0]==13) chtArray[i+0]=32;
                                i+=2;
                            }
                            result = new String(chtArray,0,i,"UTF-16LE");
                        }
                        rf.seek(currentPos);
                        if(disposeFlag){
                            rf.close();
                            rf = null;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }
    /**
     * Write up to two text strings (primary and alternative) for a label
     * into the binary file.
     * <p>
     * New records are always <em>appended</em> to the end of the file,
     * and the label's offset field is updated to point to the new record.
     * An old record (if any) is invalidated by writing {@code 0} into its
     * offset field (record byte 4). An empty or {@code null} text clears
     * the label's offset field.
     * </p>
     *
     * @param item Geometry item whose text should be saved.
     * @param primaryText Primary text (written via {@link #appendTextRecord}).
     * @param secondaryText Alternative/hint text (written via
     *             {@link #appendAltTextRecord}).
     */
    static public void writeLabelText(MarkerGeometry item, String primaryText, String secondaryText) {
        int recordOffset = -1;
        int oldPrimaryOffset = 0;
        int oldSecondaryOffset = 0;
        RandomAccessFile rf = null;
        byte []byteArray = new byte[12];
        byte []chtArray = new byte[4];
        chtArray[0]=0;
        chtArray[1]=0;
        chtArray[2]=0;
        chtArray[3]=0;
        boolean disposeFlag = false;
        if(item.marker.file==null) {                
            disposeFlag = true;
            try {
                rf = new RandomAccessFile(new File(((TrackOverlay)item.marker).imagePath),"rw");
            } catch (Exception e) {
                rf = null;
            }
        }
        else {
            rf = item.marker.file;
        }
        if(rf!=null){
            synchronized(item.marker.lock)
            {
                try {
                    // Flushes the file to the device before the read-modify-write of the entry.
                    rf.getFD().sync();
                } catch (Exception e) {
                }

                try {
                    int of = item.fileOffset + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion));
                    rf.seek(of);
                } catch (Exception e) {
                }
                try {
                    // The entry is read only once. Both old pointers below come from this copy, so
                    // the secondary pointer is still the original after the primary field is
                    // rewritten.
                    rf.read(byteArray);
                    oldPrimaryOffset = GeoPoint.readInt(byteArray,4);
                    if(oldPrimaryOffset!=0){
                        // The old primary record is marked by zeroing its own offset field (record
                        // byte 4). The record stays in the file and is never removed or reused
                        // here.
                        rf.seek(item.fileOffset + GeoPoint.readInt(byteArray, 4)+4);
                        // writeInt is big-endian, but zero has the same bytes in any byte order.
                        rf.writeInt(0);
                    }
                    if(primaryText!=null&&!primaryText.equals("")){
                        // The new record goes to the end of the file, and its offset relative to
                        // item.fileOffset is stored in entry byte 4.
                        recordOffset = appendTextRecord(rf,item.fileOffset,primaryText);    
                        rf.seek(item.fileOffset + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion))+4);
                        rf.write(GeoPoint.intToBytes(recordOffset));
                    }
                    else{
                        // An empty or null text leaves the entry without a primary pointer, which
                        // readPrimaryText returns as null.
                        rf.seek(item.fileOffset + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion))+4);
                        rf.writeInt(0);
                    }
                    // byteArray still holds the entry as it was before any write, so this is the
                    // original secondary pointer.
                    oldSecondaryOffset = GeoPoint.readInt(byteArray,8);
                    if(oldSecondaryOffset!=0){
                        int of = item.fileOffset + GeoPoint.readInt(byteArray, 8)+4;
                        rf.seek(of);
                        rf.writeInt(0);
                    }
                    if(secondaryText!=null&&!secondaryText.equals("")){
                        recordOffset = appendAltTextRecord(rf,item.fileOffset,secondaryText);    
                        rf.seek(item.fileOffset + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion))+8);
                        rf.write(GeoPoint.intToBytes(recordOffset));
                    }
                    else{
                        rf.seek(item.fileOffset + (GeoPoint.byteSizeForLevel(((TrackOverlay)item.marker).formatVersion))+8);
                        rf.writeInt(0);
                    }

                    // Leaves the handle at end of file, as the append helpers do.
                    rf.seek(rf.length());

                    if(disposeFlag){
                        rf.close();
                        rf = null;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Append a primary-text record to the binary file.
     * <p>
     * Record format (ints):
     * <pre>
     *   [0]  = -7  (record type of a primary text)
     *   [1]  = relative offset from base
     *   [2]  = byte length of text data (padded to 4-byte boundary)
     *   [3+] = raw text bytes in UTF-16LE followed by null padding
     * </pre>
     * </p>
     *
     * @param rf   File to append to.
     * @param base Base file offset for the marker entry (passed through to
     *             pointer calculation).
     * @param txt  Text string to encode.
     * @return Relative offset of the new record, or -1 if the file position could not be read.
     */
    static private int appendTextRecord (RandomAccessFile rf, int base, String txt){
        int recordOffset = -1;
        int y = 0;
        int z = 0;
        try {
            rf.seek(rf.length());
            // The offset is relative to base, and readers add item.fileOffset back. For example, file
            // length 5000 and base 1200 give 3800.
            recordOffset =  (int)rf.getFilePointer() - base;
            rf.write(GeoPoint.intToBytes(-7));
            rf.write(GeoPoint.intToBytes(recordOffset));
            byte []array = txt.getBytes("UTF-16LE");
            // txt.length() counts UTF-16 units, matching the UTF-16LE byte array in pairs.
            // ((len+1)*2+3) is rounded down to a multiple of 4 and is always at least 2*len+2, so
            // at least one zero unit follows the text. "abc": 11 -> 8, which is 6 text bytes plus
            // 2 zeros. "ab": 9 -> 8, which is 4 plus 4.
            z = ((txt.length()+1) * 2) + 3;
            int paddedLength = (z>>2) << 2;
            rf.write(GeoPoint.intToBytes(paddedLength));
            rf.write(array,0,array.length + y);
            int r = paddedLength - (array.length + y);
            // Zero padding fills the record to paddedLength bytes; the first zero pair is where readers stop.
            while(r>0){
                rf.writeByte(0);
                r--;
            }
            rf.seek(rf.length());
        } catch (IOException e) {
        }
        // -1 only when an IOException occurs before the offset is computed.
        return recordOffset;
    }
    /**
     * Append an alternative/hint text record to the binary file.
     * <p>
     * Record format is the same as {@link #appendTextRecord} but uses
     * record type {@code -8}.
     * </p>
     *
     * @param rf   File to append to.
     * @param base Base file offset for the marker entry.
     * @param txt  Text string to encode.
     * @return Relative offset of the new record, or -1 if the file position could not be read.
     */
    static private int appendAltTextRecord (RandomAccessFile rf, int base, String txt){
        int recordOffset = -1;
        int y = 0;
        int z = 0;
        try {
            rf.seek(rf.length());
            // Same layout and offset rule as appendTextRecord; only the record type differs.
            recordOffset =  (int)rf.getFilePointer() - base;
            rf.write(GeoPoint.intToBytes(-8)); 
            rf.write(GeoPoint.intToBytes(recordOffset));
            byte []array = txt.getBytes("UTF-16LE");
            z = ((txt.length()+1) * 2) + 3; 
            int paddedLength = (z>>2) << 2;
            rf.write(GeoPoint.intToBytes(paddedLength));
            rf.write(array,0,array.length + y);
            int r = paddedLength - (array.length + y);
            while(r>0){
                rf.writeByte(0);
                r--;
            }
            rf.seek(rf.length());
        } catch (IOException e) {
        }
        return recordOffset;
    }
}
