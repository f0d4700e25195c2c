/*
 * Shows a block of text inside a rectangle, with line-by-line scrolling and a scroll bar. setText
 * resets state and hands the text to splitLines, which cuts it at each "<br/>". Each piece then
 * goes through wrapText and findBreak, which use BitmapFont.measureWidth to break it into lines no
 * wider than textWidth. Those lines fill the lines array, and updateIndicator sizes the bar from
 * lineCount. scroll moves scrollPos, and render draws the visible lines from scrollPos followed by
 * the bar.
 */
package text;

import app.chase.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollText
{
		final int			textLimit	= Layout.textLimit;		// maximal zeichenanzahl per zeile

		// geometry
		int					x, y;							// upper left in displayspace
		int					height, width;					// dimension of region
		int					inset;							// padding

		// appearance
		int					backColor	= 0x9999ff;
		int					textColor	= 0;
		int					lineCount;
		int					margin		= 20;
		boolean				iconsEnabled = false;

		// scroll indicator
		Image[]				arrowImages	= new Image[] { GameConfig.loadImage("/res/m/_u.png"),
				GameConfig.loadImage("/res/m/_d.png") };

		/**
		 * The first null entry marks the end of the text; splitLines and render both rely on it.
		 */
		String[]			lines		= new String[ 100];
		int					textWidth;

		int					visibleLines;
		int					lineHeight;

		int					scrollBase	= 0;
		int					scrollSpeed	= 8;

		//scroll in viewspace
	private int scrollPos;
		int					writeIndex	= 0, 
						cursor = 0,

		lastDrawn;

		int adjustCount = 0;
		
	public ScrollText(int x, int y, int width, int height, int inset)
	{
		this.x = x;
		this.y = y;
		this.inset = inset;
		this.height = height;
		this.width = width;

		// Width 176 with inset 4 gives 176 - 6 - 8 = 162 pixels for text.
		textWidth = width - 6 - 2*inset;
		
		scrollPos = 0;
		computeLayout();
	}	

	private final void computeLayout()
	{
		lineHeight = 9;
		// Line height 9 matches the glyph clip height in BitmapFont; e.g. height 100 with inset 4
		// gives 92 / 9 = 10 visible lines.
		visibleLines = (height - 2*inset) / lineHeight;
	}
	
	public final void scroll( int n)
	{
		scrollPos += n;
		
		if (scrollPos < 0)
		{
			scrollPos = 0;
			return;
		}
		else
			if	( visibleLines + scrollPos > lineCount)
				scrollPos -= n;
	}

	/**
	 * Returns the index of the last space within the first textLimit characters if the text before
	 * it fits. If there is no space, it returns minus the cut length to mark a hard cut. If the
	 * text does not fit, it retries on a shorter prefix.
	 */
	private final int findBreak( String line)
	{	
		// nimm entweder 'textLimit' zeichen oder, wenn line weniger zeichen lang ist, soviel es sind
		int max = line.length() > textLimit ? textLimit : line.length(),

		// suche von vorne bis zum 'textLimit'. index kann -1 sein
				index = line.substring(0, max).lastIndexOf( ' ');
		
		boolean realBreak = true;

		if (index < 0)
		{
			index = max;
			realBreak = false;
		}

		if (BitmapFont.measureWidth( line.substring( 0, index)) <= textWidth)
		{
			if (!realBreak)
				index *= -1;
			
			return index;
		}
		else			
			return findBreak( line.substring(0, index-1));		
	}
	
	/**
	 *  erzeuge eine zeile, die auf den schirm passt,
	 ***/
	private final void wrapText( String line)
	{
		if (BitmapFont.measureWidth( line) > textWidth)
		{
			int index = findBreak( line);

			if (index < 0)
			{
				index *= -1;
				lines[ writeIndex++] = line.substring(0, index);
				wrapText( line.substring( index));
			}
			else
			{
				lines[ writeIndex++] = line.substring(0, index);
				// index + 1 skips the space the line was broken at; a hard cut keeps every
				// character.
				wrapText( line.substring( index+1));
			}
		}
		else
			lines[ writeIndex++] = line;
	}

	/**
	 *  trenne den string an den umbruchstellen
	 ***/
	private final void splitLines( String line)
	{
		int index = line.indexOf("<br/>");

		if (index > -1)
		{
			wrapText( line.substring(0, index));
			// 5 is the length of "<br/>".
			splitLines( line.substring(index + 5));
		}
		else
		{
			wrapText( line);

			// Runs once, after the last piece is wrapped.
			for (int j = 0; j < lines.length; j++)
			{
				if (lines[j] == null)
				{
					lineCount = j;
					break;
				}
			}
		}
	}
	
	public final void setText( String text)
	{
		writeIndex = 0;
		// A fresh array stops lines left over from earlier text from hiding the first-null end
		// marker.
		lines = new String[ lines.length];
		scrollPos = 0;
		splitLines( text);
		updateIndicator();
	}

	int indicatorHeight, indicatorStep;

	private void updateIndicator()
	{
		// festkommafaktor
		final int f = 100000,
		areaHeight = height - 13;
				
		int denominator;

		// Fixed point with f = 100000; e.g. height 100 gives areaHeight 87, and 20 lines give
		// denominator 206896, a step of 4 and a bar of 42.
		denominator = (lineCount * lineHeight) * f / areaHeight;
		indicatorStep = (lineHeight * f) / denominator;
		indicatorHeight = areaHeight * f / denominator;

		int t = indicatorHeight + indicatorStep * ( lineCount - visibleLines );
		
		if ( lineCount <= visibleLines )
		{
			indicatorHeight = 0;
			return;
		}
		
		adjustCount = 0;
		while( t > areaHeight && ++adjustCount <= 12)
		{
			indicatorStep--;
			t = indicatorHeight + indicatorStep * ( lineCount - visibleLines );
		}
		
		// The bar is stretched so that at the last scroll position it ends at the bottom of the
		// track; with 10 visible lines, t = 82 and the bar becomes 47.
		indicatorHeight += areaHeight - t;
	}

	private void drawIndicator( Graphics g)
	{
		if (indicatorHeight == 0)
			return;

		final int x = this.x + width, y = this.y;

		//anchor up			
		g.drawImage( arrowImages[ 0], x, y, Graphics.RIGHT | Graphics.TOP);
		//down
		g.drawImage( arrowImages[ 1], x, y + height, Graphics.RIGHT | Graphics.BOTTOM);

		// indicator
		final int pos = indicatorStep * scrollPos;
		
		g.setColor( 0xffff00);
		g.drawLine( x - 3, y + 6 + pos, x - 3, y + 6 + pos + indicatorHeight);

		g.setColor( 0x333333);
		g.drawLine( x - 4, y + 6 + pos, x - 4, y + 6 + pos + indicatorHeight);
	}
	
	/***
	 *  zeichne zeilen nur die. wo eine angezeigt werden kann (+1).
	 */
	public final void render( Graphics g)
	{
		g.setClip( x, y, width, height);

		g.setColor( backColor);
		// Lines are drawn at their absolute row, so this shift puts line scrollPos at the top.
		g.translate( 0, -scrollPos * lineHeight);

		g.setColor( textColor);

		for (int i = scrollPos; lines[i] != null; i++)
		{
			lastDrawn = i;

			// Stops at the first line whose bottom would pass the height; with height 100 that
			// allows 11 rows.
			if ((i - scrollPos + 1) * lineHeight > height)
				break;

			BitmapFont.drawText( g, lines[i], x + inset, y + inset + i * lineHeight, iconsEnabled);
		}

		g.translate( 0, scrollPos * lineHeight);

		// Resets the clip that BitmapFont.drawText leaves on the last glyph, so the indicator can
		// be drawn beside the text.
		g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight);
		
		drawIndicator( g);
	}
}
