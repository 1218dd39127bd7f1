package com.cyvotor.igo.javaclient;

/**
 * Readable names of the SLAPI message ids, for the log.
 */
public final class SLAPIMessageIds {

	/** The name of the message with its id, e.g. "REGISTER_CLIENT(1)"; "MESSAGE(n)" for others. */
	public static String MessageName(int id) {
		return name(id) + "(" + id + ")";
	}

	private static String name(int id) {
		// Checked before the switch, so any case added for 100 to 120 is never reached.
		if (id >= 100 && id <= 120)
			return "SIMPLE_REQUEST";
		switch (id) {
		// client to navigation
		case 1: return "REGISTER_CLIENT";
		case 3: return "UNREGISTER_CLIENT";
		case 201: return "NAME_AND_ADDRESS";
		case 202: return "NAMED_POSITION";
		case 203: return "ADDRESS";
		case 204: return "PATH";
		case 205: return "ADDRESS_WITH_PLAN_MODE";
		case 206: return "POSITION_WITH_PLAN_MODE";
		case 207: return "MARKER";
		case 208: return "ADDRESS_2";
		case 211: return "ORDERED_ADDRESS";
		case 212: return "ORDERED_POSITION";
		case 213: return "ZOOMED_POSITION";
		case 209: case 210: case 214: case 215: case 216: case 217: case 218: case 219:
			return "BYTES_REQUEST";
		case 220: return "MESSAGE_BOX";
		// navigation to client
		case 2: return "SERVER_HELLO";
		case 4: return "SERVER_BYE";
		case 307: case 308: return "POSITION_REPLY";
		case 314: case 315: return "ADDRESS_REPLY";
		case 318: return "ERROR";
		case 319: return "GPS_STATUS";
		case 320: return "UTC_TIME";
		case 322: return "ROUTE_INFO";
		case 323: case 324: return "BYTES_REPLY";
		case 325: return "VERSION";
		case 326: return "MESSAGE_BOX_PRESSED";
		default:
			// Reached only by ids no case matched, so 307 and 308 stay POSITION_REPLY although
			// they lie in 300 to 313.
			return (id >= 300 && id <= 313) ? "SIMPLE_REPLY" : "MESSAGE";
		}
	}
}
