/**
 * Plain stand-in for the renderer's model transform node: it keeps the attached view, its scale
 * and whether it is mirrored.
 */
public class ModelTransform extends SceneNode {

	Renderable child;

	float scaleX = 1;
	float scaleY = 1;
	float scaleZ = 1;

	boolean flip;

	void attach(Renderable view) {
		child = view;
	}

	void setFlip(boolean flip) {
		this.flip = flip;
	}
}
