/*
 * Draws chart overlays, dashed curves and optionally outlined text, on a canvas whose coordinates
 * run from 0 to 1. Pixel-style widths, dash lengths and text positions are converted with the
 * factor 1/360 (0.0027777778). The constructor picks all colours once from the dark-mode flag and
 * the saved palette. Every drawing method reconfigures the single shared paint, so calls depend on
 * order: setStrokePaint clears any dash effect, and setDashedStroke therefore applies the dash
 * after calling it. Curves are drawn either as given or wrapped into a horizontal strip by
 * projectPoint.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import org.json.JSONArray;
import org.json.JSONObject;

// Drawing helpers working in unit coordinates (1/360 per pixel unit), coloured from the saved appearance.
public final class CalendarDrawHelper {
  /**
   * This is the same preferences file SaveAppearanceTask writes. Only the "palette" key is read
   * here.
   */
  private static final String PREFERENCES = "calendar-appearance";

  public final boolean darkMode;
  public final int accentColor;
  public final int gridColor;
  public final int todayColor;
  public final int textColor;

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CalendarDrawHelper(Context context) {
    darkMode =
        AppearanceModule.isDarkMode(context);
    SharedPreferences appearance = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // Any value other than "red" or "blue" falls to the last branch, including the "green" default
    // and unknown strings.
    String palette = appearance.getString("palette", "green");
    if ("red".equals(palette)) {
      accentColor = themeColor(0xFFFCF7, 0x2B2021);
    } else if ("blue".equals(palette)) {
      accentColor = themeColor(0xFCFDFF, 0x19283A);
    } else {
      accentColor = themeColor(0xFFFEFA, 0x19262C);
    }
    gridColor = themeColor(0xDEDFD7, 0x35444A);
    todayColor = themeColor(0x285D4C, 0x9EC5B1);
    textColor = themeColor(0x78847D, 0xA3B2AA);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setTypeface(Typeface.SERIF);
  }

  /**
   * In dark mode this reads "darkColor" and falls back to "color" when that key is missing. A
   * missing key yields "", which fails the length test. Only a seven-character "#RRGGBB" string
   * gets through, so "#AARRGGBB" and colour names return fallback, and non-hex digits return
   * fallback through the catch.
   */
  public final int parseColorOption(JSONObject object, int fallback) {
    String value = object.optString(darkMode ? "darkColor" : "color", object.optString("color"));
    if (value.length() != 7 || value.charAt(0) != '#') {
      return fallback;
    }
    try {
      return Color.parseColor(value);
    } catch (IllegalArgumentException ignored) {
      return fallback;
    }
  }

  public final void setDashedStroke(int color, int alpha, float widthPx, float dashUnits) {
    setStrokePaint(color, alpha, widthPx);
    // The dash is dashUnits/360 long and the gap is a fixed 4/360. For example, dashUnits 8 gives
    // 8/360 on and 4/360 off.
    paint.setPathEffect(new DashPathEffect(new float[] {dashUnits * 0.0027777778f, 0.011111111f}, 0f));
  }

  public static boolean isInUnitSquare(float x, float y) {
    return x >= 0f && x <= 1f && y >= 0f && y <= 1f;
  }

  // Maps a point around the centre to (angle, radius) in a horizontal strip.
  public static PointF projectPoint(float x, float y) {
    double dx = 0.5 - x;
    double dy = 0.5 - y;
    // atan2 divided by 2π gives an angle in [-0.5, 0.5], which is shifted into [0, 1) below. For
    // example, the point (0.9, 0.5) gives dx -0.4 and dy 0. atan2 returns -π/2, which becomes
    // -0.25 and then 0.75, so the output x is 0.05 + 0.9 × 0.75 = 0.725.
    double angle = Math.atan2(dx, dy) / (Math.PI * 2);
    // A distance of 0.4 from the centre maps to radius 1. Anything farther away is clamped to 1.
    double radius = Math.hypot(dx, dy) / 0.4f;
    if (radius > 1) {
      radius = 1;
    }
    if (angle < 0) {
      angle += 1;
    }
    // Output x lies in [0.05, 0.95] and output y lies in [1/30, about 0.289].
    return new PointF((float) (0.05f + 0.9f * angle), (float) (1f / 30f + radius * 0.25555557f));
  }

  public final void drawCurves(Canvas canvas, JSONArray curves, boolean stereographic) {
    // Only the first two entries are drawn. Null entries and kinds other than ecliptic or equator
    // are skipped.
    for (int c = 0; curves != null && c < Math.min(curves.length(), 2); ++c) {
      JSONObject curve = curves.optJSONObject(c);
      if (curve == null) {
        continue;
      }
      String kind = curve.optString("kind");
      if ("ecliptic".equals(kind)) {
        setDashedStroke(themeColor(0x805514, 0xF3C46A), 255, 2f, 8f);
      } else if ("equator".equals(kind)) {
        setDashedStroke(themeColor(0x8A425A, 0xF5A5BA), 255, 2f, 1f);
      } else {
        continue;
      }

      JSONArray points = curve.optJSONArray("points");
      Path path = new Path();
      PointF previous = null;
      // At most 181 points are read. The first missing or out-of-range point stops the curve, and
      // a missing coordinate becomes NaN, which fails isInUnitSquare.
      for (int i = 0; points != null && i < Math.min(points.length(), 181); ++i) {
        JSONObject point = points.optJSONObject(i);
        if (point == null) {
          break;
        }
        float x = (float) point.optDouble("x");
        float y = (float) point.optDouble("y");
        if (!isInUnitSquare(x, y)) {
          break;
        }
        PointF current = stereographic ? projectPoint(x, y) : new PointF(x, y);
        if (previous == null) {
          path.moveTo(current.x, current.y);
        } else {
          // A jump of more than 0.45 in projected x is treated as crossing the strip's seam. The
          // line runs to one edge and restarts at the other at the interpolated y. For example,
          // previous x 0.93 and current x 0.07 give startX 0.95 and endX 0.05. The span is 0.07 -
          // 0.93 + 0.95 - 0.05 = 0.04, and the ratio is 0.02 / 0.04 = 0.5, so the seam is crossed
          // at the midpoint y.
          if (stereographic && Math.abs(current.x - previous.x) > 0.45f) {
            float startX = current.x > previous.x ? 0.05f : 0.95f;
            float endX = current.x > previous.x ? 0.95f : 0.05f;
            float span = current.x - previous.x + startX - endX;
            float ratio = span == 0f ? 0f : (startX - previous.x) / span;
            float y2 = previous.y + ratio * (current.y - previous.y);
            path.lineTo(startX, y2);
            path.moveTo(endX, y2);
          }
          path.lineTo(current.x, current.y);
        }
        previous = current;
      }
      canvas.drawPath(path, paint);
    }
  }

  public final void setStrokePaint(int color, int alpha, float widthPx) {
    paint.setColor(color);
    paint.setAlpha(alpha);
    // A width of 0 switches the paint to fill, which text drawing relies on.
    paint.setStyle(widthPx == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
    paint.setStrokeWidth(widthPx * 0.0027777778f);
    paint.setPathEffect(null);
  }

  public final void drawText(Canvas canvas, String text, float x, float y, int color, float dip, boolean outline) {
    drawTextAligned(canvas, text, x, y, color, dip, outline, Paint.Align.CENTER);
  }

  public final void drawTextAligned(
      Canvas canvas, String text, float x, float y, int color, float dip, boolean outline, Paint.Align align) {
    canvas.save();
    // Scaling by 1/360 lets dip act as a text size in the scaled space. Positions are divided by
    // the same factor so they still land at the given unit coordinates, and restore undoes the
    // scale.
    canvas.scale(0.0027777778f, 0.0027777778f);
    setStrokePaint(color, 255, 0);
    paint.setTextSize(dip);
    paint.setTextAlign(align);
    float adjustedY = y / 0.0027777778f;
    if (outline) {
      // Only outlined text is centred vertically on y. Plain text uses y as its baseline.
      adjustedY -= (paint.ascent() + paint.descent()) / 2f;
      // The width 720 × (1/360) gives a 2-unit accent stroke in the scaled space. It is drawn
      // under the fill pass.
      setStrokePaint(accentColor, 255, 2f * 360f);
      canvas.drawText(text, x / 0.0027777778f, adjustedY, paint);
      setStrokePaint(color, 255, 0);
    }
    canvas.drawText(text, x / 0.0027777778f, adjustedY, paint);
    canvas.restore();
  }

  public final int themeColor(int light, int dark) {
    // Forcing alpha to 0xFF makes the 24-bit constants above fully opaque.
    return (darkMode ? dark : light) | 0xFF000000;
  }
}
