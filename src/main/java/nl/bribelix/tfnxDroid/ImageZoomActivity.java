/*
 * Shows one image in a zoomable view. The "text" extra gives the image URL, and the "code" extra
 * is passed along with it to ImageLoader, which loads the image into the view.
 */
package nl.bribelix.tfnxDroid;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.fragments.images.ImageLoader;
import nl.bribelix.tfnxDroid.ui.ImageViewTouch;
import nl.bribelix.tfnxDroid.ui.ImageViewTouchBase;

public class ImageZoomActivity extends BaseActivity {

	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_image_zoom);
	    ImageViewTouch img = findViewById(R.id.imageViewTouch1); 
	    assert img != null;
	    img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
	    ImageLoader imgLoader = new ImageLoader();
		String url = getIntent().getExtras().getString("text");
		String code = getIntent().getExtras().getString("code");
		// Without a URL the view stays empty.
		if (url != null) {
			imgLoader.load(url, img, code, false, this);
		}
	}

	@Override
    protected void onResume() {
	    super.onResume();
	    // Set on each resume so the screen follows the device sensor while this activity is in
	    // front.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
