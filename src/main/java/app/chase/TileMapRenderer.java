/*
 * Draws a scrolling top-down tile map and answers wall-collision queries against it, all through
 * static state. Each tileGrid cell is an int of bit flags: bits 0 to 2 pick the kind of the wall
 * on the cell's top edge and bit 3 says that wall exists, bits 4 to 6 and bit 7 do the same for
 * the wall on its left edge, and bits 8 to 11 index wallColors. scroll moves the shared offset,
 * tile and center fields, and paint, drawTile, drawWallEdge, drawStep and drawSprites all place
 * things on screen from them. loadImages must run before paint, because paint's decoration pass
 * reads houseData, which starts null.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared abstract and used only through its static members.
 */
abstract class TileMapRenderer {

	static Follower follower;

	// the sprites for the generic walls
	static Image roofImage = null;

	// define some useful constants
	private final static int WTYPE_SIZE = 0;
	private final static int WTYPE_COLOR = 1;

	// the wall kinds, the second value is the flag bit of each kind
	final static int wallKinds[][] = {
		{ 0x000000, 0 },
		{ 0x666666, 1 },
		{ 0xCCCCCC, 2 }
	};

	/**
	 * Row wi gives the thickness in pixels and fill color of the wall whose kind bit is
	 * wallKinds[wi][1], read through WTYPE_SIZE and WTYPE_COLOR; rows run from thickest to
	 * thinnest, so the kind loops that stop at the first match take the widest kind set.
	 */
	final static int wallSizes[][] = {
		{ 40, 0x333333 },
		{ 23, 0x333333 },
		{ 12, 0x660000 }
	};

	// the sprite for the wall tiling
	static Image wallTile = GameConfig.loadImage("/res/r/b.png");
	/**
	 * Shaded variant of the step strip; drawStep uses it instead of wallTile when its shadow
	 * argument is true.
	 */
	static Image wallShadow = GameConfig.loadImage("/res/r/bsg.png");
	
	final static byte stepOffsets[] = {0, 7, 14, 21, 28, 35};
	// we define the flags in each tile
	final static int DOWN_Y = 0;
	/**
	 * Bit 3 marks a wall on the cell's top edge and the kind bits 0 to 2 give its thickness; a
	 * cell of 9 has bits 0 and 3, a top wall of kind 0, 40 pixels thick. DOWN_Y names the same bit
	 * 0 that wallKinds uses for kind 0.
	 */
	final static int UP_X = 3;
	/**
	 * Shift from top-wall bits to left-wall bits: hasSideFlag(tile, f, WALL) tests bit f+4, so bit
	 * 7 marks a left wall and bits 4 to 6 its kind; a cell of 144 has bits 4 and 7, a left wall of
	 * kind 0.
	 */
	final static int WALL = 4;

	/**
	 * Side of one square step cell: drawStep clips to a capHeight square and shifts the strip left
	 * by capHeight per type, and the edge loops advance by it, so it must be positive.
	 */
	static byte capHeight = (byte)wallTile.getHeight();

	// the generation data to build the map from
	static int tileGrid[][] = {
		{ 0, 0, 0, 0, 0, 0, 1024, 1024, 1024, 256, 256, 256, 256, 256, 256, 256 },
		{ 0, 12, 12, 144, 0, 12, 1184, 1024, 1024, 400, 256, 412, 256, 268, 268, 448 },
		{ 0, 0, 409, 1193, 1033, 153, 9, 1177, 1033, 409, 265, 265, 265, 265, 265, 400 },
		{ 0, 153, 400, 1194, 1034, 144, 12, 1168, 1036, 400, 268, 268, 448, 256, 256, 400 },
		{ 0, 9, 0, 9, 9, 9, 9, 1177, 1033, 1033, 265, 400, 460, 409, 265, 400 },
		{ 256, 153, 9, 9, 153, 9, 9, 1168, 1024, 460, 265, 265, 265, 410, 416, 256 },
		{ 256, 265, 409, 265, 409, 265, 409, 266, 266, 428, 268, 268, 256, 400, 266, 256 },
		{ 512, 524, 524, 512, 656, 522, 714, 522, 522, 522, 522, 522, 522, 666, 522, 512 },
		{ 768, 768, 768, 768, 912, 768, 960, 768, 768, 768, 768, 768, 768, 912, 768, 768 },
		{ 768, 768, 768, 768, 912, 768, 768, 768, 768, 768, 768, 768, 768, 912, 768, 768 },
		{ 768, 768, 768, 768, 912, 768, 768, 768, 768, 768, 768, 768, 768, 912, 768, 768 },
		{ 256, 416, 416, 256, 400, 256, 256, 256, 256, 256, 256, 256, 256, 400, 256, 256 },
		{ 256, 265, 265, 153, 9, 9, 9, 153, 9, 153, 9, 153, 9, 9, 153, 400 },
		{ 256, 460, 268, 144, 0, 0, 0, 144, 0, 144, 192, 144, 153, 144, 153, 400 },
		{ 256, 400, 256, 144, 160, 160, 10, 144, 10, 156, 204, 144, 153, 0, 153, 400 },
		{ 256, 409, 265, 409, 265, 265, 265, 409, 265, 409, 265, 409, 265, 265, 265, 448 },
		{ 256, 256, 256, 400, 256, 256, 266, 400, 416, 400, 256, 400, 256, 400, 256, 448 },
		{ 256, 256, 268, 268, 256, 416, 256, 265, 265, 400, 266, 400, 265, 409, 256, 448 },
		{ 256, 265, 265, 457, 265, 265, 265, 425, 265, 265, 265, 265, 265, 457, 265, 256 },
		{ 256, 256, 268, 256, 256, 266, 266, 266, 266, 266, 256, 268, 268, 268, 268, 256 }
	};
	// the tile colors
	final static int wallColors[] = { 0x444444, 0x005500, 0xF4F4D5, 0x0066CC, 0x553311 };

	// the tile size in pixels
	static int tileSize = 84;

