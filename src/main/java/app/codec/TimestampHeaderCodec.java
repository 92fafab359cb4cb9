/*
 * Prepends a text header to a payload and returns a new array with the header first; the header is
 * the current time and a random UUID, each followed by a space.
 */
package app.codec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class TimestampHeaderCodec extends CodecBase
{

    public TimestampHeaderCodec(CodecBase inner)
    {
        super(inner);
    }

    @Override
    public final byte[] prefixHeader(byte payload[])
    {
        StringBuffer buffer = new StringBuffer();
        // A new formatter is built on each call and uses the default locale and time zone.
        buffer.append((new SimpleDateFormat("yyyyMMdd HHmmss")).format(new Date()));
        buffer.append(" ");
        buffer.append(UUID.randomUUID().toString());
        buffer.append(" ");
        // 15-char timestamp + space + 36-char UUID + space
        if(buffer.length() != 53)
        {
            // When the length check fails, the payload is dropped and an empty array is returned.
            return new byte[0];
        } else
        {
            byte header[] = StringEncoding.encode(buffer.toString());
            byte result[] = new byte[payload.length + header.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(payload, 0, result, header.length, payload.length);
            return result;
        }
    }
}
