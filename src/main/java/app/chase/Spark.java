/*
 * A small animated person sprite, used both for figures on foot and for non-player characters. It
 * can fire up to three short shots that do damage or defeat enemies on contact. update does the
 * throttled movement for non-player characters and spawns shots. render picks the animation frame,
 * draws the sprite and moves the shots through drawParticles. render also stores the drawn
 * position in x and y, which the hit tests in this class and in Vehicle read. The class reads
 * ChaseGame.game's car and cars arrays and the MissionData flags.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Spark {
	/**
	 * Last non-zero step signs, copied into each new shot as its direction.
	 */
	int signY;
	int signX;
	/**
	 * Up to three shots, each {x, y, x-step sign, y-step sign, age}; a null slot is free.
	 */
	int[][] shots;
	/**
	 * Sprite column base: 0 to 7 for facing, 16 once defeated.
	 */
	int direction;
	/**
	 * When set, render flips frame between 0 and 8 after a short delay.
	 */
	boolean dirty;
	static Image personImage;
	int spriteYOffset;
	boolean ready;
	int frame;
	int timer;
	boolean done;
	boolean isNpc;
	boolean isPolice;
	boolean isTarget;
	boolean visible;
	boolean blocked;
	int x;
	int y;
	int ticks;

	public Spark(boolean isNpc, boolean isPolice, boolean isTarget) {
		this.signY = 0;
		this.signX = 0;
		this.shots = new int[][]{null, null, null};
		this.direction = 0;
		this.dirty = false;
		this.ready = false;
		this.frame = 0;
		this.timer = 0;
		this.done = false;
		this.visible = true;
		this.blocked = false;
		this.ticks = 0;
		this.isPolice = isPolice;
		this.isTarget = isTarget;
		this.isNpc = isNpc;
		// Vertical offset into the sprite image: 10 for the player, 20 for police characters
		// (which also start hidden), 0 for other characters.
		if (!isNpc) {
			this.spriteYOffset = 10;
		} else if (isPolice) {
			this.visible = false;
			this.spriteYOffset = 20;
		} else {
			this.spriteYOffset = 0;
		}

	}

	/**
	 * Maps the signs of dx and dy to a facing from 0 to 7. For example, dx>0 with dy<0 gives 7,
	 * and dx=0 with dy>0 gives 2. Returns the signs as {y sign, x sign}. It returns {0,0} once
	 * done, or while blocked unless forced.
	 */
	final int[] computeMove(int dx, int dy, boolean force) {
		if (this.done) {
			return new int[]{0, 0};
		} else if (this.blocked && !force) {
			return new int[]{0, 0};
		} else {
			if (dx != 0 || dy != 0) {
				this.direction = dx > 0 ?
						(dy > 0 ? 1 : (dy < 0 ? 7 : 0)) :
						(dx < 0 ? (dy > 0 ? 3 : (dy < 0 ? 5 : 4)) : (dy > 0 ? 2 : 6));
				this.dirty = true;
			}

			int stepX = 0;
			int stepY = dy != 0 ? Math.abs(dy) / dy : 0;
			if (dx != 0) {
				stepX = Math.abs(dx) / dx;
			}

			if (stepY != 0 || stepX != 0) {
				this.signX = stepX;
				this.signY = stepY;
			}

			return new int[]{stepY, stepX};
		}
	}

	/**
	 * Shows the sprite once the map's current tile is within 2 tiles on both axes.
	 */
	final void wake(int col, int row) {
		if (Math.abs(TileMapRenderer.tileCol - col) < 3 &&
				Math.abs(TileMapRenderer.tileRow - row) < 3) {
			this.visible = true;
		}

	}

	/**
	 * Runs only once. It switches to the defeated column, raises the alarm for police, and counts
	 * down targets when the mission's fight or alarm rule matches this character's role.
	 */
	final void deactivate() {
		if (!this.done) {
			this.done = true;
			this.dirty = false;
			SoundPlayer.preload();
			this.frame = 0;
			this.direction = 16;
			if (this.isPolice) {
				ChaseGame.game.triggerAlarm();
			}

			if (MissionData.fight && this.isTarget || MissionData.alarm &&
					this.isPolice) {
				if (MissionData.countingTargets) {
					ChaseGame.game.countDown();
				}
			}
		}
	}

	final void update() {
		if (!this.done) {
			if (this.isNpc) {
				// Non-player characters act only on every fifth call.
				++this.ticks;
				if (this.ticks < 5) {
					return;
				}

				this.ticks = 0;
				if (this.isPolice || this.isTarget) {
					this.blocked = true;
					Vehicle car = ChaseGame.game.car;
					if (!car.active) {
						return;
					}

					int dx = car.person.x - this.x;
					int dy = -car.person.y + this.y;
					// Police and targets react only while a figure is on foot within half a tile
					// of them on both axes.
					if (Math.abs(dx) > TileMapRenderer.tileSize / 2 ||
							Math.abs(dy) > TileMapRenderer.tileSize / 2) {
						return;
					}

					this.computeMove(dy, dx, true);
				}
			}

			if (MissionData.hasWeapon) {
				int slot;
				// Fills the first free slot, so at most one shot starts per call, and none while
				// all three are live. Timer 5 makes the next render flip the frame at once.
				for (slot = 0; slot < this.shots.length; ++slot) {
					if (this.shots[slot] == null) {
						this.shots[slot] =
								new int[]{this.x, this.y, this.signY, this.signX, 0};
						this.dirty = true;
						this.timer = 5;
						return;
					}
				}
			}

		}
	}

	private void drawParticles(Graphics graphics) {
		graphics.setColor(0xff7800);
		int i;
		for (i = 0; i < this.shots.length; ++i) {
			if (this.shots[i] != null) {
				// A shot lives for 12 frames, moving 4 px per frame on each axis by its signs, and
				// its y movement is inverted.
				if (++this.shots[i][4] > 12) {
					this.shots[i] = null;
				} else {
					this.shots[i][0] += this.shots[i][2] * 4;
					this.shots[i][1] -= this.shots[i][3] * 4;
					if (GameConfig.setClipClamped(graphics, this.shots[i][0],
							this.shots[i][1], 2, 2)) {
						graphics.fillRect(this.shots[i][0], this.shots[i][1], 2, 2);
					}

					if (this.isNpc) {
						// With no player figure, the method returns and the remaining shots are
						// neither moved nor drawn this frame.
						final Spark player = ChaseGame.game.car.person;
						if (player == null)
							return;
						final int carX = player.x;
						final int carY = player.y;
						// Each frame that an NPC shot stays within 6 px of the player deals 10
						// damage again.
						if (Math.abs(carX - this.shots[i][0]) < 6 &&
								Math.abs(carY - this.shots[i][1]) < 6) {
							ChaseGame.game.damage(10);
						}
					} else {
						final Car[] enemies = ChaseGame.game.cars;
						for (int e = 0; e < enemies.length; ++e) {
							if (enemies[e] != null) {
								if (enemies[e].active) {
									final int enemyX = enemies[e].person.x;
									final int enemyY = enemies[e].person.y;
									if (Math.abs(enemyX - this.shots[i][0]) < 6 && Math.abs(
											enemyY - this.shots[i][1]) < 6) {
										enemies[e].person.deactivate();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A melee attack: it starts the attack animation and defeats every active, not yet defeated
	 * enemy within 6 px.
	 */
	public final void hitNearby() {
		final Car[] enemies = ChaseGame.game.cars;
		this.dirty = true;
		this.timer = 5;
		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i] != null && enemies[i].active) {
				final int enemyX = enemies[i].person.x;
				final int enemyY = enemies[i].person.y;
				if (Math.abs(enemyX - this.x) < 6 && Math.abs(enemyY - this.y) < 6 &&
						!enemies[i].person.done) {
					enemies[i].person.deactivate();
				}
			}
		}
	}

	public final void render(Graphics graphics, int drawX, int drawY) {
		int nextFrame = 0;
		this.x = drawX;
		this.y = drawY;
		if (this.dirty) {
			// Three renders after dirty is set (or one, when timer was set to 5), the frame
			// toggles between 0 and 8.
			if (++this.timer > 2) {
				this.timer = 0;
				if (this.frame == 0) {
					nextFrame = 8;
				}

				this.frame = nextFrame;
				this.dirty = false;
			}
		}

		// Sprites are 10 px cells, clipped at (-7,-7) around the position, and the image is
		// shifted so column frame+direction shows.
		if (GameConfig.setClipClamped(graphics, drawX - 7, drawY - 7, 10, 10)) {
			graphics.drawImage(Spark.personImage,
					drawX - 7 - 10 * (this.frame + this.direction), drawY - this.spriteYOffset - 7,
					0);
		}

		if (MissionData.hasWeapon) {
			// Non-player characters' shots move and appear only under the alarm or fight mission
			// rules.
			if (MissionData.alarm || (!this.isNpc || MissionData.fight)) {
				this.drawParticles(graphics);
			}
		}
	}
}
