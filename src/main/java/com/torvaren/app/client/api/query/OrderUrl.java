/*
 * Builds the query string for an order request, either a price check or a real order, from the
 * user's credentials, the current Session, an optional corporate Contact and the city tariff.
 * After the fixed pairs it adds, in order, timing, order mode, the first point, the brand, the
 * remaining route points, corporate or comment details, payment flags, note, phone, promo code,
 * source, tariff-gated options and a push token read from shared preferences. The tariff found by
 * the session's tariff index decides both which route points are sent and which options may
 * appear, so the application must already have a city to look it up in.
 */
package com.torvaren.app.client.api.query;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.Contact;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.data.other.Session.OrderMode;
import com.torvaren.app.client.data.other.Session.PaymentType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class OrderUrl {
    /**
     * Chooses the a parameter: Price sends a=cost and Order sends a=send.
     */
    public enum OrderKind {
        Price,
        Order
    }

    /**
     * login serves both as a credential and as the value a session phone is compared with; contact
     * is read only for corporate card payment.
     */
    public String buildUrl(String login, String password, OrderKind kind, Session session, Contact contact, boolean isCorp) {
        StringBuilder request = new StringBuilder();
        request.append("t=order");
        // A null kind leaves out the a pair, since neither branch matches.
        if (kind == OrderKind.Price) {
            request.append("&a=cost");
        } else if (kind == OrderKind.Order) {
            request.append("&a=send");
        }
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&enc=");
        request.append("utf8");
        request.append("&version=");
        request.append("4.1.6");

        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }

        ScheduleState when = session.getWhen();
        // An immediate order sends no=1 and no time; a scheduled one sends no=0 plus its date and
        // time.
        if (when.isNow()) {
            request.append("&no=1");
        } else {
            request.append("&no=0");

            Calendar c = Calendar.getInstance();
            c.setTime(when.getDate());
            // Calendar months run from 0, hence the +1; the formats pad to fixed widths, so hour 9
            // and minute 5 give '09:05'.
            String dateString = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DATE));
            String timeString = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            try {
                request.append("&dt=");
                // URLEncoder turns the space between date and time into '+' and each ':' into %3A,
                // so '09:05' goes out as '09%3A05'.
                request.append(URLEncoder.encode(dateString + " " + timeString, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Route sends ho=0 and ByTime ho=1; any other mode sends no ho pair, and only Route lets
        // further points be listed below.
        if (session.getOrderMode() == OrderMode.Route) {
            request.append("&ho=0");
        } else if (session.getOrderMode() == OrderMode.ByTime) {
            request.append("&ho=1");
        }

        // The point count decides both whether a first point is sent and how many further points
        // are listed.
        int addressesCount = session.getPointsCount();
        if (addressesCount > 0) {
            AddressItem info = session.getPoint(0);
            // A null first point is skipped, leaving no first-point pair.
            if (info != null) {
                int type = info.getKind();
                // Kind 1001 points go out as p1 with their object id; every other kind goes out as
                // ob1, and kind 1 also adds house and entrance when present.
                if (type == 1001) {
                    request.append("&p1=");
                    request.append(Uri.encode(info.getObjectId()));
                } else {
                    request.append("&ob1=");
                    request.append(Uri.encode(info.getObjectId()));
                    if (type == 1) {
                        try {
                            String house = info.getHouse();
                            if (!TextUtils.isEmpty(house)) {
                                request.append("&h1=");
                                request.append(URLEncoder.encode(house, "utf-8"));
                            }
                        } catch (UnsupportedEncodingException ignored) {
                        }
                        try {
                            String entrance = info.getEntrance();
                            if (!TextUtils.isEmpty(entrance)) {
                                request.append("&e1=");
                                request.append(URLEncoder.encode(entrance, "utf-8"));
                            }
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }
                }
            }
        }

        request.append("&brand=");
        // The tariff id is sent as the brand value; the tariff index, not the id, is what looks up
        // the tariff below.
        request.append(session.getTariffId());

        // The tariff comes from the application's current city by index and may be null, in which
        // case every tariff-gated option is skipped.
        Order tariff = RutaxiOnlineApplication.getInstance().getCity().getTariff(session.getTariffIndex());
        // A taxometer tariff sends pn=0 and no further points, whatever the route holds.
        if (null != tariff && tariff.isTaxometer()) {
            request.append("&pn=0");
        } else {
            // Further points are sent only in Route mode with at least two points; pn counts the
            // points after the first, so three points give pn=2.
            if (addressesCount > 1) {
                if (session.getOrderMode() == OrderMode.Route) {
                    request.append("&pn=");
                    request.append(String.valueOf(addressesCount - 1));
                    // Index 0 was sent above with suffix 1, so loop index n uses suffix n+1: for
                    // three points the loop writes suffixes 2 and 3.
                    for (int number = 1; number < addressesCount; number++) {
                        AddressItem info = session.getPoint(number);
                        // A null point is skipped yet still counted in pn.
                        if (info != null) {
                            int type = info.getKind();
                            if (type == 1001) {
                                request.append("&p");
                                request.append(String.valueOf(number + 1));
                                request.append("=");
                                request.append(Uri.encode(info.getObjectId()));
                            } else {
                                request.append("&ob");
                                request.append(String.valueOf(number + 1));
                                request.append("=");
                                request.append(Uri.encode(info.getObjectId()));
                                // Later kind 1 points carry only a house pair, with no entrance,
                                // unlike the first point.
                                if (type == 1) {
                                    try {
                                        String house = info.getHouse();
                                        if (!TextUtils.isEmpty(house)) {
                                            request.append("&h");
                                            request.append(String.valueOf(number + 1));
                                            request.append("=");
                                            request.append(URLEncoder.encode(house, "utf-8"));
                                        }
                                    } catch (UnsupportedEncodingException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Corporate details are sent only for CorpCard payment with a non-null contact; otherwise
        // the session comment is sent under the same corpn key.
        if (session.getPaymentType() == PaymentType.CorpCard && contact != null) {
            String corpContactName = contact.getLogin();
            // An empty contact login drops every corporate pair, including the phone, email and
            // findoptimal pairs nested under it.
            if (!TextUtils.isEmpty(corpContactName)) {
                try {
                    request.append("&corpn=");
                    request.append(URLEncoder.encode(corpContactName, "utf-8"));

                    // The value held as the phone comes from the contact's getPassword and the
                    // email from getName; each is sent only when non-empty.
                    String corpContactPhone = contact.getPassword();
                    if (!TextUtils.isEmpty(corpContactPhone)) {
                        try {
                            request.append("&corpp=");
                            request.append(URLEncoder.encode(corpContactPhone, "utf-8"));
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }

                    String corpContactEmail = contact.getName();
                    if (!TextUtils.isEmpty(corpContactEmail)) {
                        try {
                            request.append("&corpw=");
                            request.append(URLEncoder.encode(corpContactEmail, "utf-8"));
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }

                    int findOptimalInMin = session.getCorpOptimal();
                    // findoptimal is sent only when positive; zero or a negative value adds no
                    // pair.
                    if(findOptimalInMin > 0) {
                        request.append("&findoptimal=");
                        request.append(findOptimalInMin);
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            String orderName = session.getComment();
            if (!TextUtils.isEmpty(orderName)) {
                try {
                    request.append("&corpn=");
                    request.append(URLEncoder.encode(orderName, "utf-8"));
                } catch (Exception ignored) {
                }
            }
        }

        // Credit card payment prefers autopay: a tariff with autopay sends use_auto_payment_card,
        // else a tariff with card sends use_payment_card, else neither is sent.
        if (session.getPaymentType() == PaymentType.CreditCard && tariff != null) {
            if (tariff.hasAutopay()) {
                request.append("&use_auto_payment_card=1");
            } else if (tariff.hasCard()) {
                request.append("&use_payment_card=1");
            }
        }

        // Terminal payment adds its flag whatever the tariff is.
        if (session.getPaymentType() == PaymentType.Terminal) {
            request.append("&has_terminal=1");
        }

        String note = session.getNote();
        if (!TextUtils.isEmpty(note)) {
            try {
                request.append("&com1=");
                request.append(URLEncoder.encode(note, "utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        
        String phone = session.getPhone();
        // The phone is sent only when non-empty and different from the login, so a phone equal to
        // the login adds no ph pair.
        if (!TextUtils.isEmpty(phone) && !phone.equals(login)) {
            try {
                request.append("&ph=");
                request.append(URLEncoder.encode(phone, "utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        String promoCode = session.getPromoCode();
        if (!TextUtils.isEmpty(promoCode)) {
            try {
                request.append("&promo_code=");
                request.append(URLEncoder.encode(promoCode, "utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        // The source string, when present, is URL-encoded like the other free texts.
        String address = session.getSource();
        if(!TextUtils.isEmpty(address)){
            try{
                request.append("&src=");
                request.append(URLEncoder.encode(address, "utf-8"));
            } catch(UnsupportedEncodingException ignored) {
            }
        }

        // Each option needs both the tariff to allow it and the session to request it; a null
        // tariff skips the whole block.
        if (tariff != null) {
            if (tariff.hasAnimal() && session.isNeedAnimal()) {
                request.append("&animal=");
                request.append("1");
            }
            if (tariff.hasChild() && session.isNeedChild()) {
                request.append("&child_seat=");
                request.append("1");
                // The child seat comment is sent only together with child_seat=1 and only when
                // non-empty.
                String comment = session.getChildSeatComment();
                try {
                    if (!TextUtils.isEmpty(comment)) {
                        request.append("&childSeatComment=");
                        request.append(URLEncoder.encode(comment, "utf-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tariff.hasNoSmoke() && session.isNoSmoke()) {
                request.append("&no_smoke=");
                request.append("1");
            }
            if (tariff.hasForeigner() && session.isForeigner()) {
                request.append("&foreigner=");
                request.append("1");
            }
            if (tariff.hasUseTable() && session.isUseTable()) {
                request.append("&use_table=");
                request.append("1");
            }
            if (tariff.hasLuggage()) {
                // Luggage choices 0, 1, 2 and 3 map to the values 1, 2, 5 and 6; any other choice
                // sends no luggage pair.
                int number = session.getLuggage();
                if (number == 0) {
                    request.append("&have_luggage=");
                    request.append("1");
                } else if (number == 1) {
                    request.append("&have_luggage=");
                    request.append("2");
                } else if (number == 2) {
                    request.append("&have_luggage=");
                    request.append("5");
                } else if (number == 3) {
                    request.append("&have_luggage=");
                    request.append("6");
                }
            }

            // need_surrender depends on the tariff allowing it and the session flag; the sum goes
            // out when positive, otherwise 1, so a sum of 0 is sent as 1 and 500 as 500.
            if(tariff.hasNeedChange()){
                boolean withSurrender = session.isNeedSurrender();
                int minutes = session.getChangeSum();
                if(withSurrender) {
                    request.append("&need_surrender=");
                    request.append(minutes > 0 ? minutes : 1);
                }
            }

            if (tariff.hasYellowNumberCar() && session.isYellowNumberCar()) {
                request.append("&yellow_number_car=");
                request.append("1");
            }
        }

        // The push token is read from the default shared preferences under gcm_token and appended
        // as stored, without encoding; a missing or empty token adds nothing.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RutaxiOnlineApplication.getInstance());
        String gcmtoken = preferences.getString("gcm_token", null);
        if (!TextUtils.isEmpty(gcmtoken)) {
            request.append("&guid=");
            request.append(gcmtoken);
        }

        return request.toString();
    }
}
