/*
 * Declares two callbacks an implementer supplies: computeTotals() and a boolean readPoints().
 */
package com.brilalix.gpsmates;

public interface LicenseListener {
        
        public void computeTotals();
        public boolean readPoints();
    }
