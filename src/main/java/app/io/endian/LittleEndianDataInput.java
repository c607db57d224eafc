package app.io.endian;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A little endian data input.
 */
public final class LittleEndianDataInput implements DataInput {

  /**
   * Holds the stream.
   */
  protected final InputStream stream;

  /**
   * Holds the data stream wrapping {@link #stream}.
   */
  protected final DataInputStream dataStream;

  /**
   * Holds a temporal buffer.
   */
  protected final byte[] buffer;

  /**
   * Creates a new {@code LittleEndianDataInput} as a filtered InputStream.
   *
   * @param stream the stream
   */
  public LittleEndianDataInput(InputStream stream) {
    this.stream = stream;
    this.dataStream = new DataInputStream(stream);
    // This is reusable scratch space for the multi-byte reads. Eight bytes fits the largest one,
    // readLong.
    buffer = new byte[8];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean readBoolean() throws IOException {
    // Single-byte values have no byte order, so they are passed straight to DataInputStream.
    return dataStream.readBoolean();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final byte readByte() throws IOException {
    return dataStream.readByte();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final char readChar() throws IOException {
    // readFully throws EOFException if the stream ends before two bytes arrive.
    dataStream.readFully(buffer, 0, 2);
    return (char) ((buffer[1] & 0xFF) << 8 | buffer[0] & 0xFF);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final double readDouble() throws IOException {
    // The raw bits are read little-endian, then reinterpreted as an IEEE 754 double.
    return Double.longBitsToDouble(readLong());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Reads only enough bytes to fill {@code buffer}.
   *
   * @param buffer the buffer
   * @throws IOException if an IO exception occurs
   */
  public final void readFully(byte[] buffer) throws IOException {
    dataStream.readFully(buffer, 0, buffer.length);
  }

  /**
   * Reads only enough bytes to fill {@code buffer} starting at {@code offset}.
   *
   * @param buffer the buffer
   * @throws IOException if an IO exception occurs
   */
  public final void readFully(byte[] buffer, int offset, int length) throws IOException {
    dataStream.readFully(buffer, offset, length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int readInt() throws IOException {
    dataStream.readFully(buffer, 0, 4);
    // buffer[3] is not masked because its sign bits are shifted out past bit 31. Bytes 01 02 03 04
    // give 0x04030201.
    return ((buffer[3] << 24 |
             (buffer[2] & 0xFF) << 16 |
             (buffer[1] & 0xFF) << 8) |
            buffer[0] & 0xFF);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  public final String readLine() throws IOException {
    // This is delegated as is, so line parsing follows DataInputStream, including its byte-to-char
    // handling.
    return dataStream.readLine();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final long readLong() throws IOException {
    dataStream.readFully(buffer, 0, 8);
    // The top byte is not masked because its sign extension is shifted out past bit 63.
    return ((long) (buffer[7]) << 56 |
            ((long) (buffer[6] & 0xFF) << 48 |
             (long) (buffer[5] & 0xFF) << 40 |
             (long) (buffer[4] & 0xFF) << 32 |
             (long) (buffer[3] & 0xFF) << 24 |
             (long) (buffer[2] & 0xFF) << 16 |
             (long) (buffer[1] & 0xFF) << 8) |
            ((long) (buffer[0] & 0xFF)));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final short readShort() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    // The cast to short keeps the sign: bytes 0xFF, 0xFF give -1.
    return (short) ((buffer[1] & 0xFF) << 8 | buffer[0] & 0xFF);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String readUTF() throws IOException {
    // This is delegated unchanged, so the 2-byte length prefix is still read big-endian.
    return dataStream.readUTF();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int readUnsignedByte() throws IOException {
    return dataStream.readUnsignedByte();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int readUnsignedShort() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    // There is no cast, so the result stays in 0..65535: bytes 0xFF, 0xFF give 65535.
    return (buffer[1] & 0xFF) << 8 | buffer[0] & 0xFF;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int skipBytes(int bytes) throws IOException {
    // May skip fewer bytes than requested, and the count actually skipped is returned.
    return dataStream.skipBytes(bytes);
  }
}
