/*
 * Downloads tariff info documents, building one Document per response line, and stores the list on
 * the application object through setTariffsInfo. Each line is scanned for bracketed "[key=value]"
 * segments; the keys id, name and info, matched ignoring case, fill the Document, and info is
 * passed through decodeContent. The list is stored whether or not the read succeeded, and finish
 * reports code 0 or 1 without a bundle.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Document;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GetTariffsInfoRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String request,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        ArrayList<Document> documents = new ArrayList<Document>();
        boolean result = false;

        try {
            URL url = UrlBuilder.buildCityUrl(domain,
                    cityId,
                    request);
            URLConnection connection = url.openConnection();
            UrlBuilder.applySslSocketFactory(connection);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line;

                while ((line = br.readLine()) != null) {
                    try {
                        // The non-greedy pattern takes each bracket pair separately, so
                        // "[id=3][name=Basic]" yields two segments.
                        Matcher matcher = Pattern.compile("\\[(.+?)\\]").matcher(line);
                        Document node = new Document();

                        while (matcher.find()) {
                            // Segments without '=' are ignored, and a value that itself contains
                            // '=' keeps only its first piece: "[name=a=b]" sets the name to "a".
                            String[] parts = matcher.group(1).split("=");
                            if (parts.length > 1) {
                                String k = parts[0];
                                String v = parts[1];

                                if (k.equalsIgnoreCase("id")) {
                                    // A non-numeric id throws, and the catch below then drops the
                                    // whole line.
                                    node.setId(Integer.parseInt(v));
                                } else if (k.equalsIgnoreCase("name")) {
                                    node.setName(v);
                                } else if (k.equalsIgnoreCase("info")) {
                                    node.decodeContent(v);
                                }
                            }
                        }

                        // Every line that does not throw is added, including blank or bracket-free
                        // lines, which give a Document with no fields set.
                        documents.add(node);
                    } catch (Exception e) {
                        continue;
                    }
                }
            } catch (Exception e2) {
                // A read error is rethrown so result stays false, and the finally block still
                // closes the reader.
                throw new Exception();
            } finally {
                br.close();
            }

            result = true;
        } catch (Exception e) {
            // error
            result = false;
        }

        // After a failed read, the stored list holds the documents parsed before the error.
        RutaxiOnlineApplication.from(context).setTariffsInfo(documents);

        finish(result ? 0 : 1, null);
    }

}
