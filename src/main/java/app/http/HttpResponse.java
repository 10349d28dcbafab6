package app.http;

/**
 * An account service reply: the HTTP status and the parsed body (a JSONObject, a JSONArray or
 * JSONObject.NULL).
 */
public final class HttpResponse {
    public final int statusCode;
    public final Object body;

    public HttpResponse(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