	// how near the player comes to the view's edge before the map scrolls
	static int scrollMargin = GameConfig.areaHeight*4/10;

	// the current tile position
	static int tileCol = 2;
	/**
	 * tileCol and tileRow are the grid cell whose corner sits at centerX, centerY; scroll moves
	 * them by one each time an offset wraps.
	 */
	static int tileRow = 2;

	// the center position
	static int centerX = GameConfig.screenWidth/2;
	/**
	 * Screen origin added to every drawn position; scroll copies the offsets into it.
	 */
	static int centerY = GameConfig.areaHeight/2;

	// the offset decides where each tile is drawn
	static int offsetX = centerX;
	/**
	 * scroll wraps these back by one tileSize whenever they leave the range 0 to tileSize.
	 */
	static int offsetY = centerY;

	// the offset limit
	final static int scrollLimit = tileSize*5/6;

	// the position in the world
	static int worldX = 0;
	/**
	 * Accumulated by scroll in whole tiles, but collides overwrites both with a position relative
	 * to the offsets, so their meaning depends on which ran last.
	 */
	static int worldY = 0;

	// the sprites for the decorations
	static byte spriteData[][] = {
		null,
		{ 18, 27, 17, 27 },
		{ 0, 81, 29, 19 },
		{ 59, 82, 29, 18 },
		{ 0, 54, 19, 27 },
		{ 43, 83, 16, 17 },
		{ 78, 56, 10, 10 },
		{ 77, 68, 11, 13 },
		{ 28, 81, 15, 19 },
		{ 0, 0, 27, 27 },
		{ 0, 0, 27, 27 },
		{ 18, 27, 17, 27 },
		{ 0, 81, 29, 19 },
		{ 0, 54, 19, 27 },
		{ 19, 54, 32, 27 },
		{ 0, 0, 0, 0 },
		{ 50, 54, 27, 27 },
		{ 0, 0, 0, 0 },
		{ 52, 28, 36, 26 },
		{ 27, 0, 33, 27 },
		{ 60, 0, 28, 22 },
		{ 0, 0, 0, 0 },

	};

	// the decoration data for the tiles
	static int houseData[][][] = null;

	//preloading the images
	static final void loadImages() {
		// initialize graphics and tables
		roofImage = GameConfig.loadImage("/res/r/__h.png");

		// load the decoration data
		loadHouseData();
	}
	static final void setView( Follower _following ) {
		follower = _following;
	}
	/**
	 * Restores the view fields to their initial values; the follower, houseData and the loaded
	 * images are kept.
	 */
	static final void reset() {		
		// reset the view to its start
		tileCol = 2;
		tileRow = 2;
		centerX = GameConfig.screenWidth/2;
		centerY = GameConfig.areaHeight/2;
		offsetX = centerX;
		offsetY = centerY;
		worldX = 0;
		worldY = 0;
	}
	
	/**
	 * Adds the movement to the offsets and wraps each axis by at most one tile per call. Example
	 * with tileSize 84: offsetX 80 and dx 10 give 90, which becomes 6 with tileCol one lower; tile
	 * i then sits at (i-tileCol)*84+6, the same screen x as the unwrapped 90 gave, so the picture
	 * does not jump.
	 */
	static final void scroll( final int dx, final int dy ){		
		offsetX += dx;
		offsetY += dy;
		if ( offsetX > tileSize ) { 
			// that means we went further than a tile
			// so reset the center of the offset
			offsetX -= tileSize; 			
			// decrement the col
			--tileCol;
			// Moving the map right by a tile shows one column further west, hence the lower column
			// and the larger world offset.
			worldX += tileSize;
		}
		else if ( offsetX < 0 )
		{
			// that means we went further than a tile
			// so reset the center of the offset
			offsetX += tileSize; 			
			// increment the col
			++tileCol;
			worldX -= tileSize;
		}
		// The vertical axis wraps the same way, independently of the horizontal one.
		if ( offsetY > tileSize ) { 
			// that means we went further than a tile
			// so reset the center of the offset
			offsetY -= tileSize; 			
			// decrement the row
			--tileRow;
			worldY += tileSize;
		}
		else if ( offsetY < 0 )
		{
			// that means we went further than a tile
			// so reset the center of the offset
			offsetY += tileSize; 			
			// increment the row
			++tileRow;
			worldY -= tileSize;
		}
		// paint and every draw helper place cells relative to centerX and centerY, so they follow
		// the wrapped offsets.
		centerX = offsetX;
		// At column 0 the horizontal origin is pinned to 0, so column 0 starts at the screen's
		// left edge; the vertical axis has no such clamp.
		centerY = offsetY;
		// adjust for the tile at the edge
		if ( tileCol == 0 )
			centerX = 0;
	}

	// get the view-tile to be displayed
	private final static int[] viewTile() {
		// get the view tile
		final int vi = (centerX>scrollLimit)?2:1;
		// scrollLimit is 70 (84*5/6); an origin past it leaves two columns to the left of the
		// current one, so the three-cell window starts two before it, otherwise one before.
		// Example: centerX 75 gives vi 2, columns tileCol-2 to tileCol.
		final int vj = (centerY>scrollLimit)?2:1;
		// A new array per call; paint reads vi and vj from it once per frame.
		return new int[]{vi, vj};
	}

	// draw the background of a tile
	private final static void drawTile( final Graphics g, final int i, final int j ) {
		// Cells off the grid are skipped, so a caller may pass any neighbor.
		if ( !inBounds(j,i) ) 
			return;
		// Bits 8 to 11 pick the floor color: 1024 is 0x400, index 4, and 256 is index 1.
		g.setColor(wallColors[(tileGrid[j][i]>>8)&0xF]);
		// Cell (i,j) lands at (i-tileCol)*tileSize+centerX; with tileCol 2 and centerX 30, column
		// 3 starts at x 114.
		if ( GameConfig.setClipClamped( g, (i-tileCol)*tileSize+centerX,(j-tileRow)*tileSize+centerY, tileSize, tileSize ) )
			g.fillRect((i-tileCol)*tileSize+centerX,(j-tileRow)*tileSize+centerY, tileSize, tileSize );
	}

