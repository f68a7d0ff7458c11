/*
 * Holds the method, URL, headers and an optional body for Call. Builder writes straight into one
 * Request instance instead of copying it. So build returns that same object, and newBuilder edits
 * the request it came from.
 */
package belveto;

import java.net.URI;
import java.net.URISyntaxException;

public class Request
{
    private String mMethod;
    private final Headers mHeaders;
    private String mUrl;
    /**
     * Set only by the Builder methods that take a body; it stays null otherwise.
     */
    private RequestBody mBody;

    public Request()
    {
        mHeaders = new Headers();
    }

    public RequestBody getBody()
    {
        return mBody;
    }

    public String header(String name)
    {
        return mHeaders.get(name);
    }

    public Headers headers()
    {
        return mHeaders;
    }

    public String method()
    {
        return mMethod;
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public URI uri()
    {
        try{
            // A malformed URL comes out as an unchecked RuntimeException wrapping the
            // URISyntaxException.
            return new URI(mUrl);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public String url()
    {
        return mUrl;
    }

    public static class Builder{
        /**
         * Shared with the Request passed in, so every setter below changes that request at once.
         */
        final Request mRequest;

        public Builder()
        {
            this(new Request());
        }

        public Builder(Request request)
        {
            mRequest = request;
        }

        public void addHeader(String name, String value)
        {
            mRequest.headers().add(name, value);
        }

        public Request build()
        {
            return mRequest;
        }

        public void delete(RequestBody body)
        {
            mRequest.mMethod = "DELETE";
            mRequest.mBody = body;
        }

        /**
         * Changes only the method. A body set earlier stays, and Call still sends it if its length
         * is above zero.
         */
        public void get()
        {
            mRequest.mMethod = "GET";
        }

        public void head()
        {
            mRequest.mMethod = "HEAD";
        }

        public void header(String name, String value)
        {
            // Unlike addHeader, this replaces every earlier value for the name with the one given.
            mRequest.headers().set(name, value);
        }

        public void method(String method, RequestBody body)
        {
            mRequest.mMethod = method;
            mRequest.mBody = body;
        }

        public void post(RequestBody body)
        {
            mRequest.mMethod = "POST";
            mRequest.mBody = body;
        }

        public void put(RequestBody body)
        {
            mRequest.mMethod = "PUT";
            mRequest.mBody = body;
        }

        public void url(String url)
        {
            mRequest.mUrl = url;
        }
    }
}
