/*
 * Drives single cars through update, recordInput, the speed and motion setters, save and load, and
 * the result accessors, checking pose, velocity, spin, state and Game's statics after each step.
 * newCar builds a car as Game.main does and stores it in Game.cars; resetGame clears the shared
 * controls and course, focuses car 0 and builds the player car before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The car's jobs: the player car, CPU cars, speed, save and load, and results.
 */
public class CarTest {

	/** A car set up as Game.main sets up each car. */
	static Car newCar(int index) {
		// Runs Game.main's steps in the same order, so a test car begins the way a raced car does:
		// the player car in CAR_RACING, a CPU car in CAR_IDLE at its track point.
		Car car = new Car(index == 0 ? Car.CAR_MODE_PLAYER : Car.CAR_MODE_CPU);
		car.setCarIndex(index);
		car.setViews(new Renderable[] {new Renderable(), new Renderable()});
		car.resetAll();
		car.start();
		// Game.getCarY and clampY look cars up by index in Game.cars.
		Game.cars[index] = car;
		return car;
	}

	private Car player;

	@Before
	public void resetGame() {
		// The controls, course and focus are shared statics, so they are reset to keep each test's
		// result independent of test order.
		Game.throttle = 0;
		Game.steer = 0;
		Game.brake = 0;
		Game.courseId = 0;
		Game.focusCar = 0;
		Game.assistOn = false;
		Player.finished = false;
		player = newCar(0);
	}

	@Test
	public void playerThrottlePushesAndFallsBack() {
		assertEquals(Car.CAR_RACING, player.state);
		assertEquals(8060, player.bodyPose.z);

		Game.throttle = 100;
		Game.steer = -50;
		Game.brake = 20;
		player.update();
		// (100 - 20) * (100 - 50) / 100 = 40 percent
		assertEquals((40 << 16) / 100, player.velocity.x);
		// Each update pulls Game.throttle back by Settings.step, here from 100 to 90.
		assertEquals(100 - Settings.step, Game.throttle);

		Game.throttle = -5;
		player.update();
		// From -5 it settles on 0.
		assertEquals(0, Game.throttle);

		Player.finished = true;
		Game.throttle = 100;
		int velocityX = player.velocity.x;
		player.update();
		// Once Player.finished is set, an update leaves both velocity x and Game.throttle as they
		// were.
		assertEquals(velocityX, player.velocity.x);
		assertEquals(100, Game.throttle);
	}

	@Test
	public void fallenPlayerCrashesAndHeldInputsDampOnceHoldTimerRunsOut() {
		player.bodyPose.z = Car.CRITICAL_ALTITUDE;
		player.update();
		assertEquals(Car.CAR_CRASHED, player.state);

		// One held input a frame does not count
		player.recordInput('w', true);
		int velocityZ = player.velocity.z;
		player.update();
		// Each update of the crashed car lowers z velocity by 2571.
		assertEquals(velocityZ - 2571, player.velocity.z);

		for (int frame = 0; frame <= 10; frame++) {
			player.recordInput('w', true);
			player.recordInput('a', true);
			velocityZ = player.velocity.z;
			player.update();
		}
		// After eleven frames with w and a both held, the last update follows the 2571 drop with a
		// SPIN_DECAY scale in 16.16.
		assertEquals((int) ((velocityZ - 2571) * (long) Car.SPIN_DECAY >> 16), player.velocity.z);
	}

	@Test
	public void cpuCarStartsFromTrackPointsAndSettlesUntilTimeout() {
		Car car = newCar(3);
		// Pair (1, 1): second row, second place
		assertEquals(9988, car.bodyPose.x);
		assertEquals(1126564 + 17298, car.bodyPose.y);
		assertEquals(9830, car.bodyPose.z);
		assertEquals(Car.CAR_IDLE, car.state);
		// The trail circle: a = 2 * quarterTurn puts point 4 straight behind on y
		assertEquals(car.bodyPose.y - 2162, car.trailPoses[4].y);
		assertTrue(car.isRunning());

		// A key sends an idle CPU car to CAR_COUNTDOWN; it then reads CAR_READY for updates 1 to
		// 29 and turns CAR_RACING on the 30th.
		car.recordInput('w', false);
		assertEquals(Car.CAR_COUNTDOWN, car.state);
		for (int frame = 1; frame < 30; frame++) {
			car.update();
			assertEquals(Car.CAR_READY, car.state);
		}
		car.update();
		assertEquals(Car.CAR_RACING, car.state);
		assertFalse(car.isRunning());
	}

