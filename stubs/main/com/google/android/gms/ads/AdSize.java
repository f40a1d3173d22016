// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: only the members
// that AdManager calls, with no real ads. Results arrive later on the main thread.
package com.google.android.gms.ads;

/** A size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
