/*
 * Collects a list of guests in a dialog, one name and phone pair at a time, and hands the list to
 * the host activity. One shared click listener handles three buttons: add stores the typed pair in
 * guests and draws two text rows through addGuestRow, done also keeps any pair still typed in the
 * fields before passing guests to the host's Listener, and skip only reports onDone. addGuestRow
 * chains the rows with ConstraintSet, so each new row sits below lastViewId and the name field
 * moves down below it. onViewCreated must run first, because it fills the activity, container and
 * field references that the listener and addGuestRow use.
 */
package com.garderia.invitekaro.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.ContactDetails;

import java.util.LinkedList;
import java.util.List;

public class RsvpDialogFragment extends AppCompatDialogFragment {
    /**
     * Stays null until the first non-empty guest is stored, so onGuestsUpdated receives null when
     * done is pressed with nothing entered.
     */
    private List<ContactDetails> guests;

    /**
     * Taken from getActivity in onViewCreated; it is the context for new rows and is checked
     * against Listener when reporting.
     */
    private Activity activity;
    private ConstraintLayout container;
    private EditText nameField;
    private EditText phoneField;
    /**
     * View id of the lowest guest row added so far; 0 means no rows yet, and addGuestRow then
     * anchors the first row to the title.
     */
    private int lastViewId = 0;
    private View.OnClickListener clickListener =
            vv -> {
        switch (vv.getId()) {
            case R.id.add:
            {
                String name = nameField.getText().toString();
                String phone = phoneField.getText().toString();
                ContactDetails guest = new ContactDetails();
                // The name text is stored through setEmail and read back through getEmail when the
                // row is drawn.
                guest.setEmail(name);
                guest.setPhone(phone);
                // A pair is kept only when isEmpty returns false for it; otherwise the fields stay
                // as typed and nothing changes.
                if (!guest.isEmpty()) {
                    if (this.guests == null) {
                        this.guests = new LinkedList<>();
                    }
                    this.guests.add(guest);
                    addGuestRow(guest);
                    // Both fields are cleared after the row is added, so a later done press does
                    // not store the same pair a second time.
                    nameField.setText("");
                    phoneField.setText("");
                }
            }
            break;

            case R.id.done:
            {
                String name = nameField.getText().toString();
                String phone = phoneField.getText().toString();
                ContactDetails guest = new ContactDetails();
                guest.setEmail(name);
                guest.setPhone(phone);

                // Text still in the fields counts as a guest even without pressing add, but no row
                // is drawn for it because the dialog closes next.
                if (!guest.isEmpty()) {
                    if (this.guests == null) {
                        this.guests = new LinkedList<>();
                    }
                    this.guests.add(guest);
                }

                // If the host activity does not implement Listener, the list is dropped and the
                // dialog just closes.
                if (RsvpDialogFragment.this.activity instanceof Listener) {
                    ((Listener) RsvpDialogFragment.this.activity).onGuestsUpdated(this.guests);
                }

                dismiss();
            }
            break;

            case R.id.skip:
            {
                // Skip reports onDone without passing any guests, including ones already added.
                if (this.activity instanceof Listener) {
                    ((Listener) this.activity).onDone();
                }

                dismiss();
            }
            break;
        }
    };

    /**
     * Appends one guest as two TextViews, name then phone, below the previous guest or the title,
     * and pushes the name input below them. Each view gets a generated id so that later
     * constraints can refer to it.
     */
    private void addGuestRow(ContactDetails guest) {
        int nameViewId = View.generateViewId();
        TextView nameView = new TextView(this.activity);
        nameView.setId(nameViewId);
        nameView.setTextColor(Color.BLACK);
        nameView.setTextSize(12);
        nameView.setText(guest.getEmail());
        this.container.addView(nameView, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        androidx.constraintlayout.widget.ConstraintSet nameConstraintSet =
                new androidx.constraintlayout.widget.ConstraintSet();
        // Cloned after addView, so the set holds the existing layout plus the new view before its
        // constraints are added; applyTo then writes them back to the container.
        nameConstraintSet.clone(this.container);
        Resources res = this.activity.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // Converts dp to pixels and rounds by adding 0.5 before truncating. At density 2.75, 16dp
        // is 44px, 12dp is 33px and 6dp gives 16.5 + 0.5, which becomes 17px.
        int marginStart = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, displayMetrics) + 0.5f);
        int marginTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, displayMetrics) + 0.5f);

        // The first row sits below the title with the 16dp margin; later rows sit below the last
        // phone view with 12dp.
        if (this.lastViewId <= 0) {
             nameConstraintSet.connect(nameViewId, ConstraintLayout.LayoutParams.TOP,
                     R.id.title, ConstraintLayout.LayoutParams.BOTTOM, marginStart);
        } else {
            nameConstraintSet.connect(nameViewId, ConstraintLayout.LayoutParams.TOP,
                    this.lastViewId, ConstraintLayout.LayoutParams.BOTTOM, marginTop);
        }

        nameConstraintSet.connect(nameViewId, ConstraintLayout.LayoutParams.LEFT,
                            ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.LEFT, marginStart);
        nameConstraintSet.applyTo(this.container);

        // Updated before the phone view is placed, because the phone row is constrained to the
        // name row just added.
        this.lastViewId = nameViewId;

        int phoneViewId = View.generateViewId();
        TextView phoneView = new TextView(this.activity);
        phoneView.setId(phoneViewId);
        phoneView.setTextColor(Color.BLACK);
        phoneView.setTextSize(12);
        phoneView.setText(guest.getPhone());
        this.container.addView(phoneView, ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        androidx.constraintlayout.widget.ConstraintSet phoneConstraintSet =
                new androidx.constraintlayout.widget.ConstraintSet();
        phoneConstraintSet.clone(this.container);
        int marginTopText = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, displayMetrics) + 0.5f);
        phoneConstraintSet.connect(phoneViewId, ConstraintLayout.LayoutParams.TOP,
                this.lastViewId, ConstraintLayout.LayoutParams.BOTTOM, marginTopText);
        phoneConstraintSet.connect(phoneViewId, ConstraintLayout.LayoutParams.LEFT,
                ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.LEFT, marginStart);
        // Moves the name input below the new phone row, so the entry fields follow the growing
        // guest list.
        phoneConstraintSet.connect(R.id.edit_name, ConstraintLayout.LayoutParams.TOP,
                phoneViewId, ConstraintLayout.LayoutParams.BOTTOM, marginTop);
        phoneConstraintSet.applyTo(this.container);

        // The next guest chains below this phone view.
        this.lastViewId = phoneViewId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the title-less MaterialDialog style
        // applies to it.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MaterialDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rsvpDialog = inflater.inflate(R.layout.rsvp_dialog, parent);
        return rsvpDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.activity = getActivity();

        this.container = view.findViewById(R.id.parent);
        this.nameField = view.findViewById(R.id.edit_name);
        this.phoneField = view.findViewById(R.id.edit_phone_number);
        Button skipButton = view.findViewById(R.id.skip);
        // All three buttons share one listener, which tells them apart by view id.
        skipButton.setOnClickListener(this.clickListener);
        Button doneButton = view.findViewById(R.id.done);
        doneButton.setOnClickListener(this.clickListener);
        ImageButton addButton = view.findViewById(R.id.add);
        addButton.setOnClickListener(this.clickListener);
    }

    /**
     * Host activities implement this to receive either the guest list from done or the onDone
     * signal from skip.
     */
    public interface Listener {
        void onDone();

        void onGuestsUpdated(List<ContactDetails> guests);
    }
}
