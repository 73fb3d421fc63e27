package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.InviteEvent;

import java.util.List;
import java.util.Locale;

/**
 * The reminder times, picked after the contacts (ReminderPaymentActivity starts it for result 7
 * with remType 5). One page per InviteEvent of CardActivity.getTemplates(): the date and time
 * picked there become the event's date, in the server's form "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in UTC
 * (as CardActivity.getFormattedDates writes it), which ReminderService saves and sends after
 * payment. The last page answers RESULT_OK.
 */
public class CalendarActivity extends AppCompatActivity {

    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView titleView;
    private Button nextButton;
    private List<InviteEvent> reminders;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);
        datePicker = findViewById(R.id.date);
        timePicker = findViewById(R.id.time);
        titleView = findViewById(R.id.title);
        nextButton = findViewById(R.id.next);
        // Reminders go out later, so past days are not offered.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        reminders = CardActivity.getTemplates();
        nextButton.setOnClickListener(this::onNextClick);
        showPage();
    }

    private void showPage() {
        // The page number is 1-based: on the first of three pages the arguments are 1 and 3.
        titleView.setText(getString(R.string.reminder_time_title, index + 1, reminders.size()));
        nextButton.setText(index == reminders.size() - 1 ? R.string.cal_done : R.string.cal_next);
    }

    private void onNextClick(View v) {
        // The picked local time, turned to UTC by the app's own date helper.
        String picked = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", datePicker.getYear(),
                datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        reminders.get(index).setEventDate(AppUtils.reformatDate(picked, "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        // The index moves on only after this page's date is stored. RESULT_OK goes out after the
        // last page.
        if (++index < reminders.size()) {
            showPage();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
