/*
 * Lists the current city's tariffs with one marked as selected, lets the user open a description
 * of one tariff or the general tariff info screen, and writes the choice to the session when the
 * user leaves through back or the up button. Descriptions and info are fetched through the service
 * helper. Each request id is kept in a field and saved in instance state; onIntentResult, or
 * onCreate after recreation, matches a finished id, clears it to 0 and shows the result. Adapter
 * positions follow the order of city.getTariffs(), so a position can index that list.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.adapter.BrandAdapter;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.app.client.data.other.Document;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.OrderSummary;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.data.other.Snapshot;
import com.torvaren.app.client.listener.OnIndexSelectedListener;
import com.torvaren.app.client.listener.OnValueSelectedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;

/**
 * Screen for picking a tariff from the city's tariffs; the choice is written to the session only
 * when leaving through back or home.
 */
public class SetTariffActivity extends BaseActivity
        implements OnValueSelectedListener, OnIndexSelectedListener {

    /**
     * Built in onCreate from the city's tariffs in list order; applySelectedTariff reads both the
     * selected id and the selected position from it.
     */
    private BrandAdapter adapter;
    /**
     * Re-found by tag in onCreate after recreation, so the result handlers can still dismiss a
     * dialog shown before a rotation.
     */
    private ProgressDialog progressDialog;
    /**
     * Tariff id to mark as selected, -1 while unknown; updated by onValueSelected and saved under
     * "current_brand_id".
     */
    private int brandId;
    /**
     * Id of the pending description request, 0 when none; cleared before its result is shown so
     * the result is handled once.
     */
    private int introRequestId = 0;
    /**
     * Id of the pending tariff info request, 0 when none; follows the same rules as
     * introRequestId.
     */
    private int infoRequestId = 0;
    /**
     * Cache of descriptions keyed by the id that onIndexSelected receives, taken from the
     * application's snapshot after a load; a hit skips the network request.
     */
    private SparseArray<Document> tariffIntros;
    /**
     * Set in showTariffsInfo; once it is non-empty, the info menu item opens the info screen
     * without a new request.
     */
    private ArrayList<Document> tariffInfos;

    /**
     * Uses the document name as the dialog title; a null or empty content is replaced by the
     * fallback text message_dialog_text_07.
     */
    private void showTariffMessage(Document intro) {
        String title = intro.getName();
        String text = intro.getContent();
        if (TextUtils.isEmpty(text))
            text = getString(R.string.message_dialog_text_07);

        MessageDialog.newInstance(title, text).show(getSupportFragmentManager(), "message_dialog");
    }

    /**
     * The selected position indexes the city's tariff list directly, so the adapter's items must
     * stay in the same order as city.getTariffs().
     */
    private void applySelectedTariff() {
        int newTariffId = adapter.getSelectedId();
        int newTariffIndex = adapter.getSelectedPosition();

        // Without a session nothing is stored, and the user's choice is dropped.
        Session session = RutaxiOnlineApplication.getInstance().getSession();
        if (session != null) {
            Route city = RutaxiOnlineApplication.getInstance().getCity();
            ArrayList<Order> tariffs = city.getTariffs();
            Order tariff = tariffs.get(newTariffIndex);

            // The session is not left in ByTime mode with a tariff lacking hasOnHour; it falls
            // back to Route mode before the tariff is stored.
            if (!tariff.hasOnHour() &&
                    session.getOrderMode() == Session.OrderMode.ByTime) {

                session.setOrderMode(Session.OrderMode.Route);
            }

            // Both the id and the position are stored; the position is only meaningful against the
            // current city's tariff order.
            session.setTariff(newTariffId, newTariffIndex);
        }
    }

    /**
     * Runs once the description request has finished. A loaded snapshot replaces the whole cache
     * with snapshot.documents, even when snapshot.document is null. The generic error dialog
     * (title_01/text_06) appears when no snapshot exists, it is not loaded, or it has no current
     * document.
     */
    private void showTariffsIntro() {
        ProgressDialog.dismissDialog(progressDialog);

        boolean shown = false;
        Snapshot snapshot = RutaxiOnlineApplication.getInstance().getTariffsIntro();
        if (snapshot != null && snapshot.loaded) {
            tariffIntros = snapshot.documents;

            Document current = snapshot.document;
            if (current != null) {
                shown = true;
                showTariffMessage(current);
            }
        }

        if (!shown) {
            MessageDialog.newInstance(
                    getString(R.string.message_dialog_title_01),
                    getString(R.string.message_dialog_text_06))
                    .show(getSupportFragmentManager(), "message_dialog");
        }
    }

    /**
     * The application's list is stored even when it is empty. A non-empty list opens
     * TariffsInfoActivity, which reads the same list from the application, while null or empty
     * shows the generic error dialog.
     */
    private void showTariffsInfo() {
        ProgressDialog.dismissDialog(progressDialog);

        tariffInfos = RutaxiOnlineApplication.getInstance().getTariffsInfo();
        if (tariffInfos != null && tariffInfos.size() > 0) {
            Intent intent = new Intent(this, TariffsInfoActivity.class);
            startActivity(intent);
        }
        else {
            MessageDialog.newInstance(
                    getString(R.string.message_dialog_title_01),
                    getString(R.string.message_dialog_text_06))
                    .show(getSupportFragmentManager(), "message_dialog");
        }
    }

    /**
     * The description id is checked before the info id. A request code that matches neither field
     * is ignored.
     */
    @Override
    public void onIntentResult(int requestCode, Intent intent,
                               int state, Bundle extrasIn) {

        if (requestCode == introRequestId) {
            // Cleared before the result is shown, so onSaveInstanceState no longer carries this
            // request.
            introRequestId = 0;
            showTariffsIntro();
            return;
        }

        if (requestCode == infoRequestId) {
            infoRequestId = 0;
            showTariffsInfo();
        }
    }

    /**
     * Only records the tapped tariff's id so it survives recreation; the session is written later,
     * in applySelectedTariff.
     */
    @Override
    public void onValueSelected(int id) {
        brandId = id;
    }

    /**
     * Uses the cached description for this id when present, otherwise asks the service and
     * waits for onIntentResult.
     */
    @Override
    public void onIndexSelected(int id) {
        // A cached description is shown at once. Otherwise a request is sent and a progress dialog
        // covers the wait until onIntentResult.
        boolean needLoad = true;
        if (tariffIntros != null) {
            Document intro = tariffIntros.get(id);
            if (intro != null) {
                needLoad = false;
                showTariffMessage(intro);
            }
        }

        if (needLoad) {
            Route city = RutaxiOnlineApplication.getInstance().getCity();

            // The returned id is what onIntentResult and onCreate compare against.
            introRequestId = getServiceHelper().requestTariffsIntro(city.getUrl(), id);

            // Shown under the tag "progress_dialog" so onCreate can find it again after a
            // rotation.
            progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
            ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
        }
    }

    @Override
    public void onBackPressed() {
        // Applied before super, because super finishes the activity.
        applySelectedTariff();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_set_tariff);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_set_tariff);
        }

        // A dialog fragment that survived recreation is picked up here; the field stays null when
        // none exists.
        progressDialog = (ProgressDialog)getSupportFragmentManager().findFragmentByTag("progress_dialog");

        Session session = RutaxiOnlineApplication.getInstance().getSession();

        // default value
        brandId = -1;

        // Brand id comes first from saved state, then from the session, then from the city's
        // first tariff; -1 means not yet known.
        if (savedInstanceState != null) {
            brandId = savedInstanceState.getInt("current_brand_id", -1);
        }

        if (session != null) {
            if (brandId == -1) {
                brandId = session.getTariffId();
            }
        }

        // Request ids are restored so a load started before recreation can still be matched.
        if (savedInstanceState != null) {
            introRequestId = savedInstanceState.getInt(
                    "GET_TARIFFS_INTRO_REQUEST_ID", 0);

            infoRequestId = savedInstanceState.getInt(
                    "GET_TARIFFS_INFO_REQUEST_ID", 0);
        }

        // If the helper no longer lists the request as pending, it finished while the activity was
        // being recreated. Its result is shown now instead of waiting for onIntentResult.
        if (introRequestId != 0 &&
                !getServiceHelper().hasPendingRequest(introRequestId)) {

            introRequestId = 0;
            showTariffsIntro();
        }

        if (infoRequestId != 0 &&
                !getServiceHelper().hasPendingRequest(infoRequestId)) {

            infoRequestId = 0;
            showTariffsInfo();
        }

        Route city = RutaxiOnlineApplication.getInstance().getCity();

        // getTariff(0) may yield null, as the check below allows, so an empty tariff list leaves
        // brandId at -1.
        ArrayList<Order> tariffs = city.getTariffs();
        Order defaultTariff = city.getTariff(0);

        // With no saved or session brand, the first tariff becomes selected; if the city has no
        // tariffs nothing is selected.
        if (brandId < 0 && defaultTariff != null) {
            brandId = defaultTariff.getId();
        }

        // Summaries follow the city's order so adapter positions match tariff indexes. Example:
        // tariff ids 5, 7, 9 with brandId 7 mark only the second summary as selected; with brandId
        // -1 none is marked.
        ArrayList<OrderSummary> orderSummaries = new ArrayList<>();
        for (Order tariff : tariffs) {
            OrderSummary orderSummary = new OrderSummary(tariff);

            if (orderSummary.getId() == brandId)
                orderSummary.setSelected(true);
            else
                orderSummary.setSelected(false);

            orderSummaries.add(orderSummary);
        }

        // The activity implements both listener interfaces, which lets the adapter report to
        // onValueSelected and onIndexSelected.
        adapter = new BrandAdapter(this, this, this);
        adapter.setItems(orderSummaries);

        ListView listView = (ListView)findViewById(R.id.listView_tariffs);
        listView.setAdapter(adapter);

        // The open event is logged only on first creation, not after a rotation.
        if (savedInstanceState == null) {
            FlurryAgent.logEvent("Open_SetTariffActivity");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.set_tariff, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button saves the choice the same way as back, then closes the screen.
            case android.R.id.home:
                applySelectedTariff();
                finish();
                return true;
            case R.id.action_info:

                // A list loaded earlier opens the info screen directly. Otherwise the list is
                // requested, and onIntentResult hands the result to showTariffsInfo.
                if (tariffInfos != null && tariffInfos.size() > 0) {
                    Intent intent = new Intent(this, TariffsInfoActivity.class);
                    startActivity(intent);
                }
                else {
                    Route city = RutaxiOnlineApplication.getInstance().getCity();

                    infoRequestId = getServiceHelper().requestTariffsInfo(city.getUrl());

                    progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_06));
                    ProgressDialog.showDialog(this, progressDialog, "progress_dialog");
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * These keys must match the ones onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_brand_id", brandId);

        outState.putInt("GET_TARIFFS_INTRO_REQUEST_ID", introRequestId);
        outState.putInt("GET_TARIFFS_INFO_REQUEST_ID", infoRequestId);
    }
}
