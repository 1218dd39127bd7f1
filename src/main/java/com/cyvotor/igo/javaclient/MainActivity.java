/*
 * Launcher activity that adds nothing to PrimoActivity's behaviour.
 */
package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.primo.PrimoActivity;

public class MainActivity extends PrimoActivity {
}
