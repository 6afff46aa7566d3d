/**
 * Plain stand-in for the renderer's drawable node: a car's view, which keeps its model id.
 */
public class Renderable extends SceneNode {

	int model;

	void setModel(int model) {
		this.model = model;
	}
}
