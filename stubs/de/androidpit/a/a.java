// Stand-in for the error code type of AndroidPIT's licence check (obfuscated name de.androidpit.a.a),
// which can't be had here. Callers only pass it on.
package de.androidpit.a;

public class a {
}
