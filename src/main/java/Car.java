/**
 * Racing car entity with physics simulation, input recording and rendering.
 *
 * Mode 0 is the player car, mode 1 a CPU car.
 * Positions, velocities and rotations use 16.16 fixed-point arithmetic.
 */
public final class Car {

	/**
	 * Holds one of the CAR_ constants, 0 before start(), or the unnamed values 0x8 and 0x20 that
	 * some checks test for.
	 */
	int state;

	public static final int CAR_MODE_PLAYER = 0;
	public static final int CAR_MODE_CPU = 1;

	/** Car has been reset and waits for its first input */
	public static final int CAR_IDLE = 1;
	/** First input has been recorded */
	public static final int CAR_COUNTDOWN = 2;
	/** Car settles until it is near its start pose or the timeout runs out */
	public static final int CAR_READY = 4;
	/** Car is actively racing */
	public static final int CAR_RACING = 16;
	/** Car has fallen below the track */
	public static final int CAR_CRASHED = 64;

	int scaleFactor;

	private int speed;

	// Height below which the player car counts as fallen
	public static final int CRITICAL_ALTITUDE = -11212;

	public static final int SPIN_DECAY = 64225;

	public static final int COUNTDOWN_FRAMES = 3;

	private int posX;
	private int posY;
	private int posZ;

	private int lastPosX;
	private int lastPosY;
	private int lastPosZ;

	static boolean startSoundPlayed = false;

	private static final int NUM_VIEWS = 2;

	private Renderable[] views = new Renderable[NUM_VIEWS];

	private Vec3 leftSpring;
	private Vec3 rightSpring;

	private Vec3 leftTrack;
	private Vec3 rightTrack;

	Vec3 chassis;

	Kinematics bodyPose;
	private Kinematics targetPose;

	Vec3 bodyForce;

	/** World-space orientation quaternion */
	private Quaternion orientation;
	private Quaternion orientationDelta;
	private Quaternion orientationStep;

	Kinematics velocity;
	Kinematics spinRate;
	Kinematics velocityDisplay;
	Kinematics spinDisplay;

	static int divisor = 8;

	static int speedScale = 128;

	private static boolean crashed;

	int auxValue;

	int maxSpeed;

	Kinematics[] wheelPoses;

	int[] wheelRadii;

	Kinematics[] trailPoses;

	private int countdown;
	private int timeout;
	private int prevAngleDiff;
	private int angleDiff;

	private static int wideAngle;
	private static int narrowAngle;

	/** Shared up vector */
	private static Kinematics groundNormal;

	private static Kinematics tmpVec;

	private static Kinematics[] trailOffsets;

	private static int[] wheelOffsets = {-6685, -1901, 4260, 8454, 13042};

	private static int[] wheelWeights = {3145, 3932, 2293, 1769, 1966};

	byte[] inputLog;

	int inputCount;

	private int pressCount;
	private int holdTimer;

	static int sampleShift;

	static {
		sampleShift = 8;
	}

	private CarSlot slot;

	boolean isTurbo;
	boolean isSlow;

	int[] stats;

	private int[] lapData;

	private int carIndex;

	private int flags;

	int[] lapTimes;

	/** Car mode (CAR_MODE_PLAYER or CAR_MODE_CPU) */
	int mode;

	void setPosition(int x, int y, int z) {
		posX = x * 100;
		posY = y * 100;
		posZ = z * 100;
	}

	private void resetPosition() {
		posX = 0;
		posY = 0;
		posZ = 0;

		lastPosX = 0;
		lastPosY = 0;
		lastPosZ = 0;
	}

	void playStartSound() {
		// Only once, for a CPU car that is neither idle nor stopped
		if (((state & (CAR_IDLE | 0x8)) == 0) && (mode != CAR_MODE_PLAYER) && !startSoundPlayed && (Game.startFlag != 0)) {
			startSoundPlayed = true;
			if (Game.focusCar >= 0) {
				Game.placeCar(Game.screenWidth >> 1, (Game.screenHeight >> 1) - 45, Game.focusCar, 0, true);
			}
		}
	}

	void setViews(Renderable[] views) {
		// Copies only the first NUM_VIEWS entries, so views must hold at least two.
		for (int j = 0; j < NUM_VIEWS; j++) {
			this.views[j] = views[j];
		}
	}

