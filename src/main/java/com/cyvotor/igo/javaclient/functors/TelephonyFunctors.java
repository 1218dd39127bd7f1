/*
 * Reports mobile operator codes to the native side and returns fixed markers when a value is not
 * available: "NOT_GSM" for non-GSM phones and "SIM_NA" when the SIM is not ready.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class TelephonyFunctors implements IFunctorCollection {

	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance();
		androidgo.registerFunctor(
				"android.telephony.getSimOperator", this,
				"getSimOperator");
		androidgo.registerFunctor(
				"android.telephony.getGsmNetworkOperator", this,
				"getGsmNetworkOperator");
	}

	public String getGsmNetworkOperator() {
		Context ctx = Application.anApplication;
		TelephonyManager tman = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		String res = "NOT_GSM";
		if (tman != null) {
			int phoneType = tman.getPhoneType();
			// On CDMA phones or phones without a radio the marker is kept, since the network
			// operator is only read for GSM.
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				res = tman.getNetworkOperator();
			}
		}
		return res;
	}

	public String getSimOperator() {
		Context ctx = Application.anApplication;
		TelephonyManager tman = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String res = "SIM_NA";
		if (tman != null) {
			int simState = tman.getSimState();
			// Any SIM state other than ready, such as absent or locked, returns the marker.
			if (simState == TelephonyManager.SIM_STATE_READY) {
				res = tman.getSimOperator();
			}
		}
		return res;
	}
}
