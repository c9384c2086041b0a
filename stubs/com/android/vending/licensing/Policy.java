// Stand-in for Policy of Google's licence verification library (LVL): only the parameter type of
// the LicenseChecker constructor.
package com.android.vending.licensing;

public interface Policy {
}
