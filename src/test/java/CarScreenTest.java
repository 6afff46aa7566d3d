/*
 * Checks what cars leave on the text screen and in Game's shared state. The tests call Car's
 * render, drawMarker, drawIcons and playStartSound directly, then read the views' models and
 * transforms, Game's camera and HUD fields, and the lines captured from standard output. Before
 * each test, resetGame puts the shared statics back, builds the player car and CPU cars 1 to 3
 * into Game.cars, and sends System.out into a buffer; restore then puts the real streams back. The
 * last test feeds two lines of keys to Game.main and reads the pose line it prints for each car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the cars put on the screen: rendering, HUD sprites, the start signal, and the race that
 * Game.main runs.
 */
public class CarScreenTest {

	/**
	 * The real streams are kept so restore can put them back; otherwise later tests would print
	 * into this buffer or read an input that is already used up.
	 */
	private final PrintStream out = System.out;
	private final InputStream in = System.in;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	/**
	 * Views handed to cars with setViews: the tests read index 1 for an idle CPU car's plain pass,
	 * and index 0 for mirrored passes and for the player car.
	 */
	private final Renderable[] views = {new Renderable(), new Renderable()};
	private Car player;

	@Before
	public void resetGame() {
		// Game's fields are static and every test shares them, so any value left by an earlier
		// test would change which branch render or drawMarker takes.
		Game.focusCar = 0;
		Game.spectateCar = -1;
		Game.courseId = 0;
		Game.raceLap = 0;
		Game.gameMode = 0;
		Game.gameSub = 0;
		Game.paused = false;
		Game.renderFlags = 0;
		Game.lighting = 7;
		Game.pendingHud = null;
		Game.cameraReady = false;
		Player.finished = false;
		// newCar also stores each car in Game.cars, where the focus and clamp code finds it by
		// index.
		player = CarTest.newCar(0);
		for (int i = 1; i <= 3; i++) {
			CarTest.newCar(i);
		}
		// Autoflush is on so each println reaches the buffer at once.
		System.setOut(new PrintStream(screen, true));
	}

	@After
	public void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	/**
	 * Returns the lines printed since the last call and empties the buffer, so each assertion sees
	 * only its own drawing; an empty buffer gives zero lines, not one empty string.
	 */
	private String[] screenLines() {
		String text = screen.toString().trim();
		screen.reset();
		return text.isEmpty() ? new String[0] : text.split("\n");
	}

	@Test
	public void cpuCarModelFollowsTurboAndSlow() {
		Car car = Game.cars[1];
		car.setViews(views);
		car.isTurbo = true;
		car.render(false, false);
		// An idle car is drawn with view 1
		assertEquals(Game.turboModel, views[1].model);
		assertEquals(Game.lighting, views[1].lighting);

		car.isTurbo = false;
		car.isSlow = true;
		car.render(false, false);
		assertEquals(Game.slowModel, views[1].model);
	}

	@Test
	public void normalMirroredAndPursuitPassesPlaceTheView() {
		Car car = Game.cars[1];
		car.setViews(views);
		car.render(false, false);
		// m is stored row by row, so m[3], m[7] and m[11] hold the x, y and z translation, and
		// m[15] holds the homogeneous 1.
		float[] m = views[1].transform.m;
		// bodyPose * 100, rounded to whole units
		assertEquals(1719, m[7], 0);
		assertEquals(15, m[11], 0);
		assertEquals(1, m[0], 0);

		car.render(true, false);
		// The mirrored pass uses view 0 and negates z, so 15 becomes -15.
		assertEquals(-15, views[0].transform.m[11], 0);
		assertEquals(Game.normalModel, views[0].model);
		assertEquals(Game.lighting, views[0].lighting);

		player.setViews(views);
		player.render(true, false);
		assertSame(views[0], Game.modelTransform.child);
		assertTrue(Game.modelTransform.flip);
		// (8060 * 100 + 32768) >> 16 = 838768 >> 16 = 12, so z is -12.
		assertEquals(-(8060 * 100 + 32768 >> 16), Game.modelTransform.transform.m[11], 0);

		// The player is drawn no further along y than the followed car
		Game.focusCar = 1;
		player.bodyPose.y = 1160000;
		player.render(false, false);
		// Unclamped, 1160000 * 100 would come to 1770 units, but it is held to the followed car's
		// 1719.
		assertEquals(1719, views[0].transform.m[7], 0);

		Renderable[] fresh = {new Renderable(), new Renderable()};
		car.setViews(fresh);
		Game.renderFlags = 1;
		car.render(false, true);
		// A fresh Transform is all zeros, so m[15] still at 0 means this pass wrote no matrix; a 1
		// means it wrote one.
		assertEquals(0, fresh[1].transform.m[15], 0);
		Game.renderFlags = 0;
		car.render(false, true);
		assertEquals(1, fresh[1].transform.m[15], 0);
	}

