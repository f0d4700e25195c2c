/*
 * Holds the mission progress as static flags and, on each instance, the waypoint and dialogue
 * tables for ten levels. applyLevelFlags clears the flags and sets the ones a level starts with.
 * onCheckpoint then switches flags as checkpoints are reached and calls back into ChaseGame to
 * spawn figures, set targetsLeft or attach a partner car. Because the flags are static, all game
 * code shares one copy, and each applyLevelFlags call overwrites whatever onCheckpoint set before
 * it. pointTables and dialogTables line up by index, so each route has its matching texts.
 */
package app.chase;

// Mission progress flags plus the per-level waypoint and dialogue tables.
// The flags are static so other game code can read them directly.
public class MissionData {

	// ---- mission state flags ----
	static boolean hasWeapon = false;
	static boolean hasCar = false;
	static boolean extended = false;
	static boolean outEnabled = true;
	static boolean alarm = false;
	static boolean fight = false;
	static boolean clockFast = false;
	static boolean clockRunning = false;
	/**
	 * Stays zero except on level 10, where applyLevelFlags sets it to 12.
	 */
	static int extraReach = 0;
	/**
	 * Set together with game.targetsLeft whenever onCheckpoint spawns figures to beat. It is
	 * cleared at the next checkpoint of levels 4, 5 and 9.
	 */
	static boolean countingTargets = false;

	static final int[] layerCounts = {0, 0, 0, 0, 1, 2, 4, 5, 6, 7, 9};

	// Speaker labels prefixed to dialogue in RadarHud.showMessage(),
	// indexed by speaker id.
	static final String[] speakerNames = {
		"Gangster: ",
		"Jack: ",
		"Boss: ",
		"Cee: ",
		"Jimmy: ",
		"Oma: ",
		"Wache: ",
		"Brief: ",
		"Message: "
	};