	public Car(int mode) {
		this.mode = mode;

		speed = 0;
		scaleFactor = 0;

		// Only the player car gets its own track vectors. A CPU car keeps them null until
		// setMotion supplies them.
		if (mode == CAR_MODE_PLAYER) {
			leftTrack = new Vec3();
			rightTrack = new Vec3();
		}
		chassis = new Vec3();

		if (leftSpring == null) {
			leftSpring = new Vec3();
			rightSpring = new Vec3();
		}

		bodyPose = new Kinematics();
		targetPose = new Kinematics();

		bodyForce = new Vec3();
		orientation = new Quaternion();
		orientationDelta = new Quaternion();
		orientationStep = new Quaternion();

		velocity = new Kinematics();
		spinRate = new Kinematics();

		velocityDisplay = new Kinematics();
		spinDisplay = new Kinematics();

		inputLog = new byte[40];

		resetBody();

		initTables();
	}

	void setCarIndex(int ind) {
		carIndex = ind;
		slot = new CarSlot(7, null);
		Game.carSlots[ind] = slot;
		slot.index = ind;
		lapData = new int[2];
		stats = new int[3];
		flags = 0;
		lapTimes = new int[3];

		isTurbo = false;
		isSlow = false;

		// stats[1] starts at -5000 for every new index assignment, but resetAll sets it to 0.
		stats[1] = -5000;
	}

	private void resetBody() {
		bodyPose.reset();
		orientation.reset();
		bodyForce.setFromQuat(orientation);
		velocity.reset();
		spinRate.reset();

		inputCount = 0;
		pressCount = 0;
		holdTimer = 10;
	}

	void start() {
		state = CAR_IDLE;

		resetBody();

		if (mode == CAR_MODE_PLAYER) {
			// 8060 equals the player's single wheel radius and maxSpeed.
			bodyPose.z = 8060;
			state = CAR_RACING;
			crashed = false;
		}

		if (mode == CAR_MODE_CPU) {
			// A CPU car reads its start pair at index 2*(carIndex - 1), so carIndex must be at
			// least 1.
			int x = Game.trackPoints[((carIndex - 1) << 1)];
			int y = Game.trackPoints[((carIndex - 1) << 1) + 1];

			bodyPose.x = -(x * 19975) / 2 + y * 19975;
			bodyPose.y = 1126564 + x * 17298;
			bodyPose.z = 9830;

			targetPose.set(bodyPose);
		}

		updateAngle();
		updateTrail();
	}

	void setMotion(int spd, int turn, Vec3 left, Vec3 right) {
		// With the assist active, speed is multiplied and turn divided by divisor, which defaults
		// to 8.
		if ((isSlow || Game.assistOn) && (Game.getAssist(Game.focusCar) == 1)) {
			spd *= divisor;
			turn /= divisor;
		}
		speed = spd;
		scaleFactor = turn;
		leftTrack = left;
		rightTrack = right;
	}

	void setSpeed(int spd) {
		if (Game.courseId == 9) {
			// With the default speedScale of 128, this divides speed by 8, so 65536 becomes 8192.
			spd = (spd * speedScale) >> 10;
		}
		speed = spd;

		final long SPEED_SCALE = 1L << 48;

		// Fixed-point reciprocal of speed: (2^48 / speed) >> 16. Speed 65536 (1.0) gives 65536
		// (1.0). Speed must be nonzero or the long division throws ArithmeticException.
		scaleFactor = (int) (SPEED_SCALE / speed >> 16);

		final int MAX_FORWARD_SPEED = 8060;
		// Speed 65536 gives scale 16120, proj 1982 and component 396, so invSpeed is 2^32 / 396 =
		// 10845877. The speed must be large enough for component to be nonzero, or invSpeed
		// divides by zero.
		final int scale = (int) (2 * speed * (long) MAX_FORWARD_SPEED >> 16);
		final int proj = (int) (scale * (long) MAX_FORWARD_SPEED >> 16);
		final int component = proj / 5;

		// Requires leftTrack and rightTrack to be set. A CPU car only gets them through setMotion.
		leftTrack.reset();
		leftTrack.x = component;
		leftTrack.y = component;
		leftTrack.z = component;
		leftTrack.w = 0;

		rightTrack.reset();
		final int invSpeed = (int) (SPEED_SCALE / component >> 16);
		rightTrack.x = invSpeed;
		rightTrack.y = invSpeed;
		rightTrack.z = invSpeed;
		rightTrack.w = 0;
	}

