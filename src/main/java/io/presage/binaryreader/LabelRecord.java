/*
 * Read-only view of one table in a shared buffer; init points it at a table, and each getter
 * returns null or 0 when its field is absent from that table.
 */
package io.presage.binaryreader;

import java.nio.ByteBuffer;

import io.presage.flatbuffers.Table;

@SuppressWarnings("unused")
public class LabelRecord extends Table {

    public LabelRecord init(int _i, ByteBuffer _bb)  {
        this.bb_pos = _i;
        this.bb = _bb;
        return this; }

    public String getLabel() {
        int o = this.__offset(12);
        return o != 0 ?  this.__string(o + this.bb_pos) : null;
    }

    public int getWeight() {
        int o = this.__offset(16); return o != 0 ?  this.bb.getInt(o + this.bb_pos) : 0; }

}
