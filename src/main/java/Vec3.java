/**
 * Four-component 16.16 fixed-point vector; w carries a quaternion's scalar part.
 */
public final class Vec3 {

	int x;
	int y;
	int z;
	int w;

	void reset() {
		x = 0;
		y = 0;
		z = 0;
		w = 0;
	}

	void set(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		w = v.w;
	}

	/** this = a - b */
	void setDelta(Vec3 a, Vec3 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
		w = a.w - b.w;
	}

	/**
	 * All four parts are copied, so the quaternion's scalar lands in w.
	 */
	void setFromQuat(Quaternion q) {
		w = q.w;
		x = q.x;
		y = q.y;
		z = q.z;
	}
}
