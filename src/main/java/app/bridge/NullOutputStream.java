/*
 * Output stream that discards every byte written to it.
 */
package app.bridge;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
  @Override
  public void write(int value) {}

  @Override
  public void write(byte[] data, int offset, int length) {}
}