	void update() {
		// Constant downward pull
		velocity.z -= 2571;

		// Integrate position
		bodyPose.integrate(velocity, 262);

		// Dampen motion after a fall while input keeps being held
		if (crashed) {
			// Counts only frames with more than one held input. holdTimer, reset to 10 in
			// resetBody, must run out before damping starts.
			if (pressCount > 1) {
				if (holdTimer <= 0) {
					velocity.scale(SPIN_DECAY);
					spinRate.scale(SPIN_DECAY);
				} else {
					--holdTimer;
				}
			}
		}

		orientationStep.computeStep(orientation, spinRate);

		// integrate
		orientation.w += (int) (262L * orientationStep.w >> 16);
		orientation.x += (int) (262L * orientationStep.x >> 16);
		orientation.y += (int) (262L * orientationStep.y >> 16);
		orientation.z += (int) (262L * orientationStep.z >> 16);

		// The additive quaternion step lengthens the quaternion, so it is normalised before
		// bodyForce is derived from it.
		orientation.normalize();

		bodyForce.setFromQuat(orientation);

		if (mode == CAR_MODE_PLAYER) {
			if (bodyPose.z <= CRITICAL_ALTITUDE) {
				// Fall through bottom of track
				state = CAR_CRASHED;
				// crashed is static, so one player crash affects every Car until the next player
				// start().
				crashed = true;
			} else if (Game.throttle != 0) {
				if (!Player.finished && (state == CAR_RACING)) {
					int force = Game.scaleForce(Game.computeForce(Game.throttle, Game.steer, Game.brake));
					force /= 100;
					velocity.x += force;

					// Let the throttle decay towards zero
					if (Game.throttle > 0) {
						Game.throttle -= Settings.step;
						if (Game.throttle < 0) {
							Game.throttle = 0;
						}
					} else {
						Game.throttle += Settings.step;
						if (Game.throttle > 0) {
							Game.throttle = 0;
						}
					}
				}
			}
		} else {
			// Update facing angle for spin detection
			updateAngle();

			if (bodyPose.z <= -18225) {
				state = CAR_CRASHED;
			} else {
				// The magnitude is shrunk about 2% per frame (SPIN_DECAY/65536 ≈ 0.98) rather than
				// clamped, so a large spin takes several frames to fall back inside the bound.
				long magnitude = spinRate.magnitude();
				if (magnitude < -78643200L) {
					spinRate.scale(SPIN_DECAY);
				} else if (magnitude > 78643200L) {
					spinRate.scale(SPIN_DECAY);
				} else {
					// Keep X axis spin within bounds
					if (spinRate.x < -3276800) {
						spinRate.x = (int) (spinRate.x * (long) SPIN_DECAY >> 16);
					} else if (spinRate.x > 3276800) {
						spinRate.x = (int) (spinRate.x * (long) SPIN_DECAY >> 16);
					}

					// Keep Y axis spin within bounds
					if (spinRate.y < -3276800) {
						spinRate.y = (int) (spinRate.y * (long) SPIN_DECAY >> 16);
					} else if (spinRate.y > 3276800) {
						spinRate.y = (int) (spinRate.y * (long) SPIN_DECAY >> 16);
					}

					// Keep Z axis spin within bounds
					if (spinRate.z < -3276800) {
						spinRate.z = (int) (spinRate.z * (long) SPIN_DECAY >> 16);
					} else if (spinRate.z > 3276800) {
						spinRate.z = (int) (spinRate.z * (long) SPIN_DECAY >> 16);
					}
				}

				// The countdown only drops on frames where angleDiff rises from below narrowAngle
				// to at or above it. After COUNTDOWN_FRAMES such crossings the car enters state
				// 0x8 with all motion zeroed.
				if ((state & (CAR_READY | CAR_COUNTDOWN)) != 0) {
					// Decay Z axis spin
					spinRate.z = (int) (spinRate.z * (long) SPIN_DECAY >> 16);

					if ((narrowAngle > prevAngleDiff) && ((narrowAngle <= angleDiff))) {
						--countdown;
						if (countdown <= 0) {
							state = 0x8;
							velocity.reset();
							spinRate.reset();
						}
					}
				} else {
					// Stop when there was input but the car barely moves
					if (inputCount > 0 && velocity.magnitude() < 655L && spinRate.magnitude() < 6553L) {
						state = 0x8;
						velocity.reset();
						spinRate.reset();
					}
				}
			}
		}

		updateTrail();

		inputCount = 0;
		pressCount = 0;

		// A car that got its first input this frame turns READY and runs the READY checks in the
		// same update, so its timeout starts counting at once.
		if (state == CAR_COUNTDOWN) {
			state = CAR_READY;
		}

		if (state == CAR_READY) {
			if (isNearTarget()) {
				state = CAR_RACING;
				// Returning here skips the timeout decrement.
				return;
			}
			timeout--;
			if (timeout <= 0) {
				state = CAR_RACING;
			}
		}
	}

