package com.norrilia.android.api;

import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;

/**
 * OkHttp calls authenticate after a 401 response. Returning null stops the retry and hands the 401
 * to the caller. Returning a request retries with that request.
 */
public class ChecklistAuthenticator implements Authenticator {

    public static final String AUTHORIZATION = "Authorization";
    private final API api;

    public ChecklistAuthenticator(API anAPI) {
        api = anAPI;
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {

        Request request = null;
        User user = User.getInstance(api.getContext());
        if (user == null) {
            return request;
        }

        Token token = user.getToken();

        // The count includes this response and every prior 401, not redirects. Two or more means
        // a retry that already carried a refreshed token was rejected too, so the bad-credentials
        // flag is set instead of refreshing again.
        if (responseCount(response) >= 2) {

            // If both the original call and the call with refreshed token failed,
            // don't try again.
            API.markBadCredentialsFlag(api.getContext(), true, "ChecklistAuthenticator.authenticate:" + token);
            if (token != null) {
                token.clear();
            }
            User.setToken(api.getContext(),token);
            return null;
        }

        if (token == null || StringUtils.isEmpty(token.getAccessToken())) {
            return null;
        }

        // Only one refresh per challenge. A null or empty refreshed token ends the retry.
        token = api.refreshToken(token);
        if (token == null || StringUtils.isEmpty(token.getAccessToken())) {
            return null;
        }

        // The retry keeps the failed request's method, URL and body. Only the Authorization header
        // is replaced.
        final Request.Builder requestBuilder = response.request().newBuilder();
        setAuthorization(requestBuilder, token);
        request = requestBuilder.build();

        return request;

    }

    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
        return null;
    }

    public static void setAuthorization(final Request.Builder builder, final Token token) {
        builder.header(AUTHORIZATION, token.getTokenType() + " " + token.getAccessToken());
    }

    /**
     * Example: the first 401 has no prior 401, so 1, even after a redirect. A 401 on the retried
     * call has that first one as prior, so 2.
     */
    private int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            if (response.code() == ResponseCodes.BAD_CREDENTIALS.getCode()) {
                result++;
            }
        }
        return result;
    }

}
