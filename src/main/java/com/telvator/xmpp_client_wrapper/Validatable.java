/*
 * Lets an object report whether its content passes its own check.
 */
package com.telvator.xmpp_client_wrapper;

public interface Validatable {
	public boolean isValid();
}
