/*
 * Contract for a signer that adds signature headers to a request; both signers in this package
 * return the request's header map.
 */
package com.jallaza.gbop.api.sign;

import com.jallaza.gbop.api.GbopApiApp;
import com.jallaza.gbop.api.GbopApiRequest;
import com.jallaza.gbop.api.contant.HttpMethod;

public interface ISigner {

    public Object sign(GbopApiApp app, String host,HttpMethod method, GbopApiRequest apiRequest);
}