	// ==================================================================
	//  Mission waypoints & dialogue
	// ==================================================================
	// Waypoints per level, each row {x, y, type}.
	int[][] startRoute = {
		{162,334,8},
		{763,418,1},
		{447,82,4},
		{137,497,8},
		{102,477,8},
		};
	int[][] altRoute = {
		{102,466,8},
		{102,466,6},
		{930,65,8},
		};
	/**
	 * From routeA on, each route's first waypoint repeats the last waypoint of the route before
	 * it. For example, routeA opens at (930,65), where altRoute ends, so each level starts where
	 * the previous one finished.
	 */
	int[][] routeA = {
		{930,65,8},
		{314,1428,5},
		{586,1438,5},
		{855,1425,5},
		{1283,1270,5},
		{1255,502,5},
		{1197,82,5},
		{676,250,5},
		{415,1176,8},
		{314,1428,5},
		{447,82,4},
		};
	int[][] routeB = {
		{447,82,4},
		{885,250,7},
		{79,937,8},
		{1088,1337,2},
		{1088,1337,8},
		{447,82,4},
		};
	int[][] routeC = {
		{447,82,4},
		{505,745,7},
		{223,588,0},
		{0,0,8},
		{1088,1337,2},
		{447,82,4},
		};
	int[][] routeD = {
		{447,82,4},
		{763,418,1},
		{80,1179,8},
		{80,1179,6},
		{763,418,1},
		};
	int[][] routeE = {
		{763,418,1},
		{91,85,2},
		{697,1175,0},
		{368,184,0},
		{447,82,8},
		};
	int[][] routeF = {
		{447,82,8},
		{1087,1344,2},
		{92,586,8},
		{-1,-1,8},
		{1087,1344,2},
		{447,82,8},
		};
	int[][] routeG = {
		{447,82,8},
		{763,418,1},
		{846,1102,-1},
		{846,1102,8},
		{1093,82,8},
		{93,82,8},
		};
	/**
	 * The twelve rows typed -1 (indices 3 to 14) line up with the twelve null entries of
	 * finalTexts. The only other -1 row, index 2 of routeG, lines up with the null in level9Texts.
	 */
	int[][] routeH = {
		{93,82,8},
		{447,82,4},
		{168,316,8},
		{504,172,-1},
		{1261,256,-1},
		{1008,425,-1},
		{759,343,-1},
		{588,385,-1},
		{84,466,-1},
		{339,754,-1},
		{840,1018,-1},
		{1261,1135,-1},
		{672,1265,-1},
		{588,1348,-1},
		{756,1480,-1},
		{121,1511,8},
		};
	/**
	 * Each dialogue table has exactly as many entries as the route at the same index has rows, so
	 * there is one text per waypoint. For example, introTexts and startRoute both hold 5, and
	 * finalTexts and routeH both hold 16.
	 */
	String[] introTexts = {
			"Such dir einen Wagen, damit du Jobs bekommst. Folge dem Radar.",
		"Hey Cee, einen Wagen bekommst du nur fuer Geld. Komm wieder, wenn du welches hast. Aber probier es mal bei " +
		"Jimmy.",
		"Sorry, habe keine Karre uebrig, aber am Strand steht so nen alter Lader, wenn du dich nicht dumm anstellst," +
		" koenntest du dir den besorgen. Folge einfach dem Radar.",
		"Geh zu dem parkenden Auto und klaue es. Einsteigen mit 0.",
		"Level 1 erfogreich erledigt."
		};
	String[] level2Texts = {
			"Die geklaute Karre musst du nun erstmal in Sicherheit bringen." +
			" Der Radar zeigt dir den Weg zum Versteck. Du hast nur wenig Zeit.",
		"Achtung, an alle. Verfolgt den geklauten Wagen.",
		"Level 2 erfolgreich erledigt. Weiter so."
		};
	String[] omaTexts = {
			"Nun heisst es die Karre aufzumotzen. Dafuer muss Geld her. Deine Oma muss ein paar Sachen einkaufen. Fahr zu Ihr." , 
			"Hallo mein Kleiner Cee. Gleich beginnt die neue pimp-Folge. "+ 
			"Kannst Du mir schnell ein paar Sachen besorgen.",
			"Weiter geht es.",
			"Weiter geht es.",
			"Und weiter geht es.",
			"Weiter geht es.",
			"Immer weiter.",
			"Vorwaerts, weiter.",
			"Das war alles. Fahr zurueck zu Oma.",
			"Vielen Dank, mein Kleiner. Hier ein bisschen Taschengeld. Hol dir bei Jimmy dafuer neue Sachen fuer dein Auto.",
			"Ich habe Dir neue Ledersitze eingebaut, darauf stehen die Ladys.",
		};
	String[] level4Texts = {
			"Hol dir im Nordosten eine Nachricht von dem Mafiaboss ab.",
			"Am Hafen kommt ein Paket mit heisser Ware an, das von Wachleuten bewacht wird, "+
			"Verpruegel die Wachleute, damit sie nichts verraten und hol das Paket ab.",
			"Bring das Paket zum Auftraggeber.",
			"Leute, wie dich kann ich brauchen, nimm diese Waffe, ich werde mich bei dir melden.",
			"Um die Waffe zu benutzen, druecke 5, wenn du nicht im Auto sitzt. Bei Jimmy kannst du dir ausserdem ein neues Teil abholen.",
			"Level 4 ok. Dein Wagen hat jetzt breite Schlappen."
		};
	String[] level5Texts= {
			"Hol dir eine Nachricht am Steg ab. ",
			"Ein Typ hat den Mafioso betrogen, finde den Verraeter am Weststrand, verfolge ihn und bring ihn zur Strecke. Pass auf, dass er nicht davonkommt. Nutze Deine Waffe",
			"Mich kriegst du nicht. Nimm das...",
			"Bringe das Beweisfoto zum Boss.",
			"Du bist mein bester Mann. Hol dir bei Jimmy ein neues Teil ab. Ich melde mich spaeter...",
			"Du hast Dir nen Auspuff verdient"
		};
	String[] jackTexts = {
			"Jack hat einen Job fuer dich, fahr zu ihm.",
			"Gehe in den Sued-Westen der Stadt und klaue mir den Oldtimer, der am Supermarkt steht. "+
				"Bring den Wagen zu mir. Lass Deinen Wagen am besten hier stehen.",
			"Bring den Oldtimer zurueck zu Jacks Werkstatt.",
			"An alle Streifenwagen: Verfolgt den geklauten Oldtimer",
			"Danke, Mann. Als Dankeschoen habe ich nen Spoiler fuer dich."
		}; 
	String[] bankTexts = {
		"Triff dich mit Deinem Boss bei den Lagerhaeusern im Nord-Westen.",
		"Cee, ich brauch einen Fahrer fuer einen Bankraub. Hole aus Uptown zwei meiner Leute rechtzeitig bei der Bank ab.",
		"Schnell, bring uns zum Versteck. Der Alarm wurde ausgeloest, alle Bullen sind hinter uns her.",
		"Thanks, man. Du bist ein cooler Fahrer. Fuer deinen Anteil an der Beute gibt es ein neues Teil bei Jimmy. Fahre zu ihm",
		"Coole Sache. Du bekommst jetzt einen Rammbock.",
		
	};
	String[] villaTexts = {
		"Fahre zu der Villa von deinem Boss. ",
		"Hey Cee, tu mir einen Gefallen und hol mein Maedchen am Strand ab, und wehe sie macht wieder mit anderen Typen rum.",
		"Sie hat dich bemerkt und versucht abzuhauen. Folge Ihrem Wagen und versuch sie zu stoppen.",
		"Gut gemacht, bring sie zu deinem Boss.",
		"Danke Cee. Hol dir ein neues Teil bei Jimmy ab",
		"Weiter so, und Du hast schon bald den ultimativen Ride. ",
	};
	/**
	 * A null entry marks the waypoint that has no line of dialogue.
	 */
	String[] level9Texts = {
		"Fahre zu Jack.",
		"Ich habe einen Tipp fuer dich, Cee. Fahre zum Lagerhaus im Sueden, um ein Tuningteil zu bekommen. Das Teil wird bewacht. Vorsicht, es darf keine Zeugen geben.",
		null,
		"Zwei weitere Teile sind wohl auch in der Stadt versteckt. Hol dir auch diese, bevor sie abtransportiert werden. Die Zeit laeuft.",
		"Fahre zu einem Versteck, bevor sie dich erwischen",
		"Die 3 Teile verstaerken deine Motorleistung. Du hast nun den heissesten Ride in Westcoast City"
	};
	String[] finalTexts = {
		"Ein letztes Mal fuehrt dich dein Weg zu Jimmy. Fahre zu ihm.",
		"Hey, cooler Ride, Mann. Damit musst Du unbedingt den Cat Alley Race - Rekord von Sugar Ray brechen. Fahre zum Start und hol dir den Sieg.",
		"So, Du willst also den legendaeren Rekord von Sugar Ray brechen. Na, los, versuche es. Die Zeit laeuft.",
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		"Herzlichen Glueckwunsch, du hast es gepackt. Mehr Pimp My Ride gibt es natuerlich auf MTV. ",
	};

