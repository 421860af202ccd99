/*
 * Downloads one city's tariff list and turns each response line into an Order by reading the
 * "[name=value]" pairs in it. The single static method builds the address through UrlBuilder from
 * the caller's domain, city id and request, and reads the body as UTF-8 line by line. It fills the
 * caller's list in place, so the outcome is the boolean result together with whatever the list now
 * holds.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appends parsed tariffs to the caller's list and returns false if the request or read failed;
 * tariffs added before the failure stay in the list.
 */
public class CarListFetcher {

    /**
     * The list is owned by the caller and only appended to; tariffs already in it are kept.
     */
    public static boolean fetchTariffs(String domain, String cityId, String request, ArrayList<Order> tariffs) {
        try {
            URLConnection uc = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(uc);
            // Opening the stream is where an unreachable host or an HTTP error surfaces; this
            // happens before the inner try, so control goes straight to the outer catch and no
            // reader exists to close.
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "utf-8"));
            try {
                String block;
                while ((block = reader.readLine()) != null) {
                    try {
                        String regex = "\\[(.+?)\\]";
                        // The lazy "+?" stops at the first ']', so "[id=5][name=Eco]" yields the
                        // groups "id=5" and "name=Eco"; empty brackets "[]" are not matched.
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(block);
                        Order tariff = new Order();
                        while (m.find()) {
                            // Without a limit the split cuts at every '=', so "name=a=b" keeps
                            // only "a" as the value. "name=" loses its trailing empty part and
                            // leaves one element, which the length check skips.
                            String[] temp = m.group(1).split("=");
                            if (temp.length > 1) {
                                String name = temp[0];
                                String value = temp[1];
                                             // Keys are matched without regard to case; unknown
                                             // keys and the empty branches below are ignored with
                                             // no effect on the tariff.
                                             if (name.equalsIgnoreCase("id")) {
                                    // A non-numeric id throws NumberFormatException, which the
                                    // per-line catch absorbs, so that line's tariff is never added
                                    // while later lines still parse.
                                    tariff.setId(Integer.parseInt(value));
                                } else if (name.equalsIgnoreCase("main")) {
                                    // Values are not trimmed, so a flag is true only for the exact
                                    // text "1"; "true", " 1" or "2" all leave it false.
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
                                } else if (name.equalsIgnoreCase("no_smoke")) {
                                    tariff.setNoSmoke(value.equals("1"));
                                } else if (name.equalsIgnoreCase("foreigner")) {
                                } else if (name.equalsIgnoreCase("has_terminal")) {
                                } else if (name.equalsIgnoreCase("fast")) {
                                } else if (name.equalsIgnoreCase("receipt")) {
                                } else if (name.equalsIgnoreCase("have_luggage")) {
                                } else if (name.equalsIgnoreCase("have_choice_car")) {
                                }
                            }
                        }
                        // A tariff is added for every line that parses, even one with no
                        // recognised keys, so blank or foreign lines produce default tariffs.
                        tariffs.add(tariff);

                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                // Any read error is rethrown so that the outer catch returns false, and finally
                // still closes the reader first.
                throw new Exception();
            } finally {
                reader.close();
            }
        } catch (Exception ignored){
            // Connection, read and close failures all end here alike, and the caller cannot tell
            // them apart.
            return false;
        }
        // Also reached when the body is empty and nothing was added.
        return true;
    }

}