	/**
	 * Returns false only when the car is no higher than target.z + 3276, lies within ±3276 of the
	 * target on both x and y, and is tilted with angleDiff at or above wideAngle. In every other
	 * case it returns true.
	 */
	private boolean isNearTarget() {
		if (bodyPose.z >= (targetPose.z + 3276)) {
			return true;
		}

		if (bodyPose.y > (targetPose.y - 3276) &&
				bodyPose.y < (targetPose.y + 3276)
		) {
			if (bodyPose.x > (targetPose.x - 3276) &&
					bodyPose.x < (targetPose.x + 3276)
			) {
				if (angleDiff < wideAngle) {
					return true;
				}
				return false;
			}
		}
		return true;
	}

	int getState() {
		return state;
	}

	boolean isRunning() {
		if ((state & (CAR_IDLE | CAR_COUNTDOWN | CAR_READY)) != 0) {
			return true;
		}

		if ((state == 0x8) && !isNearTarget()) {
			return true;
		}

		return false;
	}

	private void initTables() {
		// The static tables are built once, by the first Car constructed, and are shared by all
		// cars.
		if (groundNormal == null) {
			groundNormal = new Kinematics(0, 0, 65536);
			tmpVec = new Kinematics();

			// Precalc values based on angle
			wideAngle = Game.sinTable(10 * Game.fullTurn / 360);
			narrowAngle = Game.sinTable(5 * Game.fullTurn / 360);

			int a = 0;
			// Eight points are spaced evenly on a circle of radius 2162. The y coordinate uses
			// sin(quarterTurn - a), which is the cosine of a.
			int slice = Game.fullTurn / 8;
			trailOffsets = new Kinematics[8];
			for (int j = 0; j < 8; j++) {
				trailOffsets[j] = new Kinematics();

				trailOffsets[j].x = (int) (2162L * Game.sinTable(a) >> 16);
				trailOffsets[j].y = (int) (2162L * Game.sinTable(Game.quarterTurn - a) >> 16);
				trailOffsets[j].z = -9830;

				a += slice;
			}
		}

		switch (mode) {
		case CAR_MODE_PLAYER:
			wheelPoses = new Kinematics[1];
			wheelRadii = new int[1];
			wheelRadii[0] = 8000 + 60;
			maxSpeed = 8060;
			// The player's only wheel is bodyPose itself, so it moves with the body without any
			// copying.
			wheelPoses[0] = bodyPose;
			break;

		case CAR_MODE_CPU:
			final int carWheels = wheelOffsets.length;
			wheelPoses = new Kinematics[carWheels];
			wheelRadii = new int[carWheels];

			maxSpeed = 15073;

			for (int j = 0; j < carWheels; j++) {
				wheelPoses[j] = new Kinematics();
				wheelRadii[j] = wheelWeights[j];
			}
			// Only CPU cars get trail poses. updateTrail skips the player, so the player's
			// trailPoses stays null.
			trailPoses = new Kinematics[8];
			for (int j = 0; j < 8; j++) {
				trailPoses[j] = new Kinematics();
			}

			break;
		}
	}

	/**
	 * prevAngleDiff is saved before the new value is computed so update() can detect a crossing.
	 * tmpVec is static and holds this car's rotated up vector, so updateTrail must run for the
	 * same car before any other car calls updateAngle.
	 */
	private void updateAngle() {
		orientationDelta.copyFrom(orientation);
		tmpVec.rotate(orientationDelta, groundNormal);
		prevAngleDiff = angleDiff;
		angleDiff = tmpVec.dot(groundNormal);
		angleDiff = Math.abs(angleDiff);
	}

	private void updateTrail() {
		switch (mode) {
		case CAR_MODE_PLAYER:
			break;

		case CAR_MODE_CPU:
			int carWheels = wheelOffsets.length;

			// The five wheels are placed along the rotated up axis at the offsets in wheelOffsets.
			while (--carWheels >= 0) {
				wheelPoses[carWheels].x = bodyPose.x + (int) ((long) tmpVec.x * wheelOffsets[carWheels] >> 16);
				wheelPoses[carWheels].y = bodyPose.y + (int) ((long) tmpVec.y * wheelOffsets[carWheels] >> 16);
				wheelPoses[carWheels].z = bodyPose.z + (int) ((long) tmpVec.z * wheelOffsets[carWheels] >> 16);
			}

			if ((state & (CAR_IDLE | CAR_COUNTDOWN | CAR_READY)) != 0) {
				int j = 8;
				while (--j >= 0) {
					trailPoses[j].rotate(orientationDelta, trailOffsets[j]);
					trailPoses[j].addPosition(bodyPose);
				}
			}
			break;
		}
	}

