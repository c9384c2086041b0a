package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

/**
 * Ring (circular) buffer of {@link GeoPoint} positions.
 * <p>
 * {@link #push} stores a copy of a position. {@link #popInto} and
 * {@link #previous} walk backwards from the most recently pushed entry.
 * </p>
 *
 * <h3>Ring structure</h3>
 * <pre>
 *  [0] [1] [2] [3] [4] …   capacity−1
 *          ^   ^
 *       tail   head (write)
 * </pre>
 * When {@code head} wraps around to position 0, old entries are
 * overwritten.  {@code size} tracks the number of valid entries.
 * </p>
 */
public class HistoryBuffer {
    /** Number of usable slots (max entries before older ones are overwritten). */
    private int capacity;
    /** The backing array; pre-allocated with {@link #capacity} {@code GeoPoint} elements. */
    private GeoPoint []items;
    /** Index of the entry read by the next {@link #popInto} call. */
    private int tail;
    /** Index of the next write slot. */
    private int head;
    /** Number of valid entries in the buffer. */
    private int size;
    /** Cursor used by {@link #previous()} (−1 = not started). */
    private int cursor=-1;
    /** Remaining traversal steps for {@link #previous()}. */
    private int count;
    /**
     * Construct a new {@code HistoryBuffer} with the given capacity.
     * @param capacity Maximum number of positions to keep in history.
     */
    public HistoryBuffer (int capacity)
    {
        this.capacity = capacity;
        size = 0;
        head = tail = 0;
        cursor = -1;
        items = new GeoPoint[this.capacity];
        // Slots are preallocated so push only copies into existing objects.
        for(int i=0; i<this.capacity; i++) items[i] = new GeoPoint();
    }
    /**
     * Push a new position onto the history.  Overwrites the oldest entry
     * if the buffer is full.
     * @param point Geographic position to record.
     */
    public void push (GeoPoint point)
    {
        items[head].copyFrom(point);
        head++;
        // tail is set to the slot just written, so popInto starts at the newest entry. It is
        // computed before head wraps.
        tail = head-1;
        if (head>=capacity) head = 0;
        if (size<capacity) size++;
    }
    /**
     * Copy the entry at the read position into {@code point} and step back.
     * @param point Destination for the popped position.
     * @return {@code true} if the read position has wrapped around to the
     *         newest entry, or if the capacity is 1.
     */
    public boolean popInto(GeoPoint point)
    {
        boolean flag = false;
        point.copyFrom(items[tail]);
        tail--;
        // Wraps to size-1, not capacity-1. While the buffer is not yet full, size-1 is the newest
        // entry.
        if (tail<0) tail = size-1;
        // True when the read position has come back round to the newest entry (head-1).
        if ((tail+1)%capacity==head || capacity==1) flag = true;        
        return flag;
    }
    /**
     * Return the next older position in traversal order.
     * <p>
     * Starting from the most recent entry, each successive call returns
     * the next older position.  Returns {@code null} when the buffer is
     * exhausted.
     * </p>
     * @return Next older {@link GeoPoint}, or {@code null}.
     */
    public GeoPoint previous()
    {
        GeoPoint prev = null;
        if (size!=0){
            if(cursor==-1){
                cursor = tail;
                // The first call starts at tail. count allows capacity entries, after which the
                // next call returns null and resets the cursor. For capacity 3: three entries,
                // then null.
                count = capacity;
            }
            // Returns the stored instance, not a copy; changing it changes the buffer.
            prev = items[cursor];
            cursor--;
            count--;
            if (cursor<0) cursor = size-1;
            if(count==-1){
                prev = null;
                cursor=-1;
            }
        }
        return prev;
    }
    /** Reset the read position to the most recently pushed entry. */
    public void resetCursor()
    {
        // Moves only tail, the popInto position; the previous() cursor is untouched. head 0 with
        // entries present means the buffer wrapped, so the newest entry is in the last slot.
        if(head>0) tail=head-1;
        else if(size>0) tail=size-1;
    }
    /** @return {@code true} if the buffer contains no entries. */
    public boolean isEmpty() { return this.size==0; }
}
