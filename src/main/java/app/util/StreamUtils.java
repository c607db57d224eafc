package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public abstract class StreamUtils {

  /**
   * Transforms a GZIP {@code java.io.InputStream} into a string.
   *
   * @param inputStream the stream to be transformed
   * @return the string representation provided in the {@code java.io.InputStream}
   * @throws IOException if an IO exception occurs
   */
  public static String readGzipString(InputStream inputStream) throws IOException {
    Preconditions.checkNotNull(inputStream, "Cannot get String from a null object");
    // The constructor reads the GZIP header right away and throws IOException if the data is not
    // GZIP.
    GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
    return readString(gzipInputStream);
  }

  /**
   * Transforms a {@code java.io.InputStream} into a string.
   *
   * @param inputStream the stream to be transformed
   * @return the string representation provided in the {@code java.io.InputStream}
   * @throws IOException if an IO exception occurs
   */
  public static String readString(InputStream inputStream) throws IOException {
    Preconditions.checkNotNull(inputStream, "Cannot get String from a null object");
    StringBuilder sb = new StringBuilder();
    // The buffer holds chars, not bytes. Up to 65536 chars are decoded per read.
    char[] charBuffer = new char[65536];
    int bytesRead;
    // Closing the reader also closes the wrapped stream, including the GZIP stream and its source.
    try(InputStreamReader responseReader = new InputStreamReader(inputStream, "UTF-8")){
      do {
        bytesRead = responseReader.read(charBuffer, 0, charBuffer.length);
        // A read of 0 appends nothing. A read of -1 marks end of stream and ends the loop.
        if (bytesRead > 0) {
          sb.append(charBuffer, 0, bytesRead);
        }
      }
      while (bytesRead >= 0);
    }
    return sb.toString();
  }

}
