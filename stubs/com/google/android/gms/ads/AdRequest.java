// Stand-in for the ad service's request: no ad service is rebuilt here; it only lets MainActivity run.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
