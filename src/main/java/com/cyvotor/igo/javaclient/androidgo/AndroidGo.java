package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton bridge that queues calls into the engine and UI scripts and dispatches engine calls to
 * registered Java functors.
 */
public class AndroidGo {

	private LinkedBlockingQueue<Runnable> mIgoMainThreadTasks = new LinkedBlockingQueue<Runnable>();
	
	public void runOnIgoMainThread(Runnable r) {
		
		mIgoMainThreadTasks.add(r);
	}
	
	private static final String logname = AndroidGo.class.getName();
	private static AndroidGo sInstance = null;
	private Batch mCurrentBatch;
	
	private AndroidGo() {
	}

	enum ArgumentTypes {
		TYP_INT, TYP_BOOL, TYP_DOUBLE, TYP_CSTRING, TYP_WSTRING, TYP_QWORD, TYP_GCOOR, TYP_TIMETYPE, TYP_DATETYPE, TYP_DATETIMETYPE, TYP_TIMESPAN, TYP_BUFFER, TYP_UNKNOWN;

		/**
		 * Only these Java types can be serialized; everything else maps to TYP_UNKNOWN. A plain
		 * String is sent as a wide string.
		 */
		static final ArgumentTypes getSupportedObjectType(final Object ob) {
			ArgumentTypes atype = TYP_UNKNOWN;
			if (ob instanceof Integer) {
				atype = TYP_INT;
			} else if (ob instanceof java.lang.Boolean) {
				atype = TYP_BOOL;
			} else if (ob instanceof String) {
				atype = TYP_WSTRING;
			} else if (ob instanceof CString) {
				atype = TYP_CSTRING;
			} else if (ob instanceof Long) {
				atype = TYP_QWORD;
			} else if (ob instanceof GCoor) {
				atype = TYP_GCOOR;
			} else if (ob instanceof byte[]) {
				atype = TYP_BUFFER;
			} else if (ob instanceof TimeType) {
				atype = TYP_TIMETYPE;
			}
			return atype;
		}

		static final ArgumentTypes getTypeByCode(final int code) {
			// Codes are enum ordinals, so reordering the constants changes the wire format.
			if (code < 0 || code >= ArgumentTypes.values().length) {
				return ArgumentTypes.TYP_UNKNOWN;
			}

			return ArgumentTypes.values()[code];
		}
	}

	private Map<String, GeneralFunctor> mFunctors;

	private List<IAction> mActions;

	/**
	 * used by functor to signal end of its work
	 */
	public interface IActionSucceeded {
		void actionSucceeded(final String name, final boolean success);
	}

	/**
	 * 
	 * Action that waits for process() function
	 * to be run to do actions...
	 */
	interface IAction {
		void doAction();
	}

	class IgoCallAction implements IAction {

		public IgoCallAction(final String funcName, final IActionSucceeded callback,
				Batch batch, boolean sync, final Object... args) {
			mFuncName = funcName;
			mSuccessCallback = callback;
			mArgs = args;
			mBatch = batch;
			mSynchronous = sync;
		}
		
		private IActionSucceeded mSuccessCallback;
		private String mFuncName;
		private Object[] mArgs;
		private Batch mBatch;
		private boolean mSynchronous = false;
		
		private boolean mSuccess = false;

		@Override
		public void doAction() {

			try {
				// Engine calls get an offset table in front of their arguments, which UI calls
				// below do not.
				ByteArrayOutputStreamDirect.ByteArrayRegion argsBuffer = buildArgsBuffer(mArgs);
				mSuccess = NNG.callIgo(mFuncName, mSuccessCallback, argsBuffer.buffer,
						argsBuffer.size, mBatch, false, mSynchronous);
			} catch (Exception e) {
				DebugLogger.D1(logname, "IgoCallAction: Exception while doing iGoCall: ", e);
				mSuccess = false;
				// The callback and the batch hear of the failure here; on success it is left to
				// NNG.callIgo.
				if (mSuccessCallback != null) {
					mSuccessCallback.actionSucceeded(mFuncName, false);
				}
				if (mBatch != null) {
					mBatch.taskCompleted(false);
				}
			}
		}
		
