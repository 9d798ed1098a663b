package de.rendavia.mticket.request;

import android.content.Context;

import java.net.URL;

/**
 * Posts an HTML form to the URL of its action, e.g. of a payment provider. The answer is not
 * followed: a redirect comes back with its status and Location header.
 *
 * @param <T> String: the result is the response body
 */
public class FormRequest<T> extends HttpRequest<T> {

    /**
     * @param encodedBody the form's values, encoded as the encoding type says
     * @param encType     the form's encoding type, e.g. application/x-www-form-urlencoded
     */
    public FormRequest(Context context, URL url, String encodedBody, String encType) {
        super(context, url);
        setRequestBody(encodedBody, encType);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T parseResult(RawResponse response) {
        return (T) response.getBody();
    }

    @Override
    protected boolean isBodyRequired() {
        return false;
    }
}
