/*
 * Downloads the brand intro documents from the URL built by BrandsIntroUrl, not from a
 * caller-supplied path, and indexes them by id in a SparseArray. The request argument instead
 * names the wanted brand, and the matching Document, or null, is looked up once reading ends. The
 * read flag, the whole array and the chosen document go to the application object through
 * setTariffsIntro, and finish reports code 0 or 1 without a bundle.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.api.query.BrandsIntroUrl;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Document;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches all brand documents and picks the one whose id equals the number passed in tariffId.
 */
public final class GetTariffsIntroRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String tariffId,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        // tariffId carries the brand id here, in the request slot; a non-numeric value throws
        // before any request is made.
        int brandId = Integer.parseInt(tariffId);

        SparseArray<Document> documents = new SparseArray<Document>();
        Document document = null;
        boolean result = false;

        try {
            BrandsIntroUrl q = new BrandsIntroUrl();

            URL url = UrlBuilder.buildCityUrl(domain, cityId, q.buildUrl());
            URLConnection connection = url.openConnection();
            UrlBuilder.applySslSocketFactory(connection);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line;

                while ((line = br.readLine()) != null) {
                    try {
                        // Lines use the same "[key=value]" segments as the tariff info response,
                        // but content comes from the intro key instead.
                        Matcher matcher = Pattern.compile("\\[(.+?)\\]").matcher(line);
                        Document node = new Document();

                        while (matcher.find()) {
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
                                } else if (k.equalsIgnoreCase("intro")) {
                                    node.decodeContent(v);
                                }
                            }
                        }

                        // put replaces any earlier document with the same id, so the last line
                        // with a given id wins; a line without an id is stored under whatever
                        // getId returns when setId was never called.
                        documents.put(node.getId(), node);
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

        // get returns null when no document has brandId. This includes a failed read that stopped
        // before that brand's line.
        document = documents.get(brandId);

        // The documents are stored even when result is false, so the application receives whatever
        // was parsed before an error.
        RutaxiOnlineApplication.from(context).setTariffsIntro(result, documents, document);

        finish(result ? 0 : 1, null);
    }

}
