/*
 * Reads one serialized table from a ByteBuffer, where bb_pos marks the table's start. __offset
 * finds a field's slot through the vtable. __vector, __vector_len, __string and getVector then
 * follow the relative int stored there to the data.
 */
package io.presage.flatbuffers;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class Table {

    protected int bb_pos;  //  Position of this table in the buffer
    protected ByteBuffer bb;

    /**
     * The table's first int is the signed distance back to its vtable, whose first short is its
     * byte length. A slot at or past that length was never written, so 0 is returned.
     */
    protected int __offset(int vtableOffset) {
        int vtable = bb_pos - bb.getInt(bb_pos);
        return vtableOffset < bb.getShort(vtable) ? bb.getShort(vtable + vtableOffset) : 0;
    }

    protected ByteBuffer getVector(int offset, int elemSize) {
        int o = __offset(offset);
        if (0 == o) return null;

        // The shared position is saved and restored so that slicing leaves other reads unaffected.
        // The slice's limit is in bytes: element count times elemSize.
        int pos = bb.position();

        bb.position(__vector(o));
        ByteBuffer duplicate = bb.slice();

        bb.position(pos);

        duplicate.limit(__vector_len(o) * elemSize);
        return duplicate;
    }

    protected int __indirect(int i) {
        return i + bb.getInt(i);
    }

    protected String __string(int offset) {
        // Get the position of the string.
        int start = offset + bb.getInt(offset);
        if (bb.hasArray()) {
            // start + 4 skips the int length prefix that precedes the UTF-8 bytes.
            return new String(bb.array(), start + 4, bb.getInt(start), Charset.forName("UTF-8"));
        } else {
            byte[] bb_ = new byte[bb.getInt(start)];
            int old_position = bb.position();
            bb.position(start + 4);
            bb.get(bb_);
            bb.position(old_position);
            return new String(bb_, 0, bb_.length, Charset.forName("UTF-8"));
        }
    }

    // Vectors /////////////////////////////////////////////////////////////////

    protected int __vector_len(int offset) {
        // Here offset is relative to the table position, as returned by __offset.
        int fieldPosition = bb_pos + offset;
        return bb.getInt(fieldPosition + bb.getInt(fieldPosition));
    }

    protected int __vector(int offset) {
        int fieldPosition = bb_pos + offset;
        int vectorOffset = bb.getInt(fieldPosition);
        // Adding 4 skips the element count, so the result points at the first element.
        return fieldPosition + vectorOffset + 4;
    }
}
