import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The state the cars share, and the program's start: a race run from standard input.
 */
public final class Game {

	/** The cars by car index: 0 the player's, 1 to 9 CPU cars */
	static Car[] cars = new Car[10];
	static CarSlot[] carSlots = new CarSlot[10];
	/** Each CPU car's start spot as a pair (row, place), at 2 * (carIndex - 1) */
	static int[] trackPoints = {0, 0, 1, 0, 1, 1, 2, 0, 2, 1, 2, 2, 3, 0, 3, 1, 3, 2};
	/** Not 0 once the cars are started */
	static int startFlag;
	/** The car the camera follows, else the car watched (-1: none) */
	static int focusCar;
	static int spectateCar = -1;

	static int courseId;
	static int raceLap;
	static int gameMode;
	static int gameSub;
	static int renderFlags;
	static boolean resultsReady;
	static boolean assistOn;
	static boolean paused;
	static boolean menuOpen;
	/** The last key read */
	static int lastInput;

	/** Controls, in percent; steer runs from -100 to 100 */
	static int throttle;
	static int steer;
	static int brake;

	/**
	 * Angles run from 0 to fullTurn - 1, so quarterTurn is 1024, a right angle.
	 */
	static final int fullTurn = 4096;
	static final int quarterTurn = fullTurn / 4;
	private static final int[] SINE = new int[fullTurn];

	static final int screenWidth = 240;
	static final int screenHeight = 320;

	/** Where the next icon goes, and its frame */
	static int iconX;
	static int iconY;
	static int iconFrame;
	/** Sprite frame for each icon frame */
	static int[] iconFrames = {0, 1, 2};
	static Sprite marker = new Sprite(3, "marker");
	static Sprite[] sprites = new Sprite[51];
	static String iconSet = "icons";
	/** Counts up once a frame */
	static int markerIndex;
	static int markerSize;
	static int usedMarkers;
	static int totalMarkers;
	static boolean hideMarkers;
	/** The track's width at the screen's bottom, and the row where it ends */
	static int trackWidth = screenWidth;
	static int trackTop = 80;

	/** The HUD indicator waiting to be drawn at the frame's end, or null */
	static Sprite pendingHud;

	static int cameraX;
	static int cameraY;
	static int cameraZ;
	static int cameraTarget;
	static int cameraLag;
	static boolean cameraReady;

	static ModelTransform modelTransform = new ModelTransform();
	/** Model ids; the art is missing */
	static int normalModel = 0;
	static int turboModel = 1;
	static int slowModel = 2;
	static int lighting;

	static {
		for (int a = 0; a < fullTurn; a++) {
			// Each entry is sin * 65536, rounded: SINE[1024] = 65536 and SINE[3072] = -65536.
			SINE[a] = (int) Math.round(Math.sin(2 * Math.PI * a / fullTurn) * 65536);
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(3, "sprite" + i);
		}
	}

	/** 1 when car is the player's car, else 0 */
	static int getAssist(int car) {
		return car == 0 ? 1 : 0;
	}

	/** The push of the controls in percent; steering takes from it. */
	static int computeForce(int throttle, int steer, int brake) {
		// Full steer (±100) gives 0 whatever the throttle, and more brake than throttle gives a
		// negative push; e.g. (100 - 20) * (100 - 50) / 100 = 40.
		return (throttle - brake) * (100 - Math.abs(steer)) / 100;
	}

	static int scaleForce(int force) {
		// Turns percent into 16.16; |force| must stay below 32768 or the shift wraps.
		return force << 16;
	}

	/** The 16.16 sine of a, where fullTurn is a whole turn */
	static int sinTable(int a) {
		// floorMod wraps negative angles too: -1 reads SINE[4095].
		return SINE[Math.floorMod(a, fullTurn)];
	}