	// paint the complete map
	static final void paint( final Graphics g ) {

		// get the view tile
		final int v[] = viewTile();
		// The visible window is three columns by three rows: i from tileCol-vi to tileCol+2-vi,
		// and rows likewise with vj.
		final int vi = v[0];
		final int vj = v[1];

		// paint the background tiles
		for ( int j = (tileRow-vj); j < tileRow+3-vj; ++j ) {
			// Rows above the map are skipped and the loop stops past the last row, so the window
			// may hang over the map's edges.
			if ( j < 0 ) continue;
			if ( j >= tileGrid.length ) break;
			for ( int i = tileCol-vi; i < tileCol+3-vi; ++i ) {
				if ( i < 0 ) continue;
				if ( i >= tileGrid[j].length ) break;
				drawTile(g, i, j);
			}
		}

		// move over the tile set
		for ( int j = tileRow-vj; j < tileRow+3-vj; ++j ) {
			// pre-empty exit
			if ( j < 0 ) continue;
			// This wall pass starts only after every floor cell is filled, because walls reach
			// half their thickness into neighboring cells and a later floor fill would cover them.
			if ( j >= tileGrid.length ) break;
			// check the cols range
			for ( int i = tileCol-vi; i < tileCol+3-vi; ++i ) {			
				// pre-empty exit
				if ( i < 0 ) continue;
				if ( i >= tileGrid[j].length ) break;
				if ( !inBounds(j, i) ) continue;

				// since we basically go from west to east, we draw the up walls first
				if ( hasFlag(tileGrid[j][i], UP_X) ) {
					// Kinds are tried from thickest to thinnest, and the break after the first
					// match draws one top wall per cell.
					for ( int wi = 0; wi < wallKinds.length; ++wi ) { 
						if ( hasFlag(tileGrid[j][i],wallKinds[wi][1]) ) {
							// draw the wall
							final int trueHeight = wallSizes[wi][WTYPE_SIZE]/2;
							g.setColor(wallSizes[wi][WTYPE_COLOR]);
							// The top wall is a strip tileSize+thickness wide and thickness tall,
							// centered on the cell's top edge; kind 0 is 124 by 40, starting 20
							// pixels left of and above the corner.
							if ( GameConfig.setClipClamped( g, (i-tileCol)*tileSize-trueHeight+centerX, (j-tileRow)*tileSize-trueHeight+centerY, tileSize+wallSizes[wi][WTYPE_SIZE],wallSizes[wi][WTYPE_SIZE] ) )
								g.fillRect((i-tileCol)*tileSize-trueHeight+centerX, (j-tileRow)*tileSize-trueHeight+centerY,tileSize+wallSizes[wi][WTYPE_SIZE], wallSizes[wi][WTYPE_SIZE] );
							// check the wall
							if ( wi < 2 ) {
								// quick hack for the small walls
								drawWallEdge( g, wallSizes[wi][WTYPE_SIZE]/2, j, i, tileRow, tileCol, false );
								// check for the cap
								if ( wi == 0 ) // we are only going to need the cap for the corner segment
									drawWallCap(g,false,i,j);
							}
							break;
						}
					}
				}

				// move on the left walls second
				if ( hasSideFlag(tileGrid[j][i],UP_X,WALL) ) {
					for ( int wi = 0; wi < wallKinds.length; ++wi ) { 
						if ( hasSideFlag(tileGrid[j][i],wallKinds[wi][1],WALL) ) {
							// For kinds 0 and 1 the strip starts half a thickness above the top
							// edge, meeting the top walls at the corner. For kind 2 the inner test
							// is false (12/2 is 6), so it takes minus half the west cell's
							// top-wall thickness: a west kind-0 top wall gives -20, so the strip
							// starts 20 below the edge and is 64 tall; with none it starts at the
							// edge and is 84 tall.
							final int trueWidth = (wi==2)?(wallSizes[wi][WTYPE_SIZE]/2==0)?wallSizes[wi][WTYPE_SIZE]/2:wallHeightAt(j, i-1)/-2:wallSizes[wi][WTYPE_SIZE]/2; 
							g.setColor(wallSizes[wi][WTYPE_COLOR]);
							if ( GameConfig.setClipClamped( g, (i-tileCol)*tileSize-wallSizes[wi][WTYPE_SIZE]/2+centerX, (j-tileRow)*tileSize-trueWidth+centerY,wallSizes[wi][WTYPE_SIZE],tileSize+trueWidth ) )
								g.fillRect((i-tileCol)*tileSize-wallSizes[wi][WTYPE_SIZE]/2+centerX, (j-tileRow)*tileSize-trueWidth+centerY,wallSizes[wi][WTYPE_SIZE], tileSize+trueWidth );
							// check the wall
							if ( wi < 2 ) {
								// quick hack for the small walls
								drawWallEdge( g, wallSizes[wi][WTYPE_SIZE]/2, j, i, tileRow, tileCol, true );
								// check for the cap
								if ( wi == 0 ) // we are only going to need the cap for the corner segment
									drawWallCap(g,true,i,j);
							}
							// since walls are either up or down, just break
							break;
						}
					}
				}

			}
		}


		// move over the tile set and draw the windows and things
		for ( int j = tileRow-vj; j < tileRow+3-vj; ++j ) {
			// pre-empty exit
			if ( j < 0 ) continue;
			// Decorations are drawn last, so they sit on top of floors and walls.
			if ( j >= tileGrid.length ) break;
			// check the cols range
			for ( int i = tileCol-vi; i < tileCol+3-vi; ++i ) {			
				// pre-empty exit
				if ( i < 0 ) continue;
				// houseData is indexed column first, houseData[i][j], unlike tileGrid[j][i]; it
				// holds 16 column arrays of 20 rows, matching the 16 by 20 grid.
				if ( i >= tileGrid[j].length ) break;
				// draw the window if we have them!
				if ( houseData[i][j] != null )
					drawSprites(g,i,j);
			}
		}

	}

