package nl.bribelix.tfnxDroid.fragments.images;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that skips the exact number of bytes provided and only those bytes.
 */
class SkippingInputStream extends FilterInputStream {

  public SkippingInputStream(InputStream in) {
    super(in);
  }

  @Override 
  public long skip(long bytes) throws IOException {
    long totalBytesRead = 0L;
    while (totalBytesRead < bytes) {
      long bytesRead = in.skip(bytes - totalBytesRead);
      // When the wrapped stream skips nothing, one byte is read to tell a stall from the end of
      // the stream; -1 stops the loop.
      if (bytesRead == 0L) {
        if (read() < 0) {
          break;
        }
        bytesRead = 1L;
      }
      totalBytesRead += bytesRead;
    }
    return totalBytesRead;
  }

}
