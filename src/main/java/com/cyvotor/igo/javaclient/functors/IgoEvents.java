/*
 * Receives the exit-pressed event from the native side under "android.on_exit_pressed", and the
 * handler only writes a debug log line.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IgoEvents implements IFunctorCollection {
	private static final String logname = "IgoEvents"; 
	
	@Override
	public void registerFunctors() {
    	AndroidGo androidGo = AndroidGo.getInstance();
        // The method name string must stay equal to onExitPressed.
        androidGo.registerFunctor("android.on_exit_pressed", this, "onExitPressed");

	}
	
	//FUNCTOR
	public void onExitPressed()
	{
		DebugLogger.D5(logname, "onExitPressed");
	}

}
