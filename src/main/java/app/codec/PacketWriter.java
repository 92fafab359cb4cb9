package app.codec;

import com.google.flatbuffers.FlatBufferBuilder;

/** A FlatBuffers builder whose table fields are always written, default values included. */
public class PacketWriter extends FlatBufferBuilder {

    public void startObject(int numFields) {
        startTable(numFields);
    }

    public void addInt(int slot, int value) {
        addInt(value);
        slot(slot);
    }

    public void addByte(int slot, byte value) {
        addByte(value);
        slot(slot);
    }

    public int endObject() {
        return endTable();
    }
}
