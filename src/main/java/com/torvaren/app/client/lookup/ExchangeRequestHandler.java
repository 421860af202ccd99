/*
 * Sends one request to a city server and reads the first non-blank response line as a status code
 * followed by free text. It reports the outcome to an application hook and then to the result
 * receiver. Status "1" marks success, and status "0" with text makes that text the error. Any
 * failure while connecting or reading leaves loaded false and sets the error to the localized
 * network-error string. Subclasses change only the target URL and the hook, so parsing and result
 * keys are shared.
 */
package com.torvaren.app.client.lookup;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ExchangeRequestHandler extends BaseNetworkService {

    @Override
    protected void handleRequest(final String domain, final String cityId, final String request, final Context context, final ResultReceiver receiver, final Bundle params) {
        boolean loaded = false;
        String error = null;
        boolean exchangeSuccess = false;
        String message = null;

        try {
            URLConnection connection = buildUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String data;
                String[] codes;
                while((data = reader.readLine()) != null) {
                    // Splitting with a limit of 2 keeps the status apart from the whole remainder,
                    // so "0 Wrong code entered" yields status "0" and error "Wrong code entered".
                    codes = data.trim().split(" +", 2);
                    if(codes[0].length() > 0) {
                        String statusCode = codes[0].trim();
                        boolean statusFlag = statusCode.equals("1");
                        if(!exchangeSuccess && statusCode.equals("0") && codes.length > 1) {
                            error = codes[1].trim();
                        }
                        exchangeSuccess = statusFlag;
                        message = codes.length > 1 ? codes[1].trim() : null;
                        // Only the first non-blank line counts; later lines are never read.
                        break;
                    }
                }
            } catch(Exception e) {
                // The finally block closes the reader, and then this rethrow sends any read or
                // parse failure to the outer catch, where loaded stays false.
                throw new Exception();
            }
            finally {
                reader.close();
            }

            loaded = true;
        }
        catch(Exception e) {}

        boolean isOk = loaded && exchangeSuccess;
        if(!loaded) {
            error = context.getString(R.string.executors_network_error);
        }
        Bundle resultData = new Bundle();
        resultData.putBoolean("is_ok", isOk);
        // Unlike is_ok, this flag reports only transport: it is 0 whenever the response was read,
        // even if the server answered "0".
        resultData.putInt("exchange_response", loaded ? 0 : 1);
        resultData.putString("error", error);
        // The server's text after the status, whatever the status.
        resultData.putString("message", message);
        onExchangeResult(RutaxiOnlineApplication.from(context), resultData);
        sendResult(loaded ? 0 : 1, resultData);
    }

    /**
     * The city's server by default; the account requests override it with the central server.
     */
    protected URL buildUrl(String domain, String cityId, String request) throws MalformedURLException {
        return UrlBuilder.buildCityUrl(domain, cityId, request);
    }

    /**
     * Where the screen that sent the request reads its result ("is_ok", "error"); by default
     * only the receiver gets it.
     */
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
    }
}
