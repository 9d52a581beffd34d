package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a binder kept by a client does not
 * keep a destroyed service reachable.
 */
public class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
