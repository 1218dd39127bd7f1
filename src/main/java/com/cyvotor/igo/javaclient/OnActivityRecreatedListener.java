/*
 * Callback that receives the IgoActivity after it is recreated.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityRecreatedListener {
    public void onActivityRecreated(IgoActivity activity);
}
