/*
 * Connects bound Android clients with NNG's send calls through one Messenger. Incoming client
 * messages are checked against a registry of reply messengers and forwarded by message id. Static
 * send methods build reply messages and deliver them to the registered messenger. Clients join
 * with message 1 and are keyed by their reply messenger's hash code; message 3 or a failed
 * delivery removes them. The static entry points work only between onCreate and onDestroy, which
 * set and clear the shared instance. Message-box presses return as a broadcast and reach the
 * client as message 326, and byte message 323 may be handled as an ASR callback first.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Every outbound send follows the same steps: look up the messenger by client id, refuse the
 * broadcast id and unknown ids, build a Message for the id, and reject ids that the method's
 * parameter shape does not cover.
 */
public class SLAPIService extends Service {
	final private static String logname = "SLAPIService";
	/**
	 * Sent as a broadcast only when message 2 goes to the broadcast id and no messenger is
	 * registered under that id; message 4 does the same with BYE_INTENT.
	 */
	private final static String HELLO_INTENT = "com.cyvotor.igo.javaclient.SLAPI_SERVER_HELLO";
	private final static String BYE_INTENT = "com.cyvotor.igo.javaclient.SLAPI_SERVER_BYE";
	/**
	 * The same action is registered for MsgBoxBroadcastReceiver and passed to the alert for
	 * message 220, which ties a button press back to its client.
	 */
	private final static String MSGBOX_INTENT = "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED";

	// the running service, or null while it is down
	public static SLAPIService instance = null;

	/**
	 * An entry is added only by message 1 and removed by message 3 or by a send that throws
	 * RemoteException.
	 */
	Map<Integer, Messenger> mClients = new HashMap<Integer, Messenger>();

