// Stand-in for Obfuscator of Google's licence verification library (LVL): only the parameter type
// of the ServerManagedPolicy constructor.
package com.android.vending.licensing;

public interface Obfuscator {
}
