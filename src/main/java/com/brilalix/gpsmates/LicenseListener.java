package com.brilalix.gpsmates;

public interface LicenseListener {
        
        public void onLicenseSuccess();
        public boolean shouldRetry();
    }
