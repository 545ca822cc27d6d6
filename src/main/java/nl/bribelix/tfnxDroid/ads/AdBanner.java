/*
 * Wraps a Google Mobile Ads banner view with a fixed unit id and banner size, forwarding listener
 * and load calls to it; getView supplies the view for a layout.
 */
package nl.bribelix.tfnxDroid.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {
	private final AdView adView;

	public AdBanner(Context context) {
		adView = new AdView(context);

		String unitId = "YOUR_AD_UNIT_ID";
		adView.setAdUnitId(unitId);
		adView.setAdSize(AdSize.BANNER);
	}

	public View getView() {
		return adView;
	}

	public void setAdListener(BaseAd adListener) {
		adView.setAdListener(adListener);
	}

	/**
	 * Unwraps the built request before loading.
	 */
	public void loadAd(AdRequestWrapper adRequest) {
		adView.loadAd(adRequest.getRequest());
	}
}
