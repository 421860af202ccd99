/*
 * Drives the tariff screen against the shared server fixture. logIn loads the cities and picks
 * one, then SetTariffActivity lists that city's tariffs, and the tests click its views and read
 * back the session or the next started activity. A row's info image opens a dialog with that
 * tariff's text. Its checkbox marks the tariff, and the session is checked after the home action.
 * The info menu action starts TariffsInfoActivity, which the second test builds from the captured
 * intent. settle() follows each click or menu action that queues work, so jobs and the main looper
 * finish before the asserts.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Choosing a tariff, its intro and the descriptions of all tariffs. */
@RunWith(RobolectricTestRunner.class)
public class TariffScreensTest extends ServerTestBase {

    @Test
    public void theChosenTariffGoesToTheSessionAndItsIntroIsShown() {
        logIn();
        SetTariffActivity screen = Robolectric.buildActivity(SetTariffActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView_tariffs);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second row, and the session later holds this tariff with id 2.
        View comfort = list.getAdapter().getView(1, null, list);
        assertEquals("Comfort", ((TextView) comfort.findViewById(R.id.text_title)).getText().toString());

        comfort.findViewById(R.id.imageView_info).performClick();
        settle();
        assertEquals("More room and comfort.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        comfort.findViewById(R.id.checkBox_current).performClick();
        // The asserts come after the home action, so they check the tariff as the screen is left.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The session keeps the tariff's id from the server data and its position in the list
        // apart: here position 1 carries id 2.
        assertEquals(2, app.getSession().getTariffId());
        assertEquals(1, app.getSession().getTariffIndex());
    }

    @Test
    public void descriptionsOfAllTariffsOpenTheirScreen() {
        logIn();
        SetTariffActivity screen = Robolectric.buildActivity(SetTariffActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        settle();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(TariffsInfoActivity.class.getName(), info.getComponent().getClassName());

        TariffsInfoActivity infoScreen = Robolectric.buildActivity(TariffsInfoActivity.class, info).setup().get();
        ViewGroup panel = infoScreen.findViewById(R.id.panel_main);
        assertEquals("Economy", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals("Cars of class B, up to 4 passengers.", ((TextView) panel.getChildAt(1)).getText().toString());
    }
}
