// Stand-in for LicenseChecker of Google's licence verification library (LVL), which can't be had
// here. There is no licence server to ask, so every check ends refused: checkAccess answers the
// callback's dontAllow(), as the library does when the server answers NOT_LICENSED.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
