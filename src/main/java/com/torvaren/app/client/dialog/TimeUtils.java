/*
 * Edits a ScheduleState that means either "now" or a time today or tomorrow, picked with an hour
 * picker and a five-minute picker. a reads the "is_now" and "date" arguments and sets hour, minute
 * and option. onViewCreated configures the pickers from those fields, so they must already be set.
 * Every picker or checkbox change updates hour, minute or option, then applySelection rebuilds the
 * schedule and updateDetail shows it. OK applies the selection once more and passes the schedule
 * to m cast to OnScheduleChangedListener.
 */
package com.torvaren.app.client.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.listener.OnScheduleChangedListener;
import com.torvaren.rto.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils extends DialogFragment {

	public enum TimeOption {
		Now, Today, Tomorrow
	};

	/**
	 * Shared by every listener and handed to the host; enabled means "now", otherwise its date
	 * holds the chosen moment.
	 */
	private ScheduleState schedule = new ScheduleState();
	private int hour = 0;
	/**
	 * Set from the preset date, or from the minute picker as its index times five.
	 */
	private int minute = 0;

	private TimeOption option;

	/**
	 * Returns an empty string in the "now" case; otherwise the date and time in the device's
	 * locale formats, inside parentheses with a space between them.
	 */
	private String formatTime(final ScheduleState state) {

		if (state.isNow()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		final DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(getActivity());
		final DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(getActivity());
		builder.append('(').append(dateFmt.format(state.getDate())).append(' ');
		builder.append(timeFmt.format(state.getDate())).append(')');
		return builder.toString();
	}

	/**
	 * True when the date's day of year equals the day of year one day from now; called on the
	 * 10th, any time on the 11th matches.
	 */
	public static boolean isTomorrow(final long date) {
		Calendar original = Calendar.getInstance();
		original.setTimeInMillis(date);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);

		return original.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Now only sets enabled. Today or Tomorrow start from the current clock, add a day for
	 * Tomorrow, then overwrite hour and minute. Tomorrow with hour 8 and minute 15 gives 08:15 the
	 * next day, keeping the current seconds. A null option clears enabled but leaves the date.
	 */
	private void applySelection() {

		if (option == TimeOption.Now) {
			schedule.setNow(true);
		} else {
			schedule.setNow(false);
			Calendar calendar;
			if (option == TimeOption.Today) {
				calendar = Calendar.getInstance();
			} else if (option == TimeOption.Tomorrow) {
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			} else {
				return;
			}
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			schedule.setDate(calendar.getTime());
		}
	}

	/**
	 * Takes the view returned by w, finds text_detail and shows formatTime of the current
	 * schedule.
	 */
	private void updateDetail() {
		final View view = getView();
		final TextView detail = (TextView) view.findViewById(R.id.text_detail);
		detail.setText(formatTime(schedule));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_dialog_when, container, false);
		getDialog().setTitle(getString(R.string.dialog_set_when_text_01));
		return view;
	}

	/**
	 * A missing "is_now" defaults to true. When not "now", a missing date becomes the current
	 * time, and the preset's hour and minute seed the pickers.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		schedule.setNow(bundle.getBoolean("is_now", true));
		schedule.setDate((Date) bundle.getSerializable("date"));

		TimeOption option = TimeOption.Now;

		if (schedule.isNow()) {
			option = TimeOption.Now;
		} else {
			Date preset = schedule.getDate();
			if (preset == null) {
				preset = new Date();
				schedule.setDate(preset);
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(preset);

			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);

			// Any date that is not tomorrow, whether past or several days ahead, opens as Today
			// with its own hour and minute.
			if (DateUtils.isToday(preset.getTime()) || !isTomorrow(preset.getTime())) {
				option = TimeOption.Today;
			} else {
				option = TimeOption.Tomorrow;
			}
		}

		this.option = option;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final android.widget.NumberPicker hoursPicker = (android.widget.NumberPicker) view.findViewById(R.id.numberPicker_hours);
		final android.widget.NumberPicker whenSelector = (android.widget.NumberPicker) view.findViewById(R.id.numberPicker_when);
		final android.widget.NumberPicker minutePicker = (android.widget.NumberPicker) view.findViewById(R.id.numberPicker_minutes);

		// Values 1 and 2 stand for Today and Tomorrow; the listener and the setup at the end of
		// this method rely on that numbering.
		whenSelector.setMinValue(1);
		whenSelector.setMaxValue(2);
		whenSelector.setDisplayedValues(new String[] { getString(R.string.dialog_set_when_text_02), getString(R.string.dialog_set_when_text_03) });

		whenSelector.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				if (newVal == 1) {
					option = TimeOption.Today;
					int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					// For Today, hours earlier than the current hour cannot be picked and hour is
					// raised to match, so at 14:30 a stored hour of 9 becomes 14.
					hoursPicker.setMinValue(now);
					if (hour < now) {
						hour = now;
					}
				} else if (newVal == 2) {
					option = TimeOption.Tomorrow;
					hoursPicker.setMinValue(0);
				}

				applySelection();
				updateDetail();
			}
		});

		if (option == TimeOption.Today) {

			int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			hoursPicker.setMinValue(now);
			if (hour < now) {
				hour = now;
			}

		} else {
			hoursPicker.setMinValue(0);
		}

		hoursPicker.setMaxValue(23);
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				hour = newVal;
				applySelection();
				updateDetail();
			}
		});

		// Indices 0 to 11 show 00 to 55 in steps of five; the listener multiplies by five, so
		// index 7 gives minute 35.
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(11);
		minutePicker.setDisplayedValues(new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" });
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				minute = newVal * 5;
				applySelection();
				updateDetail();

			}
		});

		final CheckBox nowCheckBox = (CheckBox) view.findViewById(R.id.checkBox_now);
		nowCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					whenSelector.setEnabled(false);
					hoursPicker.setEnabled(false);
					minutePicker.setEnabled(false);
					option = TimeOption.Now;
				} else {
					whenSelector.setEnabled(true);
					hoursPicker.setEnabled(true);
					minutePicker.setEnabled(true);

					Date preset = schedule.getDate();
					// Unchecking restores Tomorrow only when the stored date is tomorrow;
					// otherwise Today, with the current-hour floor applied again.
					if (preset != null && (!DateUtils.isToday(preset.getTime()) && isTomorrow(preset.getTime()))) {
						option = TimeOption.Tomorrow;
					} else {
						option = TimeOption.Today;
					}
					whenSelector.setValue(option == TimeOption.Tomorrow ? 2 : 1);

					if (option == TimeOption.Today) {
						int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						hoursPicker.setMinValue(now);
						if (hour < now) {
							hour = now;
						}
					}

				}

				applySelection();
				updateDetail();
			}
		});

		// The checkbox listener is attached before this call, so checking the box here also
		// disables the three pickers.
		if (option == TimeOption.Now) {
			nowCheckBox.setChecked(true);
		} else {
			nowCheckBox.setChecked(false);
			if (option == TimeOption.Today) {
				whenSelector.setValue(1);
			} else if (option == TimeOption.Tomorrow) {
				whenSelector.setValue(2);
			}
			hoursPicker.setValue(hour);
			// Turns the minute back into an index by dividing by five and truncating, so 37
			// becomes index 7, which shows 35.
			minutePicker.setValue((int) (minute / 5f));
		}

		final Button okButton = (Button) view.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Applied again so that Today and Tomorrow are measured from the clock at the
				// moment OK is pressed.
				applySelection();
				OnScheduleChangedListener listener = (OnScheduleChangedListener) getActivity();
				listener.onScheduleChanged(schedule);
				dismiss();
			}
		});

		Button button = (Button) view.findViewById(R.id.button_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});

		// Initial pass so the schedule and detail text match the pickers before any user input.
		applySelection();
		updateDetail();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		getView();
	}
}
