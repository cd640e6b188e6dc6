/*
 * Checks the game's shared bitmap font: writing numbers into a char buffer, mapping characters to
 * glyph indices, measuring strings, drawing with anchors and working out the row height. The class
 * setup starts the phone once and uses GameCanvas.largeFont. Private methods are reached by
 * reflection through Phone.call. Drawing is checked by rendering onto a black image and scanning
 * for the first lit column.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    static BitmapFont font;

    @BeforeClass
    public static void start() {
        Phone.start();
        font = GameCanvas.largeFont;
    }

    /**
     * formatNumber returns the index of its first written char, so the text runs from there to the
     * buffer's end. Twelve chars hold the longest int, -2147483648, which has eleven.
     */
    static String format(int number) throws Exception {
        char[] buffer = new char[12];
        int start = (Integer) Phone.call(BitmapFont.class, "formatNumber", buffer, number);
        return new String(buffer, start, buffer.length - start);
    }

    @Test
    public void formatNumberWritesDigitsAndSign() throws Exception {
        assertEquals("0", format(0));
        assertEquals("7", format(7));
        assertEquals("10", format(10));
        assertEquals("1234", format(1234));
        assertEquals("-5", format(-5));
        assertEquals("-2147483648", format(Integer.MIN_VALUE));
    }

    @Test
    public void glyphIndexOfDigitsLettersSymbolsSpaceAndUnknown() throws Exception {
        char[] chars = {'0', '9', 'A', 'Z', '-', '=', '"', ' ', 'a', '%'};
        int[] glyphs = {0, 9, 10, 35, 36, 37, 53, -1, -2, -2};
        for (int i = 0; i < chars.length; i++) {
            assertEquals("glyph of " + chars[i], glyphs[i], Phone.call(font, "glyphIndex", chars[i]));
        }
    }

    static int firstColumn(String text, int x, int anchor) {
        Image image = Image.createImage(130, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 130, 20);
        font.drawString(g, text, x, 0, anchor);
        int[] row = new int[130];
        // Only pixel row 2 is scanned, with alpha masked off; -1 means nothing was drawn on that
        // row.
        image.getRGB(row, 0, 130, 0, 2, 130, 1);
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xFFFFFF) != 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void widthsPlaceCentredAndRightAlignedText() {
        // Widths used here are 6 per large letter and 3 for a space, so "AB" is 12. HCENTER at 65
        // starts at 59, and RIGHT at 100 starts at 100 - 12 + 1 = 89.
        assertEquals(6 + 3 + 6, font.stringWidth("A B"));
        assertEquals(10, firstColumn("AB", 10, Graphics.TOP | Graphics.LEFT));
        assertEquals(65 - 6, firstColumn("AB", 65, Graphics.TOP | Graphics.HCENTER));
        assertEquals(100 - 12 + 1, firstColumn("AB", 100, Graphics.TOP | Graphics.RIGHT));
        assertEquals(4 + 2 + 4, GameCanvas.smallFont.stringWidth("A B"));
    }

    @Test
    public void aPartRowOfGlyphsCountsAsARow() {
        // The asserted height means the glyph image divides into three rows, the last only partly
        // filled.
        BitmapFont three = new BitmapFont("/fonts1.png", GameCanvas.texts[43] + "#", 27);
        assertEquals(font.image.getHeight() / 3, three.charHeight);
    }
}
