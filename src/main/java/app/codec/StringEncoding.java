/*
 * Turns text into its UTF-8 bytes, whatever the platform's default charset.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

public final class StringEncoding {
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