	// get the sprites for the given tile position
	private final static byte[][] decodeSprites( final int i, final int j ) {
		final int si[] = houseData[i][j];
		// we are always alocating memory here!!!
		final byte spr[][] = new byte[si.length][3];
		// Each int packs one sprite: bits 0 to 7 the spriteData index, bits 8 to 15 the x shift
		// and bits 16 to 23 the y shift, each cast to a byte, so field values above 127 become
		// negative.
		for ( int k = 0; k < spr.length; ++k ) {
			// get the sprite type
			spr[k][0] = (byte)(si[k]&0xFF);
			// the X shift
			spr[k][1] = (byte)((si[k]&0xff00)>>8);
			// the Y shift
			spr[k][2] = (byte)((si[k]&0xff0000)>>16);
			// Bits 25 and 26 negate the shifts. Example: 34867715 is (1<<25)+20*65536+10*256+3,
			// giving type 3, x shift -10 and y shift 20.
			if ( (si[k]&(1<<25)) != 0 )
				spr[k][1]*=-1;
			if ( (si[k]&(1<<26)) != 0 )
				spr[k][2]*=-1;
		}
		return spr;
	}

	// draw the window on the given TILE
	private final static void drawSprites( final Graphics g, final int i, final int j ) {
		// The decoded shifts are pixel offsets from the cell's top-left corner.
		final byte spr[][] = decodeSprites(i, j);
		// A spriteData row is {source x, source y, width, height} within roofImage: the clip is
		// set to width by height at the decoration's place and the whole image is drawn shifted
		// back by the source point, so only that region shows. Type 1, {18,27,17,27}, clips 17 by
		// 27 and draws the image 18 left and 27 up.
		for ( int k = 0; k < spr.length; ++k )
			if ( GameConfig.setClipClamped( g, (i-tileCol)*tileSize+spr[k][1]+centerX,(j-tileRow)*tileSize+spr[k][2]+centerY, spriteData[spr[k][0]][2], spriteData[spr[k][0]][3] ) )
				g.drawImage(roofImage,(i-tileCol)*tileSize+spr[k][1]-spriteData[spr[k][0]][0]+centerX,(j-tileRow)*tileSize+spr[k][2]-spriteData[spr[k][0]][1]+centerY, 0);
	}


	/**
	 * Draws a line of small light dashes along a kind-0 wall: with horz false, 11 by 2 dashes
	 * every 17 pixels along x for a top wall; with horz true, 2 by 11 dashes every 17 pixels along
	 * y for a left wall.
	 */
	private final static void drawWallCap( final Graphics g, final boolean horz, final int i, final int j ) {
		// all of them use wall[0]
		g.setColor(0xEEEEEE);
		// for the horizontal walls
		final int w = horz?2:11;
		final int h = horz?11:2;
		final int dx = horz?0:17;
		final int dy = horz?17:0;
		// The run starts at k 1 when a perpendicular kind-0 wall meets the corner (a top wall in
		// this or the west cell for a left wall, a left wall in this or the north cell for a top
		// wall), otherwise at -1, one dash before the corner.
		final int from = horz?(hasFlag(tileGrid[j][i],DOWN_Y) || ((inBounds(j,i-1) && hasFlag(tileGrid[j][i-1],DOWN_Y)))?1:-1):(hasSideFlag(tileGrid[j][i],DOWN_Y,WALL) || ((inBounds(j-1,i) && hasSideFlag(tileGrid[j-1][i],DOWN_Y,WALL)))?1:-1);
		// The run stops before k 5 when the next cell along the wall (south for a left wall, east
		// for a top wall) has a perpendicular kind-0 wall; otherwise k 5 is included. From -1 to 6
		// gives seven dashes at -17, 0, 17, 34, 51, 68 and 85.
		final int to = horz?
			(hasFlag(tileGrid[j+1][i],DOWN_Y))?5:6 
			:(hasSideFlag(tileGrid[j][i+1],DOWN_Y,WALL))?5:6;
			for ( int k = from; k < to; ++k )
				if ( GameConfig.setClipClamped( g, (i-tileCol)*tileSize+centerX+dx*k,(j-tileRow)*tileSize+centerY+dy*k, w, h ) )
					g.fillRect((i-tileCol)*tileSize+centerX+dx*k, (j-tileRow)*tileSize+centerY+dy*k, w, h );

	}