		public boolean getSuccess() {
			return mSuccess;
		}
	}

	class UiCallAction implements IAction {

		public UiCallAction(final String scriptName, final IActionSucceeded callback,
				Batch batch,  final Object... args) {
			mScriptName = scriptName;
			mSuccessCallback = callback;
			mBatch = batch;
			mArgs = args;
		}

		private String mScriptName;

		private IActionSucceeded mSuccessCallback;
		private Object[] mArgs;
		private Batch mBatch;

		@Override
		public void doAction() {
			ByteArrayOutputStreamDirect arglist = new ByteArrayOutputStreamDirect();
			AndroidGoOutputStream out = new AndroidGoOutputStream(arglist);
			ByteArrayOutputStreamDirect.ByteArrayRegion content = null;
			try {
				// UI arguments are written as a count followed by the values, with no offset
				// table.
				short count = (short) mArgs.length;
				out.writeShort(count);
				for (Object ob : mArgs) {
					out.writeSupportedObject(ob);
				}
				out.flush();
				content = arglist.getBuffer();
				NNG.callIgo(mScriptName, mSuccessCallback, content.buffer,
						content.size, mBatch, true, false);
			} catch (Exception e) {
				DebugLogger.D2(logname, "UiCallAction: Problem while performing Ui call", e);
				if (mBatch != null) {
					mBatch.taskCompleted(false);
				}
				if (mSuccessCallback != null) {
					mSuccessCallback.actionSucceeded(mScriptName, false);
				}
			}
		}
	}

