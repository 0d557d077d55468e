/*
 * Read-only view of one table in a shared buffer; init repoints it, so GroupList.populateGroup can
 * reuse one object. Absent fields read as null, 0 or 0L.
 */
package io.presage.binaryreader;

import java.nio.ByteBuffer;

import io.presage.flatbuffers.Table;

@SuppressWarnings("unused")
public class NamedRecord extends Table {

    public NamedRecord init(int _i, ByteBuffer _bb)  {
        this.bb_pos = _i;
        this.bb = _bb;
        return this; }

    public String getName() {
        int o = this.__offset(4); return o != 0 ?  this.__string(o + this.bb_pos) : null;
    }

    public String getTag() {
        int o = this.__offset(6);
        return o != 0 ?  this.__string(o + this.bb_pos) : null;
    }

    public int getValue() {
        int o = this.__offset(10); return o != 0 ?  this.bb.getInt(o + this.bb_pos) : 0; }

    public long getTimestamp() {
        // Slot 26 holds an 8-byte long, unlike the 4-byte int at slot 10.
        int o = this.__offset(26); return o != 0 ?  this.bb.getLong(o + this.bb_pos) : 0L; }

}
