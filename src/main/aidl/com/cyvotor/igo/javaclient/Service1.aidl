package com.cyvotor.igo.javaclient;

/** The binder of MainService. */
interface Service1 {
    boolean function1(String input, out String[] output);
}
