package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that the picture screen shows its picture in.
 */
public class SuperImageView extends ImageView {

	/**
	 * This constructor is the one used when inflating from layouts.
	 */
	public SuperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