	@Test
	public void crashedCarIsNotDrawnButMovesTheCameraAndHud() {
		player.setViews(views);
		player.state = Car.CAR_CRASHED;
		player.setPosition(65536, 2 * 65536, 3 * 65536);
		player.render(false, false);
		// The view gets no matrix, but the camera still follows the pose: a y of 2 * 65536 gives
		// cameraY 200.
		assertEquals(0, views[0].transform.m[15], 0);
		assertEquals(200, Game.cameraY);
		assertTrue(Game.cameraReady);
		assertFalse(Game.hasPendingDraw());

		Game.focusCar = -1;
		// With no followed car, course 9 at lap 5 queues sprites[49] as the HUD indicator.
		Game.courseId = 9;
		Game.raceLap = 5;
		player.setPosition(65536, 2 * 65536, 4 * 65536);
		player.render(false, false);
		assertEquals(400, Game.cameraZ);
		assertSame(Game.sprites[49], Game.pendingHud);
	}

	@Test
	public void markerIsDrawnOutsideModesFiveToEight() {
		Car car = Game.cars[1];
		car.setStat0(100 << 16);
		car.setStat1(200 << 16);
		Game.markerIndex = 4;
		car.drawMarker();
		// Size: projectY(200, 240, 80) = 120, two thirds of it
		assertEquals("sprite marker frame 1 at 100,200 layer 80", screenLines()[0]);

		Game.paused = true;
		car.drawMarker();
		// While paused, the same call prints two lines instead of one.
		assertEquals(2, screenLines().length);

		Game.gameMode = 8;
		car.drawMarker();
		Game.gameMode = 5;
		car.drawMarker();
		// While gameSub is 0, modes 8 and 5 print nothing; gameSub 1 makes mode 8 print two lines
		// again.
		assertEquals(0, screenLines().length);
		Game.gameSub = 1;
		Game.gameMode = 8;
		car.drawMarker();
		assertEquals(2, screenLines().length);
	}

	@Test
	public void iconsShowCarIndexAndTurboAndSkipJammedBase() {
		Car car = CarTest.newCar(5);
		car.isSlow = true;
		car.drawIcons();
		String[] lines = screenLines();
		assertEquals(1, lines.length);
		assertEquals("cell icons 0,2 frame 2 at 0,1", lines[0]);

		// With car 1 in state 8, the turbo icon comes from row 1, cell 0, and the call prints two
		// lines.
		Game.cars[1].state = 8;
		car.isSlow = false;
		car.isTurbo = true;
		car.drawIcons();
		lines = screenLines();
		assertEquals("cell icons 1,0 frame 1 at 0,0", lines[0]);
		assertEquals(2, lines.length);
	}

	@Test
	public void startSignalPlacesFocusSlotOnceForRacingCpuCar() {
		Car.startSoundPlayed = false;
		Game.startFlag = 1;
		Car car = Game.cars[2];
		car.playStartSound();
		player.playStartSound();
		car.state = 8;
		car.playStartSound();
		// Neither an idle CPU car, nor the player car, nor a car in state 8 sets startSoundPlayed.
		assertFalse(Car.startSoundPlayed);

		car.state = Car.CAR_RACING;
		car.playStartSound();
		car.playStartSound();
		// A racing CPU car shows slot 0 at 120,115.
		assertEquals("sprite null frame 0 at 120,115 layer 0", screenLines()[0]);
		assertEquals(115, Game.carSlots[0].posY);
	}

	@Test
	public void mainRunsARaceFromStandardInput() throws Exception {
		// The two input lines make two frames: the first presses w, the second presses nothing;
		// args[0] sets the course to 3.
		System.setIn(new ByteArrayInputStream("w\n\n".getBytes()));
		Game.main(new String[] {"3"});
		assertEquals(3, Game.courseId);
		String[] frame1 = new String[10];
		String[] frame2 = new String[10];
		int cars = 0;
		// Keeps what follows "car <index> ", which is the state and x, y, z; the first ten car
		// lines belong to frame 1, the next ten to frame 2.
		for (String line : screenLines()) {
			if (line.startsWith("car ")) {
				(cars < 10 ? frame1 : frame2)[cars++ % 10] = line.split(" ", 3)[2];
			}
		}
		assertEquals(20, cars);
		assertEquals("16 0 0 8049", frame1[0]);
		// Between the frames, the player's y goes from 0 to 262 and its z from 8049 to 8028.
		assertEquals("16 262 0 8028", frame2[0]);
		assertEquals(Car.CAR_READY + " 0 1126564 9819", frame1[1]);
	}
}
