package emp.hbu.daka;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// A card turn about the vertical axis through the centre: out turns 0 to 90 degrees, in turns -90 to 0
public class FlipAnimation extends Animation {

	private boolean out;
	private float centerX, centerY;
	private Camera camera = new Camera();

	public FlipAnimation(boolean out, int width, int height) {
		this.out = out;
		centerX = width / 2.0f;
		centerY = height / 2.0f;
	}

	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At interpolatedTime 0.5 the out turn stands at 45 degrees and the in turn at -45.
		float degrees = (out ? 0 : -90) + 90 * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The camera turns about the origin, so the centre is moved there first and back after.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
