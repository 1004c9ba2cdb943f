/*
 * Static helpers: a Spring request factory backed by Commons HttpClient, with one timeout for both
 * connecting and reading, and a text helper that replaces apostrophes.
 */
package com.brinozo.mareasdegalicia;

import org.springframework.http.client.CommonsClientHttpRequestFactory;

public class SincronizacionHelper {

	/**
	 * timeout is in milliseconds; SincronizadorMareas passes 15000.
	 */
	public static CommonsClientHttpRequestFactory getRequestFactory(int timeout) {
		CommonsClientHttpRequestFactory factory = new CommonsClientHttpRequestFactory();
		factory.setConnectTimeout(timeout);
		factory.setReadTimeout(timeout);
		
		return factory;
	}

	public static String toFormattedString(String unformattedString) {
		// Each apostrophe becomes a space, for example "a'b" gives "a b".
		return unformattedString.replaceAll("'", " ");
		
	}
	
}
