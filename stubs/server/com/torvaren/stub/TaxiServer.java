/*
 * Stand-in for the taxi service's servers, which can't be had here. One HTTP server plays both the
 * central host (accounts, the city list, brands) and every city's host (the city list names this
 * server's own address as each city's url). It keeps its own state: accounts and passwords, the
 * cities, brands, addresses, airports and corporate accounts read from taxi-data.txt, and the
 * favourites, history, active orders and cards that the requests change. An order placed moves on
 * through its states as time passes (a car is found, comes, waits, drives, is done); the actions on
 * it change it too. Every reply is computed from that state in the line formats that the app's
 * parsers read.
 *
 * Run: mvn -q -B test-compile exec:java -Dexec.mainClass=com.torvaren.stub.TaxiServer
 *      -Dexec.classpathScope=test -Dexec.args=8080
 */
package com.torvaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the data file line by line as a kind followed by key=value fields split on '|', skipping
 * blank lines and lines that start with '#', and sorts account, card and order records into
 * per-phone accounts while the rest stay in one list that lookups filter by kind and town. The
 * constructor then starts the HTTP server on the loopback address, and every path goes to handle,
 * which URL-decodes the query into a map and calls answer while holding the server's lock, so
 * state changes happen one request at a time. answer picks the reply by the t parameter: city,
 * brand, place, password, promo and corporate requests need no login, while the rest first need an
 * account whose stored password matches the l and p parameters. Order status has no timer; it is
 * recomputed from the stored placement time only when the orders are listed, and cancel, tips,
 * gps, rating and card payment edit the same stored order items.
 */
public class TaxiServer {

    /** One record of the data file or of the server's state: named fields. */
    static class Item extends LinkedHashMap<String, String> {
        String kind;

        String get(String key, String otherwise) {
            String value = get(key);
            return value == null ? otherwise : value;
        }
    }

    static class Account {
        String phone;
        String password;
        final List<Item> favorites = new ArrayList<>();
        final List<Item> history = new ArrayList<>();
        final List<Item> orders = new ArrayList<>();
        final List<String> cards = new ArrayList<>();
    }

    private final HttpServer server;
    private final List<Item> data = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The last password sent to each phone by SMS or call, for a run to read. */
    public final Map<String, String> sentPasswords = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** How long a placed order stays in each state before it moves to the next. */
    private static final long STATE_MILLIS = 30000;
    /** The text of each order state, by its number. */
    private static final String[] STATES = {"", "Pre-order", "Looking for a car", "The car is on its way",
            "The car is waiting", "On the way", "Done", "Cancelled"};
    /** The status of a cancelled order: none of the app's screens offers an action on it. */
    private static final String CANCELLED = "7";

    public TaxiServer(int port) throws IOException {
        this(port, TaxiServer.class.getResourceAsStream("taxi-data.txt"));
    }

