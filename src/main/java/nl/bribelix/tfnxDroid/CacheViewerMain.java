/*
 * Shows the cache_view_main layout and sets up its pager through the base class.
 */
package nl.bribelix.tfnxDroid;

import android.os.Bundle;

public class CacheViewerMain extends CacheViewerBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cache_view_main);
		this.setupPager();
	}
	
}
