/*
 * ObservableListView picks the value from the sign of the finger's vertical travel.
 */
package com.appyet.view.observablescrollview;

/** Which way the finger moved between touching the list and letting go. */
public enum ScrollState {
    STOP, UP, DOWN
}
