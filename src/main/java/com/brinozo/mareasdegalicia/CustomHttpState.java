/*
 * Extends the Commons HttpClient state so that one call registers credentials for every host, port
 * and realm through AuthScope.ANY.
 */
package com.brinozo.mareasdegalicia;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.auth.AuthScope;

public class CustomHttpState extends HttpState {

    public void setCredentials(Credentials credentials) {
        super.setCredentials(AuthScope.ANY, credentials);
    }

}
