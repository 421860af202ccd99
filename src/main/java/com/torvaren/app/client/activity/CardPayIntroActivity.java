package com.torvaren.app.client.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.j;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.fragment.LayoutFragment;
import com.torvaren.rto.R;

/**
 * Intro slides about card payment; the screen closes when the user skips or finishes.
 */
public class CardPayIntroActivity extends com.github.paolorotolo.appintro.a_2
{
    @Override
    public void a(j oldFragment, j newFragment) {
        super.a(oldFragment, newFragment);
    }

    @Override
    public void b(j currentFragment) {
        super.b(currentFragment);

        // Closes the intro when the base class calls this method for the current slide.
        finish();
    }

    @Override
    public void d(j currentFragment) {
        super.d(currentFragment);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);

        // Slides are shown in the order they are added here.
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_01));
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_03));
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_04));
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_05));
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_06));
        c(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_07));

        c(Color.parseColor("#0095D4"));
        d(Color.parseColor("#2196F3"));

        b(true);
        c(true);

        if (savedInstanceState == null)
        {
            FlurryAgent.logEvent("Open_CardPayIntroActivity");
        }
    }
}
