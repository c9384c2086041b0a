package com.brilalix.mapoverlay;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator
 {
 // Compares its two String arguments for order, ignoring case.
 // Returns -1 if either argument is null.
 public int compare(Object o1, Object o2) 
 {
     // Both arguments must be String or null; anything else throws ClassCastException.
     return compareNames((String)o1, (String)o2) ;
 }

 public int compareNames (String n1, String n2)
 {
 	if (n1 == null || n2 == null) return -1;
 	return n1.compareToIgnoreCase(n2) ;
 }
}
