// Stand-in for LicenseCheckerCallback of Google's licence verification library (LVL), which can't be
// had here. Only the members RegistrationManager and LicenseCallback use.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public enum ApplicationErrorCode {
	}

	public void applicationError(ApplicationErrorCode errorCode);
}
