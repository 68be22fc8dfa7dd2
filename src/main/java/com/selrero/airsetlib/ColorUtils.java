/*
 * Converts between packed 0xRRGGBB ints, '#'-prefixed hex strings and named colours, and picks a
 * readable text colour for a given background. rgbToLightness turns a packed int into a weighted
 * score from 0 to 258. isDarkColor compares that score with LIGHTNESS_THRESHHOLD, and both
 * rgbToTextColor methods use the result to choose light or dark text, normal or disabled.
 * getColorFromHex strips a leading '#' or looks a name up in the simpleColors table before parsing
 * base 16, while getColorHex goes the other way. The table is built once during class
 * initialisation and shared by every caller.
 */
package com.selrero.airsetlib;

import java.util.HashMap;

public class ColorUtils {

    /**
     * Background palette of 47 six-digit hex strings stored without a leading '#', unlike the text
     * colour strings below; getColorFromHex still parses them because a bare string not found in
     * simpleColors falls through to base-16 parsing.
     */
    public static String[] hilightColors = new String[]{"78829d", "d2e4fc", "ebccd7","ceddb9", "b2cbc7",
            "d5b9de", "c6dbff", "f4d0ba", "99ccff","f4c8f0",
            "d5cde3", "cccccc", "ff9933", "ff6600", "c0e4a8",
            "ffcccc", "ff9999", "ff3333", "a3a6dd", "ff66ff",
            "cc00cc", "c5e3f3", "a7c1dc", "cc99ff", "cc66ff",
            "e0ecb8", "ffcc00", "6699ff", "ccffff", "99ffff",
            "00cccc", "00aa99", "9999ff", "ccffcc", "ccff99",
            "99ff99", "99ff00", "ceddb9", "99cc00", "66cc33",
            "33aa33", "ffffcc", "ffff66", "cccc00", "999900",
            "e7e7d5", "cc9966"};

    /**
     * Lightness scores below this, on rgbToLightness's 0 to 258 scale, count as dark; mid grey
     * 0x808080 scores exactly 130 and so is light, while 0x7f7f7f scores 129 and is dark.
     */
    public static int LIGHTNESS_THRESHHOLD = 130;
    /**
     * The string constants and the int constants below hold the same four text colours;
     * rgbToTextColorHex and rgbToTextColor choose between them in the same way, so changing one
     * form needs the matching change to the other.
     */
    public static String DARK_TEXT_COLOR = "#003366";
    public static String LIGHT_TEXT_COLOR = "#eeeeee";
    public static String DARK_TEXT_COLOR_DISABLED = "#555555";
    public static String LIGHT_TEXT_COLOR_DISABLED = "#bbbbbb";

    public static int DARK_TEXT_COLOR_INT = 0x003366;
    public static int LIGHT_TEXT_COLOR_INT = 0xeeeeee;
    public static int DARK_TEXT_COLOR_DISABLED_INT = 0x555555;
    public static int LIGHT_TEXT_COLOR_DISABLED_INT = 0xbbbbbb;

    /**
     * Name-to-hex table built once when the class initialises; keys are lower case because
     * getColorHexLow lowercases before the lookup, and values carry no '#'. It is a public mutable
     * map, so entries that callers put are seen by every later lookup.
     */
    public static HashMap<String, String> simpleColors = getSimpleColorMap();

    public static int rgbToLightness(int rgb) {

        // The shifts and masks drop any bits above the low 24, so 0xFF808080 scores the same as
        // 0x808080.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = (rgb >> 0) & 0xFF;

        // The two shifted terms add up to roughly three quarters with truncation, e.g. 255 becomes
        // 63 + 127 = 190, so blue counts for less than red or green.
        blue = (blue >> 2) + (blue >> 1); // multiply by .75

        int lightness = red + green + blue; // 0-701
        lightness = (lightness >> 1);          // 0-350

        // Subtracting a quarter and a sixty-fourth scales the value by about 0.734; white traces
        // as 255 + 255 + 190 = 700, halved to 350, then 350 - 87 - 5 = 258, while black gives 0.
        return (lightness - (lightness >> 2) - (lightness >> 6)); // 0-258
    }

    public static boolean isDarkColor(int rgb) {
        int l = rgbToLightness(rgb);
        return l < LIGHTNESS_THRESHHOLD;
    }

    public static String rgbToTextColorHex(int rgb, boolean showDisabled) {
        // A dark background gets light text and a light background gets dark text; showDisabled
        // only switches to the greyer variant on the side already chosen.
        return (isDarkColor(rgb)
                ? (showDisabled ? LIGHT_TEXT_COLOR_DISABLED : LIGHT_TEXT_COLOR)
                : (showDisabled ? DARK_TEXT_COLOR_DISABLED : DARK_TEXT_COLOR));
    }

