/*
 * Shows a six-slide introduction to card payment using the AppIntro library, with each slide built
 * by LayoutFragment from a layout resource. Both Skip and Done call the library's own handler and
 * then close the activity.
 */
package com.torvaren.app.client.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.fragment.LayoutFragment;
import com.torvaren.rto.R;

public class CardPayIntroActivity extends com.github.paolorotolo.appintro.AppIntro
{
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // No result is set, so the caller cannot tell skipping apart from finishing the slides.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);

        // Slides appear in the order of these addSlide calls.
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_01));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_03));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_04));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_05));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_06));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_card_pay_intro_slide_07));

        setBarColor(Color.parseColor("#0095D4"));
        setSeparatorColor(Color.parseColor("#2196F3"));

        // Both the skip button and the library's progress buttons are enabled, so the user can
        // leave from any slide.
        showSkipButton(true);
        setProgressButtonEnabled(true);

        // The open event is logged once per launch, not on recreation.
        if (savedInstanceState == null)
        {
            FlurryAgent.logEvent("Open_CardPayIntroActivity");
        }
    }
}
