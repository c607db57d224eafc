/*
 * Wraps Android's Base64 with the NO_WRAP flag behind the Encoder and EncoderFactory interfaces.
 * One encoder instance is shared, and the factory hands out that same object on every call rather
 * than creating a new one.
 */
package app.codec;

/**
 * Base64 text of bytes, on one line (no line breaks).
 */
public final class Base64 {

    /**
     * Turns bytes into Base64 text.
     */
    public interface Encoder {
        String encodeToString(byte[] data);
    }

    /**
     * Creates encoders.
     */
    public interface EncoderFactory {
        Encoder createEncoder();
    }

    private static final Encoder ENCODER = new Encoder() {
        @Override
        public String encodeToString(byte[] data) {
            // NO_WRAP is the flag that keeps the whole output on a single line with no breaks.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
    };

    private static final EncoderFactory FACTORY = new EncoderFactory() {
        @Override
        public Encoder createEncoder() {
            return ENCODER;
        }
    };

    private Base64() {
    }

    public static Encoder encoder() {
        return ENCODER;
    }

    public static EncoderFactory encoderFactory() {
        return FACTORY;
    }
}
