/*
 * Lets the user review and change ride preferences and the payment method in the shared session,
 * limited to what the currently selected tariff offers. onResume finds the tariff by the session's
 * tariff index and hides options the tariff lacks. It then copies the session values into the
 * widgets and attaches listeners that keep the luggage boxes, the corporate-optimal boxes and the
 * payment switches each to a single choice. saveSettings reads the widgets back into the session
 * and saves the corporate login fields through the application object. It runs on back press and
 * on the up arrow, and the screen closes only if it returns true.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Contact;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.Result;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class SetPreferencesActivity extends FragmentActivity {


    /**
     * Containers for tariff-dependent options; onResume sets each one to VISIBLE or GONE from the
     * matching tariff flag.
     */
    private View onHourPanel;
    private View childPanel;
    private View noSmokePanel;
    private View animalPanel;
    private View luggagePanel;
    private View foreignerPanel;
    private View useTablePanel;
    private View needChangePanel;
    private View cardPanel;
    private View yellowNumberCarPanel;

    /**
     * After any user change, exactly one of the first four payment switches is on, enforced by the
     * listener built in onResume; onHourSwitch is separate and maps to the order mode.
     */
    private Switch cashSwitch;
    private Switch corpCardSwitch;
    private Switch cardSwitch;
    private Switch terminalSwitch;
    private Switch onHourSwitch;

    private CheckBox noSmokeCheck;
    private CheckBox childCheck;
    private CheckBox animalCheck;
    /**
     * Four luggage boxes used as a single choice and stored as codes 0, 1, 2 and 3 in this order,
     * or -1 when none is checked.
     */
    private CheckBox luggage1Check;
    private CheckBox luggage2Check;
    private CheckBox luggage5Check;
    private CheckBox luggage6Check;
    private CheckBox foreignerCheck;
    private CheckBox useTableCheck;
    private CheckBox needSurrenderCheck;
    private CheckBox yellowNumberCarCheck;

    /**
     * The change sum is parsed into an int on save; the child-seat comment is stored as typed,
     * without trimming.
     */
    private EditText changeSumEdit;
    private EditText childSeatCommentEdit;

    /**
     * The corporate login fields are filled from the application's contact and written back
     * through saveCorpData; the detail panel is shown only while the corporate card switch is on.
     */
    private View corpDetailPanel;
    private EditText corpNumberEdit;
    private EditText corpPasswordEdit;
    private EditText corpNameEdit;
    /**
     * Kept mutually exclusive by corpOptimalListener and stored in the session as 1 or 2, or 0
     * when neither is checked.
     */
    private CheckBox corpOptimal1Check;
    private CheckBox corpOptimal2Check;
    private EditText promoEdit;
    private View promoPanel;

    /**
     * Starts true and becomes false in onResume once the cards result holds at least one card; it
     * gates the card option both when restoring a CreditCard payment and in the payment listener's
     * enabled list.
     */
    private boolean noAutopayCard = true;

    /**
     * Shows the promo field only when asked to and the configured code list has at least one
     * entry; with show false it is hidden whatever the list holds.
     */
    private void updatePromoPanel(boolean show) {
        ArrayList<String> promoCodes = RutaxiOnlineApplication.getInstance().getConfig().getPromoCodes();
        boolean isEmpty = promoCodes.isEmpty();
        promoPanel.setVisibility(show && !isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates the promo code first and returns false without writing anything if the code is
     * unknown, so callers keep the screen open. Otherwise it copies each widget into the session,
     * resolving payment type and order mode against the current tariff, then saves the corporate
     * fields and returns true. With a null session only the corporate login data is saved.
     */
    private boolean saveSettings() {
        final Session session = RutaxiOnlineApplication.getInstance().getSession();

        // The entered promo code must be one of the known codes
        boolean validPromoCode = true;
        // Trimmed, so a code typed with surrounding spaces is compared and stored without them.
        String promoCode = promoEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(promoCode)) {
            ArrayList<String> checkPromoCodes = RutaxiOnlineApplication.getInstance().getConfig().getPromoCodes();
            // A null or empty list of known codes accepts any code, and an empty field skips the
            // check entirely.
            if (checkPromoCodes != null && !checkPromoCodes.isEmpty()) {
                validPromoCode = false;
                // Exact, case-sensitive comparison against each known code.
                for (String code : checkPromoCodes) {
                    if (code.equals(promoCode)) {
                        validPromoCode = true;
                        break;
                    }
                }
            }
        }

        // Nothing has been written to the session yet, so a rejected code leaves every stored
        // preference unchanged.
        if (!validPromoCode) {
            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.message_dialog_title_01), getString(R.string.message_dialog_text_05));
            messageDialog.show(getSupportFragmentManager(), "message_dialog");
            return false;
        }

        if (session != null) {
            session.setPromoCode(promoCode);

            final boolean needChild = childCheck.isChecked();
            final boolean needAnimal = animalCheck.isChecked();
            final boolean needNoSmoke = noSmokeCheck.isChecked();
            final boolean needForeigner = foreignerCheck.isChecked();
            final boolean needUseTable = useTableCheck.isChecked();
            final boolean needYellowNumberCar = yellowNumberCarCheck.isChecked();

            // The codes follow the order of the boxes: luggage1 gives 0, luggage2 gives 1,
            // luggage5 gives 2 and luggage6 gives 3. If several boxes were somehow checked, the
            // first one in this order wins.
            int  luggage = -1;
            if (luggage1Check.isChecked()) {
                luggage = 0;
            } else if (luggage2Check.isChecked()) {
                luggage = 1;
            } else if (luggage5Check.isChecked()) {
                luggage = 2;
            } else if (luggage6Check.isChecked()) {
                luggage = 3;
            }

            session.setNeedChild(needChild);
            session.setNeedAnimal(needAnimal);
            session.setLuggage(luggage);
            session.setNoSmoke(needNoSmoke);
            session.setForeigner(needForeigner);
            session.setUseTable(needUseTable);
            session.setYellowNumberCar(needYellowNumberCar);
            // Parsed leniently: an empty field, text such as "12a" or a number beyond int range
            // all store 0. "-5" parses and is stored as -5, which onResume then shows as an empty
            // field because it only displays values above 0.
            String sChangeSum = changeSumEdit.getText().toString();
            int changeSum = 0;
            if (!TextUtils.isEmpty(sChangeSum)) {
                try {
                    changeSum = Integer.parseInt(sChangeSum);
                } catch (NumberFormatException e) {
                    changeSum = 0;
                }
            }

            final boolean needSurrender = needSurrenderCheck.isChecked();

            session.setChangeSum(changeSum);
            session.setNeedSurrender(needSurrender);

            // Stored even when the child box is off, so the comment survives unchecking and
            // rechecking the box.
            session.setChildSeatComment(childSeatCommentEdit.getText().toString());

            final int tariffIndex = session.getTariffIndex();
            Order tariff = null;
            // The same city tariff list that onResume uses to decide which options to show.
            final ArrayList<Order> tariffs = RutaxiOnlineApplication.getInstance().getCity().getTariffs();
            // The index is only checked against the upper bound. With no matching tariff, the
            // payment type and order mode stay as they were.
            if (tariffs != null && tariffIndex < tariffs.size()) {
                tariff = tariffs.get(tariffIndex);
            }
            if (tariff != null) {
                // A payment type the tariff does not offer falls back to Cash. If no switch is
                // checked, the session keeps its previous payment type.
                Session.PaymentType paymentType;
                // The switches are tested in this order, so if several were on, the first one
                // wins.
                if (cashSwitch.isChecked()) {
                    paymentType = Session.PaymentType.Cash;
                    session.setPaymentType(paymentType);
                } else if (corpCardSwitch.isChecked()) {
                    paymentType = tariff.hasCorpCard() ? Session.PaymentType.CorpCard : Session.PaymentType.Cash;
                    session.setPaymentType(paymentType);
                } else if (cardSwitch.isChecked()) {
                    paymentType = tariff.hasCard() ? Session.PaymentType.CreditCard : Session.PaymentType.Cash;
                    session.setPaymentType(paymentType);
                } else if (terminalSwitch.isChecked()) {
                    paymentType = tariff.hasTerminal() ? Session.PaymentType.Terminal : Session.PaymentType.Cash;
                    session.setPaymentType(paymentType);
                }
                // Per-hour mode is stored only if the tariff supports it, otherwise the order uses
                // Route mode.
                Session.OrderMode mode = onHourSwitch.isChecked() && tariff.hasOnHour() ? Session.OrderMode.ByTime : Session.OrderMode.Route;
                session.setOrderMode(mode);
            }
        }

        // Read and saved whether or not a session exists and whether or not a corporate card is
        // selected.
        final String corpNumber = corpNumberEdit.getText().toString().trim();
        final String corpPassword = corpPasswordEdit.getText().toString().trim();
        final String corpName = corpNameEdit.getText().toString().trim();

        // The same first-checked-wins rule as luggage: box 1 gives 1, box 2 gives 2, neither gives
        // 0.
        int corpOptimal = 0;
        if (corpOptimal1Check.isChecked()) {
            corpOptimal = 1;
        } else if (corpOptimal2Check.isChecked()) {
            corpOptimal = 2;
        }

        if (session != null) {
            session.setCorpOptimal(corpOptimal);
        }

        RutaxiOnlineApplication.getInstance().saveCorpData(corpNumber, corpPassword, corpName);
        return true;
    }

    /**
     * Leaves the screen only after a successful save; with an unknown promo code the dialog
     * appears and the screen stays.
     */
    @Override
    public void onBackPressed() {
        boolean result = saveSettings();
        if (result) {
            super.onBackPressed();
        }
    }

    /**
     * Binds every widget once. Values, visibility and most listeners are applied later in
     * onResume, because they depend on the session and the tariff each time the screen returns to
     * the front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the layout is set.
        RutaxiOnlineApplication.getInstance().applyLocale(this);

        setContentView(R.layout.activity_set_preferences);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_set_preferences);
        }

        cashSwitch = (Switch) findViewById(R.id.switch_cash);
        corpCardSwitch = (Switch) findViewById(R.id.switch_corp_card);
        cardSwitch = (Switch) findViewById(R.id.switch_card);
        terminalSwitch = (Switch) findViewById(R.id.switch_terminal);
        onHourSwitch = (Switch) findViewById(R.id.switch_on_hour);

        noSmokeCheck = (CheckBox) findViewById(R.id.checkBox_no_smoke);
        childCheck = (CheckBox) findViewById(R.id.checkBox_child);
        animalCheck = (CheckBox) findViewById(R.id.checkBox_animal);
        luggage1Check = (CheckBox) findViewById(R.id.checkBox_luggage_1);
        luggage2Check = (CheckBox) findViewById(R.id.checkBox_luggage_2);
        luggage5Check = (CheckBox) findViewById(R.id.checkBox_luggage_5);
        luggage6Check = (CheckBox) findViewById(R.id.checkBox_luggage_6);
        foreignerCheck = (CheckBox) findViewById(R.id.checkBox_foreigner);
        useTableCheck = (CheckBox) findViewById(R.id.checkBox_use_table);
        needSurrenderCheck = (CheckBox) findViewById(R.id.checkBox_need_surrender);
        yellowNumberCarCheck = (CheckBox) findViewById(R.id.checkBox_yellow_number_car);

        onHourPanel = findViewById(R.id.panel_on_hour);
        childPanel = findViewById(R.id.panel_child);
        noSmokePanel = findViewById(R.id.panel_no_smoke);
        animalPanel = findViewById(R.id.panel_animal);
        luggagePanel = findViewById(R.id.panel_luggage);
        foreignerPanel = findViewById(R.id.panel_foreigner);
        useTablePanel = findViewById(R.id.panel_use_table);
        needChangePanel = findViewById(R.id.panel_need_change);
        cardPanel = findViewById(R.id.panel_card);
        yellowNumberCarPanel = findViewById(R.id.panel_yellow_number_car);

        changeSumEdit = (EditText) findViewById(R.id.edit_change_sum);
        childSeatCommentEdit = (EditText) findViewById(R.id.edit_child_seat_comment);

        corpDetailPanel = findViewById(R.id.panel_corp_detail);
        corpNumberEdit = (EditText) findViewById(R.id.editText_corp_number);
        corpPasswordEdit = (EditText) findViewById(R.id.editText_corp_password);
        corpNameEdit = (EditText) findViewById(R.id.editText_corp_name);
        corpOptimal1Check = (CheckBox) findViewById(R.id.checkBox_corp_optimal_1);
        corpOptimal2Check = (CheckBox) findViewById(R.id.checkBox_corp_optimal_2);

        promoPanel = findViewById(R.id.panel_promo_code);
        promoEdit = (EditText) findViewById(R.id.edit_promo);

        // Only the luggage listener is attached here; the other listeners are attached in
        // onResume.
        luggage1Check.setOnCheckedChangeListener(luggageListener);
        luggage2Check.setOnCheckedChangeListener(luggageListener);
        luggage5Check.setOnCheckedChangeListener(luggageListener);
        luggage6Check.setOnCheckedChangeListener(luggageListener);

        // savedInstanceState is non-null when the activity is recreated, for example after
        // rotation, so the open event is logged only on a fresh start.
        if (savedInstanceState == null) {
            FlurryAgent.logEvent("Open_SetPreferencesActivity");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow saves the same way as back. The item counts as handled even when the save
        // fails and the screen stays open.
        if (id == android.R.id.home) {
            boolean result = saveSettings();
            if (result) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the four luggage boxes into a single choice by clearing all of them and then setting
     * the reported box back to its new state. Checking luggage2 while luggage5 is on leaves only
     * luggage2 on; unchecking the checked box leaves none on.
     */
    private final CompoundButton.OnCheckedChangeListener luggageListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            luggage1Check.setChecked(false);
            luggage2Check.setChecked(false);
            luggage5Check.setChecked(false);
            luggage6Check.setChecked(false);

            buttonView.setChecked(isChecked);
        }
    };

    /**
     * The same single-choice rule for the two corporate-optimal boxes; it takes effect only once
     * onResume attaches it.
     */
    private final CompoundButton.OnCheckedChangeListener corpOptimalListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            corpOptimal1Check.setChecked(false);
            corpOptimal2Check.setChecked(false);

            buttonView.setChecked(isChecked);
        }
    };

    /**
     * Refreshes the whole screen from the session each time the activity returns to the front,
     * including after CardsManagementActivity closes. That way a card added there is picked up
     * through getCardsResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Session session = RutaxiOnlineApplication.getInstance().getSession();
        if (session != null) {
            final int tariffIndex = session.getTariffIndex();
            // The same bounds check as saveSettings: an index at or beyond the list size skips all
            // tariff-based setup.
            final ArrayList<Order> tariffs = RutaxiOnlineApplication.getInstance().getCity().getTariffs();
            if (tariffs != null && tariffIndex < tariffs.size()) {
                final Order tariff = tariffs.get(tariffIndex);

                // The corporate card and terminal switches appear only for tariffs offering them;
                // the card switch is decided by the cards check below.
                if (tariff.hasCorpCard()) {
                    corpCardSwitch.setVisibility(View.VISIBLE);
                } else {
                    corpCardSwitch.setVisibility(View.GONE);
                }

                if (tariff.hasTerminal()) {
                    terminalSwitch.setVisibility(View.VISIBLE);
                } else {
                    terminalSwitch.setVisibility(View.GONE);
                }

                // Hidden here first; the payment-type branch below shows it again only for a
                // corporate card the tariff supports.
                corpDetailPanel.setVisibility(View.GONE);

                if (tariff.hasOnHour()) {
                    onHourPanel.setVisibility(View.VISIBLE);
                } else {
                    onHourPanel.setVisibility(View.GONE);
                }
                // Each remaining option panel is shown only when the tariff offers that option.
                animalPanel.setVisibility(tariff.hasAnimal() ? View.VISIBLE : View.GONE);
                luggagePanel.setVisibility(tariff.hasLuggage() ? View.VISIBLE : View.GONE);
                childPanel.setVisibility(tariff.hasChild() ? View.VISIBLE : View.GONE);
                noSmokePanel.setVisibility(tariff.hasNoSmoke() ? View.VISIBLE : View.GONE);
                foreignerPanel.setVisibility(tariff.hasForeigner() ? View.VISIBLE : View.GONE);
                useTablePanel.setVisibility(tariff.hasUseTable() ? View.VISIBLE : View.GONE);
                needChangePanel.setVisibility(tariff.hasNeedChange() ? View.VISIBLE : View.GONE);
                cardPanel.setVisibility(tariff.hasCard() ? View.VISIBLE : View.GONE);
                yellowNumberCarPanel.setVisibility(tariff.hasYellowNumberCar() ? View.VISIBLE : View.GONE);

                // The add-card link opens CardsManagementActivity and takes the card switch's
                // place while no card is known.
                View addCardView = findViewById(R.id.text_add_card);
                addCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SetPreferencesActivity.this, CardsManagementActivity.class);
                        startActivity(intent);
                    }
                });

                // A missing or unsuccessful cards result is treated the same as an empty card
                // list.
                ArrayList<CardInfo> cards = null;
                Result result = RutaxiOnlineApplication.getInstance().getCardsResult();
                if (result != null && result.isSuccess()) {
                    cards = result.getCards();
                }
                TextView autopayHintTextView = (TextView) findViewById(R.id.text_autopay_hint);
                if (cards == null || cards.isEmpty()) {
                    addCardView.setVisibility(View.VISIBLE);
                    cardSwitch.setVisibility(View.GONE);
                    autopayHintTextView.setVisibility(View.GONE);
                } else {
                    noAutopayCard = false;
                    addCardView.setVisibility(View.GONE);
                    cardSwitch.setVisibility(View.VISIBLE);
                    // The autopay hint needs both a loaded card and a tariff with autopay.
                    if (tariff.hasAutopay()) {
                        autopayHintTextView.setVisibility(View.VISIBLE);
                    } else {
                        autopayHintTextView.setVisibility(View.GONE);
                    }
                }

                animalCheck.setChecked(session.isNeedAnimal());
                childCheck.setChecked(session.isNeedChild());
                noSmokeCheck.setChecked(session.isNoSmoke());
                foreignerCheck.setChecked(session.isForeigner());
                useTableCheck.setChecked(session.isUseTable());
                yellowNumberCarCheck.setChecked(session.isYellowNumberCar());

                final boolean needChangeSum = session.isNeedSurrender();
                final int changeSum = session.getChangeSum();

                needSurrenderCheck.setChecked(needChangeSum);
                // A stored sum of 0 or below shows an empty field instead of "0".
                changeSumEdit.setText(changeSum > 0 ? String.valueOf(changeSum) : "");

                final View changeSumPanel = findViewById(R.id.panel_change_sum);
                changeSumPanel.setVisibility(View.GONE);

                if (needChangeSum) {
                    changeSumPanel.setVisibility(View.VISIBLE);
                } else {
                    changeSumPanel.setVisibility(View.GONE);
                }

                // This listener replaces the previous one on each resume. The scroll is posted so
                // it runs after the panel's new visibility has been applied, letting the form
                // scroll to its end with the change-sum field included.
                needSurrenderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changeSumPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });

                // The child-seat comment panel follows the child box, both when restored here and
                // when the user toggles the box.
                final View childSeatCommentPanel = findViewById(R.id.panel_child_seat_comment);
                childSeatCommentPanel.setVisibility(View.GONE);
                String childSeatComment = session.getChildSeatComment();
                childSeatCommentEdit.setText(childSeatComment);

                if (session.isNeedChild()) {
                    childSeatCommentPanel.setVisibility(View.VISIBLE);
                } else {
                    childSeatCommentPanel.setVisibility(View.GONE);
                }

                childCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        childSeatCommentPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                // Reverses the save mapping; any code outside 0 to 3, including -1, leaves all
                // four boxes clear.
                int luggage = session.getLuggage();
                luggage1Check.setChecked(false);
                luggage2Check.setChecked(false);
                luggage5Check.setChecked(false);
                luggage6Check.setChecked(false);

                if (luggage >= 0) {
                    if (luggage == 0) {
                        luggage1Check.setChecked(true);
                    } else if (luggage == 1) {
                        luggage2Check.setChecked(true);
                    } else if (luggage == 2) {
                        luggage5Check.setChecked(true);
                    } else if (luggage == 3) {
                        luggage6Check.setChecked(true);
                    }
                }

                // A stored payment type the tariff does not offer, or a card payment with no card
                // loaded, is shown as Cash. If the stored type matches none of these branches, the
                // switches keep their current state.
                if (session.getPaymentType() == Session.PaymentType.Cash) {
                    // Cash also hides the corporate detail panel, which only a selected corporate
                    // card shows.
                    cashSwitch.setChecked(true);
                    corpCardSwitch.setChecked(false);
                    cardSwitch.setChecked(false);
                    terminalSwitch.setChecked(false);
                    corpDetailPanel.setVisibility(View.GONE);
                } else if (session.getPaymentType() == Session.PaymentType.CorpCard) {
                    if (tariff.hasCorpCard()) {
                        cashSwitch.setChecked(false);
                        cardSwitch.setChecked(false);
                        corpCardSwitch.setChecked(true);
                        terminalSwitch.setChecked(false);
                        corpDetailPanel.setVisibility(View.VISIBLE);
                    } else {
                        cashSwitch.setChecked(true);
                        cardSwitch.setChecked(false);
                        corpCardSwitch.setChecked(false);
                        terminalSwitch.setChecked(false);
                        corpDetailPanel.setVisibility(View.GONE);
                    }
                } else if (session.getPaymentType() == Session.PaymentType.CreditCard) {
                    // CreditCard is shown only when the tariff accepts cards and a card was loaded
                    // above, the same condition as the listener's card entry.
                    if (tariff.hasCard() && !noAutopayCard) {
                        cashSwitch.setChecked(false);
                        cardSwitch.setChecked(true);
                    } else {
                        cashSwitch.setChecked(true);
                        cardSwitch.setChecked(false);
                    }
                    terminalSwitch.setChecked(false);
                    corpCardSwitch.setChecked(false);
                    corpDetailPanel.setVisibility(View.GONE);
                } else if (session.getPaymentType() == Session.PaymentType.Terminal) {
                    if (tariff.hasTerminal()) {
                        cashSwitch.setChecked(false);
                        cardSwitch.setChecked(false);
                        terminalSwitch.setChecked(true);
                    } else {
                        cashSwitch.setChecked(true);
                        cardSwitch.setChecked(false);
                        terminalSwitch.setChecked(false);
                    }
                    corpCardSwitch.setChecked(false);
                    corpDetailPanel.setVisibility(View.GONE);
                }

                // A stored ByTime mode on a tariff without per-hour support shows the switch off,
                // matching what saveSettings would store.
                if (session.getOrderMode() == Session.OrderMode.Route) {
                    onHourSwitch.setChecked(false);
                } else if (session.getOrderMode() == Session.OrderMode.ByTime) {
                    if (tariff.hasOnHour()) {
                        onHourSwitch.setChecked(true);
                    } else {
                        onHourSwitch.setChecked(false);
                    }
                }

                // Keeps exactly one payment switch checked after any user change. Unchecking cash
                // moves the selection to the next enabled method, while unchecking any other
                // method returns it to cash. The promo panel follows the choice: it is hidden for
                // a corporate card and otherwise shown when codes exist.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    // Set while this listener changes the switches itself, so the nested callbacks
                    // from its own setChecked calls return at once instead of applying the rules
                    // again.
                    private boolean selectionLocked = false;

                    // Indexed 0 cash, 1 card, 2 terminal, 3 corporate card. The values are
                    // captured from the tariff and the card state when the listener is built, and
                    // cash is always enabled.
                    boolean[] enabled = new boolean[] {true, (tariff.hasCard() && !noAutopayCard), tariff.hasTerminal(), tariff.hasCorpCard() };

                    // Walks forward from index, wrapping from 3 to 0, and returns the first
                    // enabled slot after it, trying each slot once. From 0 with {true, false,
                    // true, true} it skips 1 and returns 2; if only cash is enabled it wraps round
                    // and returns 0. It returns -1 only if no slot is enabled.
                    private int getNextEnabled(int index) {
                        int length = enabled.length;
                        for (boolean b : enabled) {
                            index++;
                            if (index == length) {
                                index = 0;
                            }
                            if (enabled[index]) {
                                return index;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (selectionLocked) {
                            return;
                        }

                        selectionLocked = true;

                        // Every switch is cleared first, then the reported one is turned back on
                        // if it was checked, so checking one switch turns off the rest.
                        cashSwitch.setChecked(false);
                        corpCardSwitch.setChecked(false);
                        cardSwitch.setChecked(false);
                        terminalSwitch.setChecked(false);
                        corpDetailPanel.setVisibility(View.GONE);
                        updatePromoPanel(false);

                        if (buttonView == cashSwitch) {
                            if (isChecked) {
                                cashSwitch.setChecked(true);
                                updatePromoPanel(true);
                            }
                        } else if (buttonView == cardSwitch) {
                            if (isChecked) {
                                cardSwitch.setChecked(true);
                                updatePromoPanel(true);
                            }
                        } else if (buttonView == terminalSwitch) {
                            if (isChecked) {
                                terminalSwitch.setChecked(true);
                                updatePromoPanel(true);
                            }
                        } else if (buttonView == corpCardSwitch) {
                            if (isChecked) {
                                corpCardSwitch.setChecked(true);
                                corpDetailPanel.setVisibility(View.VISIBLE);
                                updatePromoPanel(false);
                            }
                        }

                        if (!isChecked) {
                            // Передвинем выбранный режим на следующий рабочий

                            int index = -1;
                            if (buttonView == cashSwitch) {
                                index = 0;
                            } else if (buttonView == cardSwitch) {
                                index = 1;
                            }
                            if (buttonView == terminalSwitch) {
                                index = 2;
                            }
                            if (buttonView == corpCardSwitch) {
                                index = 3;
                            }

                            // Only unchecking cash searches for another method; unchecking card,
                            // terminal or corporate card always falls back to index 0. For
                            // example, unchecking cash on a tariff with a terminal but no usable
                            // card selects the terminal, and with no other method enabled the
                            // search wraps back to 0 and switches cash on again.
                            int newIndex = index == 0 ? getNextEnabled(index) : 0;
                            if (newIndex >= 0) {
                                if (newIndex == 0) {
                                    cashSwitch.setChecked(true);
                                    updatePromoPanel(true);
                                } else if (newIndex == 1) {
                                    cardSwitch.setChecked(true);
                                    updatePromoPanel(true);
                                } else if (newIndex == 2) {
                                    terminalSwitch.setChecked(true);
                                    updatePromoPanel(true);
                                } else if (newIndex == 3) {
                                    corpCardSwitch.setChecked(true);
                                    corpDetailPanel.setVisibility(View.VISIBLE);
                                    updatePromoPanel(false);
                                }
                            }
                        }

                        // Released only at the end, after every nested setChecked call has
                        // returned.
                        selectionLocked = false;
                    }
                };

                // A single listener instance is shared, so its lock covers callbacks from all four
                // switches.
                cashSwitch.setOnCheckedChangeListener(listener);
                cardSwitch.setOnCheckedChangeListener(listener);
                corpCardSwitch.setOnCheckedChangeListener(listener);
                terminalSwitch.setOnCheckedChangeListener(listener);
            }

            // The promo code and corporate fields are restored even when no tariff matches the
            // session index.
            String promoCode = session.getPromoCode();
            // Filled straight from the session; saveSettings validates the code again before the
            // screen can close.
            promoEdit.setText(promoCode);

            // With no contact, the corporate fields keep whatever they already held.
            Contact contact = RutaxiOnlineApplication.getInstance().getContact();
            if (contact != null) {
                corpNumberEdit.setText(contact.getLogin());
                corpNameEdit.setText(contact.getName());
                corpPasswordEdit.setText(contact.getPassword());
            }
            // Reverses the corporate-optimal save mapping; codes other than 1 and 2 leave both
            // boxes clear.
            final int corpOptimal = session.getCorpOptimal();
            corpOptimal1Check.setChecked(false);
            corpOptimal2Check.setChecked(false);
            if (corpOptimal > 0) {
                if (corpOptimal == 1) {
                    corpOptimal1Check.setChecked(true);
                } else if (corpOptimal == 2) {
                    corpOptimal2Check.setChecked(true);
                }
            }

            // Attached after the boxes are restored, so on the first resume the restore does not
            // pass through the single-choice listener.
            corpOptimal1Check.setOnCheckedChangeListener(corpOptimalListener);
            corpOptimal2Check.setOnCheckedChangeListener(corpOptimalListener);

            // Sets the initial promo panel state: hidden when the corporate card switch is visible
            // and selected, otherwise shown if known codes exist.
            if (corpCardSwitch.getVisibility() == View.VISIBLE && corpCardSwitch.isChecked()) {
                updatePromoPanel(false);
            } else {
                updatePromoPanel(true);
            }

        }
    }

}