	///////////////////////////////////////////////////////////
	private final static void drawWallEdge( final Graphics g, int trueHeight, final int j, final int i, final int tileRow, final int tileCol, boolean horz ) {

		// 0 = corner _
		// 1 = corner |
		// 2 = corner -
		// 3 = corner _|
		// 4 = normal
		// 5 = overflow


		// dimensions
		int from = 0;
		// from and to are pixel offsets along the wall from the cell corner; each run lays
		// capHeight-square steps from from until to, the first with a corner type and the rest
		// with the plain type.
		int to = 0;

		// draw only the buttom
		if ( horz ) {
			// horz is true for a left wall; the first run goes down the column just west of the
			// wall, at x = corner - half thickness - capHeight.
			from = 0;
			to = tileSize;
			int corner = 4;
			boolean flip = false;
				// east corner
				if ( isWallAt(j, i-1, false) ) {
					// A top wall in the west cell makes the run start below it, half its thickness
					// down, with corner type 2 and shaded steps.
					corner = 2;
					from = wallHeightAt(j,i-1)/2;
					flip = true;
				} else {
					// Otherwise the run starts above the corner by half this cell's top-wall
					// thickness plus one step, with corner type 0 unless a left wall continues
					// from the north cell.
					from = wallHeightAt(j,i)/-2-capHeight;
					if ( !isWallAt(j-1, i, true) ) {
						corner = 0;
					}
					
				}
				// The run reaches past the cell's bottom by half the south cell's top-wall
				// thickness when that wall does not continue from the southwest.
				if ( isWallAt(j+1, i, false) && !isWallAt(j+1,i-1,false) )
					to += wallHeightAt(j+1, i)/2;
				// multi-segments
				for ( int tmp = from; tmp < to; tmp+=capHeight ) {
					// what row will it be?
					int px = (tmp==from)?corner:4;
					// Example with capHeight 10, from -30 and to 84: steps at -30, -20, up to 80,
					// twelve in all, the first using the corner type.
					drawStep( g, (i-tileCol)*tileSize-trueHeight-capHeight,(j-tileRow)*tileSize+tmp, px, flip );
				}
				// west corner
				if ( !isWallAt(j+1, i, true) && isWallAt(j+1, i, false) ) {
					// A closing type-3 step goes at the south cell's top wall when the left wall
					// does not continue south.
					drawStep( g, (i-tileCol)*tileSize-trueHeight-capHeight,(j-tileRow)*tileSize+tileSize+wallHeightAt(j+1,i)/2,3, false );
				}
				// The second run is a row at y = corner + half thickness, spanning x from from to
				// to.
				from = 0;
				to = tileSize;
				if ( !isWallAt(j+1, i, false) ) {					
					// When the south cell has no thick top wall but the southwest cell has any
					// wall, the row is stretched by the difference of their top-wall halves;
					// southwest 40 and south 0 add 20.
					if ( hasAnyWall(j+1,i-1) )
						to += (wallHeightAt(j+1, i-1)/2)-(wallHeightAt(j+1, i)/2);
				}

				corner = 4;
				// Corner type 2 when top walls run through the west and northwest cells and no
				// left wall comes from the north.
				if ( isWallAt(j, i-1, false) && isWallAt(j-1, i-1, false) && !isWallAt(j-1, i, true) ) {
					corner = 2;
				}
				
				// east corner
				if ( isWallAt(j, i, false) ) {
					// A thick top wall in this cell makes the row start below it with corner type
					// 0 and shaded steps.
					from = wallHeightAt(j, i)/2;
					corner = 0;
					flip = true;
				} else {
					// Otherwise the row starts half the west cell's top-wall thickness plus one
					// step before the corner, shaded with corner 2 only when no left wall comes
					// from the north.
					if ( !isWallAt(j-1, i, true) ) {
						corner = 2;
						flip = true;
					}
					from = trueHeight/-2;
					from = wallHeightAt(j, i-1)/-2-capHeight;
				}

				for ( int tmp = from; tmp < to; tmp+=capHeight ) {
					// what row will it be?
					int px = (tmp==from)?corner:4;
					drawStep( g, (i-tileCol)*tileSize+tmp,(j-tileRow)*tileSize+trueHeight, px, flip );
				}
		}
		else {
			// For a top wall the first run is a row of shaded steps above it, at y = corner - half
			// thickness - capHeight, using the corner type first and type 1 after.
			from = 0;
			to = tileSize;
			// east corner first
			int corner = 1;
			int overflow = corner;
			// A left wall coming down from the north cell makes the row start half its thickness
			// in, with corner type 3; otherwise it starts half of trueHeight plus two steps before
			// the corner, for kind 0 10 pixels plus two steps.
			if ( isWallAt(j-1, i, true) ) {
				corner = 3;
				from = wallSizeAt(j-1,i)/2;
			}
			else {
				from = trueHeight/-2 - capHeight*2;
			}
			// east corner
			if ( isWallAt(j-1, i+1, true) ) {
				// A left wall in the northeast cell ends the row half its thickness plus one step
				// short of the east edge; failing that, a left wall in the east cell extends it by
				// half its thickness.
				to -= wallSizeAt(j-1,i+1)/2+capHeight;
			}
			else if ( isWallAt(j, i+1, true) ) {
				to += wallSizeAt(j, i+1)/2;
			}

			for ( int tmp = from; tmp < to; tmp+=capHeight ) {
				// what row will it be?
				int px = (tmp==from)?corner:overflow;
				drawStep( g, (i-tileCol)*tileSize+tmp,(j-tileRow)*tileSize-trueHeight-capHeight, px, true );
			}
			// corner the last corner
			if ( isWallAt(j-1, i+1, true) ) {
				// A type-5 step closes the row at to when the northeast left wall cut it short.
				drawStep( g, (i-tileCol)*tileSize+to,(j-tileRow)*tileSize-trueHeight-capHeight, 5, true );
			}

			// The second run is a row of unshaded type-1 steps below the wall, at y = corner +
			// half thickness.
			from = 0;
			to = tileSize;
			// west corner last

			// this part is the eval part
			if ( isWallAt(j, i, true) || isWallAt(j, i-1, false) ) {
				// The start moves west by half this cell's left-wall thickness, or east by half
				// the north cell's one when the west cell has a top wall; with neither wall it
				// moves west by half the north cell's left wall, or else by half of trueHeight.
				if ( isWallAt( j, i, true) ) {
					from -= wallSizeAt(j,i)/2;
				}
				else if ( isWallAt(j, i-1, false) && isWallAt(j-1, i, true) ) {
					from += wallSizeAt(j-1,i)/2;
				}
			}
			else {
				if ( isWallAt(j-1, i, true) )
					from -= wallSizeAt(j-1,i)/2;
				else
					from -= trueHeight/2;
			}

			// With no thick left wall in the east cell, the row runs on by half the northeast
			// cell's left-wall thickness, zero if it has none.
			if ( !isWallAt(j, i+1, true) ) {
				to += wallSizeAt(j-1,i+1)/2;
			}

			for ( int tmp = from; tmp < to; tmp+=capHeight ) {
				drawStep( g, (i-tileCol)*tileSize+tmp,(j-tileRow)*tileSize+trueHeight, 1, false );
			}

			// corner the last corner
			if ( !hasAnyWall(j, i+1) ) {
				// When the east cell has no wall at all, a type-5 step ends the row at to.
				drawStep( g, (i-tileCol)*tileSize+to,(j-tileRow)*tileSize+wallHeightAt(j,i)/2, 5, false );
			}
		}

	}