	@Test
	public void cpuCarRacesWhenMovedOffTargetAndStopsWhenBarelyMoving() {
		Car car = newCar(1);
		car.recordInput('w', false);
		// Moving 3276 off the start x (0.05 in 16.16) makes the next update choose CAR_RACING.
		car.bodyPose.x += 3276;
		car.update();
		assertEquals(Car.CAR_RACING, car.state);

		car.recordInput('w', false);
		car.update();
		// One more key and update stop the car in state 8 with zero z velocity; moving it back
		// makes isRunning true again, and another key returns it to racing.
		assertEquals(8, car.state);
		assertEquals(0, car.velocity.z);
		assertFalse(car.isRunning());
		car.bodyPose.x -= 3276;
		assertTrue(car.isRunning());

		car.recordInput('w', false);
		assertEquals(Car.CAR_RACING, car.state);
	}

	@Test
	public void cpuSpinDecaysBeyondBoundsAndCrashesBelowTrack() {
		Car car = newCar(2);
		car.spinRate.x = 3000000;
		car.update();
		// 3000000 lies past the bound, so x spin is scaled by SPIN_DECAY; 1000000 lies within it
		// and is kept.
		assertEquals((int) (3000000L * Car.SPIN_DECAY >> 16), car.spinRate.x);

		car.spinRate.x = 1000000;
		car.update();
		assertEquals(1000000, car.spinRate.x);

		car.recordInput('w', false);
		car.spinRate.z = 100000;
		car.update();
		assertEquals((int) (100000L * Car.SPIN_DECAY >> 16), car.spinRate.z);

		// Starting 10 above -18225, one update ends in CAR_CRASHED.
		car.bodyPose.z = -18225 + 10;
		car.update();
		assertEquals(Car.CAR_CRASHED, car.state);
	}

	@Test
	public void spinTurnsTheCarAboutTheWorldAxis() {
		Car car = newCar(4);
		// Tipped a quarter turn about x, so the wheels' up axis points along -y
		int[] pose = new int[11];
		// 46341 is 65536 / sqrt 2, so the two set entries of the orientation quaternion in slots 3
		// to 6 each hold cos 45 degrees.
		car.saveState(pose, 0);
		pose[3] = 46341;
		pose[4] = 46341;
		car.loadState(pose, 0, 0);
		car.spinRate.z = 10 << 16;
		for (int frame = 0; frame < 30; frame++) {
			car.update();
		}
		// Spun about world z by the angle turned: the up axis turns from -y toward x
		double angle = 30 * 262 * 10 / 65536.0;
		Kinematics wheel = car.wheelPoses[4];
		// 30 updates of 262/65536 s at a spin of 10 come to about 1.2 radians; 13042 is the
		// wheel's distance from the body, and 150 absorbs fixed-point rounding.
		assertEquals(Math.sin(angle) * 13042, wheel.x - car.bodyPose.x, 150);
		assertEquals(-Math.cos(angle) * 13042, wheel.y - car.bodyPose.y, 150);
		car.saveState(pose, 0);
		double length = Math.sqrt((double) pose[3] * pose[3] + (double) pose[4] * pose[4] + (double) pose[5] * pose[5] + (double) pose[6] * pose[6]);
		// After 30 integration steps, the saved quaternion must still have length 65536, within 4.
		assertEquals(65536, length, 4);
	}

