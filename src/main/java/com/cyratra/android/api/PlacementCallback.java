package com.cyratra.android.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The recommendation server's notification endpoints, relative to the address given to
 * PlacementNotifier.init.
 */
interface PlacementCallback {
    @FormUrlEncoded
    @POST("available")
    Call<Void> postPlacementAvailable(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("visible")
    Call<Void> postPlacementVisible(@FieldMap Map<String, Object> params);
}