	/**
	 * Records one input; the first input of an idle car starts its settling phase,
	 * a stopped car returns to racing.
	 */
	void recordInput(int input, boolean held) {
		// inputLog holds 40 entries, so more than 40 calls between two updates throw
		// ArrayIndexOutOfBoundsException.
		inputLog[inputCount] = (byte) input;
		inputCount++;
		if (held) {
			pressCount++;
		}

		// The first input only starts the settling phase: 3 angle crossings or a 30-update
		// timeout.
		if (state == CAR_IDLE) {
			state = CAR_COUNTDOWN;
			countdown = COUNTDOWN_FRAMES;
			timeout = 30;
			return;
		}

		if (state == 0x8) {
			state = CAR_RACING;
		}
	}

	void updateChassis() {
		rightSpring.set(bodyForce);
		leftSpring.setDelta(bodyForce, rightTrack);
		chassis.setDelta(leftSpring, rightSpring);
	}

	void updateDisplay() {
		velocityDisplay.x = (int) (velocity.x * 16393004L >> 16);
		velocityDisplay.y = (int) (velocity.y * 16393004L >> 16);
		velocityDisplay.z = (int) (velocity.z * 16393004L >> 16) - 642908;

		spinDisplay.x = (int) (spinRate.x * 16393004L >> 16);
		spinDisplay.y = (int) (spinRate.y * 16393004L >> 16);
		spinDisplay.z = (int) (spinRate.z * 16393004L >> 16);
	}

	boolean isTurboActive() {
		return isTurbo;
	}

	void setStateBits(int bits) {
		// Bits 8–15 of flags hold the state bits and the low byte keeps other flags. When the old
		// state bits are 1 or 2, bits 4–7 are cleared and bit 5 is set before the new state is
		// stored.
		switch ((flags >> 8) & 0xFF) {
		case 1:
		case 2:
			if (stats[1] < Game.msToUpdates(1969)) {
				flags = (flags & 0xFF0F) | 0x20;
			}
			break;
		}
		flags = (flags & 0xFF) | ((bits & 0xFF) << 8);
	}

	int getStateBits() {
		return ((flags >> 8) & 0xFF);
	}

	void setStat0(int value) {
		stats[0] = value;
	}

	void setStat1(int value) {
		stats[1] = value;
	}

	int getStat0() {
		return stats[0];
	}

	int getStat1() {
		return stats[1];
	}

	int getStat2() {
		return stats[2];
	}

	int getTime0() {
		return lapTimes[0];
	}

	int scaleTime0(long perSecond) {
		// Computed in long so the product cannot overflow int, and the result truncates. For
		// example, 12345 with perSecond 60 gives 740.
		return (int) (lapTimes[0] * perSecond / 1000L);
	}

	int getTime1() {
		return lapTimes[1];
	}

	int scaleTime1(long perSecond) {
		return (int) (lapTimes[1] * perSecond / 1000L);
	}

	void setTime0(int value) {
		lapTimes[0] = value;
	}

	void setTime1(int value) {
		lapTimes[1] = value;
	}

	void setTime2(int value) {
		lapTimes[2] = value;
	}

	/**
	 * Reset all status for a new or reused car entity.
	 */
	void resetAll() {
		setStat0(0);
		setStat1(0);
		stats[2] = 0;

		setTime0(0);
		setTime1(0);
		setTime2(0);

		lapData[0] = 0;
		lapData[1] = 0;

		flags = 0;

		resetPosition();
		Game.resultsReady = true;
	}

