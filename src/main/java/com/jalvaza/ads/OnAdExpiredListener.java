/*
 * Callback that receives how long the app stayed in the background.
 */
package com.jalvaza.ads;

public interface OnAdExpiredListener {
    void onAdNeedReload(long backgroundDuration);
}
