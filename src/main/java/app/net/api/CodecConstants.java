package app.net.api;

import java.nio.charset.Charset;

/**
 * Constants shared by the codecs.
 */
public final class CodecConstants {

    /** Charset used when text is turned into bytes and back. */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private CodecConstants() {
    }
}
