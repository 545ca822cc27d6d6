// A plain stand-in for the ad service: it shows no ads, so no event ever reaches this listener.
package com.google.android.gms.ads;

public abstract class AdListener {
}
