/*
 * Renames the thread running each request to its method and URL path, e.g. "GET /api/v2/x", then
 * forwards the request unchanged.
 */
package app.api.signing;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ThreadNameInterceptor implements Interceptor {

    private final boolean useFullUrl;

    private ThreadNameInterceptor(boolean useFullUrl) {
        this.useFullUrl = useFullUrl;
    }

    public static Interceptor create() {
        return new ThreadNameInterceptor(false);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request original = chain.request();
        // The factory always passes false; the thread name is never restored after the call.
        if (useFullUrl) {
            Thread.currentThread().setName(String.format("%s %s", original.method(), original.url()));
        } else {
            Thread.currentThread().setName(String.format("%s %s", original.method(), original.url().encodedPath()));
        }

        return chain.proceed(original);

    }

}
