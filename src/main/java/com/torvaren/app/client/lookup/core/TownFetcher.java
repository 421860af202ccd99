/*
 * Downloads the combined town and tariff catalogue from the address BrandsUrl builds, and groups
 * it by town. Every line is scanned for bracketed pairs whose keys are trimmed and lower-cased.
 * Town keys fill a Route and tariff keys fill an Order, and both are created fresh for each line.
 * A HashMap keyed by the lower-cased town id gathers cities across lines. Only after the stream
 * ends or fails are its values copied out, sorted and stored in the returned TariffFilter.
 */
package com.torvaren.app.client.lookup.core;

import android.text.TextUtils;

import com.torvaren.app.client.api.query.BrandsUrl;
import com.torvaren.app.client.sort.ProviderComparator;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.lookup.core.result.TariffFilter;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the town and tariff list; each line carries one town's fields and one tariff's fields in
 * "[name=value]" pairs.
 */
public class TownFetcher {

    /**
     * Returns towns sorted by ProviderComparator; on failure failed is set and the towns parsed so
     * far are still returned.
     */
    public static TariffFilter fetchTowns(){
        // Created before the request so that a failed call still returns a filter with failed set
        // and a cities list.
        TariffFilter result = new TariffFilter();
        // HashMap iteration order is unspecified, which is why the towns are sorted at the end
        // rather than kept in arrival order.
        HashMap<String, Route> map = new HashMap<>();
        try {
            // No domain or city id is involved here, unlike the per-city fetchers; the address
            // comes from BrandsUrl alone.
            URLConnection uc = UrlBuilder.buildUrl(BrandsUrl.buildUrl(), true).openConnection();
            UrlBuilder.applySslSocketFactory(uc);
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "utf-8"));
            try {
                String block;
                while ((block = reader.readLine()) != null) {
                    try {
                        // This pattern takes any run of characters other than ']' inside brackets,
                        // so "[town_id=Msk][id=3]" gives "town_id=Msk" and "id=3".
                        String regex = "\\[([^\\]]+)\\]";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(block);
                        Route city = new Route();
                        Order tariff = new Order();
                        while (m.find()) {
                            // The limit of 2 splits at the first '=' only, so "[url=a?b=c]" keeps
                            // "a?b=c" as the value; a pair without '=' gives one element and is
                            // skipped.
                            String[] temp = m.group(1).split("=", 2);
                            if (temp.length == 2) {
                                // This per-pair try means a bad value, such as a non-numeric
                                // tellen or id, costs only that one field. The rest of the line
                                // still parses and the line is still kept.
                                try {
                                    // Because the key is lower-cased here, the equals checks are
                                    // already case-insensitive, and the equalsIgnoreCase calls
                                    // below behave the same way.
                                    String name = temp[0].trim().toLowerCase();
                                    String value = temp[1].trim();
                                    if(name.equals("town_id")){
                                        // The town id is lower-cased because it is the merge key;
                                        // ids differing only in case become one city.
                                        city.setId(value.toLowerCase());
                                    } else if(name.equals("title")){
                                        city.setTitle(value);
                                    } else if(name.equals("url")){
                                        city.setUrl(value);
                                    } else if(name.equals("telpref")){
                                        city.setPhonePrefix(value);
                                    } else if(name.equals("tellen")){
                                        // If tellen is not an integer, the phone length keeps
                                        // whatever value Route starts with.
                                        city.setPhoneLength(Integer.parseInt(value));
                                    } else if(name.equals("money")){
                                        city.setCurrency(value);
                                    } else if(name.equals("lat")){
                                        city.setLatitude(value);
                                    } else if(name.equals("lon")){
                                        city.setLongitude(value);
                                    } else if(name.equals("zoom")){
                                        city.setZoom(value);
                                    } else if(name.equals("map_type")){
                                        city.setMapProvider(value);
                                    } else if (name.equalsIgnoreCase("id")) {
                                        // The key "id" belongs to the tariff; the town's own id
                                        // comes only from town_id.
                                        tariff.setId(Integer.parseInt(value));
                                    } else if (name.equalsIgnoreCase("main")) {
                                        // Values are trimmed, so " 1 " counts as true here, but
                                        // any text other than "1" gives false.
                                        tariff.setMain(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("name")) {
                                        tariff.setTitle(value);
                                    } else if (name.equalsIgnoreCase("vip")) {
                                        tariff.setVip(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("corp")) {
                                        tariff.setCorpCard(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("hour")) {
                                        tariff.setOnHour(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("predv")) {
                                        tariff.setPreorder(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("driver")) {
                                        tariff.setDriver(value);
                                    } else if (name.equalsIgnoreCase("oper")) {
                                        tariff.setOperatorPhone(value);
                                    } else if (name.equalsIgnoreCase("sms")) {
                                        tariff.setSms(value);
                                    } else if (name.equalsIgnoreCase("tax")) {
                                        tariff.setTaxometer(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("child_seat")) {
                                        tariff.setChild(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("animal")) {
                                        tariff.setAnimal(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("use_table")) {
                                        tariff.setUseTable(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("no_smoke")) {
                                        tariff.setNoSmoke(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("foreigner")) {
                                        tariff.setForeigner(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("has_terminal")) {
                                        tariff.setTerminal(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("fast")) {
                                    } else if (name.equalsIgnoreCase("receipt")) {
                                    } else if (name.equalsIgnoreCase("have_luggage")) {
                                        tariff.setLuggage(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("have_choice_car")) {
                                    } else if (name.equalsIgnoreCase("max_time_for_preorder")) {
                                        // These parse methods receive the raw text, and any
                                        // exception they throw is absorbed by the per-pair catch.
                                        tariff.parseWaitMinutes(value);
                                    } else if (name.equalsIgnoreCase("max_days_for_predv")) {
                                        tariff.parsePreorderDays(value);
                                    } else if (name.equalsIgnoreCase("min_tu")) {
                                        tariff.parseMinTimeUnit(value);
                                    } else if (name.equalsIgnoreCase("need_surrender")) {
                                        tariff.setNeedChange(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("has_card_payment")) {
                                        tariff.setCard(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("yellow_number_car")) {
                                        tariff.setYellowNumberCar(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("auto_card_payment")) {
                                        tariff.setAutopay(value.equals("1"));
                                    } else if (name.equalsIgnoreCase("max_time_for_preorder_for_autopay")) {
                                        tariff.parseAutopayWaitMinutes(value);
                                    } else if (name.equalsIgnoreCase("min_cost_for_autopay")) {
                                        tariff.parseMinAutopayCost(value);
                                    } else if (name.equalsIgnoreCase("max_cost_for_autopay")) {
                                        tariff.parseMaxAutopayCost(value);
                                    }
                                } catch (Exception ignored){
                                }
                            }
                        }
                        // lines with the same town id are merged into one city
                        String townId = city.getId();
                        // Lines without a town id are dropped, together with their tariff.
                        if (!TextUtils.isEmpty(townId)) {
                            // A repeated town id adds the tariff to the first city; town fields
                            // from later lines are discarded.
                            Route known = map.get(townId);
                            // Example: for "[town_id=MSK][id=1]" followed by
                            // "[town_id=msk][id=2]", both ids become "msk". The second line finds
                            // the first city, and tariff 2 joins tariff 1 there.
                            if (known != null) {
                                known.addTariff(tariff);
                            }else{
                                // The tariff is attached before the city enters the map, so every
                                // stored city holds at least one tariff, even a default one from a
                                // line that carried only town fields.
                                city.addTariff(tariff);
                                map.put(townId, city);
                            }
                        }
                    } catch (Exception ignored){
                    }
                }
            } catch (Exception e) {
                // Rethrown so that read errors reach the outer catch and set failed, while finally
                // still closes the reader.
                throw new Exception();
            } finally {
                reader.close();
            }
        }catch (Exception ex){
            // Set only on request or read failure; cities already merged are still returned.
            result.failed = true;
        }
        // Reached after both success and failure, so cities is always set to a list, empty when
        // nothing parsed.
        final ArrayList<Route> towns = new ArrayList<>();
        Collection<Route> collection = map.values();
        for(Route city : collection) {
            towns.add(city);
        }
        // The order comes from ProviderComparator; a list of zero or one town comes out unchanged.
        Collections.sort(towns, new ProviderComparator());
        result.cities = towns;
        return result;
    }
}
