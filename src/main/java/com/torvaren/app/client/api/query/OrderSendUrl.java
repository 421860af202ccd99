/*
 * Builds the query string for the t=8 request that sends an order from a saved favorite, carrying
 * both its item id and object id alongside the encoded credentials and language. After the fixed
 * pairs, the Favorite supplies house and entrance for address type 1, then name, title and
 * comment, each UTF-8 URL-encoded and sent only when non-empty.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Favorite;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OrderSendUrl {
    public String buildUrl(String login, String password, Favorite favorite)  {
        StringBuilder request = new StringBuilder();
        request.append("t=8");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&i=");
        // Item and object ids are appended without encoding; this i pair is what OrderCostUrl
        // leaves out.
        request.append(favorite.getItemId());
        request.append("&o=");
        request.append(favorite.getObjectId());
        request.append("&enc=");
        request.append("utf8");
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }
        // Any address type other than 1 skips house and entrance entirely.
        if (favorite.getAddressType() == 1) {
            if(!TextUtils.isEmpty(favorite.getHouse())){
                try {
                    request.append("&h=");
                    request.append(URLEncoder.encode(favorite.getHouse(), "utf-8"));
                } catch (Exception ignored) {}
            }
            if(!TextUtils.isEmpty(favorite.getEntrance())){
                try {
                    request.append("&e=");
                    request.append(URLEncoder.encode(favorite.getEntrance(), "utf-8"));
                } catch (Exception ignored) {}
            }
        }
        // An empty name, title or comment adds no key at all rather than an empty value.
        if (!TextUtils.isEmpty(favorite.getName())) {
            try {
                request.append("&n=");
                request.append(URLEncoder.encode(favorite.getName(), "utf-8"));
            } catch (UnsupportedEncodingException ignored) {}
        }
        if (!TextUtils.isEmpty(favorite.getTitle())) {
            try {
                request.append("&title=");
                request.append(URLEncoder.encode(favorite.getTitle(), "utf-8"));
            } catch (UnsupportedEncodingException ignored) {}
        }
        if (!TextUtils.isEmpty(favorite.getComment())) {
            try {
                request.append("&cm=");
                request.append(URLEncoder.encode(favorite.getComment(), "utf-8"));
            } catch (UnsupportedEncodingException ignored) {}
        }
        return request.toString();
    }
}
