/*
 * Wraps HTTP access to the app's backend through OkHttp. call and uploadMedia send
 * token-authorised requests under the REST path, callPrivate sends requests without a token under
 * the private path, and loginWithUsernamePassword and refreshToken obtain OAuth tokens and store
 * them on the User. Apart from loadRemote, which fetches any absolute URL, each request URL starts
 * with getApiPrefix, and each request runs on a copy of one lazily created client. Token use runs
 * through getToken, which refreshes an expired token only when connectivity is reported. A
 * persisted bad-credentials flag and message trail in Globals is set when the server rejects
 * credentials and cleared when call gets any other status or a login or refresh succeeds;
 * hasAccessToken checks this flag first.
 */
package com.norrilia.android.api;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norrilia.android.activities.TasksList;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Path segment inserted after the prefix for callPrivate requests; apiRest below is used for
     * token-authorised requests.
     */
    private static final String apiPrivate = "/private/v1";
    private static final String apiRest = "/rest/v1";
    /**
     * Format string whose single %s is filled with the configured api-client-id before the login
     * POST; the credentials themselves travel in the form body, not the query.
     */
    private static final String apiOauth = "/oauth/token?client_id=%s&grant_type=password&response_type=token&scope=read";
    /**
     * Same as apiOauth but with the refresh_token grant; the refresh token is sent in the form
     * body.
     */
    private static final String apiOauthRefresh = "/oauth/token?client_id=%s&grant_type=refresh_token&response_type=token&scope=read";
    private Context context;
    /**
     * Cached result of the settings lookup in getApiPrefix; stays null while the setting is
     * missing, so the lookup is retried on each call.
     */
    private String apiPrefix;
    /**
     * Base client created on first use; callers only ever get clones from getClient, so
     * per-request timeouts and authenticators are set on the clone and not on this instance.
     */
    private OkHttpClient okHttpClient;

    public API(Context context) {
        this.context = context;
    }

    /**
     * Uses a 2000 ms connect timeout.
     */
    public APIResponse call(String object, String method, Map<String, String> params, HttpMethods httpMethod) throws BadCredentials, IOException {
        return call(object, method, params, httpMethod, 2000);
    }

    /**
     * Returns an APIResponse whose body is the response text on the OK code, or the Response's
     * toString summary otherwise. Throws BadCredentials when no token can be obtained or the
     * server answers with the bad-credentials code, and rethrows IOException from the network. Any
     * other exception is logged and the response built so far is returned, which may be null.
     */
    public APIResponse call(String object, String method, Map<String, String> params, HttpMethods httpMethod, int timeout) throws BadCredentials, IOException {
        APIResponse response = null;
        Response rawResponse = null;
        // Do API request
        try {
            Token token;
            // getToken throws rather than returning null when the stored token is missing or still
            // expired after a refresh attempt, so that case surfaces here as BadCredentials.
            try {
                token = getToken();
            } catch (Exception ex) {
                throw new BadCredentials(response);
            }
            if (token == null) {
                response = new APIResponse(ResponseCodes.BAD_CREDENTIALS.getCode());
                return response;
            }
            // A null request means buildConnection caught an exception while assembling the URL or
            // body; it is reported as a server error rather than thrown.
            Request request = buildConnection(false, token, object, method, params, httpMethod, null);
            if (request == null) {
                return new APIResponse(ResponseCodes.SERVER_ERROR.getCode());
            }
            // The clone keeps the timeout and authenticator set below local to this request.
            OkHttpClient client = getClient();
            client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
            client.setAuthenticator(new ChecklistAuthenticator(this));

            rawResponse = client.newCall(request).execute();
            response = new APIResponse(rawResponse.code());
            // Only an OK body is read, and string() consumes it; for other codes the body stays
            // unread and is released in the finally block.
            String body = response.getCode() == ResponseCodes.OK.getCode() ?
                    rawResponse.body().string() : rawResponse.toString();
            response.setBody(body);
            if (AppConfig.isDebug()) Log.d("API.call", "2nd response:" + body);
            // Any status other than the bad-credentials code, including server errors, clears the
            // persisted flag.
            if (response.getCode() == ResponseCodes.BAD_CREDENTIALS.getCode()) {
                throw new BadCredentials(response);
            } else {
                markBadCredentialsFlag(context, false, "api.call.ok");
            }
        } catch (BadCredentials bad) {
            throw bad;
        } catch (IOException bad) {
            throw bad;
        } catch (Exception ex) {
            Log.d("API.call", "Outer catch:" + ex.getMessage());
        } finally {
            // Closing the body returns the connection to the pool even when reading failed or the
            // body was never read.
            if (rawResponse != null) {
                ResponseBody body = rawResponse.body();
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Sends a request with no token and no authenticator, using a fixed 5000 ms connect timeout;
     * it reports responses and exceptions the same way as call, but never clears the
     * bad-credentials flag.
     */
    public APIResponse callPrivate(String object, String method,
                                   Map<String, String> params, HttpMethods httpMethod) throws BadCredentials, IOException {
        APIResponse response = null;
        Response rawResponse = null;
        // Do api request
        try {
            OkHttpClient client = getClient();
            client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            Request request = buildConnection(true, null, object, method, params, httpMethod, null);
            rawResponse = client.newCall(request).execute();
            response = new APIResponse(rawResponse.code());
            String body = response.getCode() == ResponseCodes.OK.getCode() ?
                    rawResponse.body().string() : rawResponse.toString();
            response.setBody(body);
            if (AppConfig.isDebug())
                Log.d("API.callPrivate", "response:" + response);
            if (response.getCode() == ResponseCodes.BAD_CREDENTIALS.getCode()) {
                throw new BadCredentials(response);
            }
            if (AppConfig.isDebug())
                Log.d("API.callPrivate", "response code:" + (response == null ? "null" : response.getCode()) + "");
            if (AppConfig.isDebug())
                Log.d("API.callPrivate", "response body:" + (response == null ? "null" : response.getBody()));
        } catch (BadCredentials bad) {
            throw bad;
        } catch (IOException bad) {
            throw bad;
        } catch (Exception ex) {
            Log.e("API.callPrivate", "Outer catch:" + ex.getMessage());
        } finally {
            if (rawResponse != null) {
                ResponseBody body = rawResponse.body();
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Reads the setting named by the config's debug prefix followed by "api-prefix", so debug and
     * release configs can point at different servers. When the setting is absent the failure is
     * logged and a hard-coded fallback is returned without being cached.
     */
    public String getApiPrefix() {
        if (apiPrefix == null) {
            AppConfig config = AppConfigManager.getAppConfig(context);
            String apiKey = config.getDebugPrefix() + "api-prefix";
            apiPrefix = config.getSettings().get(apiKey);
            if (apiPrefix == null) {
                if (AppConfig.isDebug())
                    Log.e("API.getApiPrefix", "Could not find a prefix:key:" + apiKey);
                String message = "API.getApiPrefix:Could not find a prefix:key:" + apiKey;
                ChecklistLogger.exception(message, new Exception(message));
                return "https://api.todo-service.example";
            }
        }
        return apiPrefix;
    }

    /**
     * Builds the URL as prefix, then the private or REST path, then "/object", then "/method" when
     * method is non-empty; for example object "tasks" with an empty method gives prefix +
     * "/rest/v1/tasks". Returns null if any step throws, such as when the prefix does not parse
     * and parsed is null.
     */
    private Request buildConnection(boolean isPrivate, Token token,
                                    String object, String method,
                                    Map<String, String> params,
                                    HttpMethods httpMethod, String fileUri) {
        Request.Builder requestBuilder = null;
        try {
            String loc = getApiPrefix() + (isPrivate ? apiPrivate : apiRest)
                    + "/" + object + (StringUtils.isEmpty(method) ? "" : "/" + method);
            if (AppConfig.isDebug())
                Log.d("API.createConnection", httpMethod.getName() + ":" + loc);
            HttpUrl parsed = HttpUrl.parse(loc);
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            // For every method except POST the params become query parameters; setQueryParameter
            // replaces any earlier value with the same name, and null values are sent as empty
            // strings.
            if (params != null && !HttpMethods.POST.equals(httpMethod)) {
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    if (value == null) value = "";
                    urlBuilder.setQueryParameter(key, value);
                }
            }
            HttpUrl url = urlBuilder.build();
            requestBuilder = new Request.Builder().url(url);

            switch (httpMethod) {
                case GET:
                    requestBuilder.get();
                    break;
                case POST:
                    // Without a file the params are sent as a form-encoded body; with a file a
                    // multipart form is built instead.
                    if (fileUri == null) {
                        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
                        if (params != null) {
                            for (String key : params.keySet()) {
                                String value = params.get(key);
                                if (value == null) value = "";
                                formBodyBuilder.add(key, value);
                            }
                        }
                        RequestBody formBody = formBodyBuilder.build();
                        requestBuilder = requestBuilder.post(formBody);
                    } else {
                        // The MIME type comes from the file extension and falls back to image/jpeg
                        // when it cannot be determined.
                        String mimeType = getMimeType(fileUri);
                        if (StringUtils.isEmpty(mimeType)) mimeType = "image/jpeg";
                        MediaType mediaType = MediaType.parse(mimeType);
                        final File photoFile = new File(fileUri);
                        // params must be non-null on this branch, since the file part's name is
                        // read from its "filename" entry before the null check below.
                        String fileName = params.get("filename");
                        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                        multipartBuilder.addFormDataPart("file", fileName, RequestBody.create(mediaType, photoFile));
                        // add remaining post parameters
                        if (params != null) {
                            for (String key : params.keySet()) {
                                String value = params.get(key);
                                if (value == null) value = "";
                                multipartBuilder.addFormDataPart(key, value);
                            }
                        }
                        RequestBody requestBody = multipartBuilder.build();

                        requestBuilder.post(requestBody);
                    }
                    break;
                case DELETE:
                    requestBuilder = requestBuilder.delete();
                    break;
                case PUT:
                    // PUT sends an empty body and, like DELETE, no params in the body; any params
                    // were already put on the query string.
                    RequestBody emptyBody = RequestBody.create(null, new byte[0]);
                    requestBuilder.put(emptyBody);
                    break;
                default:
                    break;
            }
            // Only token-authorised requests carry authorization; callPrivate passes a null token.
            if (token != null)
                ChecklistAuthenticator.setAuthorization(requestBuilder, token);
            // Specify subscriber
            String subscriberId = Globals.getString("SUBSCRIBER_ID", null, context);
            if (subscriberId != null) {
                requestBuilder.header("x-subscriber-id", subscriberId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return requestBuilder.build();
    }

    /**
     * Returns null when the extension is missing from the URL or unknown to Android's MimeTypeMap.
     */
    private static String getMimeType(String url) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Returns a non-expired token, or the expired token unchanged when there is no connectivity,
     * so offline requests still go out with it. When online it tries refreshToken; if that yields
     * null or a still-expired token, or no token is stored at all, it throws.
     */
    private Token getToken() throws Exception {
        User user = User.getInstance(context);
        Token token = user.getToken();
        if (AppConfig.isDebug()) Log.d("API.getToken", "Token:" + token);
        if (token != null) {
            if (token.isExpired()) {
                // Try to refresh
                boolean isConnected = SyncManager.isConnectivity(context);
                if (isConnected) {
                    token = refreshToken(token);
                } else {
                    return token;
                }
                if (token == null || token.isExpired()) {
                    // Refresh unsuccessful
                    if (AppConfig.isDebug()) Log.d("API.getToken", "Token still expired.");
                } else {
                    return token;
                }
            } else {
                return token;
            }
        }
        throw new Exception("Not authorized");
    }

    /**
     * Refreshes access token
     *
     * @param original token to refresh
     * @return refreshed token
     */
    public Token refreshToken(Token original) {
        Token token = null;
        if (AppConfig.isDebug()) Log.d("API.refreshToken", "Original:" + original);
        // Without a refresh token there is nothing to exchange, so the account is flagged and null
        // is returned.
        if (StringUtils.isEmpty(original.getRefreshToken())) {
            markBadCredentialsFlag(context, true, "api.refreshToken:missing:" + original);
        } else {
            // The refresh works on a copy, so the stored original is changed only on the rejected
            // path below.
            token = new Token(original);
            try {
                String loc = getApiPrefix() + apiOauthRefresh;
                AppConfig config = AppConfigManager.getAppConfig(context);
                String client_id = config.getSettings().get("api-client-id");
                loc = String.format(loc, client_id);
                if (AppConfig.isDebug()) Log.d("API.refreshToken", "API call:" + getApiPrefix() + "/oauth/token");
                RequestBody refreshBody = new FormEncodingBuilder()
                        .add("refresh_token", original.getRefreshToken())
                        .build();
                Request request = new Request.Builder().url(loc).post(refreshBody).build();
                Response rawResponse = getClient().newCall(request).execute();
                int status = rawResponse.code();
                String body = rawResponse.body().string();
                // A rejected refresh flags bad credentials, clears the stored token and saves the
                // cleared token, so later getToken calls fail until the user logs in again.
                if (status == ResponseCodes.BAD_CREDENTIALS.getCode() || status == ResponseCodes.BAD_REQUEST.getCode()) {
                    markBadCredentialsFlag(context, true, "API.refreshToken:" + status + ":" + original + ":" + body);
                    original.clear();
                    User.setToken(context, original);
                    return null;
                } else if (status == ResponseCodes.OK.getCode()) {
                    // Parse token
                    JSONObject jObject = new JSONObject(body);
                    String accessToken = jObject.getString("access_token");
                    String refreshToken = jObject.getString("refresh_token");
                    String token_type = jObject.getString("token_type");
                    Long expires_in = jObject.getLong("expires_in");
                    String scope = jObject.getString("scope");

                    token.setAccessToken(accessToken);
                    token.setRefreshToken(refreshToken);
                    token.setTokenType(token_type);
                    token.setExpiresIn(expires_in);
                    token.setScope(scope);

                    markBadCredentialsFlag(context, false, "api.refreshToken");
                } else {
                    ChecklistLogger.exception("API:refreshToken:unknown:" + status + ":" + body + ":" + original.toString());
                    return null;
                }
            } catch (Exception ex) {
                // Failures are logged only in debug builds while connectivity is reported, so
                // offline failures stay silent; in every case null is returned and the stored
                // token is left as it was.
                if (SyncManager.isConnectivity(context)) {
                    if (AppConfig.isDebug()) ChecklistLogger.exception("API.refreshToken", ex);
                }
                return null;
            }
            if (AppConfig.isDebug()) Log.d("API.refreshToken", "Got token:" + token);
            // Save new token
            User user = User.getInstance(context);
            user.setToken(token);
            User.setUser(context, user);
        }
        return token;
    }

    /**
     * Returns the User instance after an OK reply, even if parsing the token fails, and null for
     * any other status or a network failure. On the bad-request code the server's error and
     * error_description are saved in Globals under "error" and "error_details".
     */
    public User loginWithUsernamePassword(String username, String password) {
        APIResponse response = null;
        Response rawResponse = null;
        // Do api request
        try {
            // The client id is formatted into the URL after the body is built; the order does not
            // matter since the two are independent.
            String loc = getApiPrefix() + apiOauth;
            AppConfig config = AppConfigManager.getAppConfig(context);
            String client_id = config.getSettings().get("api-client-id");
            // Credentials go into the form-encoded request body
            RequestBody credentialsBody = new FormEncodingBuilder()
                    .add("username", username == null ? "" : username)
                    .add("password", password == null ? "" : password)
                    .build();
            loc = String.format(loc, client_id);
            if (AppConfig.isDebug())
                Log.d("API", "loginWithUsernamePassword:Login url:" + getApiPrefix() + "/oauth/token");
            OkHttpClient client = getClient();
            client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder().url(loc).post(credentialsBody).build();

            rawResponse = client.newCall(request).execute();
            response = new APIResponse(rawResponse.code());
            response.setBody(rawResponse.body().string());
            if (AppConfig.isDebug()) Log.d("response code", "" + response.getCode());
            if (AppConfig.isDebug()) Log.d("response body", response.getBody());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Process response
        if (response != null) {
            if (response.getCode() == ResponseCodes.OK.getCode()) {// Correct password
                // Parse token
                try {
                    JSONObject jObject = new JSONObject(response.getBody());
                    String accessToken = jObject.getString("access_token");
                    String refreshToken = jObject.getString("refresh_token");
                    String token_type = jObject.getString("token_type");
                    Long expires_in = jObject.getLong("expires_in");
                    String scope = jObject.getString("scope");

                    Token token = new Token();
                    token.setAccessToken(accessToken);
                    token.setRefreshToken(refreshToken);
                    token.setTokenType(token_type);
                    token.setExpiresIn(expires_in);
                    token.setScope(scope);
                    // A successful login clears the bad-credentials flag and trail before the new
                    // token is stored.
                    API.markBadCredentialsFlag(context, false, "API.loginWithUsernamePassword");
                    User.setToken(context, token);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return User.getInstance(context);
            } else if (response != null && response.getCode() == ResponseCodes.BAD_REQUEST.getCode()) {// Bad request
                try {
                    JSONObject jObject = new JSONObject(response.getBody());
                    String error = jObject.getString("error");
                    String error_description = jObject.getString("error_description");
                    Globals.saveString("error", error, context);
                    Globals.saveString("error_details", error_description, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * False whenever the bad-credentials flag is set, even if a token is stored. Otherwise true
     * for any non-empty token, whether or not it has expired.
     */
    public boolean hasAccessToken() {
        boolean isBadCredentialFlag = isBadCredentialsFlag(context);
        if (isBadCredentialFlag) return false;
        User user = User.getInstance(context);
        if (user != null) {
            Token token = user.getToken();
            if (token != null && !token.isEmpty()) return true;
        }
        return false;
    }

    public static boolean isBadCredentialsFlag(Context context) {
        return Globals.getBoolean("BAD_CREDENTIALS", false, context);
    }

    /**
     * Marking bad logs an account event and appends the current date and the message to the
     * persisted trail, with no separator between entries; marking good erases the trail. Either
     * way the boolean flag is saved last.
     */
    public static void markBadCredentialsFlag(Context context, boolean isBad, String message) {
        if (isBad) {
            ChecklistLogger.event(context, "account", "bad-credentials", message, null);
            String trail = Globals.getString("BAD_CREDENTIALS_TRAIL", "", context);
            trail += new Date() + ":" + message;
            try {
                Globals.saveString("BAD_CREDENTIALS_TRAIL", trail, context);
            } catch (Exception ex) {
                // do nothing
            }
        } else {
            Globals.saveString("BAD_CREDENTIALS_TRAIL", null, context);
        }
        Globals.saveBoolean("BAD_CREDENTIALS", isBad, context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Uploads a local file as a multipart POST to media/upload, with the given filename both as
     * the file part's name and as a form field. Returns null when no token can be obtained or
     * anything throws, a bad-credentials response when the token is null, and a server-error
     * response when the request cannot be built.
     */
    public APIResponse uploadMedia(String filename, String fileUri, int timeout, TasksList.UploadAttachmentAsync uploadAttachmentsAync) {
        APIResponse response = null;
        Token token = null;
        try {
            // Unlike call, a token failure is not thrown to the caller: the BadCredentials is
            // created and caught immediately and the method returns null.
            token = getToken();
        } catch (Exception ex) {
            try {
                throw new BadCredentials(response);
            } catch (Exception bad) {
                bad.printStackTrace();
                return null;
            }
        }
        try {
            if (token == null) {
                API.markBadCredentialsFlag(context, true, "api.uploadMedia.no-token:");
                response = new APIResponse(ResponseCodes.BAD_CREDENTIALS.getCode());
                return response;
            }
            Map<String, String> params = new HashMap<>();
            params.put("filename", filename);

            Request request = buildConnection(false, token, "media", "upload", params, HttpMethods.POST, fileUri);
            if (request == null) return new APIResponse(ResponseCodes.SERVER_ERROR.getCode());

            OkHttpClient client = getClient();
            client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
            client.setAuthenticator(new ChecklistAuthenticator(this));
            Response rawResponse = client.newCall(request).execute();
            response = new APIResponse(rawResponse.code());
            String body = response.getCode() == ResponseCodes.OK.getCode() ?
                    rawResponse.body().string() : rawResponse.toString();
            response.setBody(body);
            // string() closes a 200 body; any other body is closed here to release the connection.
            if (response.getCode() != ResponseCodes.OK.getCode()) rawResponse.body().close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return response;
    }

    /**
     * Fetches an absolute URL with a 2000 ms connect timeout and no authorization or subscriber
     * header. Returns the body only for the OK code; any other code or exception gives null.
     */
    public String loadRemote(String location) {
        String ret = null;
        try {
            OkHttpClient client = getClient();
            client.setConnectTimeout(2000, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder().url(location).build();
            Response rawResponse = client.newCall(request).execute();
            if (rawResponse.code() == ResponseCodes.OK.getCode())
                ret = rawResponse.body().string();
            else
                rawResponse.body().close();
        } catch (Exception ex) {
            //Do nothing
        }
        return ret;
    }

    /**
     * Each clone shares the base client's configuration, so per-request settings stay with the
     * clone.
     */
    private OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient.clone();
    }
}
