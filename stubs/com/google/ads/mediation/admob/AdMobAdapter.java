// Stand-in for the ad SDK's mediation adapter class; the app uses it only as the key of a
// request's network extras.
package com.google.ads.mediation.admob;

/**
 * Empty here; the real class is a full mediation adapter.
 */
public class AdMobAdapter {
}