	/**
	 * These must stay below the route and text arrays, because an instance initializer may not
	 * name a field declared further down. Index i of pointTables and dialogTables describes the
	 * same level, and each holds ten.
	 */
	int[][][] pointTables = {startRoute,altRoute,routeA,routeB,routeC,routeD,routeE,
			routeF,routeG,routeH};
	String[][] dialogTables = {introTexts,level2Texts,omaTexts,level4Texts,level5Texts,
			jackTexts,bankTexts,villaTexts,level9Texts,finalTexts};

	// Resets the mission flags and sets the ones the given level (1-based)
	// starts with.
	static final void applyLevelFlags(int level) {
		// Clears every flag except fight and outEnabled first, so values from whatever ran before
		// do not carry into the new level.
		hasWeapon = false;
		hasCar = false;
		extended = false;
		clockRunning = false;
		clockFast = false;
		alarm = false;
		extraReach = 0;
		countingTargets = false;
		// Cases fall through downward. Levels 5 to 10 gain the weapon, levels 2 to 10 also get
		// extended and hasCar, and level 1 only reaches the break. For example, level 6 ends with
		// hasWeapon, extended and hasCar true and the clock stopped. Levels outside 1 to 10 keep
		// the reset values.
		switch (level) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				hasWeapon = true;
				// fall through
			case 2:
			case 3:
			case 4:
				extended = true;
				hasCar = true;
				// fall through
			case 1:
				clockRunning = false;
				break;
			default:
				break;
		}
		// Second pass for tweaks to single levels: level 2 starts the clock at once, level 10 gets
		// extraReach 12, and level 1 keeps hasCar false.
		switch (level) {
			case 1:
				hasCar = false;
				break;
			case 2:
				clockRunning = true;
				break;
			case 10:
				extraReach = 12;
				break;
		}
	}

	// checkpoint reached: update the per-level mission state
	static final void onCheckpoint(int level, int checkpoint, ChaseGame game) {
		System.out.println("update Level " + level + ", Checkpoint: " + checkpoint);
		// Each level reacts only to the checkpoint numbers it lists. Any other checkpoint, and any
		// level outside 1 to 10, changes nothing after the log line. Level 7 is the exception,
		// since its else branch catches every other checkpoint.
		switch (level) {
			case 1:
				if (checkpoint == 2) {
					hasCar = true;
					game.car.setAnchor(1, 5, 16, 46);
				}
				break;
			case 2:
				if (checkpoint == 2) {
					// Checkpoint 2 starts the alarm and the fast clock together with
					// spawnEnemy(3). Checkpoint 3 switches the alarm off again but leaves
					// clockFast on.
					alarm = true;
					clockFast = true;
					game.spawnEnemy(3);
				} else if (checkpoint == 3) {
					alarm = false;
				}
				break;
			case 3:
				if (checkpoint == 2) {
					clockRunning = true;
				} else if (checkpoint == 10) {
					clockRunning = false;
				}
				break;
			case 4:
				if (checkpoint == 2) {
					fight = true;
					// Two figures of kind 3 spawn a few pixels apart, and targetsLeft is set to
					// match their count of 2. Checkpoint 3 stops the counting and ends the fight.
					game.spawn(3,79,945);
					game.spawn(3,89,940);
					countingTargets = true;
					game.targetsLeft = 2;
				} else if (checkpoint == 3) {
					countingTargets = false;
					fight = false;
				} else if (checkpoint == 4) {
					alarm = false;
					hasWeapon = true;
				}
				break;
			case 5:
				if (checkpoint == 3) {
					fight = true;
					game.spawn(4,252,588);
					game.targetsLeft = 1;
					countingTargets = true;
				}if (checkpoint == 4) {
					countingTargets = false;
					fight = false;
				}
				break;
			case 6:
				if (checkpoint == 2) {
					// Checkpoint 2 attaches a new Car to game.car.partner. Checkpoint 4 raises the
					// alarm and calls spawnEnemy(3), as level 2 does.
					game.car.partner = new Car(game,1,82,1157,false,true,-1);
				} else if (checkpoint == 4) {
					alarm = true;
					game.spawnEnemy(3);
				}
				break;
			case 7:
				if (checkpoint == 2) {
					clockRunning = true;
				} else if (checkpoint == 3) {
					alarm = true;
					clockFast = true;
				} else {
					// Runs for every checkpoint other than 2 and 3, including 1. So any later
					// checkpoint ends the alarm and the fast clock but leaves clockRunning set.
					clockFast = false;
					alarm = false;
				}
				break;
			case 8:
				if (checkpoint == 3) {
					// Sets countingTargets with a single target but never sets fight, unlike
					// levels 4, 5 and 9.
					game.spawn(2, 166,546);
					game.targetsLeft = 1;
					countingTargets = true;
				}
				break;
			case 9:
				if (checkpoint == 2) {
					fight = true;
					game.spawn(3, 840,1152);
					game.spawn(3, 842,1200);
					countingTargets = true;
					game.targetsLeft = 2;
				} else if (checkpoint == 3) {
					fight = false;
					// Checkpoint 3 turns the fight into a chase: alarm on, clock running fast,
					// target counting off. Checkpoint 4 stops the clock again.
					alarm = true;
					clockRunning = true;
					clockFast = true;
					countingTargets = false;
				} else if (checkpoint == 4) {
					clockRunning = false;
					clockFast = false;
				}
				break;
			case 10:
				if (checkpoint == 3) {
					// The fast clock started here is not stopped by any checkpoint of level 10.
					clockRunning = true;
					clockFast = true;
				}
				break;
		}
	}

}
