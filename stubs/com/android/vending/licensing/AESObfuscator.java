// Stand-in for AESObfuscator of Google's licence verification library (LVL), which can't be had
// here. Only the constructor RegistrationManager.startLicenseCheck calls.
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
