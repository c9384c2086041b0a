/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.brilalix.gpsmates;

class EmptyPlaceholder {
}
