/*
 * Unit tests for two helpers, run as plain JUnit with no Robolectric runner. One checks how
 * SincronizacionHelper.toFormattedString rewrites a port name, and one checks which scopes
 * CustomHttpState hands stored credentials back for.
 */
package com.brinozo.mareasdegalicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.junit.Test;

public class AxudantesTest {

	@Test
	public void toFormattedStringCambiaOsApostrofosPorEspazos() {
		// Each apostrophe, the trailing one included, becomes a space, so the result keeps the
		// input's length.
		assertEquals("O Porto d Ares ", SincronizacionHelper.toFormattedString("O Porto d'Ares'"));
	}

	@Test
	public void setCredentialsValeParaCalquerHostPortoEReino() {
		CustomHttpState estado = new CustomHttpState();
		Credentials credenciais = new UsernamePasswordCredentials("usuario", "chave");
		estado.setCredentials(credenciais);
		// Credentials stored without a scope are expected back as the same object for an arbitrary
		// host, port and realm.
		assertSame(credenciais, estado.getCredentials(new AuthScope("mareas.test", 8080, "reino")));
	}
}
