// Stand-in for MoPub's MoPubErrorCode (not rebuilt here; there is no ad server).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only one of MoPub's many codes.
     */
    NO_FILL
}
