/*
 * Draws the HUD band below the play area, with a round direction marker, a 100-pixel gauge bar and
 * the level label, and also draws a dialogue box. computeDirection stores a 3x3 grid cell in
 * direction, which the next paint shows through drawMarker. paint repaints the whole band only
 * while needsRedraw is set, which setLevel and showMessage turn on. Otherwise it redraws just the
 * bar's empty part when barFill has changed, plus the marker.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import text.ScrollText;
import text.BitmapFont;

// Bottom HUD band: direction marker, gauge bar and level label. Also draws
// the dialogue box.
public class RadarHud {
	/**
	 * Bar rectangle as {x, y, width, height}. The width is 100 px, so barFill reads directly as
	 * filled pixels out of 100.
	 */
	final byte[] barBounds = {2,121,100,4};
	final byte[] markerBounds = {110,110,16,16};
	final byte[] levelLabelPos = {12,112};
	final int baseOffset = 0;
	boolean needsRedraw = true;
	int barOffset = 0;
	int lastBarOffset = barOffset;
	int barFill = 100;
	int lastBarFill = barFill;
	/**
	 * Starts as {0,0}, the top-left cell, until computeDirection first runs.
	 */
	int[] direction = new int[2];
	/**
	 * Cell offsets inside the 16 px marker disc. With markerSize 4 they form a 3x3 grid, where
	 * direction[0] picks the column and direction[1] the row.
	 */
	byte[] markerOffsets = {1, 6, 11};
	byte markerSize = 4;
	int levelNumber = 1;

	// dialogue box with the speaker label above the text
	final void showMessage(Graphics g, String text, int speaker) {
		// The clip is reset to the full screen, since drawMarker and drawBar leave it narrowed.
		g.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
		g.setColor(0x000000);
		g.fillRect(2, 2, 124, 124);
		g.setColor(0xCCCCCC);
		g.drawRect(2, 2, 124, 124);
		ScrollText box = new ScrollText(4, 4, 120, 120, 2);
		box.setText(MissionData.speakerNames[speaker]+"<br/>"+text);
		box.render(g);
		// The box covers the screen, so the next paint redraws the whole HUD band.
		needsRedraw = true;
	}

	private final void clearBottomBar(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, GameConfig.areaHeight, GameConfig.screenWidth, GameConfig.screenHeight-GameConfig.areaHeight);
	}

	// picks the marker cell (column, row) pointing from (x1,y1) toward (x2,y2)
	final void computeDirection(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Prevents division by zero by treating a target level with the source as one unit below
		// it. For example, dx=-30, dy=0 gives slope -3000 and lands in the dx<0, dy>0 branch at
		// cell (0,1).
		if (dy == 0) {
			dy = 1;
		}
		// The slope is dx/dy scaled by 100 with integer division, and the thresholds 20 and 150
		// split each quadrant into three sectors. For example, dx=-50, dy=-100 gives 50 and cell
		// (0,0), while dx=300, dy=-100 gives -300 and cell (2,1). A dx of 0 goes to the
		// non-negative branch, and the centre cell (1,1) is never chosen.
		int slope = dx * 100 / dy;
		if (dx < 0) {
			if (dy < 0) {
				if (slope < 20) {
					direction[0] = 1;
					direction[1] = 0;
				} else if (slope < 150) {
					direction[0] = 0;
					direction[1] = 0;
				} else {
					direction[0] = 0;
					direction[1] = 1;
				}
			} else if (slope > -20) {
				direction[0] = 1;
				direction[1] = 2;
			} else if (slope > -150) {
				direction[0] = 0;
				direction[1] = 2;
			} else {
				direction[0] = 0;
				direction[1] = 1;
			}
		} else if (dy > 0) {
			if (slope < 20) {
				direction[0] = 1;
				direction[1] = 2;
			} else if (slope < 150) {
				direction[0] = 2;
				direction[1] = 2;
			} else {
				direction[0] = 2;
				direction[1] = 1;
			}
		} else if (slope > -20) {
			direction[0] = 1;
			direction[1] = 0;
		} else if (slope > -150) {
			direction[0] = 2;
			direction[1] = 0;
		} else {
			direction[0] = 2;
			direction[1] = 1;
		}
	}

	private final void drawMarker(Graphics g){
		g.setClip(markerBounds[0], markerBounds[1], markerBounds[2], markerBounds[3]);
		g.setColor(0xFF0000);
		g.fillRoundRect(markerBounds[0], markerBounds[1], 16, 16, 16, 16);
		g.setColor(0x666666);
		g.drawRoundRect(markerBounds[0], markerBounds[1], 16, 16, 16, 16);
		// This second clip limits the grey dot to its 4x4 cell.
		g.setClip(markerBounds[0]+markerOffsets[direction[0]], markerBounds[1]+markerOffsets[direction[1]],markerSize,markerSize);
		g.setColor(0x999999);
		g.fillRoundRect(markerBounds[0]+markerOffsets[direction[0]], markerBounds[1]+markerOffsets[direction[1]],markerSize,markerSize,4,4);
	}

	// `all`=true repaints the whole bar, otherwise only its empty part
	private final void drawBar(Graphics g, boolean all) {
		if (all) {
			g.setClip(barBounds[0], barBounds[1], barBounds[2], barBounds[3]);
			g.setColor(0xFF0000);
			g.fillRect(barBounds[0], barBounds[1], barBounds[2], barBounds[3]);
			g.setColor(0xAA0000);
			g.fillRect(barBounds[0], barBounds[1]+3, barBounds[2], barBounds[3]-3);
		}
		g.setClip(barBounds[0], barBounds[1], 100, barBounds[3]);
		g.setColor(0x000000);
		// Blacks out the unfilled tail of the bar. For barFill 60 it covers x 62 to 101, a width
		// of 40.
		g.fillRect(barBounds[0]+barFill, barBounds[1], 100-barFill, barBounds[3]);
	}

	// sets the shown level, refills the bar and forces a full repaint
	final void setLevel(int level) {
		levelNumber = level;
		needsRedraw = true;
		barFill = 100;
	}

	final void paint(Graphics g) {
		if (needsRedraw) {
			needsRedraw = false;
			// The full repaint happens only at start or after setLevel or showMessage, and is
			// clipped to the band below areaHeight.
			g.setClip(0,GameConfig.areaHeight,GameConfig.screenWidth,GameConfig.screenHeight - GameConfig.areaHeight);
			clearBottomBar(g);
			g.setColor(0xFFFF00);
			g.drawLine(0, GameConfig.areaHeight,GameConfig.screenWidth, GameConfig.areaHeight);
			drawMarker(g);
			drawBar(g,true);
			BitmapFont.drawText(g,"level "+levelNumber,levelLabelPos[0],levelLabelPos[1]);
		}
		// Between full repaints, only the bar's empty part is redrawn, and only when barFill has
		// changed since the last paint.
		if (barFill != lastBarFill) {
			drawBar(g,false);
			lastBarFill = barFill;
		}
		// The marker is redrawn on every call, so direction changes appear without a full repaint.
		drawMarker(g);
	}

}
