/*
 * Implemented by classes that register their methods with AndroidGo under string keys.
 */
package com.cyvotor.igo.javaclient.functors;

public interface IFunctorCollection {
	void registerFunctors();
}
