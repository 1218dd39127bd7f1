/*
 * Provides network and device details to the native side: a flat comma-separated list of interface
 * and broadcast addresses, the Bluetooth adapter name, and control over a Wi-Fi multicast lock.
 * The two queries catch their exceptions, log them and fall back to an empty string. The multicast
 * lock is kept in a field between calls, so lock and unlock calls pair up across separate
 * invocations.
 */
package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class NavfusionFunctors implements IFunctorCollection {
	/**
	 * Adds a comma after each interface's own list, so an interface with one usable address gives
	 * "A,B,," and an interface with none gives just ",".
	 */
	String GetAllNetworkInterfaceAddresses() throws SocketException  {
		String res = "";
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
        	String addrs = GetNetworkInterfaceAddresses(intf);
        	res += addrs + ",";
        }
        return res;
	}
	String GetNetworkInterfaceAddresses(NetworkInterface intf) throws SocketException {
		String res = "";
		List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
		for (InterfaceAddress addr : addrs) {
			// Skips loopback addresses and entries without a broadcast, which include IPv6 ones.
			// Each kept entry adds the address and then its broadcast.
			if (!addr.getAddress().isLoopbackAddress() && addr.getBroadcast() != null) {
				res += addr.getAddress().getHostAddress() + ",";
				res += addr.getBroadcast().getHostAddress() + ",";
			}
		}
		return res;
	}
	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance();
		androidgo.registerFunctor("android.navfusion.get_interface_addresses", this, "GetInterfaceAddresses");
		androidgo.registerFunctor("android.navfusion.get_friendly_name", this, "GetFriendlyName");
		androidgo.registerFunctor("android.navfusion.set_multicast_lock", this, "SetMulticastLock");
	}
	
	private static final String logname = "NavfusionFunctors";
	
	//FUNCTOR
	public String GetInterfaceAddresses()
	{
		String res = "";
		try {
			res = GetAllNetworkInterfaceAddresses();
		} catch (SocketException e) {
			DebugLogger.D1(logname, "SocketException while collecting NetworkInterfaces:",e);
		}
		return res;
	}
	
	//FUNCTOR
	public String GetFriendlyName() {
		String res = "";
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        // Without an adapter the empty string is returned, the same value as when an exception
	        // is caught.
	        if (bluetoothAdapter == null) { 
	        	// Device does not support Bluetooth
	        	DebugLogger.D2(logname,"Bluetooth not supported");
	        	res = "";
	        	return res;
	        }
	        res = bluetoothAdapter.getName();
		} catch (Exception e) {
			DebugLogger.D1(logname, "GetFriendlyName exception", e);
		}
        return res;
	}
	
	private WifiManager.MulticastLock mMulticastLock;
	/**
	 * Each lock call creates and acquires a new lock; one that is still held is released first, as
	 * the field keeps only the latest for a later unlock call.
	 */
	public void SetMulticastLock(boolean lock) {
		try {
			if (lock) {
				WifiManager wifi = (WifiManager)Application.anApplication.getSystemService( Context.WIFI_SERVICE );
				if (mMulticastLock != null)
					mMulticastLock.release();
				mMulticastLock = wifi.createMulticastLock(
						"com.cyvotor.igo.javaclient.MulticastLock");
				// With reference counting on, one acquire is balanced by the single release done
				// on the next lock or unlock call.
				mMulticastLock.setReferenceCounted(true);
				mMulticastLock.acquire();
				DebugLogger.D3(logname, "MulticastLock acquired");
			} else { 
				// An unlock with no lock held does nothing but still logs the release message.
				if (mMulticastLock != null){
					mMulticastLock.release();
					mMulticastLock = null;
				}
				DebugLogger.D3(logname, "MulticastLock released");
			}
		} catch (Exception e) {
			DebugLogger.D1(logname, "Exception while changing wifi lock state:" + lock, e);
		}
	}
	
	
	
}
