package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/***************************************************
 * Holds a named reference to a callback method
 * that is looked up by name on a receiver object.
 ***************************************************/
public final class GeneralFunctor {
	private final static String logname = "GeneralFunctor";
	private String mName;
	private Method mFunction = null;
	private Object mObj;

	/**
	 * Binds to a public method with a matching name, including inherited ones; of overloads, an
	 * instance method wins over a static one, since the functor is called on the receiver. If no
	 * method matches, mFunction stays null.
	 */
	public GeneralFunctor(String funName, Object receiver, String recFuncName) {
		mName = funName;
		mObj = receiver;

		Class<? extends Object> cla = receiver.getClass();

		try {
			Method[] meths = cla.getMethods();
			// Find requested method
			for (Method m : meths) {
				if (m.getName().equals(recFuncName)) {
					mFunction = m;
					if (!Modifier.isStatic(m.getModifiers()))
						break;
				}
			}
			// Method wasn't found
			if (mFunction == null) {
				DebugLogger.D1(logname, "Cannot find method: " + recFuncName, null);
			} else {
				// Public methods of non-public receivers (ProgramPhases.NNGInterface, Sound) are
				// callable as on Android's runtime, which checks only the method.
				mFunction.setAccessible(true);
			}
		} catch (Exception e) {
			DebugLogger.D1(logname, "Exception while trying to find method:", e);
		}
	}

	/**
	 * Returns null when the method was not found or the invocation threw; such errors are logged,
	 * not rethrown.
	 */
	public Object call(Object ... args) {
		Object result = null;
		if (mFunction != null) {
			try {
				result = mFunction.invoke(mObj, args);
			} catch (Exception e) {
				DebugLogger.D2(logname, "Error invoking method: " + mFunction.getName());
				for (Object o : args)
					DebugLogger.D2(logname, "Args: " + o);
				DebugLogger.D1(logname, "" + mFunction, e);
			}
		}
		return result;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Throws NullPointerException if the method was not found in the constructor.
	 */
	public Class<?>[] getParameterTypes() {
		return mFunction.getParameterTypes();
	}
}
