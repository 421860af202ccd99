/*
 * Lets the user pick a pickup time, either "now" through a checkbox or a day, an hour and a
 * five-minute step from three NumberPickers. onCreate unpacks the arguments into fields and
 * derives the day option, hour and minute from the passed date. onViewCreated then fills the
 * pickers, attaches listeners and sets their starting values. Every change updates the option,
 * hour and minute fields, rebuilds the shared ScheduleState through updateSelection and refreshes
 * the two text labels. OK hands that state to the host activity, which must implement
 * OnScheduleChangedListener.
 */
package com.torvaren.app.client.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torvaren.app.client.data.other.ScheduleState;
import com.torvaren.app.client.listener.OnScheduleChangedListener;
import com.torvaren.rto.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Час подачи
 */
public class WhenDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * The day branch in use: Now when the checkbox is ticked, otherwise Today, Tomorrow or More
     * for day picker values 1, 2 or 3 and up.
     */
    private WhenOption option = WhenOption.Now;
    /**
     * The moment captured in newInstance. It stays the same when the fragment is recreated, and it
     * sets the earliest hour for Today at start-up and in the checkbox handler.
     */
    private Date currentDate;
    /**
     * Day picker value for the More branch, which is the day offset plus one; updateSelection adds
     * moreDays - 1 days, so 4 means three days ahead.
     */
    private int moreDays = 0;
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * Booking horizon in hours; 0 or less limits the day picker to today and tomorrow.
     */
    private int maxHours = 0;
    private int minTimeUnit = 0;
    /**
     * Mutated in place by updateSelection and handed as this same object to the host activity on
     * OK.
     */
    private ScheduleState selection = new ScheduleState();

    /**
     * The current time is stored in the arguments, so currentDate keeps the creation moment rather
     * than the moment the view is built.
     */
    public static WhenDialogFragment newInstance(ScheduleState whenOption, int maxHours, int minTimeUnit) {
        WhenDialogFragment dialogFragment = new WhenDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_now", whenOption.isNow());
        bundle.putSerializable("date", whenOption.getDate());
        bundle.putInt("max_hours", maxHours);
        bundle.putInt("min_tu", minTimeUnit);
        bundle.putSerializable("current_date", Calendar.getInstance().getTime());
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Returns an empty string for "now", which makes updateLabels hide the detail text; otherwise
     * returns "(date time)" in the device's locale formats.
     */
    private String formatSelection(ScheduleState selection) {
        if (selection.isNow()) {
            return "";
        }
        else {
            DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
            return "(" + df.format(selection.getDate()) + " " + tf.format(selection.getDate()) + ")";
        }
    }

    /** Whole calendar days from the day of from to the moment to: 0 for the same day, 1 for the next. */
    private static long daysAhead(Date from, Date to) {
        // Cuts from back to midnight of its day. For from at 15:00 on day D and to at 10:00 on
        // D+2, the span is 58 hours and convert truncates it to 2.
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return TimeUnit.DAYS.convert(to.getTime() - day.getTimeInMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Compares only the day-of-year number of time with that of now plus one day; the year is not
     * checked.
     */
    public static boolean isTomorrow(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, +1);
        return cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Builds the date from today's calendar day plus the option's offset, then sets hour and
     * minute; seconds and milliseconds stay those of the current instant. For Now only the flag
     * changes, so the earlier date is kept for when the checkbox is unticked.
     */
    private void updateSelection() {
        if (option == WhenOption.Now) {
            selection.setNow(true);
        }
        else {
            selection.setNow(false);
            Calendar now = null;
            if (option == WhenOption.Today) {
                now = Calendar.getInstance();
            }
            else if (option == WhenOption.Tomorrow) {
                now = Calendar.getInstance();
                now.add(Calendar.DAY_OF_YEAR, +1);
            }
            else if (option == WhenOption.More) {
                now = Calendar.getInstance();
                now.add(Calendar.DAY_OF_YEAR, +moreDays - 1);
            }
            if (now != null) {
                now.set(Calendar.HOUR_OF_DAY, hourOfDay);
                now.set(Calendar.MINUTE, minuteOfHour);
                selection.setDate(now.getTime());
            }
        }
    }

    /**
     * Uses getView, so it may run only once the view exists; it is called from the listeners and
     * at the end of onViewCreated.
     */
    private void updateLabels() {

        TextView tv = (TextView) getView().findViewById(R.id.text_detail);
        // настройки: Предварительный заказ
        // если выбрано "Как можно скорее", то пусто
        String selectionTxt = formatSelection(selection);
        tv.setText(selectionTxt);
        if (TextUtils.isEmpty(selectionTxt)) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
        }

        // For the remaining time the whole panel is hidden, not just the text. A null result from
        // formatRemaining also hides it, because TextUtils.isEmpty treats null as empty.
        TextView tvr = (TextView) getView().findViewById(R.id.text_remain);
        View tvrp = getView().findViewById(R.id.panel_remain);
        // настройки: Предварительный заказ
        // если выбрано "Как можно скорее", то пусто
        String selectionRemTxt = formatRemaining(selection);
        tvr.setText(selectionRemTxt);
        if (TextUtils.isEmpty(selectionRemTxt)) {
            tvrp.setVisibility(View.GONE);
        }
        else {
            tvrp.setVisibility(View.VISIBLE);
        }

    }

    public enum WhenOption {
        Now, Today, Tomorrow, More
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_dialog_when, container, false);

        // Sets the title on the dialog that hosts this fragment.
        getDialog().setTitle(getString(R.string.dialog_set_when_text_01));

        return inflatedView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // распаковка переданных данных

        selection.setNow(getArguments().getBoolean("is_now", true));
        Date date = (Date) getArguments().getSerializable("date");
        selection.setDate(date);

        if (selection.isNow()) {
            option = WhenOption.Now;
        }
        else {

            Date targetDate = selection.getDate();
            // A scheduled state without a date falls back to the current moment, so the code below
            // always has a date to read.
            if (targetDate == null) {
                targetDate = new Date();
                selection.setDate(targetDate);
            }
            Calendar now = Calendar.getInstance();
            now.setTime(targetDate);
            hourOfDay = now.get(Calendar.HOUR_OF_DAY);
            minuteOfHour = now.get(Calendar.MINUTE);

            // Picks the day branch from the target date: today, tomorrow, or anything else as
            // More.
            if (DateUtils.isToday(targetDate.getTime())) {
                option = WhenOption.Today;
            }
            else if (isTomorrow(targetDate.getTime())) {
                option = WhenOption.Tomorrow;
            }
            else {
                option = WhenOption.More;
            }
        }

        maxHours = getArguments().getInt("max_hours", 0);
        minTimeUnit = getArguments().getInt("min_tu", 0);
        currentDate = (Date) getArguments().getSerializable("current_date");

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final NumberPicker hoursPicker = (NumberPicker) view.findViewById(R.id.numberPicker_hours);
        final NumberPicker whenPicker = (NumberPicker) view.findViewById(R.id.numberPicker_when);
        final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.numberPicker_minutes);

        if (maxHours > 0) {

            // сколько дней
            int daysCount = (int) Math.ceil(maxHours / 24.0);

            // настраиваем дату
            whenPicker.setMinValue(1);
            whenPicker.setMaxValue(daysCount);

            String[] list = new String[daysCount];
            // With one day only "today" is offered, so a pre-order cannot move to tomorrow.
            if (daysCount == 1) {
                list[0] = getString(R.string.dialog_set_when_text_02);
            }
            else {
                list[0] = getString(R.string.dialog_set_when_text_02);
                list[1] = getString(R.string.dialog_set_when_text_03);
                // Entry i from index 2 on shows the date i days ahead, matching the offset of
                // value - 1 that updateSelection applies.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DAY_OF_YEAR, +1);
                for (int i = 2; i < daysCount; i++) {
                    now.add(Calendar.DAY_OF_YEAR, +1);
                    list[i] = new SimpleDateFormat("dd.MM.yyyy").format(now.getTime());
                }
            }
            whenPicker.setDisplayedValues(list);

        }
        else {

            // настраиваем дату
            whenPicker.setMinValue(1);
            whenPicker.setMaxValue(2);
            String list[] = new String[]{
                    getString(R.string.dialog_set_when_text_02),
                    getString(R.string.dialog_set_when_text_03),
            };
            whenPicker.setDisplayedValues(list);

        }

        // Day changes reset the hour limit. Today limits hours to the live current hour and raises
        // hourOfDay to match. Tomorrow and later allow any hour, and More records the picker value
        // in moreDays.
        whenPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 1) {
                    option = WhenOption.Today;
                    int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    hoursPicker.setMinValue(h);
                    if (hourOfDay < h) hourOfDay = h;
                }
                else if (newVal == 2) {
                    option = WhenOption.Tomorrow;
                    hoursPicker.setMinValue(0);
                }
                else {
                    option = WhenOption.More;
                    moreDays = newVal;
                    hoursPicker.setMinValue(0);
                }
                updateSelection();
                updateLabels();
            }
        });

        // At start-up the Today limit comes from currentDate. Created at 14:37 with a stored
        // target of 11:00 today, the earliest hour becomes 14 and hourOfDay is raised to 14.
        if (option == WhenOption.Today) {
            Calendar now = Calendar.getInstance();
            now.setTime(currentDate);
            int h = now.get(Calendar.HOUR_OF_DAY);
            hoursPicker.setMinValue(h);
            if (hourOfDay < h) hourOfDay = h;
        }
        else {
            hoursPicker.setMinValue(0);
        }
        hoursPicker.setMaxValue(23);

        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hourOfDay = newVal;
                updateSelection();
                updateLabels();
            }
        });

        // The minute picker holds indexes 0 to 11 shown as 00 to 55. Index times 5 gives the
        // minute, and the reverse division truncates, so 37 minutes shows as index 7 ("35").
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(11);
        String minutesList[] = new String[]{
                "00",
                "05",
                "10",
                "15",
                "20",
                "25",
                "30",
                "35",
                "40",
                "45",
                "50",
                "55"
        };
        minutesPicker.setDisplayedValues(minutesList);

        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minuteOfHour = newVal * 5;
                updateSelection();
                updateLabels();
            }
        });

        // Ticking disables every picker and switches to Now while the stored date is kept.
        // Unticking re-enables the pickers, derives the day branch again from that date and sets
        // the picker values from the fields.
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_now);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    whenPicker.setEnabled(false);
                    hoursPicker.setEnabled(false);
                    minutesPicker.setEnabled(false);
                    option = WhenOption.Now;
                }
                else {
                    whenPicker.setEnabled(true);
                    hoursPicker.setEnabled(true);
                    minutesPicker.setEnabled(true);
                    Date targetDate = selection.getDate();
                    // A missing date or a date today both resume as Today.
                    if (targetDate == null || DateUtils.isToday(targetDate.getTime())) {
                        option = WhenOption.Today;
                    }
                    else if (isTomorrow(targetDate.getTime())) {
                        option = WhenOption.Tomorrow;
                    }
                    else {
                        option = WhenOption.More;
                    }
                    if (option == WhenOption.Today) {
                        Calendar now = Calendar.getInstance();
                        now.setTime(currentDate);
                        int h = now.get(Calendar.HOUR_OF_DAY);
                        hoursPicker.setMinValue(h);
                        if (hourOfDay < h) hourOfDay = h;
                    }
                    if (option == WhenOption.Today) {
                        whenPicker.setValue(1);
                    }
                    else if (option == WhenOption.Tomorrow) {
                        whenPicker.setValue(2);
                    }
                    else if (option == WhenOption.More) {
                        // The calendar days from the captured date, plus 1: a target on the third
                        // day after it gives picker value 4. A value above the picker's max is
                        // clamped by NumberPicker while moreDays keeps the raw number.
                        Date now = currentDate;
                        Date then = selection.getDate();
                        long diffInDays = daysAhead(now, then);
                        whenPicker.setValue((int) diffInDays + 1);
                        moreDays = (int) diffInDays + 1;
                    }
                    hoursPicker.setValue(hourOfDay);
                    minutesPicker.setValue((int) (minuteOfHour / 5.0F));
                }
                updateSelection();
                updateLabels();
            }
        });

        // The checkbox listener is attached first, so a state change made here runs its enable and
        // disable logic. Setting false on an unchecked box fires nothing, which is why the picker
        // values are also set directly here.
        if (option == WhenOption.Now) {
            cb.setChecked(true);
        }
        else {
            cb.setChecked(false);
            if (option == WhenOption.Today) {
                whenPicker.setValue(1);
            }
            else if (option == WhenOption.Tomorrow) {
                whenPicker.setValue(2);
            }
            else if (option == WhenOption.More) {
                // Here the day count is measured from the live clock rather than from currentDate,
                // unlike in the checkbox handler.
                Date now = Calendar.getInstance().getTime();
                Date then = selection.getDate();
                long diffInDays = daysAhead(now, then);
                whenPicker.setValue((int) diffInDays + 1);
                moreDays = (int) diffInDays + 1;
            }
            hoursPicker.setValue(hourOfDay);
            minutesPicker.setValue((int) (minuteOfHour / 5.0F));
        }

        Button okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the selection once more before passing it to the activity. The cast
                // fails if the activity does not implement OnScheduleChangedListener.
                updateSelection();
                ((OnScheduleChangedListener) getActivity()).onScheduleChanged(selection);
                dismiss();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without notifying the activity, so its earlier schedule stays unchanged.
                dismiss();
            }
        });

        // Fills the labels for the starting state, because setting picker values in code does not
        // trigger their change listeners.
        updateSelection();
        updateLabels();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getView();
    }

    /**
     * Returns the time left as days:hours:minutes, or null when the target is not in the future,
     * which hides the panel. A target 90 minutes and 29 seconds ahead rounds to 90 minutes and
     * gives "0:01:30".
     */
    private String formatRemaining(ScheduleState selection) {
        if (selection.isNow()) {
            return "";
        }
        else {
            DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
            Date sourceDate = Calendar.getInstance().getTime();
            // Rounds to whole minutes before the sign check: 30 seconds ahead rounds up to one
            // minute and is shown, while 29 seconds rounds to zero and gives null.
            long diff = Math.round(
                    (selection.getDate().getTime() - sourceDate.getTime()) / 60000.0
            ) * 1000 * 60;
            if (diff > 0L) {
                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long diffDays = diff / (24 * 60 * 60 * 1000);
                return String.format("%d:%02d:%02d", diffDays, diffHours, diffMinutes);
            }
            else {
                return null;
            }
        }
    }

}
