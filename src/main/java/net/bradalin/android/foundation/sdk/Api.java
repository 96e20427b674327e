/*
 * Adds a subscription resource to the REST API client: subscription() builds a resource at
 * "/subscription", and current() fetches its "/current" child as an untyped map.
 */
package net.bradalin.android.foundation.sdk;

import java.io.IOException;
import java.util.Map;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.Resource;

public class Api extends net.bradalin.api.rest.v2.Api {
    public Api(String baseUrl, Authenticator auth, Client client) {
        super(baseUrl, auth, client);
    }

    public RSubscription subscription() {
        return new RSubscription(this);
    }

    public static class RSubscription extends Resource {
        public RSubscription(Api api) {
            super(api, "/subscription");
        }

        public Map<String, Object> current() throws IOException, JsonException {
            // A new child resource is built per call, nested under this one; its get exists only
            // to return getResult with Map.class.
            return new Resource(this, "/current") {
                public Map<String, Object> get() throws IOException, JsonException {
                    return getResult(Map.class);
                }
            }.get();
        }
    }
}