	@Test
	public void speedSetsScaleAndTrackVectors() {
		player.setSpeed(65536);
		assertEquals(65536, player.scaleFactor);
		// 2 * 8060 * 8060 / 5, in 16.16
		int component = (int) (16120L * 8060 >> 16) / 5;
		player.updateChassis();
		// The component comes to 1982 / 5 = 396, so chassis.x = -(2^32 / 396) = -10845877.
		assertEquals(-(int) ((1L << 32) / component), player.chassis.x);

		Game.courseId = 9;
		player.setSpeed(65536);
		// Course 9 multiplies the scale by 8.
		assertEquals(8 * 65536, player.scaleFactor);

		player.velocity.x = 65536;
		player.updateDisplay();
		assertEquals(16393004, player.velocityDisplay.x);
		assertEquals(-642908, player.velocityDisplay.z);
	}

	@Test
	public void motionTakesTheAssistOnlyForThePlayer() {
		Car car = newCar(5);
		Vec3 left = new Vec3();
		Vec3 right = new Vec3();
		car.setMotion(65536, 80, left, right);
		assertEquals(80, car.scaleFactor);

		// With assistOn, the scale is divided by Car.divisor while Game.focusCar is 0; with
		// focusCar at -1, the same car keeps 80.
		Game.assistOn = true;
		car.setMotion(65536, 80, left, right);
		assertEquals(80 / Car.divisor, car.scaleFactor);

		Game.focusCar = -1;
		car.setMotion(65536, 80, left, right);
		assertEquals(80, car.scaleFactor);

		// The handed-in track vectors take the speed
		car.setSpeed(65536);
		// 396 is the component worked out in speedSetsScaleAndTrackVectors.
		assertEquals(396, left.x);
	}

	@Test
	public void stateAndStatsSurviveSaveAndLoad() {
		Car car = newCar(6);
		car.recordInput('w', false);
		car.setPosition(1, 2, 3);
		car.spinRate.y = 65536;
		car.update();
		int[] saved = new int[12];
		// saveState returns the next free index: offset 1 plus 11 values gives 12.
		assertEquals(12, car.saveState(saved, 1));

		Car copy = newCar(7);
		assertEquals(12, copy.loadState(saved, 1, 0));
		int[] again = new int[12];
		copy.saveState(again, 1);
		assertArrayEquals(saved, again);

		// With a last argument of 1, loadState leaves slots 8 to 10 at zero but still restores the
		// state in slot 11.
		assertEquals(12, copy.loadState(saved, 1, 1));
		copy.saveState(again, 1);
		assertArrayEquals(new int[] {0, 0, 0}, java.util.Arrays.copyOfRange(again, 8, 11));
		assertEquals(car.state, again[11]);

		car.setStat0(11);
		car.setStat1(22);
		Game.lastInput = 'd';
		// saveStats writes 4 values from index 2 and returns 6; loadStats reads them back,
		// including Game.lastInput.
		assertEquals(6, car.saveStats(saved, 2));
		Game.lastInput = 0;
		assertEquals(6, copy.loadStats(saved, 2));
		assertEquals(22, copy.getStat1());
		assertEquals('d', Game.lastInput);
	}

	@Test
	public void resultsKeepStatsTimesAndStateBitsUntilReset() {
		Car car = newCar(8);
		assertEquals(0, car.getStat1());
		car.setTime0(12345);
		car.setTime1(1000);
		// Both results fit time * 60 / 1000 with the remainder dropped: 12345 gives 740, and 1000
		// gives 60.
		assertEquals(740, car.scaleTime0(60));
		assertEquals(60, car.scaleTime1(60));

		car.setStateBits(0x102);
		// From 0x102 only 2 is kept; the 0x100 bit is dropped.
		assertEquals(2, car.getStateBits());
		car.setStateBits(3);
		assertEquals(3, car.getStateBits());

		Game.resultsReady = false;
		car.resetAll();
		assertEquals(0, car.getTime0());
		assertEquals(0, car.getStateBits());
		// resetAll clears the times and state bits and sets the shared Game.resultsReady.
		assertTrue(Game.resultsReady);
	}
}
