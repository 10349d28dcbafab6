/*
 * Background drawable for a view. draw fills the bounds with color, then repaints a top band with
 * border. The band's height is the view's root-window top inset, or its top padding when no insets
 * are available. The defaults are AppearanceModule's green light colours. Both passes use the same
 * alpha and the same colour filter, because the paint keeps the filter set for the second pass.
 */
package app.bridge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import viewcompat.RootWindowInsets;

// Fills its bounds with one colour and paints the band covered by the view's top inset in another.
public final class SystemBarBackgroundDrawable extends Drawable {
  public final View view;

  public final Paint paint = new Paint();
  public int color = AppearanceModule.greenLightBackground;
  public int alpha = 0xff;
  public int border = AppearanceModule.greenLightStatus;

  public ColorFilter colorFilter;

  public SystemBarBackgroundDrawable(View view) {
    this.view = view;
  }

  @Override
  public int getOpacity() {
    // The drawable reports opaque only at full alpha.
    return (alpha == 0xff) ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = this.getBounds();

    paint.setColor(color);
    paint.setAlpha(alpha);
    paint.setColorFilter(colorFilter);

    canvas.drawRect(bounds, paint);

    RootWindowInsets insets = RootWindowInsets.of(view);
    int borderSize = insets == null
        ? view.getPaddingTop()
        : insets.getInsets(129).top;

    if (borderSize > 0) {
      paint.setColor(border);
      paint.setAlpha(alpha);

      // The band is clamped to the bounds, so an inset taller than the drawable fills the whole
      // drawable.
      canvas.drawRect(bounds.left, bounds.top,
          bounds.right, Math.min(bounds.bottom, bounds.top + borderSize), paint
      );
    }

  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    // invalidateSelf asks for a redraw so the new value shows.
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    invalidateSelf();
  }
}
