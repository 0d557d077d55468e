// Stand-in for the mediation request type of the com.google.android.gms.ads SDK, which can't be had.
// The banner adapter receives it and reads nothing from it, so it is a plain type.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
