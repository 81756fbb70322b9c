package com.telvator.xmpp_client_wrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;

/**
 * Sends every call on the proxy to the primary listener first, then to each added listener. Only
 * the primary's return value reaches the caller.
 */
public class ListenerProxy<T> implements InvocationHandler {
	private T actualListener;
	private T proxyObject;
	private HashSet<T> listeners;
	
	public ListenerProxy(T listener, Class<T> classRef) {
		listeners = new HashSet<T>();
		actualListener = listener;
		proxyObject = (T)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { classRef }, this);
	}

	public T getProxyObject() {
		return proxyObject;
	}

	public T getActualListener() {
		return actualListener;
	}

	public synchronized void addListener(T listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(T listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// If this throws, none of the added listeners are called.
		Object result = method.invoke(actualListener, args);
		for (T listener : listeners) {
			method.invoke(listener, args);
		}
		return result;
	}

}
