/*
 * Inline span that draws the camera indicator at the height set in dimension resources, with its
 * width scaled by 160/108. The drawable is loaded again on each call to getDrawable.
 */
package app.ocr.result;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import com.lorrevan.ocr_demo.fragment.MainMenuFragment;
import com.lorrevan.ocr_plate_demo.R;

public class CameraIndicatorSpan extends DynamicDrawableSpan {
	public final MainMenuFragment fragment;

	public CameraIndicatorSpan(MainMenuFragment fragment, int verticalAlignment) {
		super(verticalAlignment);
		this.fragment = fragment;
	}

	@Override
	public Drawable getDrawable() {
		Drawable img = fragment.getResources().getDrawable(R.drawable.camera_indicator, null);
		int height = fragment.getResources().getDimensionPixelSize(R.dimen.camera_indicator_height);
		// Integer math keeps the 160:108 aspect ratio, so a height of 54 px gives a width of 80
		// px.
		int width = height * 160 / 108;
		img.setBounds(0, 0, width, height);
		return img;
	}
}
