package com.telvino.sapphirepyramid.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.telvino.sapphirepyramid.model.TextFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible to manage all the application's fonts.
 */
public class FontsManager {

    private static final String FONTS_FOLDER_NAME = "fonts";

    /**
     * Available fonts names
     */
    public enum FontName {

        /**
         * The first value is the display name stored in TextFont. The second is the file name
         * under the fonts asset folder.
         */
        RATIONAL_INTEGER("Rational Integer", "rational_integer.ttf"),
        PIRULEN_REGULAR("PIRULEN_REGULAR", "pirulen_rg.ttf"),
        LITHOS_PRO_BOLD("LITHOS_PRO_BOLD", "lithos_pro_bold.ttf"),
        LITHOS_PRO_BLACK("LITHOS_PRO_BLACK", "lithos_pro_black.ttf"),
        UPC_BOLD("UPC_BOLD", "upc_bold.ttf"),
        UPC_LIGHT("UPC_LIGHt", "upc_light.ttf");

        /**
         * This field is separate from Enum.name(). For example, RATIONAL_INTEGER holds "Rational
         * Integer".
         */
        final String name;
        final String fileName;

        FontName(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Only fonts that loaded successfully are cached, so a failed font is tried again on every
     * call.
     */
    private static Map<FontName, TextFont> loadedFontsMap = new HashMap<>();

    /**
     * Load all fonts
     *
     * @param context The context to use to load the fonts
     * @return The following list of loaded fonts
     */
    public static List<TextFont> loadFonts(Context context) {

        List<TextFont> loadedFonts = new ArrayList<>();
        // Fonts that fail to load are left out, so the list can be shorter than FontName.values().
        for (FontName font : FontName.values()) {
            TextFont textFont = loadFont(context, font);
            if (textFont != null) {
                loadedFonts.add(textFont);
            }
        }

        return loadedFonts;
    }

    /**
     * Load the given font
     *
     * @param context The context to use to load the font
     * @return The following font
     */
    public static TextFont loadFont(Context context, FontName fontName) {

        // A cached entry is returned as is, so repeated calls share one Typeface.
        TextFont font = loadedFontsMap.get(fontName);
        if (font == null) {
            //Font hasn't already been loaded.
            String assetPath = FONTS_FOLDER_NAME + "/" + fontName.getFileName();
            try {
                Typeface loadedTypeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                // If typeface loaded without exceptions, then we consider font as valid.
                if (loadedTypeface != null) {
                    font = new TextFont();
                    font.setName(fontName.name);
                    font.setAssetPath(assetPath);
                    font.setTypeface(loadedTypeface);
                    loadedFontsMap.put(fontName, font);
                }
            } catch (Exception e) {
                // The failure is only printed, and null is returned to the caller.
                e.printStackTrace();
            }
        }

        return font;
    }

    /**
     * Set the given font to the given {@link TextView}
     *
     * @param fontName The name of the font to set to the text view
     * @param textView The TextView to which the font will be set
     */
    public static void setFontToTextView(FontName fontName, TextView textView) {

        // If the font cannot be loaded, the view keeps its current typeface.
        TextFont font = loadFont(textView.getContext(), fontName);
        if (font != null) {
            textView.setTypeface(font.getTypeface());
        }
    }
}
