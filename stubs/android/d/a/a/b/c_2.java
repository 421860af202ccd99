/*
 * Stand-in for the phone-mask library's text watcher (decoro, which is not served; the app calls
 * it under shrunk names): installed on a text field, it keeps the field's text in the mask's form.
 */
package d.a.a.b;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import d.a.a.d_2;

public class c_2 implements TextWatcher {
    private final d_2 mask;
    private TextView view;
    private boolean formatting;

    public c_2(d_2 mask) {
        this.mask = mask;
    }

    /** Installs the watcher on the field. */
    public void a(TextView view) {
        b();
        this.view = view;
        view.addTextChangedListener(this);
    }

    /** Takes the watcher off its field. */
    public void b() {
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
