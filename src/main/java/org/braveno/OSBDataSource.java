/*
 * Buffers a stream's whole content once, when the object is built, so that each getInputStream
 * call starts a fresh read at the first byte. Nothing can be written back, and the content type is
 * always generic binary.
 */
package org.braveno;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The DataSource that the callouts hand back to the service bus: the bytes of the stream that it
 * was made from, read again from the start at each getInputStream.
 */
public class OSBDataSource implements DataSource {

  private final byte[] contents;

  public OSBDataSource(InputStream inputStream) throws IOException {
    // Reads to the end of the stream, which is left exhausted but not closed.
    contents = inputStream.readAllBytes();
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(contents);
  }

  public OutputStream getOutputStream() throws IOException {
    throw new IOException("OSBDataSource is read only");
  }

  public String getContentType() {
    return "application/octet-stream";
  }

  public String getName() {
    return "OSBDataSource";
  }
}
