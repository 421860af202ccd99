/*
 * Stand-in for the phone-mask library's text watcher (decoro, which is not served): installed on a
 * text field, it keeps the field's text in the mask's form.
 */
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.MaskImpl;

public class MaskFormatWatcher implements TextWatcher {
    private final MaskImpl mask;
    private TextView view;
    private boolean formatting;

    public MaskFormatWatcher(MaskImpl mask) {
        this.mask = mask;
    }

    /** Installs the watcher on the field. */
    public void installOn(TextView view) {
        removeFromTextView();
        this.view = view;
        view.addTextChangedListener(this);
    }

    /** Takes the watcher off its field. */
    public void removeFromTextView() {
        if (view != null)
            view.removeTextChangedListener(this);
        view = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;
        String formatted = mask.format(s.toString());
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
