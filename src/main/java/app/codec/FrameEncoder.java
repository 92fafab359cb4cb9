/*
 * Static helpers that write through a PacketWriter: a two-slot object holding an int and a byte,
 * and a byte vector in reversed order, each returning the writer's end result.
 */
package app.codec;

public final class FrameEncoder extends BaseEncoder
{

    public static int writeHeader(PacketWriter writer, byte value, int i)
    {
        writer.startObject(2);
        writer.addInt(1, i);
        writer.addByte(0, value);
        return writer.endObject();
    }

    public static int writeReversed(PacketWriter writer, byte data[])
    {
        // An empty array starts a zero-length vector, and the loop then writes nothing.
        writer.startVector(1, data.length, 1);
        // bytes are written back to front
        for(int i = -1 + data.length; i >= 0; i--)
        {
            writer.putByte(data[i]);
        }

        return writer.endVector();
    }
}