	/**
	 * Function called by global NNG callFunctor function from GO
	 * 
	 * @param funcName
	 *            name of the java function to be called
	 * @param args
	 *            arguments needed by function to be called
	 * @return results of this function
	 * @throws IOException
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion callFunctor(final String funcName, final InputStream args)
			throws IOException {

		ByteArrayOutputStreamDirect.ByteArrayRegion result = null;
		GeneralFunctor functor = mFunctors.get(funcName);

		if (functor == null) {
			String warning = String.format("WARNING: functor %s doesn't exist !\n", funcName);
			DebugLogger.D2(logname, warning);
		}

		try {
			AndroidGoInputStream in = new AndroidGoInputStream(args);
			int count = in.readShort();
			// An unknown name was only logged above; functor is null here and the exception goes
			// to the catch, which returns null.
			Class[] parameters = functor.getParameterTypes();
			Class lastarg = Object.class;
			if (parameters.length > 0) {
				lastarg = parameters[parameters.length - 1];
			}
			int count_from_last = 0;
			// Number of values that go into a trailing array parameter. Example: 2 parameters and
			// 4 values give 3.
			if (count >= parameters.length) {
				count_from_last = count - parameters.length + 1;
			}

			Object[] call_args = new Object[count];

			// A varargs receiver needs one array object in the last slot, not the loose values.
			if (lastarg.isArray()) {
				// creating of array in function receiver require to
				// pass array of objects ...
				call_args = new Object[parameters.length];
				Class cl = lastarg.getComponentType();
				call_args[parameters.length - 1] = Array.newInstance(cl, count_from_last);
			}

			for (int i = 0; i < count; i++) {

				AndroidGoObject ob = in.readSupportedObject();

				// The engine sends coordinates as 64-bit values and times or dates as ints; they
				// are converted only when the target parameter type asks for it.
				if (i < parameters.length) {
					// translate buffers coming from igo
					if (ob.type == AndroidGo.ArgumentTypes.TYP_QWORD) {
						if (parameters[i].equals(GCoor.class)) {
							ob.type = ArgumentTypes.TYP_GCOOR;
							Long l = (Long) ob.value;
							GCoor coor = new GCoor(l.longValue());
							ob.value = coor;
						}
					} else if (ob.type == AndroidGo.ArgumentTypes.TYP_INT) {
						if (parameters[i].equals(TimeType.class)) {
							ob.type = ArgumentTypes.TYP_TIMETYPE;
							Integer l = (Integer) ob.value;
							TimeType ttype = new TimeType(l.intValue());
							ob.value = ttype;
						} else if (parameters[i].equals(DateType.class)) {
							ob.type = ArgumentTypes.TYP_DATETYPE;
							Integer l = (Integer) ob.value;
							DateType dtype = DateType.createFromIgoInt(l.intValue());
							ob.value = dtype;
						}
					}
				}
				// handling of variable number of parameters
				if (ob.type != AndroidGo.ArgumentTypes.TYP_BUFFER && lastarg.isArray()
						&& i >= parameters.length - 1) {
					Object arr = call_args[parameters.length - 1];
					Array.set(arr, i - parameters.length + 1, ob.value);
				} else {
					call_args[i] = ob.value;
				}
			}
			Object res = functor.call(call_args);

			// java functor can return void - then we simply return null
			if (res instanceof OutArgs) {
				OutArgs out = (OutArgs) res;

				result = buildArgsBuffer(out.getValues());

			} else if (null != res) {
				result = buildArgsBuffer(res);
			}
		} catch (Exception e) {
			DebugLogger.D1(logname, String.format("callFunctor: '%s'. exception catched:",
					funcName), e);
			return null;
		}

		return result;
	}

	/**
	 * serialize arguments preceded by their count and a table of offsets
	 * 
	 * @param argsList
	 * @return
	 * @throws IOException
	 */
	private ByteArrayOutputStreamDirect.ByteArrayRegion buildArgsBuffer(final Object... argsList) throws IOException {
		// Initial size is a guess; the stream grows as needed.
		ByteArrayOutputStreamDirect arglist = new ByteArrayOutputStreamDirect(
				2 + 4 * argsList.length);
		AndroidGoOutputStream out = new AndroidGoOutputStream(arglist);
		// we have to prepare the space for indexes table
		short count = (short) argsList.length;
		out.writeShort(count);
		// Placeholder slots of 2 bytes each, filled in once the offsets are known.
		for (int i = 0; i < count; i++) {
			// enough for index value
			out.writeShort((short) 0);
		}

		for (int i = 0; i < count; i++) {
			// build the index value
			arglist.getBuffer().buffer[2 + 2 * i] = (byte) ((out.size() >> 8) & 0xFF);
			arglist.getBuffer().buffer[2 + 2 * i + 1] = (byte) ((out.size()) & 0xFF);
			out.writeSupportedObject(argsList[i]);
		}
		out.flush();
		out.close();
		return arglist.getBuffer();
	}

	/**
	 * create batch
	 * 
	 * use this method to add several ui/igo events in one (implicit) batch
	 * until endBatch is called
	 */
	public void startBatch(final IActionSucceeded callback) {
		// A batch started here replaces any current one; each call made until endBatch becomes one
		// of its tasks.
		mCurrentBatch = new Batch(callback);
	}

	/**
	 * add task to currently created batch, possibly before adding actions to it
	 */
	private void addTaskToCurrentBatch() {
		if (mCurrentBatch != null) {
			mCurrentBatch.startTask();
		}
	}

	/**
	 * Counts the task in the batch before queueing, so the batch cannot finish before the action
	 * is added.
	 */
	synchronized void addAction(IAction action) {
		addTaskToCurrentBatch();
		mActions.add(action);
		// notify status thread that there is something in action
		ServerRunner.notifyStatusThread();
	}

	public void callIgo(final String funcName, final IActionSucceeded callback,
			final Object... args) {
		addAction(new IgoCallAction(funcName, callback, mCurrentBatch, false, args));
	}

