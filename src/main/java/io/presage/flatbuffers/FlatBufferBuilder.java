package io.presage.flatbuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Writes back to front: space counts free bytes at the front, and offsets are measured from the
 * end, so they stay valid when the buffer grows.
 */
public class FlatBufferBuilder {

    static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final boolean ASSERTIONS_OFF = !FlatBufferBuilder.class.desiredAssertionStatus();
    ByteBuffer buffer;
    int space;
    int minAlign = 1;
    int[] vtable = null;
    int objectStart;
    int[] vtableOffsets = new int[16];
    int numVtables = 0;
    int vectorNumElems = 0;

    public FlatBufferBuilder(int initialSize) {
        // A zero capacity could never grow, since doubling 0 stays 0.
        if (initialSize <= 0)
            initialSize = 1;
        space = initialSize;
        buffer = allocateBuffer(initialSize);
    }

    static ByteBuffer allocateBuffer(int capacity) {
        ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
        newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return newBuffer;
    }

    static ByteBuffer growBuffer(ByteBuffer bb) {
        int old_buf_size = bb.capacity();
        if ((old_buf_size & 0xC0000000) != 0) // Ensure we don't grow beyond what fits in an int.
            throw new AssertionError("FlatBuffers: cannot grow buffer beyond 2 gigabytes.");
        int newBufSize = old_buf_size << 1;
        bb.position(0);
        ByteBuffer nbb = allocateBuffer(newBufSize);
        // Old contents go to the end of the doubled buffer, leaving offsets from the end
        // unchanged.
        nbb.position(newBufSize - old_buf_size);
        nbb.put(bb);
        return nbb;
    }

    public int offset() {
        return buffer.capacity() - space;
    }


    public void prependByte(byte x) {
        buffer.put(--space, x);
    }


    /**
     * Values equal to the default are not written and their slot stays 0, which readers treat as
     * absent.
     */
    public void addByteIfNotDefault(int o, byte x, int d) {
        if (x != d) {
            addByte(x);
            slot(o);
        }
    }


    /**
     * Pads so the next size-byte value is aligned once additional_bytes more are written; size
     * must be a power of two. Example: offset 6, size 4, additional 0 gives (-6) & 3 = 2 bytes of
     * padding.
     */
    public void prep(int size, int additional_bytes) {
        // Track the biggest thing we've ever aligned to.
        if (size > minAlign)
            minAlign = size;
        // Find the amount of alignment needed such that `size` is properly
        // aligned after `additional_bytes`
        int alignSize = ((~(buffer.capacity() - space + additional_bytes)) + 1) & (size - 1);
        // Reallocate the buffer if needed.
        while (space < alignSize + size + additional_bytes) {
            int oldBufSize = buffer.capacity();
            buffer = growBuffer(buffer);
            space += buffer.capacity() - oldBufSize;
        }
        pad(alignSize);
    }

    public void startVector(int elem_size, int num_elems, int alignment) {
        assertNotNested();

        vectorNumElems = num_elems;

        // The length int from endVector sits just before the elements, so alignment counts them.
        // Exactly num_elems elements must be prepended before endVector.
        prep(4, elem_size * num_elems);
        prep(alignment, elem_size * num_elems); // Just in case alignment > int.
    }

    public void prependShort(short x) {
        buffer.putShort(space -= 2, x);
    }

    public int endVector() {
        prependInt(vectorNumElems);
        return offset();
    }

    public void addByte(byte x) {
        prep(1, 0);
        prependByte(x);
    }

    public void pad(int byteSize) {
        for (int i = 0; i < byteSize; i++)
            buffer.put(--space, (byte) 0);
    }

    public void addOffsetIfNotDefault(int o, int x, int d) {
        if (x != d) {
            addOffset(x);
            slot(o);
        }
    }


    public void addShort(short x) {
        prep(2, 0);
        prependShort(x);
    }


    public byte[] bytesAt(int start, int length) {
        byte[] bb = new byte[length];
        buffer.position(start);
        buffer.get(bb);
        return bb;
    }

    /**
     * vtable is non-null only between startObject and endObject.
     */
    public void assertNotNested() {
        if (vtable != null)
            throw new AssertionError("FlatBuffers: object serialization must not be nested.");
    }

    public void prependInt(int x) {
        buffer.putInt(space -= 4, x);
    }

    public int endObject() {
        if (!ASSERTIONS_OFF && (vtable == null)) throw new AssertionError();

        // Write the vtable, which consists entirely of int16_t's.

        // Reserve space for the offset from the table to its vtable.
        addInt(0);
        // Recorded field offsets are from the end; below they become distances from this table
        // start.
        int vtableloc = offset();

        // Write the field offsets, last field first.
        for (int i = vtable.length - 1; i >= 0; i--)
            addShort((short) (vtable[i] != 0 ? vtableloc - vtable[i] : 0));

        addShort((short) (vtableloc - objectStart));
        // Vtable header: its own size in bytes, then the table size; 3 fields give (3+2)*2 = 10
        // bytes.
        addShort((short) ((vtable.length + 2) * 2));

        // Search for an existing vtable that matches the current one.
        int existingVtable = 0;
        outer_loop:
        for (int i = 0; i < numVtables; i++) {
            int storedVtable = buffer.capacity() - vtableOffsets[i];
            // newVtable marks the start of the vtable just written.
            int newVtable = space;
            boolean equal = true;

            int len = buffer.getShort(storedVtable);
            if (len == buffer.getShort(newVtable)) {
                for (int j = 2; j < len; j += 2) {
                    if (buffer.getShort(storedVtable + j) != buffer.getShort(newVtable + j)) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    // We found a match:
                    existingVtable = vtableOffsets[i];
                    break outer_loop;
                }
            }
        }

        // On a match the new vtable is dropped and the table stores the signed distance to the
        // shared one.
        if (existingVtable != 0) {
            // Found a match:
            // Remove the current vtable.
            space = buffer.capacity() - vtableloc;
            // Point table to existing vtable.
            buffer.putInt(space, existingVtable - vtableloc);
        } else {
            // No match:
            // Add the location of the current vtable to the list of vtables.
            if (numVtables == vtableOffsets.length)
                vtableOffsets = Arrays.copyOf(vtableOffsets, numVtables * 2);
            // Records this vtable's offset from the end so later objects can share it.
            vtableOffsets[numVtables++] = offset();
            // Point table to current vtable.
            buffer.putInt(buffer.capacity() - vtableloc, offset() - vtableloc);
        }

        vtable = null;
        return vtableloc;
    }

    public void addInt(int x) {
        prep(4, 0);
        prependInt(x);
    }

    public void addOffset(int off) {
        prep(4, 0); // Ensure alignment is already done.
        if (!ASSERTIONS_OFF && (off > offset())) throw new AssertionError();
        // Stored relative to where this int will sit, hence +4. Example: target 20, offset() 32
        // after alignment stores 16; the int then ends at 36.
        off = offset() - off + 4;
        prependInt(off);
    }


    public byte[] toByteArray() {
        // Copies only the written bytes and moves the buffer position.
        return bytesAt(space, buffer.capacity() - space);
    }

    public void startObject(int numfields) {
        assertNotNested();
        vtable = new int[numfields];
        objectStart = offset();
    }

    /**
     * Must directly follow the add for field voffset, since it records the current offset.
     */
    public void slot(int voffset) {
        vtable[voffset] = offset();
    }

    public void finish(int root_table) {
        // Aligns so the root offset and everything after it meet the largest alignment used.
        prep(minAlign, 4);
        addOffset(root_table);
        // Readers start at space, where the root offset lies.
        buffer.position(space);
    }

}
