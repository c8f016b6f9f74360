/*
 * Defines named colours as enum constants, each holding red, green and blue components that the
 * constructor checks against 0..255 when the enum class loads. DEFAULT takes the no-argument
 * constructor and holds -1 in all three components, so it is the only constant with a negative
 * value. The getters return the stored components. toString prints the components rather than the
 * constant name, while name() and valueOf still work on the constant name.
 */
package org.evnovex.jaf.lang;

public enum Coloring
{
    DEFAULT,
    /**
     * Each triple is red, green, blue in that order, and each value must lie in 0..255 or the
     * constructor throws.
     */
    INDIAN_RED(205, 92, 92),
    LIGHT_CORAL(240, 128, 128),
    SALMON(250, 128, 114),
    DARK_SALMON(233, 150, 122),
    LIGHT_SALMON(255, 160, 122),
    CRIMSON(220, 20, 60),
    RED(255, 0, 0),
    FIRE_BRICK(178, 34, 34),
    DARK_RED(139, 0, 0),
    PINK(255, 192, 203),
    LIGHT_PINK(255, 182, 193),
    HOT_PINK(255, 105, 180),
    DEEP_PINK(255, 20, 147),
    MEDIUM_VIOLET_RED(199, 21, 133),
    PALE_VIOLET_RED(219, 112, 147),
    CORAL(255, 127, 80),
    TOMATO(255, 99, 71),
    ORANGE_RED(255, 69, 0),
    DARK_ORANGE(255, 140, 0),
    ORANGE(255, 165, 0),
    GOLD(255, 215, 0),
    YELLOW(255, 255, 0),
    LIGHT_YELLOW(255, 255, 224),
    LEMON_CHIFFON(255, 250, 205),
    LIGHT_GOLDENROD_YELLOW(250, 250, 210),
    PAPAYA_WHIP(255, 239, 213),
    MOCCASIN(255, 228, 181),
    PEACH_PUFF(255, 218, 185),
    PALE_GOLDENROD(238, 232, 170),
    KHAKI(240, 230, 140),
    DARK_KHAKI(189, 183, 107),
    LAVENDER(230, 230, 250),
    THISTLE(216, 191, 216),
    PLUM(221, 160, 221),
    VIOLET(238, 130, 238),
    ORCHID(218, 112, 214),
    /**
     * FUCHSIA and MAGENTA hold the same components but are distinct constants, so == and equals
     * tell them apart even though their getters agree. AQUA and CYAN are paired the same way.
     */
    FUCHSIA(255, 0, 255),
    MAGENTA(255, 0, 255),
    MEDIUM_ORCHID(186, 85, 211),
    MEDIUM_PURPLE(147, 112, 219),
    AMETHYST(153, 102, 204),
    BLUE_VIOLET(138, 43, 226),
    DARK_VIOLET(148, 0, 211),
    DARK_ORCHID(153, 50, 204),
    DARK_MAGENTA(139, 0, 139),
    PURPLE(128, 0, 128),
    INDIGO(75, 0, 130),
    SLATE_BLUE(106, 90, 205),
    DARK_SLATE_BLUE(72, 61, 139),
    MEDIUM_SLATE_BLUE(123, 104, 238),
    GREEN_YELLOW(173, 255, 47),
    CHARTREUSE(127, 255, 0),
    LAWN_GREEN(124, 252, 0),
    LIME(0, 255, 0),
    LIME_GREEN(50, 205, 50),
    PALE_GREEN(152, 251, 152),
    LIGHT_GREEN(144, 238, 144),
    MEDIUM_SPRING_GREEN(0, 250, 154),
    SPRING_GREEN(0, 255, 127),
    MEDIUM_SEA_GREEN(60, 179, 113),
    SEA_GREEN(46, 139, 87),
    FOREST_GREEN(34, 139, 34),
    GREEN(0, 128, 0),
    DARK_GREEN(0, 100, 0),
    YELLOW_GREEN(154, 205, 50),
    OLIVE_DRAB(107, 142, 35),
    OLIVE(128, 128, 0),
    DARK_OLIVE_GREEN(85, 107, 47),
    MEDIUM_AQUAMARINE(102, 205, 170),
    DARK_SEA_GREEN(143, 188, 143),
    LIGHT_SEA_GREEN(32, 178, 170),
    DARK_CYAN(0, 139, 139),
    TEAL(0, 128, 128),
    AQUA(0, 255, 255),
    CYAN(0, 255, 255),
    LIGHT_CYAN(224, 255, 255),
    PALE_TURQUOISE(175, 238, 238),
    AQUAMARINE(127, 255, 212),
    TURQUOISE(64, 224, 208),
    MEDIUM_TURQUOISE(72, 209, 204),
    DARK_TURQUOISE(0, 206, 209),
    CADET_BLUE(95, 158, 160),
    STEEL_BLUE(70, 130, 180),
    LIGHT_STEEL_BLUE(176, 196, 222),
    POWDER_BLUE(176, 224, 230),
    LIGHT_BLUE(173, 216, 230),
    SKY_BLUE(135, 206, 235),
    LIGHT_SKY_BLUE(135, 206, 250),
    DEEP_SKY_BLUE(0, 191, 255),
    DODGER_BLUE(30, 144, 255),
    CORNFLOWER_BLUE(100, 149, 237),
    ROYAL_BLUE(65, 105, 225),
    BLUE(0, 0, 255),
    MEDIUM_BLUE(0, 0, 205),
    DARK_BLUE(0, 0, 139),
    NAVY(0, 0, 128),
    MIDNIGHT_BLUE(25, 25, 112),
    CORNSILK(255, 248, 220),
    BLANCHED_ALMOND(255, 235, 205),
    BISQUE(255, 228, 196),
    NAVAJO_WHITE(255, 222, 173),
    WHEAT(245, 222, 179),
    BURLY_WOOD(222, 184, 135),
    TAN(210, 180, 140),
    ROSY_BROWN(188, 143, 143),
    SANDY_BROWN(244, 164, 96),
    GOLDENROD(218, 165, 32),
    DARK_GOLDENROD(184, 134, 11),
    PERU(205, 133, 63),
    CHOCOLATE(210, 105, 30),
    SADDLE_BROWN(139, 69, 19),
    SIENNA(160, 82, 45),
    BROWN(165, 42, 42),
    MAROON(128, 0, 0),
    WHITE(255, 255, 255),
    SNOW(255, 250, 250),
    HONEYDEW(240, 255, 240),
    MINT_CREAM(245, 255, 250),
    AZURE(240, 255, 255),
    ALICE_BLUE(240, 248, 255),
    GHOST_WHITE(248, 248, 255),
    WHITE_SMOKE(245, 245, 245),
    SEASHELL(255, 245, 238),
    BEIGE(245, 245, 220),
    OLD_LACE(253, 245, 230),
    FLORAL_WHITE(255, 250, 240),
    IVORY(255, 255, 240),
    ANTIQUE_WHITE(250, 235, 215),
    LINEN(250, 240, 230),
    LAVENDER_BLUSH(255, 240, 245),
    MISTY_ROSE(255, 228, 225),
    GAINSBORO(220, 220, 220),
    LIGHT_GREY(211, 211, 211),
    SILVER(192, 192, 192),
    DARK_GRAY(169, 169, 169),
    GRAY(128, 128, 128),
    DIM_GRAY(105, 105, 105),
    LIGHT_SLATE_GRAY(119, 136, 153),
    SLATE_GRAY(112, 128, 144),
    DARK_SLATE_GRAY(47, 79, 79),
    BLACK(0, 0, 0),
    ;
    
    
    
