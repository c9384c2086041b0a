// Stand-in for ServerManagedPolicy of Google's licence verification library (LVL), which can't be
// had here. Only the constructor RegistrationManager.startLicenseCheck calls.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
