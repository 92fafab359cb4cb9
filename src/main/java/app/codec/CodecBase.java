package app.codec;

/** A codec step that puts a header before the payload; inner is the step it wraps. */
public abstract class CodecBase {
    protected final CodecBase inner;

    public CodecBase(CodecBase inner) {
        this.inner = inner;
    }

    public abstract byte[] prefixHeader(byte[] payload);
}
