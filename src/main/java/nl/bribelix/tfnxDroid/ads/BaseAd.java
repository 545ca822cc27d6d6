package nl.bribelix.tfnxDroid.ads;

import com.google.android.gms.ads.AdListener;

/**
 * Base listener for banner ad events.
 */
public abstract class BaseAd extends AdListener {
}
