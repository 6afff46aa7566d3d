/**
 * Plain stand-in for the renderer's scene node: it keeps its transform and lighting.
 */
public class SceneNode {

	final Transform transform = new Transform();

	int lighting;

	void setLighting(int lighting) {
		this.lighting = lighting;
	}
}
