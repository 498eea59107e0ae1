/*
 * Gives clients in the same process their service through a weak reference, so the binder never
 * keeps the service alive.
 */
package com.obbetro.cak.nun;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services used in this process. Clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// serviceRef.get() returns null once the service has been collected.
		serviceRef = new WeakReference<T>(service);
	}
}