    public TaxiServer(int port, InputStream dataFile) throws IOException {
        for (String line : new String(dataFile.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split("\\|");
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            Item item = new Item();
            item.kind = parts[0];
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                item.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            if (item.kind.equals("account"))
                account(item.get("phone")).password = item.get("password");
            else if (item.kind.equals("card"))
                account(item.get("account")).cards.add(item.get("mask") + "|" + item.get("type"));
            else if (item.kind.equals("order"))
                account(item.get("account")).orders.add(item);
            else
                data.add(item);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port of this server, the form the app's city list carries. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Account account(String phone) {
        return accounts.computeIfAbsent(phone, p -> {
            Account account = new Account();
            account.phone = p;
            return account;
        });
    }

    private List<Item> items(String kind, String town) {
        List<Item> result = new ArrayList<>();
        for (Item item : data)
            if (item.kind.equals(kind) && (town == null || town.equals(item.get("town"))))
                result.add(item);
        return result;
    }

    private static String base64(String text) {
        return Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty())
                    q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        String reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath(), q);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The orders that the account placed, with what the app sent for each. */
    public synchronized List<? extends Map<String, String>> ordersOf(String phone) {
        return account(phone).orders;
    }

    /** The reply to one request; public so that a run can see what a request gets. */
    public String answer(String path, Map<String, String> q) {
        if (path.equals("/card"))
            return addCardPage(q);
        String t = q.getOrDefault("t", "");
        String town = q.get("city");
        switch (t) {
            case "cities":
                return cityLines(false);
            case "brands":
                if (q.containsKey("info") || q.containsKey("intro"))
                    return brandTexts(town, q.containsKey("info") ? "info" : "intro");
                return "all".equals(q.get("a")) ? cityLines(true) : brandLines(town);
            case "13":
                return sendPassword(q.get("l"), q.containsKey("callme"));
            case "test":
                return checked(q) == null ? "0 Wrong phone or password" : "1 Welcome";
            case "61":
                return places(town, q.get("type").equals("airports") ? "airport" : "station", null);
            case "6":
                return places(town, "address", q.get("w"));
            case "geocode":
                return geocode(town, q.get("lat"), q.get("lon"));
            case "corp":
                return corpBalance(q.get("cl"), q.get("cp"));
            case "17":
                return "result=1|codes=[" + String.join("|", promoCodes(town)) + "]";
        }
        Account account = checked(q);
        if (account == null)
            return t.equals("myobjs") || t.equals("history") || t.equals("42") || t.equals("order")
                    ? "result=0|error=Wrong phone or password" : "0 Wrong phone or password";
        switch (t) {
            case "myobjs":
                return favorites(account);
            case "7":
            case "8":
                return saveFavorite(account, q, t.equals("8") ? q.get("i") : null);
            case "9":
                return account.favorites.removeIf(f -> f.get("id").equals(q.get("i"))) ? "1 Deleted" : "0 No such address";
            case "history":
                return history(account);
            case "del":
                return account.history.removeIf(h -> h.get("id").equals(q.get("id"))) ? "1 Deleted" : "0 No such order";
            case "order":
                return "cost".equals(q.get("a")) ? price(town, q) : order(account, town, q);
            case "42":
                return ordersState(account);
            case "5":
                return cancel(account, q.get("z"));
            case "card":
                return card(account, q);
            case "tips":
            case "gps":
            case "rating":
                return act(account, t, q);
        }
        return "0 Unknown request";
    }

    private Account checked(Map<String, String> q) {
        Account account = accounts.get(q.get("l"));
        return account != null && account.password != null && account.password.equals(q.get("p")) ? account : null;
    }

    private String sendPassword(String phone, boolean byCall) {
        if (phone == null || !phone.matches("\\d{10,12}"))
            return "0 Wrong phone number";
        Account account = account(phone);
        if (account.password == null)
            account.password = String.valueOf(1000 + Math.abs(phone.hashCode() % 9000));
        sentPasswords.put(phone, account.password);
        System.out.println((byCall ? "call to " : "sms to ") + phone + ": " + account.password);
        return byCall ? "1 Expect a call that tells the password" : "1 The password is sent by SMS";
    }

    private String cityLines(boolean withBrands) {
        StringBuilder out = new StringBuilder();
        for (Item city : items("city", null)) {
            String head = (withBrands ? "[town_id=" : "[id=") + city.get("id") + "][title=" + city.get("title")
                    + "][url=" + getHost() + "][telpref=" + city.get("telpref", "") + "][tellen=" + city.get("tellen", "7")
                    + "][money=" + city.get("money", "") + "]";
            if (!withBrands) {
                out.append(head).append('\n');
                continue;
            }
            for (Item brand : items("brand", city.get("id")))
                out.append(head).append("[lat=").append(city.get("lat")).append("][lon=").append(city.get("lon"))
                        .append("][zoom=").append(city.get("zoom", "12")).append("]").append(brandFields(brand)).append('\n');
        }
        return out.toString();
    }

    private static String brandFields(Item brand) {
        StringBuilder options = new StringBuilder();
        // The options that the tariff allows, as the data file gives them.
        for (String option : new String[] {"corp", "hour", "child_seat", "animal", "no_smoke", "have_luggage", "use_table",
                "foreigner", "has_terminal", "need_surrender", "yellow_number_car", "auto_card_payment", "oper"})
            if (brand.containsKey(option))
                options.append('[').append(option).append('=').append(brand.get(option)).append(']');
        return "[id=" + brand.get("id") + "][main=" + brand.get("main", "0") + "][name=" + brand.get("name")
                + "][has_card_payment=" + brand.get("cards", "0") + "]" + options;
    }

    private String brandLines(String town) {
        StringBuilder out = new StringBuilder();
        for (Item brand : items("brand", town))
            out.append(brandFields(brand)).append('\n');
        return out.toString();
    }

    private String brandTexts(String town, String field) {
        StringBuilder out = new StringBuilder();
        for (Item brand : items("brand", town))
            out.append("[id=").append(brand.get("id")).append("][name=").append(brand.get("name")).append("][")
                    .append(field).append('=').append(base64(brand.get(field, brand.get("name")))).append("]\n");
        return out.toString();
    }

    private String places(String town, String kind, String word) {
        StringBuilder out = new StringBuilder("{1}\n");
        for (Item place : items(kind, town))
            if (word == null || place.get("name").toLowerCase().contains(word.toLowerCase()))
                out.append('[').append(place.get("id", place.get("name"))).append('|').append(place.get("kind", "2")).append('|')
                        .append(place.get("name")).append("]\n");
        return out.toString();
    }

    /** The address of the city nearest to the point, as "1 id&|&house&|&street". */
    private String geocode(String town, String lat, String lon) {
        Item nearest = null;
        double best = Double.MAX_VALUE;
        for (Item place : items("address", town)) {
            double d = Math.pow(Double.parseDouble(place.get("lat")) - Double.parseDouble(lat), 2)
                    + Math.pow(Double.parseDouble(place.get("lon")) - Double.parseDouble(lon), 2);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest == null ? "0 No address here" : "1 " + nearest.get("id") + "&|&" + nearest.get("house", "1") + "&|&" + nearest.get("name");
    }

    private String corpBalance(String login, String password) {
        StringBuilder out = new StringBuilder();
        for (Item corp : items("corp", null))
            if (corp.get("login").equals(login) && corp.get("password").equals(password))
                out.append(out.length() == 0 ? "1 " : "&").append(corp.get("account")).append('|').append(corp.get("balance"));
        return out.length() == 0 ? "0 Wrong corporate login or password" : out.toString();
    }

    private List<String> promoCodes(String town) {
        List<String> codes = new ArrayList<>();
        for (Item promo : items("promo", town))
            codes.add(promo.get("code"));
        return codes;
    }

    private String favorites(Account account) {
        StringBuilder out = new StringBuilder("result=1\n");
        for (Item f : account.favorites)
            out.append("id=").append(f.get("id")).append("|title=").append(f.get("title")).append("|o=").append(f.get("o"))
                    .append("|type=").append(f.get("type")).append("|n=").append(f.get("n")).append("|h=").append(f.get("h"))
                    .append("|e=").append(f.get("e")).append("|cm=").append(f.get("cm")).append('\n');
        return out.toString();
    }

    private String saveFavorite(Account account, Map<String, String> q, String id) {
        Item favorite = new Item();
        if (id != null) {
            favorite = null;
            for (Item f : account.favorites)
                if (f.get("id").equals(id))
                    favorite = f;
            if (favorite == null)
                return "0 No such address";
        } else {
            favorite.put("id", String.valueOf(ids.incrementAndGet()));
            account.favorites.add(favorite);
        }
        favorite.put("o", q.getOrDefault("o", ""));
        favorite.put("n", q.getOrDefault("n", ""));
        favorite.put("h", q.getOrDefault("h", ""));
        favorite.put("e", q.getOrDefault("e", ""));
        favorite.put("cm", q.getOrDefault("cm", ""));
        favorite.put("title", q.getOrDefault("title", q.getOrDefault("n", "")));
        // A street address has a house; any other object is a place.
        favorite.put("type", favorite.get("h").isEmpty() ? "100" : "0");
        return "1 Saved";
    }

    private String history(Account account) {
        StringBuilder out = new StringBuilder("result=1\n");
        for (Item h : account.history) {
            out.append("order|id=").append(h.get("id")).append("|from=").append(h.get("from")).append("|to=[")
                    .append(h.get("to")).append("]|order_date=").append(h.get("date")).append("|status=").append(h.get("status"))
                    .append("|done_date=").append(h.get("date")).append("|comment=|brand=").append(h.get("brand")).append('\n');
            // Each point by its object id and house: a street (3) where a house is given, else a place (4).
            for (String stop : h.get("stops", "").split(";"))
                if (!stop.isEmpty()) {
                    String[] idHouse = stop.split(",", 2);
                    out.append("route|id=").append(h.get("id")).append("|n=").append(name(idHouse[0])).append("|type=")
                            .append(idHouse[1].isEmpty() ? 4 : 3).append("|o=").append(idHouse[0]).append("|h=").append(idHouse[1])
                            .append("|e=\n");
                }
        }
        return out.toString();
    }

    private Item brand(String town, String id) {
        for (Item brand : items("brand", town))
            if (brand.get("id").equals(id))
                return brand;
        return null;
    }

    /** The route's points from the order request as "id,house": the objects ob1..obN or the favourites' addresses p1..pN. */
    private static List<String> stops(Map<String, String> q) {
        List<String> stops = new ArrayList<>();
        for (int n = 1; n < 10; n++) {
            String id = q.containsKey("ob" + n) ? q.get("ob" + n) : q.get("p" + n);
            if (id != null && !id.isEmpty())
                stops.add(id + "," + q.getOrDefault("h" + n, ""));
        }
        return stops;
    }

    /** The name of an address or an airport. */
    private String name(String id) {
        String name = id;
        for (Item place : data)
            if (id.equals(place.get("id")) && place.containsKey("name"))
                name = place.get("name");
        return name;
    }

    /** The route's points from the order request, by name, with the house where one is given. */
    private List<String> points(Map<String, String> q) {
        List<String> points = new ArrayList<>();
        for (String stop : stops(q)) {
            String[] idHouse = stop.split(",", 2);
            points.add(name(idHouse[0]) + (idHouse[1].isEmpty() ? "" : ", " + idHouse[1]));
        }
        return points;
    }

    private int cost(String town, Map<String, String> q) {
        Item brand = brand(town, q.get("brand"));
        if (brand == null)
            return -1;
        return Integer.parseInt(brand.get("price", "100")) + Integer.parseInt(brand.get("step", "50")) * Math.max(0, points(q).size() - 1);
    }

    private String price(String town, Map<String, String> q) {
        int cost = cost(town, q);
        if (cost < 0)
            return "result=0|error=No such tariff";
        int count = points(q).size();
        if (count == 0)
            return "result=0|error=Where from?";
        StringBuilder route = new StringBuilder();
        for (int i = 1; i <= count; i++)
            route.append(i == 1 ? "" : "&").append(i);
        // The points are driven in their order; a note only where the order is paid by card.
        String note = "1".equals(q.get("use_payment_card")) ? base64("Paid by card after the ride") : "";
        return "result=1|id=" + cost + "|text=" + note + "|route=" + route;
    }

    private String order(Account account, String town, Map<String, String> q) {
        int cost = cost(town, q);
        List<String> points = points(q);
        if (cost < 0 || points.isEmpty())
            return "0 The order needs a tariff and a start address";
        Item order = new Item();
        order.put("id", String.valueOf(ids.incrementAndGet()));
        order.put("town", town);
        order.put("brand", q.get("brand"));
        order.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        order.put("from", points.get(0));
        order.put("to", String.join("|", points.subList(1, points.size())));
        order.put("points", String.join(";", points));
        order.put("stops", String.join(";", stops(q)));
        order.put("price", String.valueOf(cost));
        order.put("status", "2");
        order.put("placed", String.valueOf(System.currentTimeMillis()));
        // The client waits at the first point; the car sets out from the city's centre.
        for (Item place : data)
            if (place.get("id", "").equals(q.get("ob1")) && place.containsKey("lat")) {
                order.put("lat2", place.get("lat"));
                order.put("lon2", place.get("lon"));
            }
        for (Item city : items("city", null))
            if (city.get("id").equals(town)) {
                order.put("car_lat", city.get("lat"));
                order.put("car_lon", city.get("lon"));
            }
        // The order's options and payment, as the app sent them.
        for (String option : new String[] {"animal", "child_seat", "childSeatComment", "no_smoke", "foreigner", "use_table",
                "have_luggage", "need_surrender", "yellow_number_car", "use_payment_card", "use_auto_payment_card", "has_terminal",
                "corpn", "corpp", "corpw", "findoptimal", "promo_code", "guid"})
            if (q.containsKey(option))
                order.put(option, q.get(option));
        System.out.println("order " + order);
        account.orders.add(order);
        return "1 " + order.get("id");
    }

    /** Moves a placed order on by the time gone since it was placed: a car, its driver, the end. */
    private static void advance(Item order) {
        if (!order.containsKey("placed") || order.get("status").equals(CANCELLED))
            return;
        int status = (int) Math.min(6, 2 + (System.currentTimeMillis() - Long.parseLong(order.get("placed"))) / STATE_MILLIS);
        if (status >= 3 && !order.containsKey("driver")) {
            order.put("driver", "79160000001");
            order.put("lat1", order.get("car_lat", ""));
            order.put("lon1", order.get("car_lon", ""));
        }
        if (status == 6 && !order.get("status").equals("6")) {
            order.put("pay", "1".equals(order.get("use_payment_card")) ? "0" : "");
            order.put("tips", "1");
        }
        order.put("status", String.valueOf(status));
    }

    private String ordersState(Account account) {
        StringBuilder out = new StringBuilder("result=1\n");
        for (Item o : account.orders) {
            advance(o);
            out.append("id=").append(o.get("id")).append("|from=").append(o.get("from")).append("|to=")
                    .append(o.get("to").replace('|', ',')).append("|price=").append(o.get("price")).append("|status=")
                    .append(o.get("status")).append("|state=").append(STATES[Integer.parseInt(o.get("status"))]);
            for (String field : new String[] {"lat1", "lon1", "lat2", "lon2", "pay", "tips"})
                out.append('|').append(field).append('=').append(o.get(field, ""));
            out.append("|phone=").append(o.get("driver", "")).append('\n');
        }
        return out.toString();
    }

    /** A tip, the client's location or a rating for an order: the order keeps it. */
    private String act(Account account, String t, Map<String, String> q) {
        Item order = findOrder(account, q.get("order_id"));
        if (order == null)
            return "0 No such order";
        if (t.equals("tips")) {
            order.put("tips_sum", q.get("tips"));
            order.put("tips", "3");
        } else if (t.equals("gps")) {
            order.put("lat2", q.get("lat"));
            order.put("lon2", q.get("lon"));
        } else {
            order.put("rating", q.get("rating"));
            order.put("comment", q.getOrDefault("cm", ""));
        }
        System.out.println(t + " " + order);
        return "1 Thank you";
    }

    private Item findOrder(Account account, String id) {
        for (Item o : account.orders)
            if (o.get("id").equals(id))
                return o;
        for (Item h : account.history)
            if (h.get("id").equals(id))
                return h;
        return null;
    }

    /** A cancelled order stays among the client's orders as cancelled, with no car, and goes to the history. */
    private String cancel(Account account, String id) {
        Item order = findOrder(account, id);
        if (order == null || !account.orders.contains(order) || order.get("status").equals(CANCELLED))
            return "0 No such order";
        order.put("status", CANCELLED);
        order.remove("driver");
        account.history.add(0, order);
        System.out.println("cancelled " + order);
        return "1 The order is cancelled";
    }

    private String card(Account account, Map<String, String> q) {
        switch (q.getOrDefault("action", "")) {
            case "list":
                return account.cards.isEmpty() ? "1" : "1 " + String.join("&&", account.cards);
            case "add":
                return "1 http://" + getHost() + "/card?l=" + account.phone;
            case "remove":
                return account.cards.removeIf(c -> c.startsWith(q.get("card_mask") + "|")) ? "1 Removed" : "0 No such card";
            case "pay":
                Item order = findOrder(account, q.get("order_id"));
                if (order == null)
                    return "0 No such order";
                for (String c : account.cards)
                    if (c.startsWith(q.get("card_mask") + "|")) {
                        order.put("pay", "1");
                        System.out.println("paid " + order);
                        return "1 Paid";
                    }
                return "0 No such card";
        }
        return "0 Unknown request";
    }

    /** The page where a card is entered: opening it with a number binds that card. */
    private String addCardPage(Map<String, String> q) {
        Account account = accounts.get(q.get("l"));
        String number = q.get("number");
        if (account == null || number == null || !number.matches("\\d{16}"))
            return "<html><body><form action=\"/card\"><input type=\"hidden\" name=\"l\" value=\"" + q.get("l")
                    + "\"/>Card number <input name=\"number\"/><input type=\"submit\" value=\"Bind\"/></form></body></html>";
        String type = number.startsWith("4") ? "visa" : number.startsWith("5") ? "master_card" : number.startsWith("2") ? "mir" : "maestro";
        account.cards.add(number.substring(0, 4) + "********" + number.substring(12) + "|" + type);
        return "<html><body>The card is added</body></html>";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Path.of(args[1]) : null;
        TaxiServer server = data == null ? new TaxiServer(port) : new TaxiServer(port, Files.newInputStream(data));
        System.out.println("taxi server on " + server.getHost());
    }
}
