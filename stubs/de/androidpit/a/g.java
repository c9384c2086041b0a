// Stand-in for the callback interface of AndroidPIT's licence check (obfuscated name de.androidpit.a.g),
// which can't be had here. Members as LicenseCallbackAdapter implements them: a() licensed,
// b() not licensed, a(a) error.
package de.androidpit.a;

public interface g {

	public void a();

	public void b();

	public void a(a errorCode);
}