	/**
	 * onBind returns this messenger's binder, so every bound client sends into the same
	 * IncomingHandler. The no-argument Handler constructor ties the handler to the looper of the
	 * thread that builds the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A client is known by its reply messenger, so a message without one is dropped.
			if (msg.replyTo == null) {
				DebugLogger.D2("SLAPIService", "Message without a reply messenger: " + SLAPIMessageIds.MessageName(msg.what));
				return;
			}
			// Map key and the id passed to NNG. Reusing the same replyTo object yields the same
			// key, so a client must keep one reply messenger for all of its messages.
			final Integer clientId = msg.replyTo.hashCode();
			DebugLogger.D5("SLAPIService", "SLAPIService.handleMessage(" + msg.replyTo.hashCode() + ","
					+ SLAPIMessageIds.MessageName(msg.what) + ")");
			// getData never returns null, so an absent field reads as the Bundle default: 0 for
			// ints, 0.0f for floats and null for strings.
			Bundle bundle = msg.getData();
			Messenger clientMessenger = getClient(clientId);
			// A repeated register from a known client is ignored and not forwarded again. Any
			// other message from an unknown client matches no branch and is dropped without a log.
			if (msg.what == 1) {
				// register client
				if (clientMessenger == null) {
					clientMessenger = msg.replyTo;
					DebugLogger.D5("SLAPIService", "Register client with Id " + clientId);
					mClients.put(clientId, clientMessenger);
					NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2);
				}
			} else if (msg.what == 3 && clientMessenger != null) {
				// Disconnect needs a registered client; from an unknown client it is dropped like
				// any other message.
				DebugLogger.D5("SLAPIService", "Disconnect client with Id " + clientId);
				// The client is removed before forwarding, so any reply later sent to this id
				// finds no messenger and is refused as an invalid client id.
				mClients.remove(clientId);
				NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2);
			}
			else if (clientMessenger != null) {
				// Ids 100 to 120 carry only arg1 and arg2. The complex ids pack up to three ints,
				// two floats and two strings into fixed positions. The byte ids pass an array with
				// its length.
				switch (msg.what) {
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
				case 117:
				case 118:
				case 119:
				case 120:
					NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2);
					break;
				case 201:
					// Unused int and float slots are filled with 0, and an unused second string
					// with an empty string.
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0, bundle.getString("Name"),
							bundle.getString("Address"));
					break;
				case 202:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, bundle.getFloat("Latitude"),
							bundle.getFloat("Longitude"), bundle.getString("Name"), "");
					break;
				case 203:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0, bundle.getString("Address"), "");
					break;
				case 204:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0, bundle.getString("Path"), "");
					break;
				case 205:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("PlanMode"), 0, 0, 0, 0,
							bundle.getString("Address"), "");
					break;
				case 206:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("PlanMode"), 0, 0,
							bundle.getFloat("Latitude"), bundle.getFloat("Longitude"), "", "");
					break;
				case 207:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("MarkerId"), 0, 0,
							bundle.getFloat("Latitude"), bundle.getFloat("Longitude"), bundle.getString("Category"),
							bundle.getString("Label"));
					break;
				case 208:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0, bundle.getString("Address"), "");
					break;
				case 209:
				case 210:
					// A missing Bytes entry is only logged. Nothing is forwarded and no error goes
					// back to the client.
					byte[] bytes = bundle.getByteArray("Bytes");
					if (bytes != null) {
						NNG.sendBytesSLAPIMessage2iGO(clientId, msg.what, bytes, bytes.length);
					} else {
						DebugLogger.D5("SLAPIService", "Message id " + SLAPIMessageIds.MessageName(msg.what)
								+ ": 'Bytes' entry is not set");
					}
					break;
				case 211:
					// Order defaults to -1 when the client leaves it out. PlanMode, MarkerId and
					// ZoomLevel default to 0.
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("Order", -1), 0, 0, 0, 0,
							bundle.getString("Address"), "");
					break;
				case 212:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("Order", -1), 0, 0,
							bundle.getFloat("Latitude"), bundle.getFloat("Longitude"), "", "");
					break;
				case 213:
					NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, bundle.getInt("ZoomLevel"), 0, 0,
							bundle.getFloat("Latitude"), bundle.getFloat("Longitude"), "", "");
					break;
				case 214:
				case 215:
				case 216:
				case 217:
				case 218:
				case 219:
					bytes = bundle.getByteArray("Bytes");
					if (bytes != null) {
						NNG.sendBytesSLAPIMessage2iGO(clientId, msg.what, bytes, bytes.length);
					} else {
						DebugLogger.D5("SLAPIService", "Message id " + SLAPIMessageIds.MessageName(msg.what)
								+ ": 'Bytes' entry is not set");
					}
					break;
				case 220:
					String b1name = bundle.getString("Button1");
					// A missing Timeout reads as 0.
					int clientWideTimeout = bundle.getInt("Timeout", 0);
					String b2name = null;
					String b3name = null;
					// Buttons are read only in sequence. For example, if Button1 is "OK" and
					// Button2 is missing, Button3 is ignored even when set, and alert receives one
					// button name and two nulls.
					if (b1name != null) {
						b2name = bundle.getString("Button2");
						if (b2name != null) {
							b3name = bundle.getString("Button3");
						}
					}
					// The client id travels with the alert. The press returns later through
					// MsgBoxBroadcastReceiver as message 326.
					Application.anApplication.alert(bundle.getString("Message"), clientId.intValue(), MSGBOX_INTENT,
							clientWideTimeout, b1name, b2name, b3name);
					break;
				default:
					DebugLogger.D5("SLAPIService", "Message id " + SLAPIMessageIds.MessageName(msg.what)
							+ " is invalid or not implemented");
					// The default Handler implementation does nothing, so an unknown id from a
					// registered client is only logged.
					super.handleMessage(msg);
				}
			}
		}
	}

	private void showNotification() {
	}

	/**
	 * Accepts only id 319. The client check runs first, so a wrong id sent to an unknown client is
	 * reported as an invalid client id, not as a wrong signature.
	 */
	private boolean _sendGPSStatusMessage2SLAPIClient(int clientId,
			int id,
			int gPSFix,
			int nofSatellitesTracked,
			int nofSatellitesInView,
			float HDOP,
			int year,
			int month,
			int dayOfWeek,
			int day,
			int hour,
			int minute,
			int second,
			int milliSeconds,
			float latitude,
			float longitude,
			int heading,
			int direction,
			int velocity
			)
	{
		DebugLogger.D5("SLAPIService", "SLAPIService.sendGPSStatusMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			// -1330787753 is the broadcast client id
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}
		// The message has no target because it is delivered through the client's messenger. Fields
		// go into its data bundle rather than arg1 and arg2.
		final Message replyMessage = Message.obtain(null, id);
		final Bundle bundle = replyMessage.getData();
		boolean result = true;
		switch (id) {
		case 319:
			bundle.putInt("Year", year);
			bundle.putInt("Month", month);
			bundle.putInt("DayOfWeek", dayOfWeek);
			bundle.putInt("Day", day);
			bundle.putInt("Hour", hour);
			bundle.putInt("Minute", minute);
			bundle.putInt("Second", second);
			bundle.putInt("Milliseconds", milliSeconds);
			bundle.putInt("GPSFix", gPSFix);
			bundle.putInt("NofSatellitesTracked", nofSatellitesTracked);
			bundle.putInt("NofSatellitesinView", nofSatellitesInView);
			bundle.putFloat("HDOP", HDOP);
			bundle.putFloat("Latitude", latitude);
			bundle.putFloat("Longitude", longitude);
			bundle.putInt("Altitude", heading);
			bundle.putInt("Course", direction);
			bundle.putInt("Speed", velocity);
			break;
		default:
			DebugLogger.D5("SLAPIService",
					"(UTCTime) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
			result = false;
			break;
		}
		if (!result) {
			return result;
		}
		// Returns false when the send throws, and the client has already been removed at that
		// point.
		return sendMessage(clientKey, clientMessenger, replyMessage);
	}

	/**
	 * Handles ids 323 and 324. Id 323 may first be consumed as an ASR callback, so it can succeed
	 * even for a client id with no registered messenger.
	 */
	private boolean _sendBytesMessage2SLAPIClient(int clientId, int id, byte[] bytes)
	{
		DebugLogger.D5("SLAPIService", "SLAPIService.sendBytesMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger;
		switch (id) {
			// A 323 payload that processASRCallback accepts never reaches a client. A rejected
			// one, including the case where no recognizer exists, continues to the normal client
			// path below.
			case 323:
				if (processASRCallback(bytes)) {
					// it's done.
					return true;
				}
		}
		clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else if (clientId == 777) {
				// 777 is the ASR client id
				switch (id) {
					// With no messenger under the ASR id, a 323 that was not a valid callback
					// fails. A 324 is accepted and discarded, and every other id is refused.
					case 323:
						DebugLogger.D5("SLAPIService", "ASR client received invalid callback ");
						return false;
					case 324:
						return true;
					default:
						DebugLogger.D5("SLAPIService", "ASR client mustn't receive message " +
								SLAPIMessageIds.MessageName(id));
						return false;

				}
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}
		final Message replyMessage = Message.obtain(null, id);
		final Bundle bundle = replyMessage.getData();
		boolean result = true;
		switch (id) {
			case 323:
			case 324:
				bundle.putByteArray("Bytes", bytes);
				break;
			default:
				DebugLogger.D5("SLAPIService",
						"(byte[]) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
				result = false;
				break;
		}
		if (!result) {
			return result;
		}
		DebugLogger.D5("SLAPIService", "sendMessage(" + clientKey + ")");
		// The result of sendMessage is not passed on; once the message is built, true is returned.
		sendMessage(clientKey, clientMessenger, replyMessage);
		return true;
	}

	/**
	 * Accepts only id 320 and copies the eight time fields unchanged into the bundle.
	 */
	private boolean _sendUTCTimeMessage2SLAPIClient(int clientId, int id, int year, int month, int dayOfWeek, int day, int hour, int minute, int second,
			int milliSecond) {
		DebugLogger.D5("SLAPIService", "SLAPIService.sendUTCTimeMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}
		final Message replyMessage = Message.obtain(null, id);
		final Bundle bundle = replyMessage.getData();
		boolean result = true;
		switch (id) {
		case 320:
			bundle.putInt("Year", year);
			bundle.putInt("Month", month);
			bundle.putInt("DayOfWeek", dayOfWeek);
			bundle.putInt("Day", day);
			bundle.putInt("Hour", hour);
			bundle.putInt("Minute", minute);
			bundle.putInt("Second", second);
			bundle.putInt("Milliseconds", milliSecond);
			break;
		default:
			DebugLogger.D5("SLAPIService",
					"(UTCTime) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
			result = false;
			break;
		}
		if (!result) {
			return result;
		}
		return sendMessage(clientKey, clientMessenger, replyMessage);
	}

	/**
	 * Always sends id 322. The client check runs before the length check, so an unknown client is
	 * reported even when the array is malformed.
	 */
	private boolean _sendRouteInfo2SLAPIClient(int clientId, int planMode, int numberOfWayPoints,
			float[] wayPoints) {
		DebugLogger.D5("SLAPIService", "SLAPIService.sendRouteInfo2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		final int id = 322;
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}
		// four floats per waypoint
		if (wayPoints.length != numberOfWayPoints * 4) {
			// For example, 3 waypoints need exactly 12 floats. An array of 10 or 16 floats is
			// rejected and nothing is sent.
			DebugLogger.D5("SLAPIService", "Invalid number of waypoints: " + wayPoints.length + " vs. " + numberOfWayPoints);
			return false;
		}
		final Message replyMessage = Message.obtain(null, id);
		final Bundle bundle = replyMessage.getData();
		bundle.putInt("PlanMode", planMode);
		bundle.putFloatArray("WayPoints", wayPoints);
		DebugLogger.D5("SLAPIService", "sendMessage(" + clientKey + ")");
		// The result of sendMessage is not passed on; true is returned once the message is built.
		sendMessage(clientKey, clientMessenger, replyMessage);
		return true;
	}

	/**
	 * The string is stored as Address for ids 314 and 315 and as Version for 325. Any other id is
	 * rejected before sending.
	 */
	private boolean _sendStringMessage2SLAPIClient(int clientId, int id, String Str) {
		DebugLogger.D5("SLAPIService", "SLAPIService.sendStringMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}
		final Message replyMessage = Message.obtain(null, id);
		final Bundle bundle = replyMessage.getData();
		boolean result = true;
		switch (id) {
		case 314:
		case 315:
			bundle.putString("Address", Str);
			break;
		case 325:
			bundle.putString("Version", Str);
			break;
		default:
			DebugLogger.D5("SLAPIService",
					"(String) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
			result = false;
			break;
		}
		if (!result) {
			return result;
		}
		return sendMessage(clientKey, clientMessenger, replyMessage);
	}

	private boolean _sendSimpleMessage2SLAPIClient(int clientId, int id, int Param1, int Param2) {
		DebugLogger.D5("SLAPIService", "SLAPIService.sendSimpleMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				Intent intent = null;
				// This branch runs only for the broadcast id when no messenger is registered under
				// it. Id 2 broadcasts HELLO_INTENT and id 4 broadcasts BYE_INTENT, and both return
				// true without reaching any bound client.
				if (id == 2) {
					intent = new Intent(HELLO_INTENT);
				} else if (id == 4) {
					intent = new Intent(BYE_INTENT);
				} else {
					DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				}
				if (intent != null) {
					DebugLogger.D5("SLAPIService", "Broadcasting " + SLAPIMessageIds.MessageName(id));
					this.sendBroadcast(intent);
					return true;
				}
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}

		final Message replyMessage = Message.obtain(null, id);
		boolean result = true;
		// For these ids the two params travel in arg1 and arg2 unchanged, with no bundle data.
		switch (id) {
		case 2:
		case 4:
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 309:
		case 310:
		case 311:
		case 312:
		case 313:
			replyMessage.arg1 = Param1;
			replyMessage.arg2 = Param2;
			break;
		// the two ints carry the bits of latitude and longitude
		case 307:
		case 308:
			// For example, a Param1 of 0x3F800000 becomes 1.0f. The caller must pass
			// Float.floatToIntBits values, or the coordinates are meaningless.
			replyMessage.getData().putFloat("Latitude", Float.intBitsToFloat(Param1));
			replyMessage.getData().putFloat("Longitude", Float.intBitsToFloat(Param2));
			break;
		default:
			DebugLogger.D5("SLAPIService",
					"(int,int) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
			result = false;
			break;
		}
		if (!result) {
			return result;
		}
		return sendMessage(clientKey, clientMessenger, replyMessage);
	}

	/**
	 * Accepts only id 318. It carries the id of the message that failed, an error code and a text.
	 */
	private boolean _sendErrorMessage2SLAPIClient(int clientId, 
			int id, 
			int originalMessage,
			int errorCode,
			String Str) {
		DebugLogger.D5("SLAPIService", "SLAPIService.sendErrorMessage2SLAPIClient()");
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(id));
				return false;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return false;
			}
		}

		final Message replyMessage = Message.obtain(null, id);
		boolean result = true;
		switch (id) {
		case 318:
			Bundle data = replyMessage.getData();
			data.putInt("OriginalMessage", originalMessage);
			data.putInt("ErrorCode", errorCode);
			data.putString("ErrorMessage", Str);
			break;
		default:
			DebugLogger.D5("SLAPIService",
					"(int, int, String) is wrong signature for message " + SLAPIMessageIds.MessageName(id));
			result = false;
			break;
		}
		if (!result) {
			return result;
		}
		return sendMessage(clientKey, clientMessenger, replyMessage);
	}

	/**
	 * Each static entry point follows this shape: delegate to the running instance, or log and
	 * return false while the service is down.
	 */
	public static boolean sendStringMessage2SLAPIClient(int clientId, int id, String s) {
		boolean result;
		if (instance != null) {
			result = instance._sendStringMessage2SLAPIClient(clientId, id, s);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	public static boolean sendSimpleMessage2SLAPIClient(int clientId, int id, int param1, int param2) {
		boolean result;
		if (instance != null) {
			result = instance._sendSimpleMessage2SLAPIClient(clientId, id, param1, param2);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	public static boolean sendErrorMessage2SLAPIClient(int clientId, int id, int originalMessage, int errorCode, String s) {
		boolean result;
		if (instance != null) {
			result = instance._sendErrorMessage2SLAPIClient(clientId, id, originalMessage, errorCode, s);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	/**
	 * length is only logged. The whole array goes on to the instance method, and a client that
	 * receives it reads its full size.
	 */
	public static boolean sendBytesMessage2SLAPIClient(int clientId, int id, byte[] bytes, int length) {
		DebugLogger.D5("SLAPIService", "sendBytesMessage2SLAPIClient(" + clientId + "," + id + ",," + length + ")");
		boolean result;
		if (instance != null) {
			result = instance._sendBytesMessage2SLAPIClient(clientId, id, bytes);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	public static boolean sendGPSStatusMessage2SLAPIClient(int clientId, 
			int id,
			int gPSFix,
			int nofSatellitesTracked,
			int nofSatellitesInView,
			float HDOP,
			int year, int month, int dayOfWeek, int day, int hour, int minute, int second, int milliSecond,
			float latitude,
			float longitude,
			int heading,
			int direction,
			int velocity
			) {
		DebugLogger.D5("SLAPIService", "sendGPSStatusMessage2SLAPIClient");
		boolean result;
		if (instance != null) {
			result = instance._sendGPSStatusMessage2SLAPIClient(
					clientId,
					id,
					gPSFix,
					nofSatellitesTracked,
					nofSatellitesInView,
					HDOP,
					year,
					month,
					dayOfWeek,
					day,
					hour,
					minute,
					second,
					milliSecond,
					latitude,
					longitude,
					heading,
					direction,
					velocity
					);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	public static boolean sendUTCTimeMessage2SLAPIClient(int clientId, int id,
		int year, int month, int dayOfWeek, int day, int hour, int minute, int second, int milliSecond) {
		boolean result;
		if (instance != null) {
			result = instance._sendUTCTimeMessage2SLAPIClient(clientId, id, year, month, dayOfWeek, day, hour, minute, second,
				milliSecond);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	public static boolean sendRouteInfo2SLAPIClient(int clientId, int planMode, int wayPointCount, float[] wayPoints) {
		DebugLogger.D5("SLAPIService", "sendRouteInfo2SLAPIClient(" + clientId + "," + planMode + "," + wayPointCount + ")");
		boolean result;
		if (instance != null) {
			result = instance._sendRouteInfo2SLAPIClient(clientId, planMode, wayPointCount, wayPoints);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	/**
	 * Returns false only when the service is down. Otherwise the instance method always returns
	 * true.
	 */
	public static boolean showHMI(boolean arg) {
		boolean result;
		if (instance != null) {
			result = instance._showHMI(arg);
		} else {
			DebugLogger.D5("SLAPIService", "SLAPIService is down");
			return false;
		}
		return result;
	}

	private boolean _showHMI(boolean arg) {
		DebugLogger.D5("SLAPIService", "SLAPIService.showHMI()");
		// true brings the activity forward through startInForeground(0). false moves the
		// activity's task to the back without finishing it.
		if (arg == true) {
			IgoActivity.startInForeground(0);
		} else {
			Application.getIgoActivity().moveTaskToBack(true);
		}
		return true;
	}

	/**
	 * Returns null for any id that is not registered, including the broadcast id.
	 */
	private Messenger getClient(Integer clientKey) {
		return mClients.get(clientKey);
	}

	/**
	 * Kept so onDestroy can unregister the same receiver object that onCreate registered.
	 */
	MsgBoxBroadcastReceiver msgBoxBroadcastReceiver = null;

	@Override
	public void onCreate() {
		DebugLogger.D5("SLAPIService", "SLAPIService.onCreate()");
		// instance is set before the receiver is registered, so a press arriving right after
		// registration already finds the static instance.
		instance = this;
		msgBoxBroadcastReceiver = new MsgBoxBroadcastReceiver();
		// From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app. Older versions register without a flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(msgBoxBroadcastReceiver, new IntentFilter(MSGBOX_INTENT), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(msgBoxBroadcastReceiver, new IntentFilter(MSGBOX_INTENT));
		}
	}

	@Override
	public void onDestroy() {
		DebugLogger.D5("SLAPIService", "SLAPIService.onDestroy()");
		// Cleared first, so static send calls return false from this point on, and not after the
		// receiver is gone.
		instance = null;
		if (msgBoxBroadcastReceiver != null) {
			unregisterReceiver(msgBoxBroadcastReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLogger.D5("SLAPIService", "SLAPIService.onBind()");
		// Every bind gets the same binder. Clients are told apart only by the replyTo of each
		// message they send.
		return mMessenger.getBinder();
	}

	/**
	 * Called by MsgBoxBroadcastReceiver. The pressed button goes to the client as an int under
	 * Button in message 326, and unknown or broadcast ids are dropped with a log.
	 */
	public void sendMessageBoxPressed(int clientId, int msgBoxResult) {
		final Integer clientKey = Integer.valueOf(clientId);
		Messenger clientMessenger = getClient(clientKey);
		if (clientMessenger == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5("SLAPIService", "Broadcast is not allowed for "
						+ SLAPIMessageIds.MessageName(326));
				return;
			} else {
				DebugLogger.D5("SLAPIService", "Invalid client id:" + clientKey);
				return;
			}
		}
		Message replyMessage = Message.obtain(null, 326);
		replyMessage.getData().putInt("Button", msgBoxResult);
		DebugLogger.D5("SLAPIService", "sendMessage(" + SLAPIMessageIds.MessageName(replyMessage.what) + ","
				+ clientKey + ")");
		sendMessage(clientKey, clientMessenger, replyMessage);
	}

	/**
	 * When the send throws RemoteException, the client is removed, so later sends to that id fail
	 * as an invalid client id until it registers again.
	 */
	private boolean sendMessage(Integer clientId, Messenger clientMessenger, Message replyMessage) {
		DebugLogger.D5("SLAPIService", "Sending message to " + clientId);
		try {
			clientMessenger.send(replyMessage);
		} catch (RemoteException e) {
			DebugLogger.D5("SLAPIService", "Removing dead client with Id " + clientId);
			mClients.remove(clientId);
			return false;
		}
		return true;
	}

	private class MsgBoxBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLogger.D5("SLAPIService", "onReceive");
			// An intent without a ClientId extra is ignored. When Button is missing it defaults to
			// 1.
			if (intent.hasExtra("ClientId") == true) {
				int clientId = intent.getExtras().getInt("ClientId", 0);
				int msgBoxResult = (int) intent.getExtras().getInt("Button", 1);
				DebugLogger.D5("SLAPIService", "clientId=" + clientId + " buttonId=" + msgBoxResult);
				sendMessageBoxPressed(clientId, msgBoxResult);
			}
		}
	}

	/**
	 * Returns true only when the bytes match one of two fixed layouts and a recognizer exists. In
	 * that case the matching recognizer method runs, and false lets the caller send the bytes to a
	 * client as usual.
	 */
	private boolean processASRCallback(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);

		// Only 11 or 21 bytes are accepted. The capacity equals the array length because the whole
		// array is wrapped.
		if ((buffer.capacity() != 11) && (buffer.capacity() != 21)) {
			DebugLogger.D5("SLAPIService", "Incorrect capacity: it cannot be ASR callback " + buffer.capacity());
			return false;
		}

		byte requestType = buffer.get();
		if ((requestType != 1) && (requestType != 2)) {
			DebugLogger.D5("SLAPIService", "Incorrect req type " + requestType);
			return false;
		}

		// Request 1 checks the first eight bytes: type, id, three 1s, a 0, then 6 and 0. The rest
		// of the buffer, 3 bytes of an 11-byte array, is not read.
		byte requestId = buffer.get();
		if (requestId == 1) {
			if ((buffer.get() != 1) || (buffer.get() != 1) || (buffer.get() != 1)) {
				DebugLogger.D5("SLAPIService", "Invalid req id: it cannot be cb_ASRListen()");
				return false;
			}
			if (buffer.get() != 0) {
				DebugLogger.D5("SLAPIService", "Missing empty byte: it cannot be cb_ASRListen()");
				return false;
			}

			if ((buffer.get() != 6) || (buffer.get() != 0)) {
				DebugLogger.D5("SLAPIService", "Invalid num of args: it cannot be cb_ASRListen()");
				return false;
			}

			DebugLogger.D5("SLAPIService", "cb_ASRListen recognized");

			// A missing recognizer returns false even after the layout matched, so the bytes fall
			// through to normal client delivery.
			ASRRecognizer recognizer = Application.getASRRecognizer();
			if (recognizer == null) {
				return false;
			}

			recognizer.listen();
			return true;

		} else if (requestId == 2) {
			// Request 2 reads all 21 bytes: 1 type, 1 id, three 2s, a 0, five fixed bytes, then
			// two groups of type, value and three zero bytes.
			if ((buffer.get() != 2) || (buffer.get() != 2) || (buffer.get() != 2)) {
				DebugLogger.D5("SLAPIService", "Invalid req id: it cannot be cb_messageProcessed()");
				return false;
			}
			if (buffer.get() != 0) {
				DebugLogger.D5("SLAPIService", "Missing empty byte: it cannot be cb_messageProcessed()");
				return false;
			}
			if ((buffer.get() != 6) || (buffer.get() != 2) || (buffer.get() != 0) ||
					(buffer.get() != 0) || (buffer.get() != 0)) {
				DebugLogger.D5("SLAPIService", "Invalid num of args: it cannot be cb_messageProcessed()");
				return false;
			}

			byte arg1Type = buffer.get();
			if ((arg1Type != 1) && (arg1Type != 2)) {
				DebugLogger.D5("SLAPIService", "Invalid arg type 1: it cannot be cb_messageProcessed() " + arg1Type);
				return false;
			}
			// Each argument value is one byte. The three bytes that follow must be zero, so only
			// values that fit in that first byte pass.
			byte arg1Value = buffer.get();

			if ((buffer.get() != 0) || (buffer.get() != 0) || (buffer.get() != 0)) {
				DebugLogger.D5("SLAPIService", "Arg 1 is too big: it cannot be cb_messageProcessed()");
				return false;
			}

			byte arg2Type = buffer.get();
			if ((arg2Type != 1) && (arg2Type != 2)) {
				DebugLogger.D5("SLAPIService", "Invalid arg type 2: it cannot be cb_messageProcessed()");
				return false;
			}
			byte arg2Value = buffer.get();

			if ((buffer.get() != 0) || (buffer.get() != 0) || (buffer.get() != 0)) {
				DebugLogger.D5("SLAPIService", "Arg 2 is too big: it cannot be cb_messageProcessed()");
				return false;
			}

			DebugLogger.D5("SLAPIService", "cb_messageProcessed recognized");

			ASRRecognizer recognizer = Application.getASRRecognizer();
			if (recognizer == null) {
				return false;
			}

			// The values are passed as signed Java bytes, so a stored 0xFF arrives as -1.
			recognizer.messageProcessed(arg1Value, arg2Value);

			return true;
		}
		// Any other request id is not an ASR callback.
		return false;
	}
}
