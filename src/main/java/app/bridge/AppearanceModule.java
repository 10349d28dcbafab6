/*
 * Applies one of three colour palettes (1 green, 2 red, 3 blue), light or dark, to the host window
 * and keeps the choice in the calendar-appearance preferences. setAppearance validates a request
 * and hands the chosen values to SaveAppearanceTask. The lifecycle overrides post a TargetTask,
 * and k first reloads the dark flag and palette from preferences. applyAppearance turns the
 * palette and dark fields into window, system bar and view colours, reusing one
 * SystemBarBackgroundDrawable.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;

@app.plugin.annotation.PluginAnnotation(name = "CalendarAppearance")
public class AppearanceModule extends Plugin {
   /**
    * Each palette has a light and a dark background, plus status colours; green has only a light
    * status colour.
    */
   public static final int greenLightBackground = Color.rgb(243, 242, 237);
   public static final int greenDarkBackground = Color.rgb(17, 27, 33);
   public static final int greenLightStatus = Color.rgb(21, 44, 48);
   public static final int redLightBackground = Color.rgb(246, 240, 232);
   public static final int redDarkBackground = Color.rgb(32, 23, 25);
   public static final int redLightStatus = Color.rgb(99, 46, 43);
   public static final int redDarkStatus = Color.rgb(50, 28, 29);
   public static final int blueLightBackground = Color.rgb(240, 243, 246);
   public static final int blueDarkBackground = Color.rgb(17, 27, 41);
   public static final int blueLightStatus = Color.rgb(23, 49, 79);
   public static final int blueDarkStatus = Color.rgb(18, 36, 59);
   public boolean dark;
   public SystemBarBackgroundDrawable drawable;
   /**
    * 1 is green, 2 red and 3 blue; colorFor and applyAppearance treat any other value as green.
    */
   public int palette;

   public AppearanceModule() {
      this.palette = 1;
   }

   public final void applyAppearance() {
      // The drawable is created on the first call and only recoloured afterwards.
      Window window = this.a.b.getWindow();
      View decorView = window.getDecorView();
      if(this.drawable == null) {
         this.drawable = new SystemBarBackgroundDrawable(decorView);
      }

      int background = colorFor(this.palette, this.dark);
      // Green uses greenLightStatus in both modes, while red and blue switch on dark.
      int statusColor;
      if(this.palette == 3) {
         if(this.dark) {
            statusColor = blueDarkStatus;
         } else {
            statusColor = blueLightStatus;
         }
      } else if(this.palette == 2) {
         if(this.dark) {
            statusColor = redDarkStatus;
         } else {
            statusColor = redLightStatus;
         }
      } else {
         statusColor = greenLightStatus;
      }

      this.drawable.color = background;
      this.drawable.border = statusColor;
      this.drawable.invalidateSelf();
      window.setBackgroundDrawable(this.drawable);
      decorView.setBackground(this.drawable);
      window.setStatusBarColor(statusColor);
      // The navigation bar takes the page background rather than the status colour; for red in
      // dark mode that is rgb(32, 23, 25).
      window.setNavigationBarColor(background);
      support.ConfigHolder decorTarget = new support.ConfigHolder(window.getDecorView());
      // The controller is chosen by API level: 35 and up, 30 to 34, 26 to 29, and below 26. The
      // last int argument is 1 for the first two and 0 for the others.
      int sdk = Build.VERSION.SDK_INT;
      // Platform-specific system bar controller.
      j2.WindowInsetsControllerImpl barController;
      if(sdk >= 35) {
         barController = new viewcompat.WindowInsetsControllerApi35(window, decorTarget, 1);
      } else if(sdk >= 30) {
         barController = new viewcompat.WindowInsetsControllerApi30(window, decorTarget, 1);
      } else if(sdk >= 26) {
         barController = new viewcompat.WindowInsetsControllerApi26(window, decorTarget, 0);
      } else {
         barController = new viewcompat.WindowInsetsControllerApi30(window, decorTarget, 0);
      }

      barController.l(false);
      // This call receives the inverse of dark, so it gets true in light mode.
      barController.k(this.dark ^ true);
      this.a.k.setBackgroundColor(background);
      // The drawable is invalidated again after the bar controller calls, together with the decor
      // view, so both redraw with the final colours.
      this.drawable.invalidateSelf();
      decorView.invalidate();
   }

   /**
    * For example colorFor(2, true) returns redDarkBackground, and colorFor(0, false) falls through
    * to greenLightBackground.
    */
   public static int colorFor(int palette, boolean dark) {
      if(palette == 3) {
         if(dark) {
            return blueDarkBackground;
         } else {
            return blueLightBackground;
         }
      } else if(palette == 2) {
         if(dark) {
            return redDarkBackground;
         } else {
            return redLightBackground;
         }
      } else if(dark) {
         return greenDarkBackground;
      } else {
         return greenLightBackground;
      }
   }

   /**
    * "dark" gives true and "light" gives false. Any other value, including the default "system",
    * follows the night bits: uiMode & 48 keeps the night mask and 32 means night, so uiMode 33
    * gives true and 17 gives false.
    */
   public static boolean isDarkMode(Context context) {
      String mode = context.getSharedPreferences("calendar-appearance", 0).getString("mode", "system");
      boolean dark = true;
      if(!"dark".equals(mode)) {
         if("light".equals(mode)) {
            dark = false;
         } else if((context.getResources().getConfiguration().uiMode & 48) != 32) {
            dark = false;
         }
      }

      return dark;
   }

   @PluginMethod
   public void setAppearance(PluginCall call) {
      // paletteId starts at 1, so green keeps it, and a missing dark value counts as false. The
      // palette is checked before the mode, so a request wrong in both reports the palette error.
      byte paletteId = 1;
      boolean dark = Boolean.TRUE.equals(call.c("dark", Boolean.valueOf(false)));
      String paletteName = call.f("palette", "green");
      if(!"red".equals(paletteName) && !"green".equals(paletteName) && !"blue".equals(paletteName)) {
         call.g("Unsupported appearance palette.", "INVALID_ARGUMENT", null);
      } else {
         String mode = call.f("mode", "system");
         if(!"system".equals(mode) && !"light".equals(mode) && !"dark".equals(mode)) {
            call.g("Unsupported appearance mode.", "INVALID_ARGUMENT", null);
         } else {
            if("blue".equals(paletteName)) {
               paletteId = 3;
            } else if("red".equals(paletteName)) {
               paletteId = 2;
            }

            // SaveAppearanceTask receives the numeric id and the palette name, together with the
            // mode string and the call.
            this.a.a(new SaveAppearanceTask(this, dark, paletteId, paletteName, mode, call));
         }
      }
   }

   @Override
   public final void k() {
      // Read from the same calendar-appearance preferences; an unknown stored palette name maps to
      // 1, green.
      this.dark = isDarkMode(this.a.b);
      String paletteName = this.a.b.getSharedPreferences("calendar-appearance", 0).getString("palette", "green");
      byte paletteId;
      if("blue".equals(paletteName)) {
         paletteId = 3;
      } else if("red".equals(paletteName)) {
         paletteId = 2;
      } else {
         paletteId = 1;
      }

      this.palette = paletteId;
      this.a.a(new androidx.activity.TargetTask(7, this));
   }

   @Override
   public final void h() {
      // Posts the same TargetTask(7, this) as k without reloading preferences, so the current dark
      // and palette fields are kept.
      this.a.a(new androidx.activity.TargetTask(7, this));
   }

   @Override
   public final void d() {
      this.a.a(new androidx.activity.TargetTask(7, this));
   }
}
