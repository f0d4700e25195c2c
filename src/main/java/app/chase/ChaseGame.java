/*
 * Runs one chase mission. The constructor loads shared images and starts a level, either fresh for
 * level 1 or restored from GameConfig.savedValues. update applies input, clock damage, random
 * spawns and per-car updates. render paints the map, cars, player, target arrow and HUD, then
 * shows at most one pending message. Up to seven other cars live in slots whose status (0 free, 1
 * active, 3 pending removal) is shared by spawning, update, render and removeSlot; each slot is
 * also stamped as a bit into TileMapRenderer.tileGrid.
 */
package app.chase;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChaseGame {
	
	
	Image arrowImage=GameConfig.loadImage("/res/cp/pfeil.png");
	/**
	 * These sizes set the clip rectangle drawArrow uses before it draws the marker.
	 */
	int halfArrowWidth=arrowImage.getWidth()/2;
	int arrowHeight=arrowImage.getHeight();
	
	
	
	/// Vehicles
	
	Follower car;
	
	
	RadarHud hud;
	
	Car[] cars;
	
	/**
	 * Read at the end of render, which shows one message per frame, checked in the order gameOver,
	 * arrestedYou, quit.
	 */
	boolean gameOver=false,quit=false,arrestedYou=false;
	
	/**
	 * While targetsLeft is above zero, onArrive returns early; countDown calls onArrive again once
	 * it reaches exactly zero.
	 */
	int targetsLeft=0, waitForCar=0;
	
	
	/**
	 * Parallel to cars: 0 is free, 1 is active and drawn, 3 is marked for removal. A 3 blocks
	 * reuse in findSlot until update or render nulls the car and resets the status to 0.
	 */
	int[] slotStatus;
	static int[][] slotCoordinates;
	Random r;
	/// Level Global Settings
	
	/** current level started with 1 not 0! */
	int level=0, carStepIndex=0;
	

	String[] text;
	int[][] waypoints;

	
	/**
	 * World pixel x and y of the current waypoint, copied by updateTarget and compared in
	 * drawArrow.
	 */
	int[] target;
	
	GameCanvas canvas;
	
	static ChaseGame game;
	
	
	/// Constructor
	
	public ChaseGame(GameCanvas canvas, int level) {
		//Images
		
		this.canvas=canvas;
		TileMapRenderer.loadImages();
		Vehicle.frames=new Image[] {null, GameConfig.loadImage("/res/c/_a_1.png"), GameConfig.loadImage("/res/c/_a_2.png")};
		System.gc();
		Spark.personImage=GameConfig.loadImage("/res/c/pess.png");
		
		
		game=this;
		
		
		//Slots
		cars=new Car[7];
		slotStatus=new int[cars.length];
		slotCoordinates=new int[cars.length][2];
		System.gc();
		hud=new RadarHud();
		r=new Random();
		
		
		startLevel(level);

	}

	/**
	 * Level 1 starts fresh; any other value restores the saved state, and saved[0] then replaces
	 * the requested level.
	 */
	private final void startLevel(int level) {
			TileMapRenderer.reset();
			this.level=level;
			car=new Follower();
			TileMapRenderer.setView(car);
			if (level!=1) {
				loadLevelParams();
			} else {
				beginLevel(level);
			}
	}



	// Disposers

	final void release() {
		//Car
		car.image=null;

		// release drops the image references of the player car, slot cars, vehicle frames, map and
		// persons, then requests a collection; car ends up null afterwards.
		if (car.layerImages!=null) {
			for (int i=0;i<car.layerImages.length;i++) {
				car.layerImages[i]=null;
			}
		}

		car.layerImages=null;
		car=null;


		//cars
		if (cars!=null) {
			for (int i=0;i<cars.length;i++) {
				if (cars[i]!=null) {
					cars[i].image=null;
				}
			}
		}

		//vehicles
		for (int i=0;i<Vehicle.frames.length;i++) {
			Vehicle.frames[i]=null;
		}

		Vehicle.frames=null;

		//map
		TileMapRenderer.roofImage=null;
		TileMapRenderer.houseData=null;

		//persons
		Spark.personImage=null;

		//gc
		System.gc();
	}

	/// LoadLevelParams
	
	private final void loadLevelParams() {
		
		TileMapRenderer.reset();
		
		// Read in the order advanceWaypoint stores: 0 level, 1-2 view centre, 3-4 world offset,
		// 5-6 tile column and row, 7 active flag, 8-11 anchor and offset, 12 heading, 13-14
		// position.
		int[] saved=GameConfig.savedValues;
        level=saved[0];
       car.active=(saved[7]==1);
       if (car.active) { car.attach(true);}
        TileMapRenderer.centerX=saved[1];
        TileMapRenderer.centerY=saved[2];
        // The view offset takes the saved centre values, since no separate offset is stored.
        TileMapRenderer.offsetX=saved[1];
        TileMapRenderer.offsetY=saved[2];
        TileMapRenderer.worldX=saved[3];
        TileMapRenderer.worldY=saved[4];
        TileMapRenderer.tileCol=saved[5];
        TileMapRenderer.tileRow=saved[6];
        
        car.anchorX=saved[8];
        car.anchorY=saved[9];
        car.offsetX=saved[10];
        car.offsetY=saved[11];
        car.savedHeading=saved[12];
        car.savedHeadingIndex=Vehicle.angleToFrame(saved[12]);
        car.headingIndex=car.savedHeadingIndex;
        car.x=saved[13];
        car.y=saved[14];
        
        car.clampToHouse();
        
        beginLevel(level);
        
	}
	
	private final void beginLevel(int level) {
		
		// Marks the slot of the event car spawned last for removal, so it does not carry over into
		// the new level.
		forgetCar();
		
		System.gc();
		
		//Reset Chasecar
		
		car.setLevel(level);
		car.partner=null;
		
		MissionData.applyLevelFlags(level);
		
		//Load Data
		System.gc();
		// Only this level's dialog and waypoint rows are kept; the tables are indexed by level-1,
		// so level must be at least 1.
		MissionData c=new MissionData();
		//Text and Coordinates
		text=c.dialogTables[level-1];
		waypoints=c.pointTables[level-1];
		
		c=null;
		
		System.gc();
		
		this.level=level;
		carStepIndex=0;

		if (!MissionData.hasCar) {
			car.attach(false);
		}
		hud.setLevel(level);
		
		// Waypoint rows hold x, y and a message value. A first waypoint whose value is above 0 is
		// shown on the next render; otherwise it is skipped, including a value of 0.
		if (waypoints[carStepIndex][2]>0) {
			 showStepMessage=true;
			
			} else {
				carStepIndex++;
			}
	
		updateTarget();
		
	}
	
	
	// getters and setters
	
	private final void updateTarget() {
		target=new int[2];
		target[0]=waypoints[carStepIndex][0];
		target[1]=waypoints[carStepIndex][1];
	}
	
	
	// events
	
	private final void advanceWaypoint() {
	
		// Example with 5 waypoints: index 4 becomes 5, which equals the length and ends the level.
		// Past level 10, the restart screen shows and the method returns before updateTarget would
		// read row 5.
		carStepIndex++;
		
		MissionData.onCheckpoint(level, carStepIndex, this);
		
		if (carStepIndex==waypoints.length) {
			
			level++;
			
			if (level>10) { canvas.showRestart(); return; }

			
			// store level, map/view settings and car data
			
			GameConfig.setValues(new int[] {
				level,
				TileMapRenderer.centerX, TileMapRenderer.centerY, TileMapRenderer.worldX, TileMapRenderer.worldY,
				TileMapRenderer.tileCol, TileMapRenderer.tileRow,
				(car.active) ? 1: 0,car.anchorX, car.anchorY, car.offsetX, car.offsetY,
				car.savedHeading,car.x, car.y
			});
			GameConfig.saveValues();
			beginLevel(level);
			
			
		}
			
		updateTarget();
		
		
	}	
	
	final void onArrive() {
		
		// In level 6 the last waypoint only counts when the partner is within 2 tiles of the view
		// tile on both axes; partner tileX 10 against tileCol 7 differs by 3, so the method
		// returns.
		if ((level==6) && (carStepIndex==(waypoints.length-1)) && ((Math.abs(car.partner.tileX-TileMapRenderer.tileCol)>2) ||
				(Math.abs(car.partner.tileY-TileMapRenderer.tileRow)>2) ) ) { return; }
		
		
		if (targetsLeft>0) { return; }
		
		
		//check if we deliver a Message
		if (waypoints[carStepIndex][2]>=0) {
			//display Message
			showStepMessage=true;
			// A waypoint with a message value of 0 or more stops the car; render then shows the
			// message and advances. Otherwise the step advances at once.
			car.speed=0;
			
			
		} else {
			advanceWaypoint();
		}
	}
	
	final void damage(int amount) {
		hud.barFill-=amount;
		if (hud.barFill<=0) {
			endGame();
		}
	}
	
	private final void endGame() {
		gameOver=true;
	}
	
	/** counts down the targets left and triggers the next event */
	
	final void countDown() {
		targetsLeft--;
		if (targetsLeft==0) {
			
			onArrive();
		}
	}
	
	/** Returns a non-negative random int below number */
	
	private final int randomBelow(int number) {
		// nextInt()%number lies between -(number-1) and number-1, so the absolute value is 0 to
		// number-1; randomBelow(78) gives 0 to 77. number must not be 0.
		return Math.abs(r.nextInt()%number);
	}
	
	// Control
	
	int dx=0, dy=0;
	
	
	/**
	 * Called for both presses and releases: a press sets the input and a release resets it to 0.
	 * dx feeds acceleration and dy feeds turning, or both feed person.computeMove while car.active
	 * is set.
	 */
	final void onKey(int keyCode, boolean pressed) {
		
		switch (keyCode) {
		
		case Canvas.KEY_NUM0: 
			if ((car.speed==0) && (!pressed)) {
			car.update();
			}
			break;
		case -4:
		case Canvas.KEY_NUM6: 
			if (!car.active) { dx=pressed ? 4 : 0; }
			dy=pressed ? 1 : 0;
			break;
		case -3:
		case Canvas.KEY_NUM4: 
			if (!car.active) {	dx=pressed ? 4 : 0; }
			dy=pressed ? -1 : 0;
			break;
		case -2: case Canvas.KEY_NUM8: dx=pressed ? -10 : 0; break;
		case -1: case Canvas.KEY_NUM2: dx=pressed ? 10 : 0; break;
		
		case Canvas.KEY_NUM5:
				if (!pressed && car.active) {
				if (MissionData.hasWeapon) {
					car.person.update();
				} else {
					car.person.hitNearby();
				}
				}
			break;
		
		case Canvas.KEY_NUM7: 
			dx=pressed ? -10: 0;
			dy=pressed ? -1: 0;
			break;
			
		
		case Canvas.KEY_NUM1: 
			dx=pressed ? 10: 0;
			dy=pressed ? -1: 0;
			break;
			
		case Canvas.KEY_NUM9:
			dx=pressed ? -10: 0;
			dy=pressed ? 1: 0;
			break;
			
		case Canvas.KEY_NUM3:
			dx=pressed ? 10: 0;
			dy=pressed ? 1: 0;
			break;
		case -8: case -7: if (!pressed) { quit=true; } break;
		default: break;
		
		}
		
	}
	
	/**
	 * Searches a free slot for a new car
	 * @param fromSpawnPoint - allows the slots reserved for event cars
	 * @return -1 if no slot available for spawn
	 */
	
	
	private final int findSlot(boolean fromSpawnPoint) {
		
		// With seven slots the search limit is 4 normally, 6 under alarm, and 7 for event spawns
		// without alarm.
		int i=cars.length-3;
		
		if (MissionData.alarm) { 
			i+=2;
		} else {
		if (fromSpawnPoint) { i+=3; }
		}
		
		for (int slot=0; slot<i; slot++) {
			
			if (cars[slot]==null) {
				if (slotStatus[slot]!=3) { return slot; }
			} 
		}
		
		return -1;
	}

	/** Searches one slot */
	
	private final int findSlot() {
		return findSlot(false);
	}
	
	/// Car setters
	
	int lastCarIndex=-1;
	
	private final void forgetCar() {
		if (lastCarIndex>-1) {
			slotStatus[lastCarIndex]=3;
			lastCarIndex=-1;
		}
	}
	
	
	/** Spawn Cars by Events */
	
	final void spawn(int action, int tileX, int tileY) {
		
		int slot=0;
		
		// Actions 2, 3 and 4 create car kinds 1, 3 and 4, each recorded in lastCarIndex for
		// forgetCar; other actions do nothing.
		switch (action) {
		
		case 2:
			slot=findSlot(true);
			if (slot<0) { return; }
			lastCarIndex=slot;
			cars[slot]=new Car(this,1,tileX,tileY,true,false,slot);
			slotStatus[slot]=1;
			break;
			
		case 3:
			slot=findSlot(true);
			if (slot<0) { return; }
			lastCarIndex=slot;
			cars[slot]=new Car(this,3,tileX,tileY,false,false,slot);
			slotStatus[slot]=1;
			break;
			
		case 4:
			slot=findSlot(true);
			if (slot<0) { return; }
			lastCarIndex=slot;
			cars[slot]=new Car(this, 4, tileX,tileY,false,false,slot);
			slotStatus[slot]=1;
			break;
			
		
		}
		
	}
	
	
	/** spawns a car at the current map position */
	int lastDirection=1;
	final void spawnEnemy(int kind) {
		
		if (MissionData.alarm) { kind=2; } 
		
		int slot;
		// Direction alternates 1, -1, 1 on each call, even when no slot is free.
		lastDirection*=-1;
		
		
		
			slot=findSlot();

			if (slot<0) { return; }

			// Speed ranges from 27 to 56.
			int speed=56-randomBelow(30); 
			
			cars[slot]=new Car(this,kind,TileMapRenderer.tileCol,TileMapRenderer.tileRow,speed,lastDirection,slot);
			
			slotStatus[slot]=1;
		
		
	}
	
	/** Marks a slot on a tile; slot bits are kept above bit 16 of each tile */
	
	final void markTile(int slot, int tileX, int tileY, int oldx, int oldy, boolean remove) {
		// The grid is 16 columns by 20 rows; new tiles outside it are ignored.
		if ((slot<0) || (tileX<0) || (tileY<0) || (tileX>15) || (tileY>19)) { return; }
		if (!remove) {
			// When not removing, the slot bit on the old tile is cleared first, so the car stays
			// marked on one tile; slot 2 uses bit 18.
			if ((TileMapRenderer.tileGrid[oldy][oldx] & ((1<<slot)<<16) )!=0) {
				TileMapRenderer.tileGrid[oldy][oldx] &= ~((1<<slot)<<16);
			}
		}
		TileMapRenderer.tileGrid[tileY][tileX] |= (1<<slot)<<16;
		
		
	}
	
	/** Returns the slot bits marked on a tile */
	
	final int getTileFlags(int x, int y) {
		if ((x<0) || (y<0) || (x>15) || (y>19)) {
			return 0;
		} else  {
			// Keeps bits 16 to 27 and shifts them down, so bit n means slot n is on the tile.
			return (TileMapRenderer.tileGrid[y][x] & 0xfff0000)>>16;
		}
	}
	
	final void removeSlot(int slot) {
		if ((cars[slot]!=null) && (cars[slot].tileX>-1) && (cars[slot].tileY>-1) ) {
			TileMapRenderer.tileGrid[cars[slot].tileY][cars[slot].tileX] &= ~((1<<slot)<<16);
		}
		// The car object stays in cars until update or render sees status 3 and nulls it.
		slotStatus[slot]=3;
	}
	
	
	/** Update Method */
	
	int clockTimer=0;
	
	final void update() {
		
		if (MissionData.clockRunning) {
			// One point of damage every 33 calls in fast mode and every 121 otherwise, because the
			// counter resets only after passing the limit.
			clockTimer++;
			if (MissionData.clockFast) {
				if (clockTimer>32) { clockTimer=0; damage(1); } 
			} else { 
			
			if (clockTimer>120) {
				clockTimer=0;
				damage(1);
			}
			}
		}
		
		
		if (car.active) {
			
			int[] step=car.person.computeMove(dx, dy, false);
			
			// A zero step on one axis doubles the other axis: step (3,0) moves x by 6, while (3,2)
			// moves x by 3 and y by -2.
			car.x+=((step[1]!=0) ? step[0]: step[0]*2);
			car.y-=((step[0]!=0) ? step[1]: step[1]*2);

		} else {
		car.accelerate(dx);
		car.turn(dy);
		}
		
		car.tick();
		
		
		// Spawns
		
		int spawnChance=randomBelow(78);
		
		// A roll of 0 to 3, about 4 in 78 frames, spawns an enemy of that kind.
		if (spawnChance<4) {
			spawnEnemy(spawnChance);
		} 
		
		  
		
		for (int i=0;i<cars.length;i++) {
        	if (cars[i]!=null) { 
        		
        		if (slotStatus[i]==3) {
        			slotStatus[i]=0;
            		cars[i]=null; continue;
        		}
        		
        		
        		
        		cars[i].update();
        		cars[i].checkCollisions();       		
        	}
        }
		
		
		
	}
	
	/** modalities for collision events */
	
	final void applyPenalty(boolean target, boolean arrest) {
		if (target) {
			countDown();
		} else {
			
			if (car.active) {
				// At speed 40 the active case costs 12+10=22, and the other case costs 2+2=4.
				damage(12 + (car.speed/4));
			} else {
				if (arrest) { arrestedYou=true; } else {
			damage(2+(car.speed/20));
				}
			}
		}
		car.resetPosition();
		SoundPlayer.preload();
	}
	
	boolean attack=false;
	
	final void triggerAlarm() {
		MissionData.alarm=true;
		// render shows the pursuit message once, then clears this and stops the car.
		attack=true;
	}
	
	/** draws the arrow to the current target and checks whether it is reached */
	
	private final void drawArrow(Graphics g) {
		
		// In level 1 beyond step 3, neither the arrow nor the arrival check runs.
		if ((level==1) && (carStepIndex>3)) {
			return;
		}
		
		if (target[0]<0 || target[1]<0) { return; }
		
		// The view tile's pixel position plus the world offset, compared with the target to detect
		// arrival.
		int drawX=TileMapRenderer.tileCol*TileMapRenderer.tileSize+TileMapRenderer.worldX;
	    int drawY=TileMapRenderer.tileRow*TileMapRenderer.tileSize+TileMapRenderer.worldY;
	    
		 int x=target[0]-(TileMapRenderer.tileCol*TileMapRenderer.tileSize-TileMapRenderer.centerX);
		 int y=target[1]-(TileMapRenderer.tileRow*TileMapRenderer.tileSize-TileMapRenderer.centerY);
		 
	    if (GameConfig.setClipClamped(g,x-halfArrowWidth, y-arrowHeight, halfArrowWidth*2, arrowHeight)) {
	    g.drawImage(arrowImage,x,y,Graphics.HCENTER|Graphics.BOTTOM);
	    }
	    
	    
	    hud.computeDirection(drawX, drawY, waypoints[carStepIndex][0], waypoints[carStepIndex][1]);
	    
	    int reach=14+MissionData.extraReach;
	    
	    // Both distances must be under reach; with extraReach 0, drawX 100 against target 110
	    // gives 10, which is inside 14.
	    if ((Math.abs(drawX-target[0])<reach) && (Math.abs(drawY-target[1])<reach)) {
	    	
	    	onArrive();
	    	
	    }
	    

	    
	}
	
	boolean showStepMessage=false;
	
	/** Rendering Method */
	
	final void render(Graphics g) {
		
		TileMapRenderer.paint(g);
		
		
		// render misc cars	
		for (int i=0;i<cars.length;i++) {
			
			
			
			// Only status 1 slots are drawn; status 3 slots are cleared here as well as in update.
			if (slotStatus[i]==1) {
			cars[i].draw(g, cars[i].drawX, cars[i].drawY);
			if (cars[i].active && (MissionData.alarm || MissionData.fight)) {
				cars[i].person.update();
			}
			} 
			else if (slotStatus[i]==3) {
				
				cars[i]=null;
				slotStatus[i]=0;
			}
			
		}
		

		car.paint(g);
		
		// Runs before the event block, because onArrive can set showStepMessage, which is then
		// shown in this same frame.
		drawArrow(g);
		
		hud.paint(g);
		
		/// Execute Events
		
		if (gameOver) {
			canvas.showRestart();
			hud.showMessage(g,"Leider hast du es nicht geschafft. Versuche es noch mal. Mit Continue kannst du im gleichen Level starten, mit New Game ein neues Spiel beginnen", 8);
			
		} else if (arrestedYou) {
			canvas.showRestart();
			hud.showMessage(g,"Du bist verhaftet, mein Junge.", 6);
			
		} else if (quit) {
			quit=false;
			canvas.resetScreen();
			hud.showMessage(g,"Wage dich, jetzt auszusteigen...<br/><br/>Solltest Du trotzdem aussteigen wollen, druecke wie immer die 0.",2);

		} else if (attack) {
			canvas.showDialog();
			hud.showMessage(g, "Code 243. Angriff auf Polizist - Verfolgung aufnehmen.", 6);
			attack=false;
			//stop
			car.speed=0;
			dx=0;
			dy=0;
		} else if (showStepMessage) {
			canvas.showDialog();
			// The current row's text is shown with the waypoint's third value, then
			// advanceWaypoint moves on so it is not repeated.
			hud.showMessage(g, text[carStepIndex], waypoints[carStepIndex][2]);
			showStepMessage=false;
			
			car.speed=0;
			dx=0;
			dy=0;
			
			
			
			advanceWaypoint();
		}
		
		
		
		
		
		
	
	}

	
}