	/**
	 * Draws a marker at the car's position, except in game modes 5, 6 and 7
	 * and in mode 8 with sub mode 0.
	 */
	void drawMarker() {
		final int win = Game.gameMode;
		if ((win != 7)
				&& (win != 6)
				&& (win != 5)
				&& ((win != 8) || (Game.gameSub != 0))) {
			final int NUM_MARKER_FRAMES = 3;
			final int screenY = Game.toScreen(stats[1]);
			final int screenX = Game.toScreen(stats[0]);
			Game.setTarget(screenX, screenY, stats[2]);

			if (Game.markerIndex >= 0) {
				Game.marker.setFrame(Game.markerIndex % NUM_MARKER_FRAMES);

				final int width = Game.projectY(screenY, Game.trackWidth, Game.trackTop);
				final int size = width * 2 / 3;
				Game.marker.layer = size;
				Game.markerSize = size;

				Game.marker.posX = Game.iconX;
				Game.marker.posY = Game.iconY;
				Game.marker.setVisible(1);

				final int frame = Game.iconFrames[Game.iconFrame];
				Game.sprites[14].setFrame(frame);

				Game.marker.setVisible(0);

				if ((Game.usedMarkers > Game.totalMarkers) || Game.hideMarkers || Game.paused || Game.hasPendingDraw()) {
					Game.marker.flush();
				}

				Game.marker.layer = -1;
			}
		}
	}

	/**
	 * Draws the car's icon and status overlay on screen.
	 * Handles turbo and slow mode indicators when applicable.
	 */
	void drawIcons() {
		final int screenX = Game.toScreen(stats[0]);
		final int screenY = Game.toScreen(stats[1]);
		Game.setTarget(screenX, screenY, stats[2]);

		int icon = 0;
		int offsetY = 4;
		// Car index 0–1 uses icon 0 with a y offset of 4, 2–3 uses icon 1 with offset 1, 4–6 uses
		// icon 2 with offset 1, and 7 and above uses icon 3 with offset 0.
		if (carIndex >= 7) {
			icon = 3;
			offsetY = 0;
		} else if (carIndex >= 4) {
			icon = 2;
			offsetY = 1;
		} else if (carIndex >= 2) {
			icon = 1;
			offsetY = 1;
		}

		final Sprite icons = Game.sprites[22];
		if (isTurbo) {
			icons.setFrame(1);
		} else if (isSlow) {
			icons.setFrame(2);
		} else {
			icons.setFrame(0);
		}

		// Cars 5, 8 and 9 skip the base frame while cars[1], [2] or [3] respectively is not in
		// state 8.
		final boolean car5Waits = (carIndex == 5) && (Game.cars[1].getState() != 8);
		final boolean car8Waits = (carIndex == 8) && (Game.cars[2].getState() != 8);
		final boolean car9Waits = (carIndex == 9) && (Game.cars[3].getState() != 8);

		if (!car5Waits && !car8Waits && !car9Waits) {
			icons.draw(Game.iconSet, 1, 0, Game.iconX, Game.iconY, 0, 0, 0);
		}

		// Draw a car icon colour frame
		icons.draw(Game.iconSet, 0, icon, Game.iconX, Game.iconY + offsetY, 0, 0, 0);
	}

	/**
	 * Writes the car's pose, orientation, world position and state into the buffer.
	 *
	 * @param buffer Buffer to write state to
	 * @param offset Starting offset in buffer
	 * @return New offset after writing
	 */
	int saveState(int[] buffer, int offset) {
		// Writes 11 ints. loadState reads them back in exactly this order.
		int i = offset;

		// Save position
		buffer[i++] = bodyPose.x;
		buffer[i++] = bodyPose.y;
		buffer[i++] = bodyPose.z;

		// Save orientation quaternion
		buffer[i++] = orientation.w;
		buffer[i++] = orientation.x;
		buffer[i++] = orientation.y;
		buffer[i++] = orientation.z;

		// Save world position
		buffer[i++] = posX;
		buffer[i++] = posY;
		buffer[i++] = posZ;

		// Save state
		buffer[i++] = state;

		return i;
	}

	/**
	 * Reads the car's pose, orientation, world position and state from the buffer.
	 *
	 * @param buffer Buffer to read state from
	 * @param offset Starting offset in buffer
	 * @param resetView 0 to read the world position, otherwise it is reset and skipped
	 * @return New offset after reading
	 */
	int loadState(int[] buffer, int offset, int resetView) {
		int i = offset;

		// Load position
		bodyPose.x = buffer[i++];
		bodyPose.y = buffer[i++];
		bodyPose.z = buffer[i++];

		// Load orientation
		orientation.w = buffer[i++];
		orientation.x = buffer[i++];
		orientation.y = buffer[i++];
		orientation.z = buffer[i++];

		// Load world position
		if (resetView == 0) {
			posX = buffer[i++];
			posY = buffer[i++];
			posZ = buffer[i++];
		} else {
			// The three world-position slots are still skipped so the returned offset matches what
			// saveState wrote.
			resetPosition();
			i += 3;
		}

		// Load state
		state = buffer[i++];

		return i;
	}

