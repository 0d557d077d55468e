/*
 * Reads a little-endian root table that holds a vector of NamedRecord offsets; getRootAs finds the
 * root, then getCount and getGroup index that vector in the same buffer.
 */
package io.presage.binaryreader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import io.presage.flatbuffers.Table;

@SuppressWarnings("unused")
public class GroupList extends Table {
    public static GroupList getRootAs(ByteBuffer _bb)  {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        return (new GroupList()).init(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public int getCount() {
        int o = this.__offset(4); return o != 0 ?  this.__vector_len(o) : 0; }

    public GroupList init(int _i, ByteBuffer _bb)  {
        this.bb_pos = _i;
        this.bb = _bb;
        return this; }

    public NamedRecord populateGroup(NamedRecord obj, int j) {
        int o = this.__offset(4);
        // Element j is a 4-byte offset at vector start + j*4; keep j below getCount(). If the
        // vector is absent, the result is null.
        return o != 0 ?  obj.init(this.__indirect(this.__vector(o) + j * 4), bb) : null;
    }

    public NamedRecord getGroup(int j) {
        return this.populateGroup(new NamedRecord(), j);
    }

}
