/*
 * Defers map navigation requests to iGo: each public method wraps its request in a Runnable
 * command, and scheduleCommand runs that command on a shared Timer thread after DELAY
 * milliseconds. The commands call iGo functions through AndroidGo.callIgo, which only queues the
 * call for a later processing pass. Address requests choose between a structured search that
 * passes the separate fields and a free-text search. The choice depends on the
 * android/old_view_contact_address setting and on whether the address has both a city and a
 * street.
 */
package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Timer;
import java.util.TimerTask;

public class AddressResolver {

	private static AddressResolver mResolver = null;
	private static final String logname = "AddressResolver";
	/**
	 * Delay in milliseconds before a scheduled command runs; every public request uses it.
	 */
	static final int DELAY = 100;
	private Timer mTimer;

	/**
	 * Adapts a plain Runnable to the TimerTask type the Timer requires.
	 */
	private static class CommandRunnerTask extends TimerTask {
		private Runnable mCommand;

		public CommandRunnerTask(final Runnable command) {
			super();
			mCommand = command;
		}

		@Override
		public void run() {
			mCommand.run();
		}
	}

	/**
	 * Calls goto_location_pos with the position and a flag that says whether to also plan a route.
	 */
	private static class JumpToPositionCommand implements Runnable {

		private int mCalculateRoute;
		private GCoor mPos;

		public JumpToPositionCommand(final GCoor pos, final boolean calculateRoute) {
			mPos = pos;
			// Goes to iGo as an Integer argument, so true becomes 1 and false becomes 0.
			mCalculateRoute = calculateRoute ? 1 : 0;
		}

		@Override
		public void run() {
			AndroidGo.getInstance().callIgo("other.android_utils.goto_location_pos", null,
					mPos, mCalculateRoute);

		}

	}

	private static class StructuredSearchCommand implements Runnable {

		private StructuredAddress mAddr;
		private String mAddressStr;

		/**
		 * 
		 * @param addr
		 *            structured address. Should be completed
		 */
		public StructuredSearchCommand(final StructuredAddress addr, final String addressStr) {
			mAddr = addr;
			mAddressStr = addressStr;
		}

		private void doStructuredSearch(final StructuredAddress addr, final String addressStr) {
			DebugLogger.D5(logname, "StructuredSearchCommand::doStructuredSearch()");

			// All five fields go as separate string arguments; a missing field arrives as an empty
			// string because StructuredAddress never holds null.
			AndroidGo.getInstance()
					.callIgo("other.android_utils.start_structured_address_resolving", null,
							addr.country, addr.state, addr.city,
							addr.street, addr.zip, addressStr);
		}

		@Override
		public void run() {
			doStructuredSearch(mAddr, mAddressStr);
		}

	}

	private static class UnstructuredSearchCommand implements Runnable {

		public UnstructuredSearchCommand(final String address) {
			mAddress = address;
		}

		private String mAddress;

		private void doUnstructuredSearch(final String address) {
			DebugLogger.D5(logname, "UnstructuredSearchCommand::doUnstructuredSearch()");
			AndroidGo.getInstance().callIgo("other.android_utils.goto_location", null, address);
		}

		@Override
		public void run() {
			doUnstructuredSearch(mAddress);
		}

	}

	private AddressResolver() {
		DebugLogger.D5(logname, "AddressResolver::AddressResolver()");
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static AddressResolver getResolver() {
		if (mResolver == null) {
			mResolver = new AddressResolver();
		}
		return mResolver;
	}

	/**
	 * Jumps to the given position with delay and optionally starts routing to
	 * it.
	 */
	public void calculateRouteToPosition(final GCoor pos, final boolean calculateRoute) {
		JumpToPositionCommand command = new JumpToPositionCommand(pos, calculateRoute);
		scheduleCommand(command, DELAY);
	}

	/**
	 * Search the address structured object/string pair with delay.
	 * 
	 * @param addr
	 * @return false if addr is uncompleted
	 */
	public boolean jumpToAddress(final StructuredAddress addr) {

		DebugLogger.D5(logname, "AddressResolver::jumpToAddress()");
		// A missing city or street counts as an incomplete address, handled like null: nothing is
		// scheduled and false is returned.
		if (addr == null || addr.city.length() <= 0 || addr.street.length() <= 0) {
			DebugLogger.D2(logname, "AddressResolver::jumpToAddress() - uncompleted structured address");
			return false;
		}
		// Structured search is the default; setting old_view_contact_address to true switches to a
		// free-text search of addr.toString().
		boolean useStructured = !Config.getBool("android", "old_view_contact_address", false);

		if (!useStructured) {
			DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using old view contact method");

			UnstructuredSearchCommand command = new UnstructuredSearchCommand(addr.toString());
			scheduleCommand(command, DELAY);
		} else {
			DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using structured address");
			StructuredSearchCommand command = new StructuredSearchCommand(addr, addr.toString());
			scheduleCommand(command, DELAY);
		}

		return true;
	}

	public void jumpToAddressSelective(final StructuredAddress addr, final String addressString) {
		DebugLogger.D5(logname, "AddressResolver::jumpToAddressSelective()");
		// If the structured address is incomplete, addressString alone drives a free-text search;
		// with neither, the request is only logged.
		if (addr == null || addr.city.length() <= 0 || addr.street.length() <= 0) {
			if (addressString != null) {
				UnstructuredSearchCommand command = new UnstructuredSearchCommand(addressString);
				scheduleCommand(command, DELAY);
			} else {
				DebugLogger.D2(logname, "AddressResolver::jumpToAddressSelective() - uncompleted structured address");
			}
			return;
		}
		boolean useStructured = !Config.getBool("android", "old_view_contact_address", false);

		if (!useStructured) {
			DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using old view contact method");

			// In this mode the search uses addressString as given, or addr.toString() without one.
			UnstructuredSearchCommand command = new UnstructuredSearchCommand(addressString != null ? addressString : addr.toString());
			scheduleCommand(command, DELAY);
		} else {
			DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using structured address");
			// Unlike jumpToAddress, this passes the caller's addressString as the display string,
			// even when it is null.
			StructuredSearchCommand command = new StructuredSearchCommand(addr, addressString);
			scheduleCommand(command, DELAY);
		}
	}

	public void jumpToPosition(final GCoor pos) {
		DebugLogger.D5(logname, "AddressResolver::jumpToPosition()");
		// Same as calculateRouteToPosition without routing, so it is delayed in the same way.
		calculateRouteToPosition(pos, false);
	}

	/**
	 * The Timer, with its single background thread, is created on first use and kept for all later
	 * commands.
	 */
	private void scheduleCommand(final Runnable command, final int delay) {
		TimerTask commandTask = new CommandRunnerTask(command);
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(commandTask, delay);
	}

}
