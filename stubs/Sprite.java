/**
 * Plain stand-in for the screen's sprites. The screen is text: each drawing prints one line to
 * standard output.
 */
public class Sprite {

	int layer;
	int posX;
	int posY;

	private final String image;
	private int frame;
	private boolean visible;

	public Sprite(int frames, String image) {
		this.image = image;
	}

	void setFrame(int frame) {
		this.frame = frame;
	}

	/** Not 0 shows the sprite and draws it at once; 0 hides it. */
	void setVisible(int visible) {
		this.visible = visible != 0;
		if (this.visible) {
			flush();
		}
	}

	/** Draws the sprite now at (posX, posY) as it stands. */
	void flush() {
		System.out.println("sprite " + image + " frame " + frame + " at " + posX + "," + posY + " layer " + layer + (visible ? "" : " hidden"));
	}

	/** Draws one cell of a sheet at (x, y), in the sprite's frame. */
	void draw(String sheet, int row, int cell, int x, int y, int a, int b, int c) {
		System.out.println("cell " + sheet + " " + row + "," + cell + " frame " + frame + " at " + x + "," + y);
	}
}