	// draw a single step of the wall
	private final static void drawStep( final Graphics g, final int x, final int y, final int type, final boolean shadow ) {
		// Clips to one capHeight square at the target and draws the strip shifted left by
		// capHeight*type, so type picks the type-th square of the strip; type 3 shows the part
		// starting 3*capHeight from its left.
		if ( GameConfig.setClipClamped(g, x+centerX, y+centerY, capHeight, capHeight) ) {
			if ( shadow )
				g.drawImage(wallShadow, x-capHeight*type+centerX, y+centerY, 0);
			else
				g.drawImage(wallTile, x-capHeight*type+centerX, y+centerY, 0);
		}
	}
	///////////////////////////////////////////////////////////

	// verify if the tile is within the limit of the map container
	private final static boolean inBounds( final int j, final int i ) {
		// Columns are checked against row 0's length, which holds because every tileGrid row has
		// 16 columns.
		return j > -1 && i > -1 && j < tileGrid.length && i < tileGrid[0].length;
	}

	// get the wall size
	private final static int wallSizeAt( final int j, final int i ) {
		// Thickness of a cell's left wall from the first set kind bit among 4 to 6; 0 off the map
		// or without bit 7. A cell of 153 has bits 4 and 7 and gives 40.
		if ( !inBounds(j,i) ) return 0;
		if ( !hasSideFlag(tileGrid[j][i],UP_X,WALL) ) return 0;
		for ( int wi = 0; wi < wallKinds.length; ++wi ) 
			if ( hasSideFlag(tileGrid[j][i],wallKinds[wi][1],WALL) )
				return wallSizes[wi][WTYPE_SIZE];
		return 0;
	}
	/**
	 * Same for the top wall, using bit 3 and kind bits 0 to 2; a cell of 12 has bits 2 and 3 and
	 * gives 12.
	 */
	private final static int wallHeightAt( final int j, final int i ) {
		if ( !inBounds(j,i) ) return 0;
		if ( !hasFlag(tileGrid[j][i],UP_X) ) return 0;
		for ( int wi = 0; wi < wallKinds.length; ++wi ) 
			if ( hasFlag(tileGrid[j][i],wallKinds[wi][1]) )
				return wallSizes[wi][WTYPE_SIZE];
		return 0;
	}

	// verify if there is a wall at the given spot
	static final boolean isWallAt( final int j, final int i, boolean side ) {
		// Counts only kinds 0 and 1: a kind-2 wall returns false, so a cell of 12 is a wall for
		// hasAnyWall but not here.
		if ( side )
		return inBounds(j, i) && hasSideFlag(tileGrid[j][i],UP_X,WALL) && !hasSideFlag(tileGrid[j][i],wallKinds[2][1],WALL);
		else
		return inBounds(j, i) && hasFlag(tileGrid[j][i],UP_X) && !hasFlag(tileGrid[j][i],wallKinds[2][1]);
	}
	// general wallness
	static final boolean hasAnyWall( final int j, final int i ) {
		// Any top or left wall bit, whatever its kind.
		return inBounds(j, i) && (hasFlag(tileGrid[j][i],UP_X) || hasSideFlag(tileGrid[j][i],UP_X,WALL));
	}

	// get a specific flag info
	static final boolean hasFlag( final int tile, final int flag ) {
		// flag is a bit index, not a mask: hasFlag(t, 3) tests the value 8.
		return (tile&(1<<flag))!=0;
	}
	static final boolean hasSideFlag( final int tile, final int flag, final int side ) {
		// Tests bit flag+side; with side WALL (4) a top-wall bit maps to its left-wall bit, so
		// UP_X 3 becomes bit 7, value 128.
		return (tile&((1<<flag)<<side))!=0;
	}

