package com.lemon.sweetcandy.info;

public interface InfoListener {

    /**
     * Called on the main thread after the item's value changed.
     */
    void onInfoItemChanged(InfoItem item);
}
