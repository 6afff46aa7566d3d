/**
 * A position, velocity or spin: three 16.16 fixed-point components.
 */
public final class Kinematics {

	int x;
	int y;
	int z;

	public Kinematics() {
	}

	public Kinematics(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	void reset() {
		x = 0;
		y = 0;
		z = 0;
	}

	void set(Kinematics k) {
		x = k.x;
		y = k.y;
		z = k.z;
	}

	/** this += v * dt */
	void integrate(Kinematics v, int dt) {
		// The long product keeps v * dt from wrapping before the shift; e.g. v.x = 65536 (1.0) and
		// dt = 262 add 262.
		x += (int) ((long) v.x * dt >> 16);
		y += (int) ((long) v.y * dt >> 16);
		z += (int) ((long) v.z * dt >> 16);
	}

	void scale(int f) {
		x = (int) ((long) x * f >> 16);
		y = (int) ((long) y * f >> 16);
		z = (int) ((long) z * f >> 16);
	}

	/** Squared length, in 16.16 */
	long magnitude() {
		// The sum is kept in long, since one squared component alone can pass int.
		return ((long) x * x + (long) y * y + (long) z * z) >> 16;
	}

	/**
	 * this = v turned by the unit quaternion q: v + w * t + q x t, where t = 2 * (q x v).
	 */
	void rotate(Quaternion q, Kinematics v) {
		long tx = 2 * ((long) q.y * v.z - (long) q.z * v.y >> 16);
		long ty = 2 * ((long) q.z * v.x - (long) q.x * v.z >> 16);
		long tz = 2 * ((long) q.x * v.y - (long) q.y * v.x >> 16);
		// Results are held in locals until the end, so v may be this.
		int rx = v.x + (int) (q.w * tx + q.y * tz - q.z * ty >> 16);
		int ry = v.y + (int) (q.w * ty + q.z * tx - q.x * tz >> 16);
		z = v.z + (int) (q.w * tz + q.x * ty - q.y * tx >> 16);
		x = rx;
		y = ry;
	}

	int dot(Kinematics v) {
		return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 16);
	}

	void addPosition(Kinematics p) {
		x += p.x;
		y += p.y;
		z += p.z;
	}
}