	/**
	 * Writes the car's stats into the buffer.
	 *
	 * @param buffer Buffer to write state to
	 * @param offset Starting offset in buffer
	 * @return New offset after writing
	 */
	int saveStats(int[] buffer, int offset) {
		// Writes 4 ints, including the global Game.lastInput.
		int i = offset;

		buffer[i++] = stats[0];
		buffer[i++] = stats[1];
		buffer[i++] = stats[2];

		buffer[i++] = Game.lastInput;

		return i;
	}

	/**
	 * Reads the car's stats from the buffer.
	 *
	 * @param buffer Buffer to read state from
	 * @param offset Starting offset in buffer
	 * @return New offset after reading
	 */
	int loadStats(int[] buffer, int offset) {
		int i = offset;

		stats[0] = buffer[i++];
		stats[1] = buffer[i++];
		stats[2] = buffer[i++];

		Game.lastInput = buffer[i++];

		return i;
	}

	/**
	 * Renders the car and updates the camera position when the car's world position changed.
	 *
	 * @param mirrored Whether to draw with the mirrored transform
	 * @param pursuit Whether to draw only on the side selected by the render flags
	 */
	void render(boolean mirrored, boolean pursuit) {
		if (state != CAR_CRASHED) {
			int x;
			int y;
			int z;
			x = bodyPose.x * 100;
			y = bodyPose.y * 100;
			if ((mode == CAR_MODE_PLAYER) && (y <= 116777726)) {
				y = Game.clampY(Game.focusCar < 0 ? Game.spectateCar : Game.focusCar, y);
			}
			z = bodyPose.z * 100;

			int viewIndex = 0;

			// In the mirrored pass the car always uses view 0. Otherwise view 1 is used only while
			// the car is idle.
			if (mirrored) {
				viewIndex = 0;
			} else {
				if (state == CAR_IDLE) {
					viewIndex = 1;
				}
			}

			Renderable view = views[viewIndex];
			if (mode == CAR_MODE_CPU) {
				if (isTurbo) {
					view.setModel(Game.turboModel);
				} else if (isSlow) {
					view.setModel(Game.slowModel);
				} else {
					view.setModel(Game.normalModel);
				}
			}

			if (mirrored) {
				boolean visible = !isPastBounds(y) && (z > 0) && (x > -3578200) && (x < 3578200);

				if (visible) {
					// Round to whole units
					int tz = z + 32768 >> 16;
					int ty = y + 32768 >> 16;
					int tx = x + 32768 >> 16;

					if (mode == CAR_MODE_PLAYER) {
						Game.modelTransform.attach(view);
						Game.modelTransform.transform.setIdentity();
						// The z mirror is applied before the translation, so the translation is
						// mirrored as well.
						Game.modelTransform.transform.postScale(1.0F, 1.0F, -1.0F);
						Game.modelTransform.transform.postTranslate(tx, ty, tz);
						Game.modelTransform.transform.postScale(Game.modelTransform.scaleX, Game.modelTransform.scaleY, Game.modelTransform.scaleZ);
						Game.modelTransform.setFlip(true);
						Game.modelTransform.setLighting(Game.lighting);
					}

					view.transform.setIdentity();
					view.transform.postScale(1.0F, 1.0F, -1.0F);
					view.transform.postTranslate(tx, ty, tz);
					view.transform.postRotateQuat(orientation.w / 65536.0F, orientation.x / 65536.0F, orientation.y / 65536.0F, orientation.z / 65536.0F);
					view.setLighting(Game.lighting);
				}
			} else {
				boolean onSelectedSide = false;
				// In pursuit mode the car is drawn only when isPastBounds agrees with bit 0 of
				// Game.renderFlags.
				if (pursuit) {
					if ((Game.renderFlags & 1) != 0) {
						onSelectedSide = isPastBounds(y);
					} else {
						onSelectedSide = !isPastBounds(y);
					}
				}

				if (!pursuit || onSelectedSide) {
					// Round to whole units
					int tz = z + 32768 >> 16;
					int ty = y + 32768 >> 16;
					int tx = x + 32768 >> 16;

					if (mode == CAR_MODE_PLAYER) {
						Game.modelTransform.attach(view);
						Game.modelTransform.transform.setIdentity();
						Game.modelTransform.transform.postTranslate(tx, ty, tz);
						Game.modelTransform.transform.postScale(Game.modelTransform.scaleX, Game.modelTransform.scaleY, Game.modelTransform.scaleZ);
						Game.modelTransform.setFlip(false);
						Game.modelTransform.setLighting(Game.lighting);
					}

					view.transform.setIdentity();
					view.transform.postTranslate(tx, ty, tz);
					view.transform.postRotateQuat(orientation.w / 65536.0F, orientation.x / 65536.0F, orientation.y / 65536.0F, orientation.z / 65536.0F);
					view.setLighting(Game.lighting);
				}
			}
		}

		// lastPos is updated first, so this block runs only once per change of world position.
		if ((lastPosX != posX) || (lastPosY != posY) || (lastPosZ != posZ)) {
			lastPosX = posX;
			lastPosY = posY;
			lastPosZ = posZ;

			Game.setCameraPos(posX + 32768 >> 16, posY + 32768 >> 16, posZ + 32768 >> 16);
			if (mode == CAR_MODE_CPU) {
				return;
			}

			int indicatorId = (Game.courseId == 9) ? 50 : 28;
			if (Game.raceLap >= 5) {
				indicatorId = (Game.courseId == 9) ? 49 : 27;
			}

			if (Game.focusCar >= 0) {
				Game.cameraTarget = Game.getCarY(Game.focusCar);
				Game.cameraLag = 0;
				// The first change after cameraReady was false only sets the flag and skips the
				// HUD.
				if (!Game.cameraReady) {
					Game.cameraReady = true;
					return;
				}
			} else if (Game.spectateCar >= 0) {
				Game.cameraTarget = Game.getCarY(Game.spectateCar);
				Game.cameraLag = 0;
				if (!Game.cameraReady) {
					Game.cameraReady = true;
					return;
				}
			} else if ((indicatorId != -1) && !Game.menuOpen) {
				if (!Game.cameraReady) {
					Game.cameraReady = true;
				}

				Game.showHud(indicatorId);
			}
		}
	}

