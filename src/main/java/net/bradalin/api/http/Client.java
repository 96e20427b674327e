package net.bradalin.api.http;

/**
 * Makes the requests of the REST client and its authenticator.
 */
public interface Client {
    /**
     * Runs on each request the client makes, before it is handed out.
     */
    interface RequestDecorator<T extends Request> {
        T decorate(T request);
    }

    Request createRequest(Request.Method method, String url);
}
