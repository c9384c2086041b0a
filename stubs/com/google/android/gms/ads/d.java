// Stand-in for AdMob's ad request builder (obfuscated name com.google.android.gms.ads.d, as
// GPSMateAd.updateAdLayout calls it: new d().a()), which can't be had here. a() builds an empty request.
package com.google.android.gms.ads;

public class d {

	public d() {
	}

	public Object a() {
		return new Object();
	}
}
