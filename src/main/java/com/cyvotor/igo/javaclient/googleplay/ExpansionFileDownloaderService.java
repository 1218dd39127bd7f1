/*
 * Configures the Play expansion-file downloader service by returning the public key string, the
 * salt bytes and the alarm receiver class it asks for through overridden getters.
 */
package com.cyvotor.igo.javaclient.googleplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileDownloaderService extends DownloaderService {
	public static String BASE64_PUBLIC_KEY = "VKjayT2LNVItDCnP+EZLNJWM9iDf8KWhXoVPAp9p+VMRqIykMEhXRKY686m/rhBHJj44MR0tPGKOdVP2VRYWG7VtxqBsARIOaPdKuv7j0XAJzEZZu7M2IbMviEmyZbxTYsDm6f5SLR3quV/L6aC+Jxp1BfYbZwO7zLIVMbRA6FX07/XnNR7V1+Xg0UdPsc5D5LYgFgd/jMm0ssjTEBBd/X9Y1TEnb1nGyKitTJh0k5u9BpC6sdOSHM5Iil6tru/5QhUZkPe7g0W3c4gduDaimeWLx2O5Bl/Ytn0nJjIdgZpBnAfXt2G84lSbtIyM9pLkfw9E6TpNcsJeyGSDwrJESDse+RHckhBM4QOfLiWdciIxpOhwQA5ukzNFfFe1HiAaSg==";
	
	/**
	 * Both fields are public, static and not final, and the getters return them directly, so any
	 * assignment elsewhere changes what the service receives.
	 */
	public static byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
    	return BASE64_PUBLIC_KEY; 
    }

    @Override
    public byte[] getSALT() {
    	return SALT; 
    }

    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionFileAlarmReceiver.class.getName();
    }
}
