/*
 * Callback that receives the IgoActivity being destroyed.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityDestroyedListener {
    public void onActivityDestroyed(IgoActivity activity);
}
