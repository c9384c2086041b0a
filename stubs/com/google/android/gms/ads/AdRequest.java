// Stand-in for AdMob's ad request, which can't be had here: the builder GPSMateAd.updateAdLayout
// calls (new AdRequest.Builder().build()) builds an empty request.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
