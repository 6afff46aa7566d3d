/**
 * Orientation quaternion in 16.16 fixed point; 65536 is 1.0.
 */
public final class Quaternion {

	int w;
	int x;
	int y;
	int z;

	public Quaternion() {
		reset();
	}

	/** Sets the identity. */
	void reset() {
		w = 65536;
		x = 0;
		y = 0;
		z = 0;
	}

	void copyFrom(Quaternion q) {
		w = q.w;
		x = q.x;
		y = q.y;
		z = q.z;
	}

	/**
	 * this = the rate of change of q under spin: 1/2 * (0, spin) * q.
	 */
	void computeStep(Quaternion q, Kinematics spin) {
		long sx = spin.x;
		long sy = spin.y;
		long sz = spin.z;
		// The shift by 17 does both the 1/2 and the 16.16 rescale; the locals let q be this.
		int nw = (int) (-(sx * q.x + sy * q.y + sz * q.z) >> 17);
		int nx = (int) (sx * q.w + sy * q.z - sz * q.y >> 17);
		int ny = (int) (sy * q.w + sz * q.x - sx * q.z >> 17);
		z = (int) (sz * q.w + sx * q.y - sy * q.x >> 17);
		w = nw;
		x = nx;
		y = ny;
	}

	/** Scales this to unit length. */
	void normalize() {
		// length is in 16.16, e.g. w = 131072 alone gives w = 65536; an all-zero quaternion
		// divides by zero and throws ArithmeticException.
		long length = (long) Math.sqrt((long) w * w + (long) x * x + (long) y * y + (long) z * z);
		w = (int) (((long) w << 16) / length);
		x = (int) (((long) x << 16) / length);
		y = (int) (((long) y << 16) / length);
		z = (int) (((long) z << 16) / length);
	}
}
