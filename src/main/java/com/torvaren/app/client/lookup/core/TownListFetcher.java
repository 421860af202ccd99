/*
 * Fetches one city's list of places of the given type, with the type, login and password put into
 * the request address by SearchTypeUrl. The first response line serves as a status header. Only
 * when it begins with "{1" are the following lines read, and each becomes a Place built from its
 * first three fields. The result always carries the places list, and failed marks request or read
 * errors.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.api.query.SearchTypeUrl;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.lookup.core.result.ZoneFilter;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TownListFetcher {

    public static ZoneFilter fetchItems(String type, String domain, String cityId, String login, String password){
        ZoneFilter result = new ZoneFilter();
        ArrayList<Place> places = new ArrayList<Place>();
        try {
            URLConnection uc = UrlBuilder.buildCityUrl(domain, cityId, SearchTypeUrl.buildUrl(type, login, password)).openConnection();
            UrlBuilder.applySslSocketFactory(uc);
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "utf-8"));
            try {
                boolean res = false;
                String block = reader.readLine();
                // the list follows only if the first line starts with "{1"
                if(block != null) {
                    try {
                        // charAt throws on a line shorter than two characters, such as "{", and
                        // that case counts as a negative status.
                        res = block.charAt(0) == '{' && block.charAt(1) == '1';
                    } catch (Exception ex){
                        res = false;
                    }
                }
                if(res) {
                    while ((block = reader.readLine()) != null) {
                        try {
                            // The class excludes '|', '^', '[' and ']', so "[Lenina|12|street]"
                            // gives "Lenina", "12" and "street". Fewer than three parts, or a
                            // non-numeric second part, throws and only that line is skipped.
                            String regex = "([^\\||^\\[|\\]]+)";
                            Pattern p = Pattern.compile(regex);
                            Matcher m = p.matcher(block);
                            ArrayList<String> temp = new ArrayList<String>();
                            while (m.find()) {
                                temp.add(m.group(0));
                            }
                            places.add(new Place(temp.get(0), Integer.parseInt(temp.get(1)), temp.get(2)));
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                // Rethrown so that the outer catch sets failed after finally closes the reader.
                throw new Exception();
            } finally {
                reader.close();
            }
        } catch (Exception ex){
            result.failed = true;
        }

        // Set after the catch, so places parsed before a failure are still returned alongside
        // failed.
        result.places = places;

        return result;
    }
}
