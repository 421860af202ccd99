package com.torvaren.app.client.lookup.net;

import android.text.TextUtils;

import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.MapSettings;
import com.torvaren.app.client.application.RutaxiOnlineApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class UrlBuilder
{
    private static String getProtocol()
    {
        if (AppConfig.protocol == MapSettings.Protocol.HTTPS)
            return "https";
        else
            return "http";
    }


    /**
     * An empty or null cityId gives "city=" with no value. The request string is appended after
     * "&" as it is, so the caller must pass it already encoded.
     */
    public static URL buildCityUrl(String domain, String cityId, String request) throws MalformedURLException
    {
        String protocol = getProtocol();

        return new URL(
                protocol
                + "://"
                + domain
                + "/"
                + "a.php"
                + "?"
                + "city="
                + (TextUtils.isEmpty(cityId) ? "" : cityId)
                + "&"
                + request
        );
    }

    /**
     * When unknownCity is false the query begins "?&", with an empty first pair before the
     * request.
     */
    public static URL buildUrl (String request, boolean unknownCity) throws MalformedURLException
    {
        // The system property rto.central.host points the central server elsewhere (a test server
        // on this machine); the service's own host is the default.
        String host = System.getProperty("rto.central.host", "service.cabline.example");
        String url = getProtocol() + "://" + host + "/";
        return new URL (url + "a.php" + "?" + (unknownCity ? "city=unknown" : "") + "&" + request);
    }

    /**
     * Does nothing under HTTP or when the application has no SSL context. Under HTTPS the
     * connection must be an HttpsURLConnection, or the cast throws ClassCastException.
     */
    public static void applySslSocketFactory(URLConnection connection)
    {
        if (AppConfig.protocol == MapSettings.Protocol.HTTPS)
        {
            SSLContext sslContext = RutaxiOnlineApplication.getInstance().getSslContext();
            if (sslContext != null)
                HttpsURLConnection.class.cast(connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }
}
