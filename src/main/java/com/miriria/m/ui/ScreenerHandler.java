/*
 * Passes each message's payload, a list of pending db actions, to the screener's
 * executeNextDbAction.
 */
package com.miriria.m.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class ScreenerHandler extends Handler {

	Screener screener;

	ScreenerHandler (Screener screener) {
		this.screener = screener;
	}

	@SuppressWarnings ("unchecked")
	@Override
	public void handleMessage (Message message) {
		// message.obj must be an ArrayList of ScreenerDbStackItem, or this cast throws
		// ClassCastException.
		screener.executeNextDbAction ((ArrayList <ScreenerDbStackItem>) message.obj);
		super.handleMessage (message);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
