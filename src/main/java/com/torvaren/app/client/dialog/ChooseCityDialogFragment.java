/*
 * Shows a city picker whose spinner lists the cities held by the application instance. It
 * preselects the key passed to newInstance or, if that is empty, the application's current city
 * key, matching each key against Route.getId. On OK the chosen key goes to the object returned
 * by getActivity, cast to CityCallback, and then the dialog is dismissed. The checkbox writes its state straight to the
 * application's city autodetection setting. The detection panel is shown only when the dialog was
 * created with detected set to true.
 */
package com.torvaren.app.client.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.rto.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseCityDialogFragment extends DialogFragment {

	public static interface CityCallback {
		public void onCityChosen(String key);
	}

	private Spinner citySpinner = null;

	/**
	 * Puts the key and the detected flag in a Bundle under "city" and "is_detected_dialog";
	 * onCreateView reads back the same keys.
	 */
	public static ChooseCityDialogFragment newInstance(final String key, boolean detected) {
		ChooseCityDialogFragment f = new ChooseCityDialogFragment();
		Bundle args = new Bundle();
		args.putString("city", key);
		args.putBoolean("is_detected_dialog", detected);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final String cityKey = getArguments().getString("city");
		boolean isDetected = getArguments().getBoolean("is_detected_dialog");

		final View v = inflater.inflate(R.layout.fragment_dialog_choose_city, container);
		View panel = v.findViewById(R.id.panel_detection);

		if (isDetected) {
			panel.setVisibility(View.VISIBLE);
		} else {
			panel.setVisibility(View.GONE);
		}

		final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox_autodetect);
		checkbox.setChecked(RutaxiOnlineApplication.getInstance().isCityAutodetection());
		checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RutaxiOnlineApplication.getInstance().setCityAutodetection(isChecked);
			}
		});

		citySpinner = (Spinner) v.findViewById(R.id.spinner_dialog_city);

		getDialog().setTitle(getString(R.string.layout_dialog_chose_city_text_03));
		setCancelable(false);
		final List<Route> cities = new ArrayList<Route>();
		ArrayList<Route> list = RutaxiOnlineApplication.getInstance().getCities();

		// Stays at the first entry when no city matches the key; if several cities share the key,
		// the last one wins, because the loop keeps overwriting selectIndex.
		int selectIndex = 0;
		String cityToSelect = cityKey;
		if (TextUtils.isEmpty(cityToSelect))
			cityToSelect = RutaxiOnlineApplication.getInstance().getCityKey();
		if (list != null && !list.isEmpty()) {
			int i = 0;
			cities.clear();
			for (Route city : list) {
				cities.add(city);
				if (cityToSelect != null && cityToSelect.equals(city.getId()))
					selectIndex = i;
				i++;
			}
		}

		ArrayAdapter<Route> adapter = new ArrayAdapter<Route>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, cities);
		citySpinner.setAdapter(adapter);
		citySpinner.setSelection(selectIndex);

		v.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				// The host must implement CityCallback or this cast throws; when getActivity returns
				// null the callback is skipped, but the dialog is still dismissed.
				CityCallback cb = (CityCallback) getActivity();

				if (cb != null) {
					Route city = (Route) citySpinner.getSelectedItem();
					if (city != null) {
						String key = city.getId();
						cb.onCityChosen(key);
					}
				}
				dismiss();
			}
		});

		setCancelable(isDetected);

		return v;
	}
}