	/**
	 * call iGo function synchronously
	 * 
	 * @return false if the engine is not running or the call failed
	 */
	public boolean callIgoSync(final String funcName, final Object... args) {
		
		// Runs on the caller's thread right away, so the engine must already be running.
		if (!ServerRunner.isEngineRunning()) {
			DebugLogger.D2(logname, "Cannot call callIgoSync now: " + funcName);
			return false;
		}
		
		addTaskToCurrentBatch();
		IgoCallAction action = new IgoCallAction(funcName, null, mCurrentBatch, true, args);

		action.doAction();

		return action.getSuccess();
	}

	/**
	 * call UI script
	 */
	public void callUI(String scriptName, final IActionSucceeded callback, final Object... args) {
		addAction(new UiCallAction(scriptName, callback, mCurrentBatch, args));
	}

	public synchronized boolean hasActionsToProcess() {
		return mActions.size() > 0;
	}

	/**
	 * do all operations pending and clear the queue
	 */
	public synchronized void process() {

		// A callback may queue further actions while these are done: they go to a new list and
		// wait for the next pass.
		final List<IAction> actions = mActions;
		mActions = new ArrayList<IAction>();
		for (IAction action : actions) {
			action.doAction();
		}
	}

	/**
	 * destroy AndroidGo engine and all the components
	 */
	public static void destroy() {
		if (sInstance != null) {
			// Clears under the instance lock so process() and addAction() are not iterating while
			// the lists are emptied.
			synchronized (sInstance) {
				sInstance.mActions.clear();
				sInstance.mFunctors.clear();
				sInstance.mCurrentBatch = null;
			}
			sInstance = null;
		}
	}

	/**
	 * Destroy current batch created by startBatch
	 */
	public void endBatch() {
		if (mCurrentBatch != null) {
			// Ends the batch; tasks already added still complete it when they finish.
			mCurrentBatch.end();
			mCurrentBatch = null;
		}
	}

	/**
	 * 
	 * @return AndroidGo instance - singleton
	 */
	public static AndroidGo getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidGo();
			sInstance.mActions = new ArrayList<IAction>();
			sInstance.mFunctors = new HashMap<String, GeneralFunctor>();
		}
		return sInstance;
	}

	/**
	 * singleton instance of SysConfig (which has static methods so no need to
	 * use this instance.
	 * 
	 * @return
	 */
	public SysConfig getSysConfig() {
		// to preserve singleton retrieval convention of AndroidGo object we use
		// static SysConfig instance
		return SysConfig.getInstance();
	}

	/**
	 * register a new functor available under functionName
	 * 
	 * @param functionName
	 *            the functioname available to igo code
	 * @param objOrClass
	 *            object or class owning the method
	 * @param methodName
	 *            name of the method to be called
	 */
	public final void registerFunctor(final String functionName, Object objOrClass,
			final String methodName) {

		GeneralFunctor functor = new GeneralFunctor(functionName, objOrClass, methodName);

		GeneralFunctor regFunc = mFunctors.get(functionName);
		if (regFunc != null) {
			String warning = String.format("WARNING: functor %s is already registered !\n",
					functionName);
			DebugLogger.D2(logname, warning);
		}

		// A duplicate name only logs a warning and the new functor replaces the old one.
		mFunctors.put(functionName, functor);
	}

	Batch getCurrentBatch() {
		return mCurrentBatch;
	}

	/**
	 * Runs the tasks queued by runOnIgoMainThread
	 */
	private void onLogic() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		
		// drainTo takes a snapshot, so tasks queued while these run wait for the next call.
		if (mIgoMainThreadTasks.drainTo(tasks) != 0) {
			for (Runnable r : tasks) {
				r.run();
			}
		}
	}
	
	/**
	 * entry point for running tasks queued by runOnIgoMainThread
	 */
	private static void onIgoMainThreadLogic() {
		getInstance().onLogic();
	}
}
