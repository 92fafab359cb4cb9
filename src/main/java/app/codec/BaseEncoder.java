package app.codec;

import com.google.flatbuffers.Table;

/** The base of the FlatBuffers table classes. */
public class BaseEncoder extends Table {
}
