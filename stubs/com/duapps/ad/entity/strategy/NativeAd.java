// Stand-in for the ad SDK's native ad (com.duapps.ad.entity.strategy.NativeAd), which can't be had.
// It keeps the one member the lock screen's ad card calls: the channel the ad came from.
package com.duapps.ad.entity.strategy;

public class NativeAd {

  private final int adChannelType;

  public NativeAd(int adChannelType) {
    this.adChannelType = adChannelType;
  }

  public int getAdChannelType() {
    return adChannelType;
  }
}
