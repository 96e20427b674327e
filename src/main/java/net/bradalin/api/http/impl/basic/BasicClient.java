package net.bradalin.api.http.impl.basic;

import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;

/**
 * A client on HttpURLConnection.
 */
public class BasicClient implements Client {
    private RequestDecorator<BasicRequest> decorator;

    public void setRequestDecorator(RequestDecorator<BasicRequest> decorator) {
        this.decorator = decorator;
    }

    @Override
    public Request createRequest(Request.Method method, String url) {
        BasicRequest rv = new BasicRequest(method, url);

        return decorator == null ? rv : decorator.decorate(rv);
    }
}
