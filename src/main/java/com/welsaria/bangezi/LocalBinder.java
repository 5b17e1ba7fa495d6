/*
 * Wraps any service object in a Binder so that a client bound in the same process gets that object
 * back from getService and calls it directly.
 */
package com.welsaria.bangezi;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
