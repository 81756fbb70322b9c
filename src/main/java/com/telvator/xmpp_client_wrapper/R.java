package com.telvator.xmpp_client_wrapper;

public final class R {
	public static final class string {
		public static final int app_name=0x7f06003d;
	}
}
