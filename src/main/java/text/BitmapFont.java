/*
 * Measures and draws one line of text using a single strip image of glyphs. loadFont must run
 * first: it loads the strip and works out each glyph's pixel width from the table of glyph start
 * columns. measureWidth and drawText prepare text the same way. Leading characters with codes
 * below '\n' are read as a decimal number into leadingNumber, the text is upper-cased and trimmed,
 * a space advances 3 pixels, and any other character becomes a glyph index by subtracting 44 from
 * its code.
 */
package text;

import app.chase.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	static Image	fontImage;

	// x-positionen der zeichen im schriftbild
	final static int glyphX[] = new int[]
	{ 0, 2, 7, 9, 14, 21, 23, 29, 35, 41, 47, 53, 59, 65, 71, 73, 0, 0, 0, 0, 0, 73, 80, 87, 94, 101, 108, 115, 122, 129, 131, 136, 143, 150, 160, 167,
			174, 181, 188, 195, 202, 209, 216, 223, 233, 240, 247, 254 };

	static int[]	glyphWidths;

	static int leadingNumber = 0;

	
	/**
	 *  liefert die letzte von null verschiedene position vor index i
	 ***/
	private final static int nonZeroGlyphX( int i)
	{
		// Zero entries are skipped by recursing back to the previous nonzero start column; i must
		// be at least 2, so the walk ends at glyphX[1] at the latest.
		if (glyphX[i - 1] == 0)
			return nonZeroGlyphX( i - 1);
		else
			return glyphX[i - 1];
	}

	public final static void loadFont()
	{
		fontImage = GameConfig.loadImage("/res/m/l.png");

		glyphWidths = new int[ glyphX.length];

		glyphWidths[0] = glyphX[1];
		
		for (int i = 2; i < glyphX.length; i++)
		{
			// Each width is this start column minus the previous nonzero one, e.g. index 21 gets
			// glyphX[22] - glyphX[21] = 80 - 73 = 7.
			glyphWidths[i - 1] = glyphX[i] - nonZeroGlyphX( i);
		}
	}

	/***
	 *  gib die breite einer zeile zurück. 
	 */
	public final static int measureWidth( String text)
	{

		int w = 0;
		
		// fuehrende steuerzeichen als zahl lesen
		
		StringBuffer lstring = new StringBuffer();
		if ((text.length() > 0) && (text.charAt(0) < '\n'))
		{	
						
			for (int i = 0; i < text.length() && text.charAt(i) <= '\t'; i++)
			{
				// Each control character adds its code as one digit, so leading codes 1 and 2 give
				// the number 12.
				lstring.append((int)text.charAt(i)+"");
			}
			int leading = Integer.parseInt( lstring.toString());
			
			leadingNumber = leading;
		}
		
		// trim drops those leading control characters along with edge spaces, so they add no
		// width.
		char[] chars = text.toUpperCase().trim().toCharArray();
		int c;
		
		for (int i = 0; i < chars.length; i++ )
		{
			c = chars[i];

			if ( c == ' ' ) w += 3;
			else if ( c >= 10 )
			{
				c -= 44;

				try
				{
					// A code whose index falls outside the table throws here; it is reported and
					// adds no width.
					w += glyphWidths [ c  ];
				}
				catch (Exception e)
				{
					System.out.println("--- falscher Buchstabe: "+(char)(c+44)+ "---" +Integer.toHexString(c + 44));
				}
			}
		}

		return w;
	}


	
	/**
	 * @param g		graphik kontext
	 * @param text	text
	 * @param x		x position
	 * @param y		y position
	 */
	public final static void drawText(Graphics g, String text, int x, int y)
	{
		drawText(g, text, x, y, false);
	}
	
	public final static void drawText(Graphics g, String text, int x, int y, boolean iconsEnabled)
	{
		StringBuffer lstring = new StringBuffer();
		if ((text.length() > 0) && (text.charAt(0) < '\n'))
		{	
						
			for (int i = 0; i < text.length() && text.charAt(i) <= '\t'; i++)
			{
				lstring.append((int)text.charAt(i)+"");
			}
			int leading = Integer.parseInt( lstring.toString());
			
			leadingNumber = leading;
		}
		
		char[] chars = text.toUpperCase().trim().toCharArray();
		int c;
 
		for (int i = 0; i < chars.length; i++ )
		{
			c = chars [ i ];
			
			if ( c == ' ' ) x += 3;
			else if ( c >= 10 )
			{
								
				c -= 44;

				// identische zeichenbreite (6)
				if  (iconsEnabled && (c > 2 && c < 14 ) )
				{
					g.setClip( x, y, 6, 9);
					if (c == 5)
					{
						g.setClip( x+3, y, 2, 9);
						g.drawImage( fontImage, x - glyphX[c]+3, y, 0);
					}
					else
					g.drawImage( fontImage, x - glyphX[c], y, 0);
					
					x += 6;
				}
				else
				{

				//normal
					g.setClip( x, y, glyphWidths [ c ], 9);
					// The whole strip is drawn shifted left by the glyph's start column, so only
					// that glyph shows through the clip; the clip stays set afterwards, so callers
					// must reset it.
					g.drawImage( fontImage, x - glyphX[c], y, 0);

					x += glyphWidths [ c ];
				}
			}
		}
	}
}