	// check if the new position colides with a wall
	static final boolean collides( int i, int j, final int nextX, final int nextY, final boolean tight ) {
		// get the position relative to the current tile
		worldX = nextX-offsetX;
		// Overwrites the shared worldX and worldY with the target position relative to the
		// offsets; i and j are the caller's cell and are advanced only locally.
		worldY = nextY-offsetY;
		// local values
		int lx = worldX;
		int ly = worldY;
		// check the offset X
		if ( worldX > 48 ) {
			// Past 48 pixels the point belongs to the next column and lx becomes relative to it;
			// 60 turns into -24 with i one higher. There is no such step toward the west.
			lx -= tileSize;
			++i; // this actually increment the col!!
		}
		// check the offset Y
		if ( worldY > 48 ) {
			ly -= tileSize;
			++j; // the row
		}
		// tight widens the bands of kinds 0 and 1 by 6 pixels and enables kind 2, which gets no
		// padding. The point hits a top wall of this cell when ly is within half its thickness and
		// lx lies east of its west end, a left wall likewise with the axes swapped, a west cell's
		// top wall when lx is below half its thickness, and a north cell's left wall when ly is
		// below half. A cell off the map never collides.
		final int offset = tight?6:0;
		// ok now that we now the block and the local offset of the player
		// check for collisions
		if ( !inBounds(j, i) ) return false;

		// first the h wall collides
		// three conditions apply
		return  ( hasFlag(tileGrid[j][i],wallKinds[0][1]) && (ly > -wallSizes[0][WTYPE_SIZE]/2-offset && ly < wallSizes[0][WTYPE_SIZE]/2+offset && (lx > -wallSizes[0][WTYPE_SIZE]/2)) ) ||
				( hasFlag(tileGrid[j][i],wallKinds[1][1]) && (ly > -wallSizes[1][WTYPE_SIZE]/2-offset && ly < wallSizes[1][WTYPE_SIZE]/2+offset && (lx > -wallSizes[1][WTYPE_SIZE]/2)) ) || 
				((tight && hasFlag(tileGrid[j][i],wallKinds[2][1])) && (ly > -wallSizes[2][WTYPE_SIZE]/2 && ly < wallSizes[2][WTYPE_SIZE]/2 && (lx > -wallSizes[2][WTYPE_SIZE]/2)) ) ||
				// for the horizontal walls
				( hasSideFlag(tileGrid[j][i],wallKinds[0][1],WALL) && (lx > -wallSizes[0][WTYPE_SIZE]/2-offset && lx < wallSizes[0][WTYPE_SIZE]/2+offset && (ly > -wallSizes[0][WTYPE_SIZE]/2)) ) ||
				( hasSideFlag(tileGrid[j][i],wallKinds[1][1],WALL) && (lx > -wallSizes[1][WTYPE_SIZE]/2-offset && lx < wallSizes[1][WTYPE_SIZE]/2+offset && (ly > -wallSizes[1][WTYPE_SIZE]/2)) ) || 
				((tight && hasSideFlag(tileGrid[j][i],wallKinds[2][1],WALL)) && (lx > -wallSizes[2][WTYPE_SIZE]/2 && lx < wallSizes[2][WTYPE_SIZE]/2 && (ly > -wallSizes[2][WTYPE_SIZE]/2)) ) ||
				// shared walls!!!
				inBounds(j, i-1) && ( // west
									(hasFlag(tileGrid[j][i-1],wallKinds[0][1]) && (ly > -wallSizes[0][WTYPE_SIZE]/2-offset && ly < wallSizes[0][WTYPE_SIZE]/2+offset && (lx < wallSizes[0][WTYPE_SIZE]/2)) ) ||
									( hasFlag(tileGrid[j][i-1],wallKinds[1][1]) && (ly > -wallSizes[1][WTYPE_SIZE]/2-offset && ly < wallSizes[1][WTYPE_SIZE]/2+offset && (lx < wallSizes[1][WTYPE_SIZE]/2)) ) || 
									((tight && hasFlag(tileGrid[j][i-1],wallKinds[2][1])) && (ly > -wallSizes[2][WTYPE_SIZE]/2 && ly < wallSizes[2][WTYPE_SIZE]/2 && (lx < wallSizes[2][WTYPE_SIZE]/2)) )
			) || 
			(inBounds(j-1, i) && ( // north
					// for the horizontal walls
				( hasSideFlag(tileGrid[j-1][i],wallKinds[0][1],WALL) && (lx > -wallSizes[0][WTYPE_SIZE]/2-offset && lx < wallSizes[0][WTYPE_SIZE]/2+offset && (ly < wallSizes[0][WTYPE_SIZE]/2)) ) ||
				( hasSideFlag(tileGrid[j-1][i],wallKinds[1][1],WALL) && (lx > -wallSizes[1][WTYPE_SIZE]/2-offset && lx < wallSizes[1][WTYPE_SIZE]/2+offset && (ly < wallSizes[1][WTYPE_SIZE]/2)) ) || 
				((tight && hasSideFlag(tileGrid[j-1][i],wallKinds[2][1],WALL)) && (lx > -wallSizes[2][WTYPE_SIZE]/2 && lx < wallSizes[2][WTYPE_SIZE]/2 && (ly < wallSizes[2][WTYPE_SIZE]/2)) )
				)
				);

	}

