/*
 * Main menu of six entries over a background image. In mode 0 a cursor selects and activates
 * entries; in mode 1 a scrolling dialog shows a section of the menu text. The background and
 * bottom bar are painted only while backgroundPainted is false, and later paints redraw just the
 * status area and cursor, or the bar and dialog.
 */
package app.chase;

import text.Layout;
import text.ScrollText;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuView {


	private final byte  startIndex=0, endIndex=1;
	private final int lastItem=5;

	Image backgroundImage,cursorImage,arrowImage;
	private String menuText;

	private boolean backgroundPainted;
	private int selected, mode=0;

	private GameCanvas canvas;
	/**
	 * Rectangles are x, y, width, height; the third cursor value is the height of one row in the
	 * cursor image strip.
	 */
	private final int[] arrowBounds={6,111,24,18},cursorBounds={31,113,17},statusBounds={31,113,67,24};
	private final int bottomY=46, menuY=110;
	
	public MenuView(GameCanvas c) {

		canvas=c;
		
		backgroundImage=GameConfig.loadImage("/res/m/BG.png");
		cursorImage=GameConfig.loadImage("/res/m/m.png");
		arrowImage=GameConfig.loadImage("/res/m/h.png");
		menuText=Layout.readText("/res/s/t");



		backgroundPainted=false;
		selected=startIndex;




	}

	final void dispose() {
		backgroundImage=null;
		cursorImage=null;
		arrowImage=null;
		menuText=null;
		dialog=null;
		System.gc();
	}



	/**
	 * Next wraps from 5 to 0 and previous wraps from 0 to 5; in dialog mode, select closes the
	 * dialog and the same keys scroll it.
	 */
	final void handleKey(int keyCode) {

		//check buttons
		switch (keyCode) {
		case -5:
		case Canvas.KEY_NUM5:
			// select
			if (mode==1) {
				closeDialog();
				return;
			}
			activateSelected();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			// next item
			if (mode==1) {
				dialog.scroll(1);
				canvas.repaint();
				return;
			}
			selected++;
			if (selected>lastItem) {
				selected=startIndex;
			}
			canvas.repaint();
			break;
		case -1:
		case Canvas.KEY_NUM2:
			// previous item
			if (mode==1) {
				dialog.scroll(-1);
				canvas.repaint();
				return;
			}
			selected--;
			if (selected<startIndex) {
				selected=lastItem;
			}
			canvas.repaint();
			break;
		default: break;
		}
	}



	private final void activateSelected() {
		switch (selected) {
		case 0: canvas.startLevel(1); break;
		case 1: canvas.startLevel(2); break;
		case 2: {
			// Takes the text after the key up to the next newline, so "S=Help\n" gives "Help";
			// both the key and a newline must be present.
			int start=menuText.indexOf("S=");
			int stop=menuText.indexOf('\n', start);
			showDialog(menuText.substring(start+2,stop));
			break;
		}
		case 3:
			GameConfig.SOUND=!GameConfig.SOUND;
			canvas.repaint();
			break;
		case 4: {
			int start=menuText.indexOf("A=");
			int stop=menuText.indexOf('\n', start);
			showDialog(menuText.substring(start+2,stop));
			break;
		}
		case 5: canvas.quit(); break;
		}
	}

	final void drawBackground(Graphics g) {
		g.drawImage(backgroundImage,0,0,0);
	}

	private final void drawBottomBar(Graphics g) {
		// The black bar starts at y 110 in the menu and at y 46 under a dialog, topped by a yellow
		// line.
		int startY=(mode==0) ? menuY: bottomY;
		g.setClip(0,startY,GameConfig.screenWidth,GameConfig.screenHeight-startY);
		g.setColor(0);
		g.fillRect(0,startY,GameConfig.screenWidth,GameConfig.screenHeight-startY);

		g.setColor(0x00ffff00);
		g.drawLine(0,startY,GameConfig.screenWidth,startY);
		if (mode!=0) { return; }
		g.setClip(arrowBounds[0],arrowBounds[1],arrowBounds[2],arrowBounds[3]);
		g.drawImage(arrowImage,arrowBounds[0],arrowBounds[1],0);
		// With width 128 the clip starts at x 98 while the image is drawn at x 74, so this arrow
		// shows image columns 24 to 47.
		g.setClip(GameConfig.screenWidth-arrowBounds[0]-arrowBounds[2],arrowBounds[1],arrowBounds[2],arrowBounds[3]);
		g.drawImage(arrowImage, GameConfig.screenWidth-arrowBounds[0]-arrowBounds[2]*2,arrowBounds[1],0);
	}



	private final void drawCursor(Graphics g) {

		// the sound entry uses another image row while sound is on
		int localSelected=selected;
		if ((selected==3) && (GameConfig.SOUND)) {
			localSelected=7;
		}

		// Rows step up by 17 pixels: selected 2 draws at y 79, showing the strip from row 34
		// inside the status clip.
		g.drawImage(cursorImage,cursorBounds[0],cursorBounds[1]-(cursorBounds[2]*localSelected),0);


	}

	/// InfoDialogs

	private ScrollText dialog;

	private final void showDialog(String text) {
		// The dialog sits just below the y 46 bar line used in dialog mode.
		dialog=new ScrollText(0,48,GameConfig.screenWidth,80,2);
		dialog.setText(text);
		mode=1;
		canvas.repaint();
	}

	private final void closeDialog() {
		dialog=null;
		// Forces the next paint to redraw the full background and the menu bar.
		backgroundPainted=false;
		mode=0;
		canvas.repaint();
	}


	final void paintMenu(Graphics g) {
		if (!backgroundPainted) {
			backgroundPainted=true;
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			drawBackground(g);
			
			drawBottomBar(g);
		}
		switch (mode) {
		case 0:
			g.setClip(statusBounds[0],statusBounds[1],statusBounds[2],statusBounds[3]);
			g.setColor(0);
			g.fillRect(statusBounds[0],statusBounds[1],statusBounds[2],statusBounds[3]);
			drawCursor(g);
			break;
		case 1: drawBottomBar(g); dialog.render(g); break;
		
		

	}
}
}
