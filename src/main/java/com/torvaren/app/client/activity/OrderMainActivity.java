package com.torvaren.app.client.activity;

import com.torvaren.app.client.base.BaseActivity;

/**
 * The main order screen, where DetectCityActivity leads once the city is known. Its route, price
 * and drawer come with the main screen's work; until then it is the place the start flow ends.
 */
public class OrderMainActivity extends BaseActivity {
}