	/**
	 * Checks the car's position against fixed track bounds.
	 *
	 * @param y Scaled y position of the car
	 * @return true if the car is past the bounds
	 */
	private boolean isPastBounds(int y) {
		// The y argument is bodyPose.y scaled by 100. At or below 118345000 the answer is always
		// false.
		if (y <= 118345000) {
			return false;
		}

		if (mode == CAR_MODE_PLAYER) {
			if (bodyPose.y >= 1191510) {
				return true;
			}
			// With state bit 0x20 set, the diagonal limit is shifted by 3152.
			if ((state & 0x20) != 0) {
				if ((bodyPose.y - 1183450) >= (bodyPose.z + 3152)) {
					return true;
				}
			} else if ((bodyPose.y - 1183450) >= bodyPose.z) {
				return true;
			}
			return false;
		} else {
			// Only wheels 0, 2 and 4 are tested. A wheel near x = 0 (within 35782 plus its radius)
			// counts from a bottom of -6 or lower; wheels farther out count only from -3158 or
			// lower.
			final Kinematics wheel0 = wheelPoses[0];
			final Kinematics wheel2 = wheelPoses[2];
			final Kinematics wheel4 = wheelPoses[4];
			final int radius0 = wheelRadii[0];
			final int radius2 = wheelRadii[2];
			final int radius4 = wheelRadii[4];

			int bottom0 = wheel0.z - radius0;
			int bottom2 = wheel2.z - radius2;
			int bottom4 = wheel4.z - radius4;
			if ((bottom0 > 0) && (bottom2 > 0) && (bottom4 > 0)) {
				return true;
			}

			int beyond0 = wheel0.y - radius0 - 1183450;
			int beyond2 = wheel2.y - radius2 - 1183450;
			int beyond4 = wheel4.y - radius4 - 1183450;
			if ((beyond0 >= 0) && (beyond2 >= 0) && (beyond4 >= 0)) {
				return true;
			}

			if (Math.abs(wheel0.x) < (radius0 + 35782)) {
				if (bottom0 <= -6) {
					return true;
				}
			} else if (bottom0 <= -3158) {
				return true;
			}

			if (Math.abs(wheel2.x) < (radius2 + 35782)) {
				if (bottom2 <= -6) {
					return true;
				}
			} else if (bottom2 <= -3158) {
				return true;
			}

			if (Math.abs(wheel4.x) < (radius4 + 35782)) {
				if (bottom4 <= -6) {
					return true;
				}
			} else if (bottom4 <= -3158) {
				return true;
			}
		}

		return false;
	}

}