    /**
     * Final per-constant components, set once by one of the two constructors; -1 appears only for
     * DEFAULT.
     */
    private final int red;
    private final int green;
    private final int blue;
    
    
    /**
     * Used only by DEFAULT, whose -1 components lie outside the range the other constructor
     * allows.
     */
    private Coloring()
    {
        this.red = -1;
        this.green = -1;
        this.blue = -1;
    }
    
    
    /**
     * A value outside 0..255 throws IllegalArgumentException while the constants are built. That
     * happens during enum class initialization, so the whole enum fails to load rather than just
     * one constant.
     */
    private Coloring(final int red, final int green, final int blue)
    {
        if (red > 255 || red < 0 || green > 255 || green < 0 || blue > 255 || blue < 0)
        {
            throw new IllegalArgumentException();
        }
        
        this.red = red;
        this.green = green;
        this.blue = blue;
    }


    /**
     * Returns -1 for DEFAULT and 0..255 for every other constant. The same holds for the green and
     * blue getters.
     */
    public int getRed()
    {
        return red;
    }
    
    
    public int getGreen()
    {
        return green;
    }
    
    
    public int getBlue()
    {
        return blue;
    }
    
    
    /**
     * Prints components, so INDIAN_RED gives "r=205 g=92 b=92" and DEFAULT gives "r=-1 g=-1 b=-1".
     * Constants with equal components print the same text, so use name() to identify a constant.
     */
    @Override
    public String toString()
    {
        return String.format("r=%d g=%d b=%d", red, green, blue);
    }
}
