package com.telvator.xmpp_client_wrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;

/**
 * Sends every call on the proxy to the primary listener, if there is one, first, then to each added
 * listener. Only the primary's return value reaches the caller.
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
		// equals, hashCode and toString are the proxy's own, so it equals itself alone and can be
		// removed from the sets it was added to.
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
		}
		// A null primary is skipped. If the primary throws, none of the added listeners are called.
		Object result = actualListener == null ? null : method.invoke(actualListener, args);
		for (T listener : listeners) {
			method.invoke(listener, args);
		}
		return result;
	}

}
