/*
 * Runs a vehicle that can be left and re-entered on foot, building on the movement code in
 * Vehicle. setLevel loads a level's layer images. update switches between driving and the on-foot
 * state. tick moves the vehicle, clamps it and scrolls the map, and pushes it away from the
 * partner Car. paint draws the body, its layers, the partner and the on-foot Spark. The flags
 * active and detached choose which position counts: the anchor saved by setAnchor, the partner's
 * stored tile position, or the live x and y. Every position test reads TileMapRenderer's current
 * tile and world offset as shared state.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Follower extends Vehicle {
	/**
	 * Layer images by layer index; slot 0 is never loaded by loadImages.
	 */
	Image[] layerImages;
	/**
	 * Per-layer, per-heading entries read by paint as {source x offset, clip width, x offset, y
	 * offset}.
	 */
	int[][][] frameData;
	/**
	 * Passed to LevelData.selectFrames and used in the file names built by loadImages.
	 */
	byte[] imageIds = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };   // default values

	int offsetY;
	Car partner = null;
	static int halfTileHeight = TileMapRenderer.tileSize / 2;
	static int halfTileWidth = TileMapRenderer.tileSize / 2;
	int imageCount;
	boolean detached;
	/**
	 * Last position accepted by clampToHouse, restored when a move is rejected.
	 */
	int lastTargetX;
	int lastTargetY;
	int anchorY;
	/**
	 * Map tile and in-tile world offset recorded by setAnchor, so the spot can be found again
	 * after the map scrolls.
	 */
	int anchorX;
	/**
	 * Heading saved with the anchor and restored when the vehicle is re-entered there.
	 */
	int savedHeading;
	int savedHeadingIndex;
	int offsetX;
	int drawX2;
	int drawY2;
	/**
	 * Once above zero it counts ticks; on reaching 2, tick stops the vehicle and clears it.
	 */
	int tapCount;

	public Follower() {
		detached = false;
		lastTargetX = 0;
		lastTargetY = 0;
		tapCount = 0;
		layerImages = new Image[10];
		x = GameConfig.screenWidth / 2;
		y = GameConfig.areaHeight / 2;
	}

	/**
	 * Speed bonus grows by 2 per level. With one layer the base image is dropped and frame 1 is
	 * used instead.
	 */
	final void setLevel(int level) {
		System.gc();
		this.speedBonus = level * 2;
		this.imageCount = MissionData.layerCounts[level];
		this.frameData = new LevelData().selectFrames(this.imageIds);
		if (this.imageCount >= 1) {
			this.loadImages(this.imageIds, this.imageCount);
			if (this.imageCount == 1) {
				this.image = null;
				System.gc();
			}
			if (this.image == null) {
				this.setFrame(1);
			}
		} else if (this.image == null) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			System.out.println("Memory before loading: " + freeBefore);
			this.setFrame(1);
			System.gc();
			System.out.println("Memory used for houseData: " + (freeBefore - Runtime.getRuntime().freeMemory()));
		}

	}

	/**
	 * Count is capped at ids.length (9). Indexes 1 to count-1 load "/res/c/<index+1>_<id>.png",
	 * and slots already filled are kept.
	 */
	final void loadImages(byte[] ids, int count) {
		if (count > ids.length) {
			count = ids.length;
		}

		for (int index = 1; index < count; ++index) {
			if (this.layerImages[index] == null) {
				this.layerImages[index] = GameConfig.loadImage("/res/c/" + (index + 1) + "_" + ids[index] + ".png");
				System.gc();
			}
		}

		System.out.println(this.layerImages.length + "....." + count);
	}

	final void setAnchor(int col, int row, int worldX, int worldY) {
		this.anchorX = col;
		this.anchorY = row;
		this.offsetX = worldX;
		this.offsetY = worldY;
		this.savedHeadingIndex = this.headingIndex;
		this.savedHeading = this.heading;
	}

	/**
	 * Called on leaving the vehicle. When detached, the partner Car is parked at the current map
	 * spot with this heading. Otherwise the spot becomes the new anchor unless keepAnchor is set.
	 * Either way x and y step back by table/10: at heading 0, sinTable[0]=100 moves x by -10 and y
	 * is unchanged. Then a fresh player Spark is created.
	 */
	final void attach(boolean keepAnchor) {
		if (this.detached) {
			this.partner.speed = 0;
			this.partner.headingIndex = this.headingIndex;
			this.partner.heading = this.heading;
			this.partner.tileX = TileMapRenderer.tileCol;
			this.partner.tileY = TileMapRenderer.tileRow;
			this.partner.offsetX = TileMapRenderer.worldX;
			this.partner.offsetY = TileMapRenderer.worldY;
			this.detached = false;
			this.x -= Follower.sinTable[this.heading / 100] / 10;
			this.y -= Follower.cosTable[this.heading / 100] / 10;
		} else if (!keepAnchor) {
			this.setAnchor(TileMapRenderer.tileCol, TileMapRenderer.tileRow, TileMapRenderer.worldX,
					TileMapRenderer.worldY);
		} else {
			this.x -= Follower.sinTable[this.heading / 100] / 10;
			this.y -= Follower.cosTable[this.heading / 100] / 10;
		}

		this.person = new Spark(false, false, false);
		this.active = true;
	}

	final void update() {
		if (MissionData.hasCar) {
			// In level 1, step 3 of the car sequence blocks both leaving and re-entering.
			if (!(ChaseGame.game.level == 1 && ChaseGame.game.carStepIndex == 3)) {
				if (this.active) {
					this.checkAttach();
				} else {
					this.attach(false);
				}
			}
		}

	}

	/**
	 * Takes the screen distance from the current map position back to the anchor. Within 20 px on
	 * both axes the figure re-enters and the saved heading returns. Failing that, it tests the
	 * partner's parked spot, re-enters there in the detached state and takes the partner's
	 * heading. Either way x and y are pulled back by the distance so the view lines up.
	 */
	private final void checkAttach() {
		int dx =
				(TileMapRenderer.tileCol - this.anchorX) * TileMapRenderer.tileSize + TileMapRenderer.worldX
						- this.offsetX;
		int dy =
				(TileMapRenderer.tileRow - this.anchorY) * TileMapRenderer.tileSize +
						TileMapRenderer.worldY - this.offsetY;
		if (this.isClose(dx, dy)) {
			this.active = false;
			this.person = null;
			this.x -= dx;
			this.y -= dy;
			this.headingIndex = this.savedHeadingIndex;
			this.heading = this.savedHeading;
			if (ChaseGame.game.level == 1 && ChaseGame.game.carStepIndex > 3) {
				// Arriving at the anchor moves level 1's sequence on once it is past step 3.
				ChaseGame.game.onArrive();
			}
		} else if (this.partner != null) {
			dx = (TileMapRenderer.tileCol - this.partner.tileX) * TileMapRenderer.tileSize +
					TileMapRenderer.worldX - this.partner.offsetX;
			dy = (TileMapRenderer.tileRow - this.partner.tileY) * TileMapRenderer.tileSize +
					TileMapRenderer.worldY - this.partner.offsetY;
			if (this.isClose(dx, dy)) {
				this.active = false;
				this.person = null;
				this.x -= dx;
				this.y -= dy;
				this.heading = this.partner.heading;
				this.headingIndex = this.partner.headingIndex;
				this.detached = true;
			}
		}

		this.move();
	}

	/**
	 * Null when there is no partner and nobody is on foot. Otherwise it gives {col, row, offsetX,
	 * offsetY} of the anchor when active or detached, else the partner's parked spot.
	 */
	final int[] getBounds() {
		if (this.partner == null && !this.active) {
			return null;
		}

		return this.detached || this.active ? new int[] { this.anchorX, this.anchorY, this.offsetX, this.offsetY } :
				new int[] { this.partner.tileX, this.partner.tileY, this.partner.offsetX, this.partner.offsetY };
	}

	private final boolean isClose(int dx, int dy) {
		return Math.abs(dx) < 20 && Math.abs(dy) < 20;
	}

	/**
	 * Speed 0 makes move only refresh drawX and drawY from the restored position.
	 */
	final void resetPosition() {
		this.x = this.lastTargetX;
		this.y = this.lastTargetY;
		this.speed = 0;
		this.move();
		this.clampToHouse();
	}

	/**
	 * Moves along the larger axis so the offset becomes ±distance (8 on foot, 17 driving). For
	 * example, dx=5 while driving gives x += 12, and dx=-5 gives x -= 12. Equal magnitudes go to
	 * the y axis.
	 */
	final void nudge(int dx, int dy) {
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		int distance = 0;
		if (this.active) {
			distance = 8;
		}
		else {
			distance = 17;
		}

		if (absDx > absDy) {
			if (dx < 0) {
				this.x += -distance - dx;
			} else {
				this.x += distance - dx;
			}

		} else if (dy < 0) {
			this.y += -distance - dy;
		} else {
			this.y += distance - dy;
		}

		this.move();
		this.clampToHouse();
	}

	final void tick() {
		if (this.active) {
			this.clampToHouse();
		} else if (this.detached) {
			this.move();
			this.clampToHouse();
			this.partner.headingIndex = this.headingIndex;
			// The partner shows the current heading frame while this object shows the saved one.
			this.headingIndex = this.savedHeadingIndex;
			if (this.tapCount > 0) {
				++this.tapCount;
				if (this.tapCount == 2) {
					this.speed = 0;
					this.tapCount = 0;
				}
			}
		} else {
			this.move();
			this.clampToHouse();
			if (this.tapCount > 0) {
				++this.tapCount;
				if (this.tapCount == 2) {
					this.speed = 0;
					this.tapCount = 0;
				}
			}
		}

		if (this.partner != null) {
			final int[] bounds = this.getBounds();
			if (this.active == false && bounds != null) {
				int dx = bounds[2] + (bounds[0] - TileMapRenderer.tileCol) *
						TileMapRenderer.tileSize - TileMapRenderer.worldX;
				int dy = bounds[3] + (bounds[1] - TileMapRenderer.tileRow) *
						TileMapRenderer.tileSize - TileMapRenderer.worldY;
				int absDx = Math.abs(dx);
				int absDy = Math.abs(dy);
				// Within 28 px of the stored spot on both axes it steps back to the last good
				// position and is pushed away, using the negated offset.
				if (absDx < 28 && absDy < 28) {
					this.resetPosition();
					this.nudge(-dx, -dy);
				}
			}

			if (!this.detached) {
				this.partner.advance(true);
			}
		}

	}

	final void clampToHouse() {
		// A false result from collides rejects the move: the position reverts and speed drops to
		// 0.
		if (!TileMapRenderer.collides(TileMapRenderer.tileCol, TileMapRenderer.tileRow, this.x, this.y, this.active)) {
			this.x = this.lastTargetX;
			this.y = this.lastTargetY;
			this.speed = 0;
		}

		// When x passes the right margin by n px, the map scrolls by -n and x is pinned at the
		// margin, so the vehicle stays in view while the world moves. The other three edges work
		// the same way.
		if (this.x > GameConfig.areaWidth - TileMapRenderer.scrollMargin) {
			TileMapRenderer.scroll(GameConfig.areaWidth - TileMapRenderer.scrollMargin - this.x, 0);
			this.x = GameConfig.areaWidth - TileMapRenderer.scrollMargin;
		} else if (this.x < TileMapRenderer.scrollMargin) {
			TileMapRenderer.scroll(TileMapRenderer.scrollMargin - this.x, 0);
			this.x = TileMapRenderer.scrollMargin;
		}

		if (this.y > GameConfig.areaHeight - TileMapRenderer.scrollMargin) {
			TileMapRenderer.scroll(0, GameConfig.areaHeight - TileMapRenderer.scrollMargin - this.y);
			this.y = GameConfig.areaHeight - TileMapRenderer.scrollMargin;
		} else if (this.y < TileMapRenderer.scrollMargin) {
			TileMapRenderer.scroll(0, TileMapRenderer.scrollMargin - this.y);
			this.y = TileMapRenderer.scrollMargin;
		}

		this.lastTargetX = this.x;
		this.lastTargetY = this.y;
	}

	final void paint(Graphics g) {
		if (this.active || this.detached) {
			// On foot or detached, the body is drawn at the anchor's screen position, centred with
			// the saved heading's frame width and lifted 9 px like move's drawY.
			this.drawX2 = (this.anchorX - TileMapRenderer.tileCol) *
					TileMapRenderer.tileSize + TileMapRenderer.offsetX + this.offsetX -
					Follower.frameBounds[this.savedHeadingIndex][1] / 2;
			this.drawY2 = (this.anchorY - TileMapRenderer.tileRow) *
					TileMapRenderer.tileSize + TileMapRenderer.offsetY + this.offsetY - 9;
		} else {
			this.drawX2 = this.drawX;
			this.drawY2 = this.drawY;
		}

		if (MissionData.hasCar) {
			this.draw(g, this.drawX2, this.drawY2);
		}

		if (this.imageCount > 1) {
			this.drawImageAt(g, this.layerImages[1], this.drawX2, this.drawY2);
		}

		int layer;
		// Layers 2 to imageCount-2 are clipped to a 22-px-high box at the per-heading offset, and
		// the layer strip is shifted left so the right frame shows.
		for (layer = 2; layer < this.imageCount - 1; ++layer) {
			if (this.frameData[layer] != null) {
				int layerX =
						this.drawX2 - Follower.frameBounds[this.headingIndex][0] +
								this.frameData[layer][this.headingIndex][2];
				int layerY = this.drawY2 + this.frameData[layer][this.headingIndex][3];
				if (GameConfig
						.setClipClamped(g, layerX, layerY - 3, this.frameData[layer][this.headingIndex][1], 22)) {
					g.drawImage(this.layerImages[layer], layerX - this.frameData[layer][this.headingIndex][0],
							layerY - 1, 0);
				}
			}
		}

		if (this.partner != null) {
			if (this.detached) {
				// Detached, the partner is drawn at this object's own draw position.
				this.partner.draw(g, this.drawX, this.drawY);
			} else {
				this.partner.draw(g, this.partner.drawX, this.partner.drawY);
			}
		}

		if (this.active) {
			this.person.render(g, this.x, this.y);
		}

	}
}
