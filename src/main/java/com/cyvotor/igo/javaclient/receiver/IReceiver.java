package com.cyvotor.igo.javaclient.receiver;

/**
 * Interface for using an own broadcast receiver. 
 * It is up to the receiver to filter the content of the broadcast.
 * <br>
 * method register() will be called on registering receiver at an object {@link com.cyvotor.igo.javaclient.Application}
 * <br>
 * method unregister() willbe called on unregisering the receiver on the {@link com.cyvotor.igo.javaclient.Application}
 * 
 */
public interface IReceiver {

	/**
	 * Registers receiver at an object {@link com.cyvotor.igo.javaclient.Application} 
	 */
	public void register();

	/**
	 * Unregisters receiver at an object {@link com.cyvotor.igo.javaclient.Application} 
	 */
	public void unregister();
}