    public static int rgbToTextColor(int rgb, boolean showDisabled) {
        return (isDarkColor(rgb)
                ? (showDisabled ? LIGHT_TEXT_COLOR_DISABLED_INT : LIGHT_TEXT_COLOR_INT)
                : (showDisabled ? DARK_TEXT_COLOR_DISABLED_INT : DARK_TEXT_COLOR_INT));
    }


    public static String getColorHex(Integer rgb) {
        // Integer.toHexString does not pad with zeros, so 0x003366 becomes "#3366" and 0 becomes
        // "#0", and a negative int, such as one with a set top byte, yields eight hex digits.
        return rgb == null ? null : "#" + Integer.toHexString(rgb);
    }

    public static Integer getColorFromHex(String c) {
        // Null is returned only when Var.emptyOrNull accepts c; otherwise Integer.valueOf parses
        // the resolved digits in base 16 and throws NumberFormatException when they are not valid
        // hex, as with an unknown name like "foo" or a bare "#".
        return Var.emptyOrNull(c) ? null : Integer.valueOf(getColorHexLow(c), 16);
    }

    /**
     * Called from the simpleColors field initialiser, so the table is filled exactly once per
     * class load; some names such as "aqua" and "cyan" map to the same value, so the table can't
     * be reversed by value alone.
     */
    private static HashMap<String, String> getSimpleColorMap() {
        HashMap<String, String> simpleColors = new HashMap<String, String>();

        simpleColors.put("aliceblue", "f0f8ff");
        simpleColors.put("antiquewhite", "faebd7");
        simpleColors.put("aqua", "00ffff");
        simpleColors.put("aquamarine", "7fffd4");
        simpleColors.put("azure", "f0ffff");
        simpleColors.put("beige", "f5f5dc");
        simpleColors.put("bisque", "ffe4c4");
        simpleColors.put("black", "000000");
        simpleColors.put("blanchedalmond", "ffebcd");
        simpleColors.put("blue", "0000ff");
        simpleColors.put("blueviolet", "8a2be2");
        simpleColors.put("brown", "a52a2a");
        simpleColors.put("burlywood", "deb887");
        simpleColors.put("cadetblue", "5f9ea0");
        simpleColors.put("chartreuse", "7fff00");
        simpleColors.put("chocolate", "d2691e");
        simpleColors.put("coral", "ff7f50");
        simpleColors.put("cornflowerblue", "6495ed");
        simpleColors.put("cornsilk", "fff8dc");
        simpleColors.put("crimson", "dc143c");
        simpleColors.put("cyan", "00ffff");
        simpleColors.put("darkblue", "00008b");
        simpleColors.put("darkcyan", "008b8b");
        simpleColors.put("darkgoldenrod", "b8860b");
        simpleColors.put("darkgray", "a9a9a9");
        simpleColors.put("darkgreen", "006400");
        simpleColors.put("darkkhaki", "bdb76b");
        simpleColors.put("darkmagenta", "8b008b");
        simpleColors.put("darkolivegreen", "556b2f");
        simpleColors.put("darkorange", "ff8c00");
        simpleColors.put("darkorchid", "9932cc");
        simpleColors.put("darkred", "8b0000");
        simpleColors.put("darksalmon", "e9967a");
        simpleColors.put("darkseagreen", "8fbc8f");
        simpleColors.put("darkslateblue", "483d8b");
        simpleColors.put("darkslategray", "2f4f4f");
        simpleColors.put("darkturquoise", "00ced1");
        simpleColors.put("darkviolet", "9400d3");
        simpleColors.put("deeppink", "ff1493");
        simpleColors.put("deepskyblue", "00bfff");
        simpleColors.put("dimgray", "696969");
        simpleColors.put("dodgerblue", "1e90ff");
        simpleColors.put("feldspar", "d19275");
        simpleColors.put("firebrick", "b22222");
        simpleColors.put("floralwhite", "fffaf0");
        simpleColors.put("forestgreen", "228b22");
        simpleColors.put("fuchsia", "ff00ff");
        simpleColors.put("gainsboro", "dcdcdc");
        simpleColors.put("ghostwhite", "f8f8ff");
        simpleColors.put("gold", "ffd700");
        simpleColors.put("goldenrod", "daa520");
        simpleColors.put("gray", "808080");
        simpleColors.put("green", "008000");
        simpleColors.put("greenyellow", "adff2f");
        simpleColors.put("honeydew", "f0fff0");
        simpleColors.put("hotpink", "ff69b4");
        simpleColors.put("indianred", "cd5c5c");
        simpleColors.put("indigo", "4b0082");
        simpleColors.put("ivory", "fffff0");
        simpleColors.put("khaki", "f0e68c");
        simpleColors.put("lavender", "e6e6fa");
        simpleColors.put("lavenderblush", "fff0f5");
        simpleColors.put("lawngreen", "7cfc00");
        simpleColors.put("lemonchiffon", "fffacd");
        simpleColors.put("lightblue", "add8e6");
        simpleColors.put("lightcoral", "f08080");
        simpleColors.put("lightcyan", "e0ffff");
        simpleColors.put("lightgoldenrodyellow", "fafad2");
        simpleColors.put("lightgrey", "d3d3d3");
        simpleColors.put("lightgreen", "90ee90");
        simpleColors.put("lightpink", "ffb6c1");
        simpleColors.put("lightsalmon", "ffa07a");
        simpleColors.put("lightseagreen", "20b2aa");
        simpleColors.put("lightskyblue", "87cefa");
        simpleColors.put("lightslateblue", "8470ff");
        simpleColors.put("lightslategray", "778899");
        simpleColors.put("lightsteelblue", "b0c4de");
        simpleColors.put("lightyellow", "ffffe0");
        simpleColors.put("lime", "00ff00");
        simpleColors.put("limegreen", "32cd32");
        simpleColors.put("linen", "faf0e6");
        simpleColors.put("magenta", "ff00ff");
        simpleColors.put("maroon", "800000");
        simpleColors.put("mediumaquamarine", "66cdaa");
        simpleColors.put("mediumblue", "0000cd");
        simpleColors.put("mediumorchid", "ba55d3");
        simpleColors.put("mediumpurple", "9370d8");
        simpleColors.put("mediumseagreen", "3cb371");
        simpleColors.put("mediumslateblue", "7b68ee");
        simpleColors.put("mediumspringgreen", "00fa9a");
        simpleColors.put("mediumturquoise", "48d1cc");
        simpleColors.put("mediumvioletred", "c71585");
        simpleColors.put("midnightblue", "191970");
        simpleColors.put("mintcream", "f5fffa");
        simpleColors.put("mistyrose", "ffe4e1");
        simpleColors.put("moccasin", "ffe4b5");
        simpleColors.put("navajowhite", "ffdead");
        simpleColors.put("navy", "000080");
        simpleColors.put("oldlace", "fdf5e6");
        simpleColors.put("olive", "808000");
        simpleColors.put("olivedrab", "6b8e23");
        simpleColors.put("orange", "ffa500");
        simpleColors.put("orangered", "ff4500");
        simpleColors.put("orchid", "da70d6");
        simpleColors.put("palegoldenrod", "eee8aa");
        simpleColors.put("palegreen", "98fb98");
        simpleColors.put("paleturquoise", "afeeee");
        simpleColors.put("palevioletred", "d87093");
        simpleColors.put("papayawhip", "ffefd5");
        simpleColors.put("peachpuff", "ffdab9");
        simpleColors.put("peru", "cd853f");
        simpleColors.put("pink", "ffc0cb");
        simpleColors.put("plum", "dda0dd");
        simpleColors.put("powderblue", "b0e0e6");
        simpleColors.put("purple", "800080");
        simpleColors.put("red", "ff0000");
        simpleColors.put("rosybrown", "bc8f8f");
        simpleColors.put("royalblue", "4169e1");
        simpleColors.put("saddlebrown", "8b4513");
        simpleColors.put("salmon", "fa8072");
        simpleColors.put("sandybrown", "f4a460");
        simpleColors.put("seagreen", "2e8b57");
        simpleColors.put("seashell", "fff5ee");
        simpleColors.put("sienna", "a0522d");
        simpleColors.put("silver", "c0c0c0");
        simpleColors.put("skyblue", "87ceeb");
        simpleColors.put("slateblue", "6a5acd");
        simpleColors.put("slategray", "708090");
        simpleColors.put("snow", "fffafa");
        simpleColors.put("springgreen", "00ff7f");
        simpleColors.put("steelblue", "4682b4");
        simpleColors.put("tan", "d2b48c");
        simpleColors.put("teal", "008080");
        simpleColors.put("thistle", "d8bfd8");
        simpleColors.put("tomato", "ff6347");
        simpleColors.put("turquoise", "40e0d0");
        simpleColors.put("violet", "ee82ee");
        simpleColors.put("violetred", "d02090");
        simpleColors.put("wheat", "f5deb3");
        simpleColors.put("white", "ffffff");
        simpleColors.put("whitesmoke", "f5f5f5");
        simpleColors.put("yellow", "ffff00");
        simpleColors.put("yellowgreen", "9acd32");
        return simpleColors;
    }

    /**
     * Resolves a colour style to bare hex digits without parsing them: "#FF0000" keeps its case
     * and becomes "FF0000", "Red" is lowercased and found as "ff0000", and "ABCDEF" is not a name
     * and comes back lowercased as "abcdef". A null colorStyle would fail on startsWith, so
     * getColorFromHex screens its input with Var.emptyOrNull first.
     */
    private static String getColorHexLow(String colorStyle) {
        String hc = null;
        if (colorStyle.startsWith("#")) {
            hc = colorStyle.substring(1);
        }
        else {
            String c = colorStyle.toLowerCase();
            hc = simpleColors.get(c);
            // An unknown name gets null from the map, and the lowercased input is then passed on
            // as if it were already hex digits.
            if (!Var.notEmpty(hc)) hc = c;
        }
        return hc;
    }

}