	/** ms as a count of updates; one update is 262/65536 s. */
	static int msToUpdates(int ms) {
		// The long product keeps ms above 32767 from wrapping; the result truncates, e.g. 1000 ms
		// gives 65536000 / 262000 = 250.
		return (int) ((long) ms * 65536 / 262000);
	}

	static int toScreen(int v) {
		// The arithmetic shift floors, so -1 gives -1, not 0.
		return v >> 16;
	}

	static void setTarget(int x, int y, int frame) {
		iconX = x;
		iconY = y;
		iconFrame = frame;
	}

	/** The track's width at row y */
	static int projectY(int y, int width, int top) {
		// Row top gives 0 and row screenHeight gives width; e.g. projectY(200, 240, 80) = 120 *
		// 240 / 240 = 120. top must not equal screenHeight, or this divides by zero.
		return (y - top) * width / (screenHeight - top);
	}

	static void placeCar(int x, int y, int car, int frame, boolean visible) {
		CarSlot slot = carSlots[car];
		slot.posX = x;
		slot.posY = y;
		slot.setFrame(frame);
		slot.setVisible(visible ? 1 : 0);
	}

	/** The HUD indicator sprites[id] waits to be drawn at the frame's end. */
	static void showHud(int id) {
		pendingHud = sprites[id];
	}

	static boolean hasPendingDraw() {
		return pendingHud != null;
	}

	static void setCameraPos(int x, int y, int z) {
		cameraX = x;
		cameraY = y;
		cameraZ = z;
	}

	static int getCarY(int car) {
		return cars[car].bodyPose.y;
	}

	/** y, but no further than the car's y scaled by 100 */
	static int clampY(int car, int y) {
		// The car's y must stay within ±21474836, or times 100 it wraps past int.
		return Math.min(y, getCarY(car) * 100);
	}

	/**
	 * Runs a race: one frame for each line of standard input, each character on it a key. After
	 * each frame it prints a line per car: its index, its state and its bodyPose x, y and z.
	 */
	public static void main(String[] args) throws IOException {
		// A first argument that is not a number throws NumberFormatException.
		if (args.length > 0) {
			courseId = Integer.parseInt(args[0]);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i] = new Car(i == 0 ? Car.CAR_MODE_PLAYER : Car.CAR_MODE_CPU);
			cars[i].setCarIndex(i);
			cars[i].setViews(new Renderable[] {new Renderable(), new Renderable()});
			cars[i].resetAll();
			cars[i].start();
		}
		startFlag = 1;

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Starting empty means no key on the first line counts as held.
		String previous = "";
		// A key counts as held when it was also on the line before.
		for (String line; (line = in.readLine()) != null; previous = line) {
			// Throttle is not cleared here; it keeps its value across lines, and Settings.step
			// says how it falls back.
			steer = 0;
			brake = 0;
			for (char key : line.toCharArray()) {
				lastInput = key;
				for (Car car : cars) {
					// Every car sees every key on the line, in order, before the controls below
					// change; keys other than w, s, a and d only reach the cars.
					car.recordInput(key, previous.indexOf(key) >= 0);
				}
				// When a line holds both a and d, the later one sets steer.
				if (key == 'w') {
					throttle = 100;
				} else if (key == 's') {
					brake = 100;
				} else if (key == 'a') {
					steer = -50;
				} else if (key == 'd') {
					steer = 50;
				}
			}
			// Each car is updated and drawn before the next, in index order.
			for (Car car : cars) {
				car.update();
				car.playStartSound();
				car.render(false, false);
				car.drawMarker();
				car.drawIcons();
			}
			markerIndex++;
			// Only the last showHud call of the frame is drawn, once, after all cars.
			if (pendingHud != null) {
				pendingHud.flush();
				pendingHud = null;
			}
			for (int i = 0; i < cars.length; i++) {
				Kinematics pose = cars[i].bodyPose;
				System.out.println("car " + i + " " + cars[i].state + " " + pose.x + " " + pose.y + " " + pose.z);
			}
		}
	}
}
