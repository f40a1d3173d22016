// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads.rewarded;

/**
 * Empty here; the SDK's version is an interface that gives the reward's amount and type.
 */
public class RewardItem {
}
