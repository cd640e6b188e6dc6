import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    // Buffer utilizzato per la visualizzazione dei numeri.
    public char[] digitBuffer = new char[12];
    public int digitStart, lastValue;
    public static final char[] digitChars = { '0', '1', '2', '3', '4', '5','6', '7', '8', '9' };

    public int charHeight;

    public int charWidth, charSpacing;
    public int spaceWidth;
    public int lineHeight;

    public char[] charset;
    public int columns;
    
    public Image image;

    public BitmapFont(String filename, String charset, int columns)
    {
        // lastValue starts at 0, so the buffer already holds "0" and drawNumber(0) needs no
        // formatting on its first call.
        digitStart = formatNumber(digitBuffer, lastValue);

        this.charset = charset.toCharArray();
        this.columns = columns;
        
        // charset must be assigned before loading, since the row count of the glyph grid depends
        // on its length.
        loadImage(filename);
        // charSpacing is still 0 here, so the default space is half a glyph cell: charWidth 12
        // gives spaceWidth 6.
        spaceWidth = (charAdvance('A')/2);
    }

    public BitmapFont(String filename, String charset, int columns, int requiredCharSpacing, int requiredLineSpacing, int requiredSpaceWidth)
    {
        this(filename, charset, columns);

        // A value of -1 or less keeps the default computed by the other constructor.
        if (requiredCharSpacing > -1)
            this.charSpacing = requiredCharSpacing;

        // Spacing is added to the glyph height, replacing the default extra fifth.
        if (requiredLineSpacing > -1)
            this.lineHeight = charHeight + requiredLineSpacing;

        if (requiredSpaceWidth > -1)
            this.spaceWidth = requiredSpaceWidth;
    }

    // Disegna il numero indicato nella posizione specificata.
    public final void drawNumber(Graphics g, int value, int x, int y, int align)
    {
        // The digits are reformatted only when the value changes; the cached text is reused
        // otherwise.
        if (value != lastValue)
        {
            digitStart = formatNumber(digitBuffer, value);
            lastValue = value;
        }

        drawChars(g, digitBuffer, digitStart, digitBuffer.length - digitStart, x, y, align);
    }

    /**
     * Writes the digits right-aligned at the end of the buffer and returns the index of the first
     * character. Working in negatives also covers Integer.MIN_VALUE, whose positive form does not
     * fit in an int; its 11 characters fit in 12. Example: -123 fills positions 8 to 11 with
     * "-123" and returns 8.
     */
    private static int formatNumber(char[] buffer, int value)
    {
        boolean neg;
        int currPos = buffer.length-1;

		// Numeri ad una cifra.
        if (value > 0 && value < 10)
        {
			buffer[currPos] = digitChars[value];
        }
        else
        {
			// Numeri negativi.
            neg = value < 0;

            // Riduco il numero a negativo per il calcolo.
            if (!neg)
                value = -value;

            // Conversione int -> string (al contrario), finché restano almeno due cifre.
            for (; value <= -10; value = value / 10)
                buffer[currPos--] = digitChars[-(value % 10)]; // si ricava la cifra più bassa -> '1234 % 10 = 4'

            // Conversione della cifra più significativa.
            buffer[currPos] = digitChars[-value]; // int negativi - '-2' diventa '+2'.

            // Aggiunta segno negativo.
            if (neg)
                buffer[--currPos] = '-';
        }

        return currPos;
    }

    // Disegna i caratteri del buffer specificato.
    private void drawChars(Graphics g, char[] buffer, int start, int length, int x, int y, int align)
    {
		// Separazione dell'ancoraggio verticale da quello orizzontale.
        if (align < 32) // In alto.
            align -= 16;
		else if (align > 64) // Riga di base.
        {
            align -= 64;
            y -= charHeight;
        }
		else // In basso.
        {
            align -= 32;
            y -= lineHeight;
        }

		// Giustificazione.
        if (align == Graphics.HCENTER)
        {
			// Calcolo la posizione del punto di partenza del disegno.
            int textWidth = 0;

            for (int i = start, endI = start+length; i < endI; i++)
            {
                // Somma delle larghezze dei vari caratteri.
                textWidth += charAdvance(buffer[i]);
            }

            // Posizione di partenza.
            x -= textWidth >> 1;
        }
        else if (align == Graphics.RIGHT) // alla fine.
        {
			// Calcolo la posizione del punto di partenza del disegno.
            int textWidth = 0;

            for (int i = start, endI = start+length; i < endI; i++)
                textWidth += charAdvance(buffer[i]);

			// Posizione di partenza.
            x -= textWidth - 1;
        }

        // Disegno di ogni carattere.
        for (int i = start, endI = start+length; i < endI; i++)
        {
            int k = glyphIndex(buffer[i]);

            // Immagine.
            if (k >= 0)
            {
                drawGlyph(g, k, x, y);
                x += charWidth + charSpacing;
            }
            // Spazio.
            else if (k == -1)
            {
                x += spaceWidth + charSpacing;
            }
            // Carattere sconosciuto (evidenziato da rettangolo rosso).
            else
            {
                int colorCache = g.getColor();
                g.setColor(0xFF0000);
                g.drawRect(x, y, spaceWidth-1, charHeight-1);
                x += spaceWidth + charSpacing;
                g.setColor(colorCache);
            }
        }
    }

    // Disegna un singolo carattere alle coordinate date.
    public final void drawChar(Graphics g, char chr, int x, int y, int align)
    {
		// Separazione dell'ancoraggio verticale da quello orizzontale.
        if (align < 32) // In alto.
        {
            align -= 16;
        }
        else if (align > 64) // Riga di base.
        {
            align -= 64;
            y -= charHeight;
        }
        else // In basso.
        {
            align -= 32;
            y -= lineHeight;
        }

        // Giustificazione.

        if (align == Graphics.HCENTER)
        {
            // Only one cell is drawn and no charSpacing is added, so centering uses charWidth
            // alone.
            x -= charWidth >> 1;
        }
        else if (align == Graphics.RIGHT) // alla fine.
        {
            x -= charWidth;
        }

        // Disegno.
        int k = glyphIndex(chr);
        if (k >= 0)
        {
            drawGlyph(g, k, x, y);
        }
        else if (k != -1) // se non era uno spazio.
        {
            // Carattere sconosciuto.
            int colorCache = g.getColor();
            g.setColor(0xFF0000);
            g.drawRect(x, y, spaceWidth-1, charHeight-1);
            g.setColor(colorCache);
        }
    }

    // Disegna la stringa specificata alle coordinate date.
    public final void drawString(Graphics g, String s, int x, int y, int align)
    {
        drawStringAligned(g, s, 0, s.length(), x, y, align);
    }

    private void drawStringAligned(Graphics g, String s, int start, int length, int x, int y, int align)
    {
		// Separazione dell'ancoraggio verticale da quello orizzontale.
        if (align < 32) // In alto.
        {
            align -= 16;
        }
        else if (align > 64) // Riga di base.
        {
            align -= 64;
            y -= charHeight;
            }
        else // In basso.
        {
            align -= 32;
            y -= lineHeight;
            }

        // Giustificazione.
       
        if (align == Graphics.HCENTER)
        {
            x -= measureWidth(s, start, length) / 2;
        }
        else if (align == Graphics.RIGHT) // alla fine.
        {
            x -= measureWidth(s, start, length) - 1;
        }

        // Disegno di ogni carattere.
        for (int i = 0, endI = start + length; i < endI; i++)
        {
            int k = glyphIndex(s.charAt(i));

            // Immagine.
            if (k >= 0)
            {
                drawGlyph(g, k, x, y);
                x += charWidth + charSpacing;
            }
            // Spazio.
            else if (k == -1)
            {
                x += spaceWidth + charSpacing;
            }
            // Carattere sconosciuto (evidenziato da rettangolo rosso).
            else
            {
                int colorCache = g.getColor();
                g.setColor(0xFF0000);
                g.drawRect(x, y, spaceWidth-1, charHeight-1);
                x += spaceWidth + charSpacing;
                g.setColor(colorCache);
            }
        }
    }

    /**
     * The image is a grid of cells; clipping to the cell intersected with the current clip shows
     * one glyph. Example: 10 columns, index 23 is column 3, row 2, so the sheet is drawn at x -
     * 3*charWidth, y - 2*charHeight.
     */
    private void drawGlyph(Graphics g, int index, int x, int y)
    {
        // Memorizzo l'attuale regione di clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipX2 = clipX + g.getClipWidth();
        int clipY2 = clipY + g.getClipHeight();

		// Modifico la clip su basi rettangolari.
        int dx = Math.max(x, clipX);
        int dy = Math.max(y, clipY);
        g.setClip(dx, dy, Math.min(x + charWidth, clipX2) - dx, Math.min(y + charHeight, clipY2) - dy);

		// Immagine.
        g.drawImage(image, x - (index % columns) * charWidth, y - (index / columns) * charHeight, Graphics.LEFT | Graphics.TOP);

        // Ripristino la clip.
        g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
    }

    // Calcola la larghezza occupata da un carattere sullo schermo.
    public final int charAdvance(char c)
    {
        return (glyphIndex(c) >= 0) ? charWidth + charSpacing : spaceWidth + charSpacing;
    }

    // Calcola la larghezza occupata dalla stringa specificata.
    public final int stringWidth(String s)
    {
        return measureWidth(s, 0, s.length());
    }

    private int measureWidth(String s, int start, int length)
    {
        int width = 0;
        for (int i = start, iEnd = start + length; i < iEnd; i++)
            width += charAdvance(s.charAt(i));
        return width;
    }

    private void loadImage(String path)
    {
        try
        {
            image = Image.createImage(path);
            charHeight = image.getHeight();
            // Altezza di un carattere: altezza dell'immagine divisa per il numero di righe di caratteri.
            charHeight /= (10+26+charset.length + columns-1) / columns;
            charWidth = image.getWidth() / columns;
            lineHeight = charHeight + charHeight / 5;
        }
        catch (Exception e) { }
    }

    // Restituisce l'indice dell'immagine relativa al carattere specificato: numeri, lettere maiuscole e simboli.
    // L'indice può essere maggiore o uguale a 0; -1 se è uno spazio; -2 se è sconosciuto.
    private final int glyphIndex(char c)
    {
        int k = -1;

        // Lettere maiuscole.
        if (c >= 'A' && c < 'A' + 26)
        {
            k = c - 'A' + 10;
        }
        // Numeri.
        else if (c >= '0' && c < '0' + 10)
        {
            k = c - '0';
        }
        // Spazi.
        else if (c == ' ')
        {
            k = -1;
        }
        // Altri caratteri.
        else
        {
            k = -2;
            
            // Senza interruzione: vale la prima occorrenza nel charset.
            for (int t = charset.length - 1; t > -1; t--)
            {
                if (charset[t] == c) 
                {
                	k = t + 10 + 26;
                }
            }
        }

        return k;
    }
}
