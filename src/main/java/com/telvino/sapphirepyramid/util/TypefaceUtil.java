package com.telvino.sapphirepyramid.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {
  /**
   * Using reflection to override default typefaces in order to set a custom default font.
   * @param context    to work with assets
   * @param defaultFontNameToOverride e.g. "SANS_SERIF"
   * @param customFontFileNameInAssets e.g. "fonts/Armaggedon.ttf"
   */
  public static void overrideFont(Context context, String defaultFontNameToOverride,
          String customFontFileNameInAssets) {
      try {
          final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(),
                  customFontFileNameInAssets);

          // The name must match a static field of Typeface, such as SANS_SERIF, because set(null,
          // ...) works only on static fields.
          final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(
                  defaultFontNameToOverride);
          defaultFontTypefaceField.setAccessible(true);
          defaultFontTypefaceField.set(null, customFontTypeface);
      } catch (Exception e) {
          Log.e("TypefaceUtil", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
      }
  }
}
