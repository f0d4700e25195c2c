/*
 * Holds the motion and drawing common to vehicles. Heading is kept in tenths of a degree, speed is
 * limited with a friction step, and both feed the position through trigonometry tables in steps of
 * 10 degrees. The heading also picks one of 16 sprite frames, whose offset and width in the image
 * strip come from frameBounds. move must run after a heading or speed change so drawX and drawY
 * stay in step with x and y.
 */
package app.chase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vehicle {
	int y;
	int headingIndex;
	int heading;
	int radius;
	int turn;
	int speed;
	int x;
	final int imageHeight;
	Image image;
	final int maxSpeed;
	boolean active;
	boolean moving;
	/**
	 * Raises the forward speed cap only; reverse stays at -maxSpeed.
	 */
	public int speedBonus;
	static final byte[] cosTable;
	static final byte[] sinTable;
	static final int[][] frameBounds;
	static Image[] frames;
	Spark person;
	int drawX;
	int drawY;

	public Vehicle() {
		this.imageHeight = 19;
		this.maxSpeed = 62;
		this.speedBonus = 0;
		this.active = false;
		this.headingIndex = 0;
		this.heading = 0;
		this.radius = 225;
		this.speed = 0;
		this.turn = 0;
		this.x = 50;
		this.y = 50;
	}

	final void setFrame(int index) {
		this.image = Vehicle.frames[index];
	}

	/**
	 * Friction first moves speed 2 toward zero, then delta is added and the result clamped. For
	 * example, speed 10 with delta 5 gives 13.
	 */
	final void accelerate(int delta) {
		this.speed += this.speed > 0 ? -2 : (this.speed < 0 ? 2 : 0);
		this.speed += delta;
		if (this.speed > this.maxSpeed + this.speedBonus) {
			this.speed = this.maxSpeed + this.speedBonus;
		}

		if (this.speed < -this.maxSpeed) {
			this.speed = -this.maxSpeed;
		}

	}

	final void turn(int direction) {
		// A turn changes the heading by 1.5*speed tenths of a degree, wrapping once. For example,
		// speed 20 turns by 30, which is 3 degrees.
		this.heading += 3 * direction * this.speed / 2;
		if (this.heading > 3599) {
			this.heading -= 3600;
		} else if (this.heading < 0) {
			this.heading += 3600;
		}

		this.headingIndex = Vehicle.angleToFrame(this.heading);
	}

	static final int angleToFrame(int angle) {
		// Rounds down to 5 degrees, then splits the circle into 22.5-degree sectors. For example,
		// 1000 gives 1112/225 = 4, and 3550 gives 16, which wraps to 0.
		final int frame = (angle / 50 * 50 + 112) / 225;
		if (frame > 15) {
			return 0;
		}

		return frame;
	}

	final void move() {
		// Table values go up to 100, so dividing by 1000 scales the speed to pixels. For example,
		// heading 900 with speed 62 gives x += 6.
		this.x += Vehicle.cosTable[this.heading / 100] * this.speed / 1000;
		this.y -= Vehicle.sinTable[this.heading / 100] * this.speed / 1000;
		this.drawX = this.x - Vehicle.frameBounds[this.headingIndex][1] / 2;
		this.drawY = this.y - 9;
	}

	final void drawImageAt(Graphics g, Image img, int drawX, int drawY) {
		// An active non-player character is drawn as its person sprite instead of the body.
		if (this.active && this.person.isNpc) {
			this.person.render(g, this.x, this.y);
			return;
		}

		if (GameConfig.setClipClamped(g, drawX, drawY, Vehicle.frameBounds[this.headingIndex][1],
				this.imageHeight)) {
			g.drawImage(img, drawX - Vehicle.frameBounds[this.headingIndex][0], drawY, 0);
		}
	}

	final void draw(Graphics g, int left, int top) {
		this.drawImageAt(g, this.image, left, top);
	}

	static {
		cosTable =
				new byte[] { 0, 17, 34, 50, 64, 77, 87, 94, 98, 100, 98, 94, 87, 77, 64,
						50, 34, 17, 0, -17, -34, -50, -64, -77, -87, -94, -98, -100, -98, -94, -87, -77,
						-64, -50, -34, -17 };
		sinTable = new byte[] { 100, 98, 94, 87, 77, 64, 50, 34, 17, 0, -17, -34, -50,
				-64, -77, -87, -94, -98, -100, -98, -94, -87, -77, -64, -50, -34, -17, 0, 17, 34, 50,
				64, 77, 87, 94, 98 };
		// Per heading frame: {x offset in the strip, frame width}.
		frameBounds = new int[][]{{0, 11}, {11, 15}, {26, 18}, {44, 18}, {62, 17},
				{79, 18}, {97, 18}, {115, 15}, {130, 11}, {141, 14}, {156, 18}, {174, 18},
				{192, 18}, {209, 17}, {227, 18}, {245, 18}};
	}
}
