package io.presage.ads;

/**
 * How an AdInstance shows its ad.
 */
public abstract class AdFormat {

    public abstract void show();

    public abstract void hide();
}
