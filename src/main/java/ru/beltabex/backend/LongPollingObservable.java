package ru.beltabex.backend;

import java.util.Observable;

import ru.beltabex.app.ChocoApplication;

/**
 * Observable for server events; the server has no long-poll endpoint, so nothing is pushed.
 */
public class LongPollingObservable extends Observable {
	private final ChocoApplication application;

	/**
	 * As a java.util.Observable, observers get nothing until setChanged and notifyObservers are
	 * called.
	 */
	public LongPollingObservable(ChocoApplication application) {
		this.application = application;
	}
}
