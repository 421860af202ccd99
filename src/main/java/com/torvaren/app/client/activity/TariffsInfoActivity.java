/*
 * Shows the tariff info documents held by the application as stacked header and body text views,
 * added in code to the panel_main layout. It reads the same list that SetTariffActivity checks
 * before opening this screen, so a null or empty list leaves the panel empty. The up button only
 * closes the screen.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Document;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class TariffsInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_tariffs_info);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_tariffs_info);
        }

        ArrayList<Document> tariffInfos = RutaxiOnlineApplication.getInstance().getTariffsInfo();
        if (tariffInfos != null && tariffInfos.size() > 0) {

            // Cast to LinearLayout when views are added, so panel_main must be a LinearLayout in
            // the layout file.
            View panel = findViewById(R.id.panel_main);

            for (int i = 0; i < tariffInfos.size(); ++i) {
                Document tariffInfo = tariffInfos.get(i);
                // Null entries are skipped, but they still count toward the index that picks the
                // body background.
                if (tariffInfo != null) {
                    final float density = getResources()
                            .getDisplayMetrics().density;

                    String header = tariffInfo.getName();
                    String text = tariffInfo.getContent();

                    TextView txtHeader = new TextView(this);
                    txtHeader.setText(header);
                    txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    LinearLayout.LayoutParams layoutParamsInner =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                    txtHeader.setLayoutParams(layoutParamsInner);

                    // Converts dp to pixels with rounding: at density 2.0, 4 × 2 + 0.5 = 8.5 gives
                    // 8 px vertical, and 6 × 2 + 0.5 = 12.5 gives 12 px horizontal.
                    int vPadding = (int) (4.0f * density + 0.5f);
                    int hPadding = (int) (6.0f * density + 0.5f);
                    String color = "";

                    if (i % 2 == 0)
                        color = "#d2d2d2";
                    else
                        color = "#d2d2d2";

                    txtHeader.setBackgroundColor(Color.parseColor(color));
                    txtHeader.setGravity(Gravity.CENTER_HORIZONTAL);

                    txtHeader.setPadding(hPadding, vPadding, hPadding, vPadding);

                    ((LinearLayout) panel).addView(txtHeader);


                    TextView txtInfo = new TextView(this);
                    txtInfo.setText(text);
                    txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                    txtInfo.setLayoutParams(layoutParams);

                    // The body gets 12 dp of vertical padding; at density 3.0, 12 × 3 + 0.5 = 36.5
                    // gives 36 px.
                    vPadding = (int) (12.0f * density + 0.5f);
                    hPadding = (int) (6.0f * density + 0.5f);

                    // The body background alternates by index parity, so neighbouring entries
                    // differ.
                    if (i % 2 == 0)
                        color = "#f2f2f2";
                    else
                        color = "#e5e5e5";

                    txtInfo.setBackgroundColor(Color.parseColor(color));
                    txtInfo.setPadding(hPadding, vPadding, hPadding, vPadding);

                    ((LinearLayout) panel).addView(txtInfo);
                }
            }
        }

        // The open event is logged only on first creation, not after a rotation.
        if (savedInstanceState == null) {
            FlurryAgent.logEvent("Open_TariffsInfoActivity");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