	// load up the decoration data
	private final static void loadHouseData() {
		// erase the junk?
		System.gc();
		// just to get a clean state
		long freeBefore = Runtime.getRuntime().freeMemory();
		System.out.println("Memory before loading: " + freeBefore);
		// houseData[column][row]: each non-null entry holds one packed int per decoration, read by
		// decodeSprites; null means the cell has none.
		houseData = new int[][][] {
				{{3016705, 331019, 3022337, 340747, 3094785}, {328193, 534534}, {3346178, 931597},
				{3740166, 987910, 2299910}, {266754, 2761220, 1850627}, {857862, 2433540}, {67704324, 2043905, 4206593},
				null, null, null, null, {4134413, 205325}, {68490765, 2169869, 2243596}, {1122826}, {2950926, 67178506},
				{1180430}, {1641748, 2048269}, {1255182}, null, null},
				{{2431245, 2308358}, {34080518, 596235, 3807499, 997131}, {1049613, 1384961}, null,
				{35395075, 1774340, 1651460}, {1711108, 1979139}, {1969413, 1647876}, {657925}, null, null, null,
				{67441164, 1643020}, {35783692, 2237964}, {2427144, 470282}, {1323022, 12305}, {1908750, 4267790},
				{1515277, 68296462}, null, {1840660, 2901268}, null},
				{{37160710, 67116045, 2366477, 67189761}, {458763, 924683}, {2170886, 3743750},
				{1187846, 2760710, 4333574}, {859659}, {1967619, 1715204, 1654532}, {3355651}, {667141}, null, null,
				null, {923405, 669196}, {2228492}, {1378826}, {33563665}, {2033684}, {2818830, 467207},
				{525332, 1916679}, {36441876, 2956820}, {34212372, 532244}},
				{{67175937, 67182081, 2104833, 4398854, 800257}, {466694, 2039558}, {2168322, 1720587},
				{1053953, 1454337}, {35784966, 1646084, 1653252}, {2166790}, {1837569, 3936006, 1843713}, null, null,
				null, null, {34217228, 858125}, {2040076, 4399114}, {2956808, 68165642, 1654794}, {67183880, 1844488},
				{1908494}, {2760462, 926471}, {1901319, 598029, 605453}, {1968391, 1974535, 1980679}, null},
				{{2960898}, {1179917, 1974790}, {2166274}, {1444610}, {1971203, 2310406}, {1973763},
				{1842949, 3613445, 1913606}, {1253126}, null, null, null, {1384204}, {2032396},
				{35193866, 3612680, 1646600, 1982474}, {1905416, 73736, 1912328}, {1836564, 2046484},
				{3412237, 2242574}, {921358}, {35521031, 1971463, 1980686}, null},
				{{2556179}, {461837, 992781}, {1973510, 3546374, 1786626, 3490562}, {1186829, 800525},
				{2297094, 1716228}, {35523075, 2170118, 1982211}, {1900806, 1974788}, null, null, null, null,
				{1844999, 277773}, {2162701, 2170381}, {35521546, 4265994, 4136458}, {1970952, 68491274, 1978120},
				{2173460}, {35789582, 67119373}, {1774855, 67836430, 1780999}, {35527182, 2632711, 2638855}, {1114900}},
				{{2821634}, {67769601, 1775106, 999181}, {35328002, 37031938, 1774338, 3478274}, {33882626, 1970690},
				{35851782, 2298118}, {35525891, 2102790}, {1842692, 2176515}, {1187333, 1193221}, null, null, null,
				{1051917, 1059341}, {1967368, 2171912, 3941384}, {101122056, 35259402, 402440}, {1248264, 1909512},
				{1706512}, {1246222, 4268551}, {729607, 1655572}, {1773070}, {1120788}},
				{null, {329483, 1058561, 1522177}, {1908236, 4267777, 4273921}, {990219, 1062923},
				{1973510, 3218694, 1981702}, {269828, 2301444, 2766343, 866310},
				{1054727, 3086597, 1060103, 2767111, 1065479}, {1314821, 1191941}, null, null, null,
				{658445, 1846023, 1064967}, {1974279, 3743751, 2045703, 4274694}, {3611914, 8199, 1712135}, {859402},
				{1842701}, {7175, 1973255, 12551, 1978631}, {35196948, 1841927, 1847815}, {1843214},
				{34670100, 1065735}},
				{null, {34406923, 859659}, {2754316}, {393739, 990731}, {36899078, 1968134, 1976324, 3161362},
				{2755847, 2761223, 67317005, 2766599}, {1049607, 1054983, 3152133, 1060359, 3092485},
				{1051141, 1318661, 1259269}, null, null, null, {1049095, 1056525, 736525}, {1969415, 2040327, 3809799},
				{262, 1769994, 8711}, {34930951, 1382663}, {35590672, 2104845}, {4103, 1970183, 9479, 1975559},
				{1642260}, {2042126}, {1050631, 1056775}},
				{{73227, 3549195}, {1056267, 999181}, {1842951, 3747339, 1848071}, {793867, 1062667}, {36705810},
				{395268, 2953988, 597510, 3025412, 3425031}, {332292, 2298372, 337924, 2370820, 2376964}, {1254405},
				null, null, null, {656653, 1057293, 1851911}, {4004872, 2106376, 2244874}, {793608, 2499850},
				{532232, 538376}, {1907718, 3415814, 2244358, 3949325}, {4005645, 1384973}, {1842950},
				{2624775, 2631175, 2637319}, {1183758}},
				{{35389452, 4396035}, {1839622}, {3539459, 1837575, 1842695, 3551747, 1848071},
				{459267, 2163207, 2168327, 470273, 344845}, {1771783, 1777927},
				{3409159, 3414279, 3419911, 1787143, 3425543}, {463111, 2300932, 468743, 2307076, 474375}, null, null,
				null, null, {1836551, 1842695, 1848839}, {35783690, 2105864}, {526600, 2492426, 795912},
				{526600, 532744}, {1838854, 3152134}, {2228756, 658694}, {1968903, 1975047}, null, null},
				{{2962196}, {926221, 474635}, {2361611, 2368781, 2965761}, {331277, 4136199, 339213},
				{400647, 1973511, 1980167, 67713025}, {1771015, 3409415, 2039053, 2046733},
				{1245188, 334084, 2234628, 668163}, null, null, null, null, {920075, 993292},
				{2105608, 3940616, 1786388}, {860424, 2498824}, {1384712}, {2368782}, {4005645, 932621}, {1122061},
				{2622478, 3226119}, null},
				{{4269076}, {853773, 1912071, 1917447}, {1839111, 1844231, 1849607},
				{67570177, 2296321, 67183105, 3351559}, {985601, 467975, 2040839}, {1772036, 1974791, 3940871},
				{2164996, 270855, 2236935}, null, null, null, null, {1377804}, {35328532, 1970951, 1975815, 1784084},
				{1842951}, {1908231, 1913607}, {1708816, 1784844}, {67504903, 1575687, 67511047, 1581831}, {1639692},
				{36765959, 1842190}, {541447}},
				{{36570388, 3023892}, {1901319, 1906695, 997131}, {1838599, 1843719, 3614465, 1849095, 3620097},
				{1837575, 1842951, 1848327}, {1908487, 1914631}, {1973767, 3939847}, {269831, 2235911, 2765831}, null,
				null, null, null, {991245, 1261324}, {1908232, 3612168}, {335624}, {1903111, 1909255},
				{35324940, 1710096}, {67510023, 1580807, 67516167, 1586951}, {1646860}, {3148295, 3154439},
				{918535, 533255, 538631}},
				{{36570644}, {34144523, 858123, 864267}, {3606785, 1838343, 1843719, 3744263},
				{35456771, 74247, 1843719}, {1842445}, {67507725, 2177812}, {2756615, 1053191, 1256196}, null, null,
				null, null, {34800396, 1255436}, {2040071}, {1843207}, {1974535}, {2108685}, {917773, 3482122},
				{795146}, {1838343}, null},
				{null, {789515, 3808775, 795659}, {204295, 2039303, 3808775}, {138753, 3284743}, {67444487, 1384199},
				null, {2558467, 2372868}, null, null, null, null, {1245964, 3808780}, {67706381, 3415564}, {68165133},
				{2694676, 67903245}, {2952717, 67575316}, {2362382, 1051665}, {1968647, 1843463, 3422471},
				{1838855, 1845767, 67320327}, null}
		};
		System.gc();
		// System.gc is only a request and freeMemory is approximate, so the printed difference
		// only estimates the table's size.
		System.out.println("Memory used for houseData: " +(freeBefore - Runtime.getRuntime().freeMemory()) );
	}

}
