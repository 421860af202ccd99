package com.torvaren.app.client.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.Route;

/**
 * The main order screen, where DetectCityActivity leads once the city list is loaded. So far it
 * takes the city that it is given (a deep link's) and asks its promo codes; its route, price and drawer come with the main
 * screen's work.
 */
public class OrderMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);
		String externalCity = getIntent().getStringExtra("external_city");
		if (!TextUtils.isEmpty(externalCity)) {
			RutaxiOnlineApplication.getInstance().selectCity(externalCity);
		}
		// The city's promo codes, which the preferences check a typed code against.
		Route route = RutaxiOnlineApplication.getInstance().getRoute();
		if (route != null) {
			getServiceHelper().requestCancel(route.getVia(), null);
		}
	}
}
