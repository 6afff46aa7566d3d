/**
 * Plain stand-in for the renderer's transform: a 4x4 float matrix, row by row, for column
 * vectors. Each post operation multiplies it on the right.
 */
public class Transform {

	final float[] m = new float[16];

	void setIdentity() {
		java.util.Arrays.fill(m, 0);
		m[0] = 1;
		m[5] = 1;
		m[10] = 1;
		m[15] = 1;
	}

	void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	/** Rotation by the unit quaternion (w, x, y, z) */
	void postRotateQuat(float w, float x, float y, float z) {
		postMultiply(new float[] {
				1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y), 0,
				2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x), 0,
				2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y), 0,
				0, 0, 0, 1});
	}

	private void postMultiply(float[] b) {
		float[] a = m.clone();
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a[row * 4 + k] * b[k * 4 + col];
				}
				m[row * 4 + col] = sum;
			}
		}
	}
}
