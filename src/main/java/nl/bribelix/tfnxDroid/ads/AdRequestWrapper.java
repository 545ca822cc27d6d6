/*
 * Holds an immutable Google Mobile Ads request that only the nested builder can create;
 * addTestDevice calls chain on the builder, and build wraps the finished request.
 */
package nl.bribelix.tfnxDroid.ads;

import com.google.android.gms.ads.AdRequest;

public class AdRequestWrapper {
	private final AdRequest request;

	/**
	 * Private, so AdRequestBuilder.build is the only way to obtain an instance.
	 */
	private AdRequestWrapper(AdRequest request) {
		this.request = request;
	}

	/**
	 * Returns the wrapped request.
	 */
	public AdRequest getRequest() {
		return request;
	}

	public static final class AdRequestBuilder {
		private AdRequest.Builder builder = null;

		public AdRequestBuilder() {
			builder = new AdRequest.Builder();
		}

		public AdRequestBuilder addTestDevice(String deviceId) {
			builder.addTestDevice(deviceId);
			return this;
		}

		public AdRequestWrapper build() {
			return new AdRequestWrapper(builder.build());
		}
	}
}
