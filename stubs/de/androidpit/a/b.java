// Stand-in for the licence checker of AndroidPIT (obfuscated name de.androidpit.a.b), which can't be
// had here. There is no AndroidPIT server to ask, so every check ends refused: a(g) answers the
// callback's b() (not licensed).
package de.androidpit.a;

import android.content.Context;

public class b {

	public b(Context context, String packageName, String publicKey) {
	}

	public void a(g callback) {
		callback.b();
	}
}
