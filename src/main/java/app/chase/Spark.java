package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Spark {
	int signY;
	int signX;
	int[][] particles;
	int direction;
	boolean dirty;
	static Image sparkleImage;
	int spriteYOffset;
	boolean ready;
	int frame;
	int timer;
	boolean done;
	boolean isPlayer;
	boolean trackOwner;
	boolean onHouse;
	boolean visible;
	boolean blocked;
	int x;
	int y;
	int ticks;

	public Spark(boolean isPlayer, boolean trackSpeed, boolean isTimer) {
		this.signY = 0;
		this.signX = 0;
		this.particles = new int[][]{null, null, null};
		this.direction = 0;
		this.dirty = false;
		this.ready = false;
		this.frame = 0;
		this.timer = 0;
		this.done = false;
		this.visible = true;
		this.blocked = false;
		this.ticks = 0;
		this.trackOwner = trackSpeed;
		this.onHouse = isTimer;
		this.isPlayer = isPlayer;
		if (!isPlayer) {
			this.spriteYOffset = 10;
		} else if (trackSpeed) {
			this.visible = false;
			this.spriteYOffset = 20;
		} else {
			this.spriteYOffset = 0;
		}

	}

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

	final void wake(int col, int row) {
		if (Math.abs(TileMapRenderer.tileCol - col) < 3 &&
				Math.abs(TileMapRenderer.tileRow - row) < 3) {
			this.visible = true;
		}

	}

	final void deactivate() {
		if (!this.done) {
			this.done = true;
			this.dirty = false;
			SoundPlayer.preload();
			this.frame = 0;
			this.direction = 16;
			if (this.trackOwner) {
				ChaseGame.game.triggerAlarm();
			}

			if (MissionData.bossMission && this.onHouse || MissionData.missionDone &&
					this.trackOwner) {
				if (MissionData.markerVisible) {
					ChaseGame.game.countDown();
				}
			}
		}
	}

	final void update() {
		if (!this.done) {
			if (this.isPlayer) {
				++this.ticks;
				if (this.ticks < 5) {
					return;
				}

				this.ticks = 0;
				if (this.trackOwner || this.onHouse) {
					this.blocked = true;
					Vehicle car = ChaseGame.game.car;
					if (!car.active) {
						return;
					}

					int dx = car.sparks.x - this.x;
					int dy = -car.sparks.y + this.y;
					if (Math.abs(dx) > TileMapRenderer.tileSize / 2 ||
							Math.abs(dy) > TileMapRenderer.tileSize / 2) {
						return;
					}

					this.computeMove(dy, dx, true);
				}
			}

			if (MissionData.hasTarget) {
				int slot;
				for (slot = 0; slot < this.particles.length; ++slot) {
					if (this.particles[slot] == null) {
						this.particles[slot] =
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
		for (i = 0; i < this.particles.length; ++i) {
			if (this.particles[i] != null) {
				if (++this.particles[i][4] > 12) {
					this.particles[i] = null;
				} else {
					this.particles[i][0] += this.particles[i][2] * 4;
					this.particles[i][1] -= this.particles[i][3] * 4;
					if (GameConfig.setClipClamped(graphics, this.particles[i][0],
							this.particles[i][1], 2, 2)) {
						graphics.fillRect(this.particles[i][0], this.particles[i][1], 2, 2);
					}

					if (this.isPlayer) {
						final Spark carSpark = ChaseGame.game.car.sparks;
						if (carSpark == null)
							return;
						final int carX = carSpark.x;
						final int carY = carSpark.y;
						if (Math.abs(carX - this.particles[i][0]) < 6 &&
								Math.abs(carY - this.particles[i][1]) < 6) {
							ChaseGame.game.damage(10);
						}
					} else {
						final Car[] enemies = ChaseGame.game.cars;
						for (int e = 0; e < enemies.length; ++e) {
							if (enemies[e] != null) {
								if (enemies[e].active) {
									final int enemyX = enemies[e].sparks.x;
									final int enemyY = enemies[e].sparks.y;
									if (Math.abs(enemyX - this.particles[i][0]) < 6 && Math.abs(
											enemyY - this.particles[i][1]) < 6) {
										enemies[e].sparks.deactivate();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public final void hitNearby() {
		final Car[] enemies = ChaseGame.game.cars;
		this.dirty = true;
		this.timer = 5;
		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i] != null && enemies[i].active) {
				final int enemyX = enemies[i].sparks.x;
				final int enemyY = enemies[i].sparks.y;
				if (Math.abs(enemyX - this.x) < 6 && Math.abs(enemyY - this.y) < 6 &&
						!enemies[i].sparks.done) {
					enemies[i].sparks.deactivate();
				}
			}
		}
	}

	public final void render(Graphics graphics, int drawX, int drawY) {
		int nextFrame = 0;
		this.x = drawX;
		this.y = drawY;
		if (this.dirty) {
			if (++this.timer > 2) {
				this.timer = 0;
				if (this.frame == 0) {
					nextFrame = 8;
				}

				this.frame = nextFrame;
				this.dirty = false;
			}
		}

		if (GameConfig.setClipClamped(graphics, drawX - 7, drawY - 7, 10, 10)) {
			graphics.drawImage(Spark.sparkleImage,
					drawX - 7 - 10 * (this.frame + this.direction), drawY - this.spriteYOffset - 7,
					0);
		}

		if (MissionData.hasTarget) {
			if (MissionData.missionDone || (!this.isPlayer || MissionData.bossMission)) {
				this.drawParticles(graphics);
			}
		}
	}
}
