/*
 * newCall wraps each request in a new Call, and the Builder carries no settings and only creates a
 * client.
 */
package belveto;

public class OkHttpClient
{
    public Call newCall(Request request)
    {
        return new Call(request);
    }

    public static class Builder{
        public OkHttpClient build()
        {
            return new OkHttpClient();
        }
    }
}
