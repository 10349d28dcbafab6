package app.bridge;

/**
 * The overlay's rectangle in host-view pixels. bottom is the exclusive bottom edge, top + height.
 */
public final class BrowserRect {
  public final int left;
  public final int top;
  public final int width;
  public final int height;
  public final int bottom;

  public BrowserRect(int left, int top, int width, int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.bottom = top + height;
  }
}
