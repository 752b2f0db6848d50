/* Stand-in for the host agent's API (not part of the toolkit): the context store service type */
package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.capi.http.HttpException;

import java.io.IOException;
import java.util.Map;

public interface IContextStore {
  boolean post(String type, Object blob, Map<String, String> tags) throws HttpException, IOException;
}
