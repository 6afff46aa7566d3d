/**
 * A car's slot sprite.
 */
public class CarSlot extends Sprite {

	/** Index of the car the slot belongs to */
	int index;

	/**
	 * The index field is left at 0 here; callers set it.
	 */
	public CarSlot(int frames, String image) {
		super(frames, image);
	}
}
