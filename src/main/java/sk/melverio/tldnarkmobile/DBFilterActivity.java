/*
 * Lets the user edit a database query filter as a form of criteria (sender, recipient, time range,
 * message type, sticker number, state, file name), each switched on by its own checkbox, and
 * stores the result through DbFilterManager. onCreate binds the views, clears the form and wires
 * the listeners, then after a 100 ms delay loads the saved filter into the form and sets up the
 * state spinner. The four date and time pickers and buildFilter share the time bounds in
 * fromMillis and toMillis. Set builds a DbFilter, hands it to the store and finishes with
 * RESULT_OK, while Back finishes with RESULT_CANCELED. The scroll position is saved when the
 * activity is destroyed and restored on the next create.
 */
package sk.melverio.tldnarkmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

import app.locale.LocaleHelper;
import app.time.TimeUtils;

import java.util.Calendar;

public class DBFilterActivity extends AppCompatActivity {
    /**
     * Converts between partner names and ids: its name list fills the picker dialog, and its
     * lookups turn the shown label text into filter ids and stored ids back into names.
     */
    PartnerRepository customerStore;
    /**
     * The filter last read by loadFilter. It is null until the delayed load runs, or when the
     * store returns none; setupStateSpinner then leaves the spinner where resetFilter put it.
     */
    DbFilterManager.DbFilter currentFilter;
    ScrollView scrollView;

    CheckBox senderCheckBox;
    CheckBox recipientCheckBox;
    CheckBox timeFromCheckBox;
    CheckBox timeToCheckBox;
    CheckBox messageCheckBox;
    CheckBox stickerCheckBox;
    CheckBox stateCheckBox;
    CheckBox fileNameCheckBox;
    TextView senderText;
    TextView recipientText;
    TextView timeFromDateText;
    TextView timeFromTimeText;
    TextView timeToDateText;
    TextView timeToTimeText;
    AutoCompleteTextView messageEdit;
    EditText stickerEdit;
    EditText fileNameEdit;
    AppCompatSpinner stateSpinner;
    Button setButton;
    Button resetButton;
    Button backButton;
    ImageView messageClearButton;
    ImageView stickerClearButton;
    ImageView fileNameClearButton;

    /**
     * The shared filter store obtained in onCreate. It supplies the saved filter and receives the
     * built or cleared one.
     */
    DbFilterManager filterStore;

    /**
     * Time bounds in epoch milliseconds, edited piece by piece by the date and time pickers. 0
     * means no bound: buildFilter writes 0 for an unchecked bound, and loadFilter treats a stored
     * 0 as unset and falls back to defaults.
     */
    long fromMillis = 0;
    long toMillis = 0;

    /**
     * Looks up every form view by id. It must run after setContentView in onCreate, because every
     * other method assumes these fields are set.
     */
    private void bindViews() {
        senderCheckBox = (CheckBox) findViewById(R.id.cbDBFilterSender);
        recipientCheckBox = (CheckBox) findViewById(R.id.cbDBFilterRecipient);
        timeFromCheckBox = (CheckBox) findViewById(R.id.cbDBFilterTimeFrom1);
        timeToCheckBox = (CheckBox) findViewById(R.id.cbDBFilterTimeTo1);
        messageCheckBox = (CheckBox) findViewById(R.id.cbDBFilterMessage1);
        stickerCheckBox = (CheckBox) findViewById(R.id.cbDBFilterSticker1);
        stateCheckBox = (CheckBox) findViewById(R.id.cbDBFilterState);
        fileNameCheckBox = (CheckBox) findViewById(R.id.cbDBFilterFileName1);
        senderText = (TextView) findViewById(R.id.tvDBFilterSender);
        recipientText = (TextView) findViewById(R.id.tvDBFilterRecipient);
        messageClearButton = (ImageView) findViewById(R.id.ibDBFilterMessageClear1);
        stickerClearButton = (ImageView) findViewById(R.id.ibDBFilterStickerClear1);
        fileNameClearButton= (ImageView) findViewById(R.id.ibDBFilterFileNameClear1);
        stateSpinner = (AppCompatSpinner) findViewById(R.id.spDBFilterState);
        stickerEdit = (EditText) findViewById(R.id.edDBFilterSticker1);
        fileNameEdit = (EditText) findViewById(R.id.edDBFilterFileName1);
        backButton = (Button) findViewById(R.id.btDBFilterBack1);
        setButton = (Button) findViewById(R.id.btDBFilterSet1);
        resetButton = (Button) findViewById(R.id.btDBFilterReset1);
        timeFromDateText = (TextView) findViewById(R.id.tvDBFilterTimeFromDate1);
        timeFromTimeText = (TextView) findViewById(R.id.tvDBFilterTimeFromTime1);
        timeToDateText = (TextView) findViewById(R.id.tvDBFilterTimeToDate1);
        timeToTimeText = (TextView) findViewById(R.id.tvDBFilterTimeToTime1);
        scrollView = (ScrollView) findViewById(R.id.svDBFilter);
        messageEdit = (AutoCompleteTextView) findViewById(R.id.edDBFilterMessage1);
        // Správy
        String[] messages = getResources().getStringArray(R.array.messagestypes);
        // The message field offers the message-type strings as dropdown suggestions but still
        // accepts any typed text, which buildFilter passes on as is.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, messages);

        messageEdit.setAdapter(adapter);
    }

    /**
     * Unchecks every criterion and blanks the text fields, using "---" as the no-partner
     * placeholder. It leaves the time labels, fromMillis and toMillis unchanged. It runs in
     * onCreate before the saved filter is loaded and again from the Reset button.
     */
    private void resetFilter() {
        senderCheckBox.setChecked(false);
        recipientCheckBox.setChecked(false);
        timeFromCheckBox.setChecked(false);
        timeToCheckBox.setChecked(false);
        messageCheckBox.setChecked(false);
        stickerCheckBox.setChecked(false);
        stateCheckBox.setChecked(false);
        fileNameCheckBox.setChecked(false);
        senderText.setText("---");
        recipientText.setText("---");
        stateSpinner.setSelection(0);
        messageEdit.setText("");
        stickerEdit.setText("");
        fileNameEdit.setText("");
    }
    /**
     * Opens a date dialog preset to the date in fromMillis. On confirmation only the date changes
     * and the time of day is kept. Example: with fromMillis at 08:30:00.000, picking another day
     * gives 08:30:00.000 on that day.
     */
    private void showFromDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromMillis);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, AppSettings.dialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // A fresh Calendar starts at the current time, so every time-of-day field is
                // copied from fromMillis explicitly. Without these lines the result would carry
                // the current clock time and milliseconds.
                Calendar c = Calendar.getInstance();
                c.set(y, m, d);
                c.set(Calendar.HOUR_OF_DAY,   TimeUtils.hourOfDay(fromMillis));
                c.set(Calendar.MINUTE,        TimeUtils.minuteOfHour(fromMillis));
                c.set(Calendar.SECOND,        TimeUtils.secondOfMinute(fromMillis));
                c.set(Calendar.MILLISECOND,   TimeUtils.millisOfSecond(fromMillis));
                fromMillis = c.getTimeInMillis();
                timeFromDateText.setText(TimeUtils.formatDate(fromMillis));
            }
        }, y, m, d).show();
    }

    /**
     * Works like showFromDatePicker, but for toMillis and its date label, so the upper bound keeps
     * its time of day, for example 23:59:59.999.
     */
    private void showToDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(toMillis);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, AppSettings.dialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                Calendar c = Calendar.getInstance();
                c.set(y, m, d);
                c.set(Calendar.HOUR_OF_DAY,   TimeUtils.hourOfDay(toMillis));
                c.set(Calendar.MINUTE,        TimeUtils.minuteOfHour(toMillis));
                c.set(Calendar.SECOND,        TimeUtils.secondOfMinute(toMillis));
                c.set(Calendar.MILLISECOND,   TimeUtils.millisOfSecond(toMillis));
                toMillis = c.getTimeInMillis();
                timeToDateText.setText(TimeUtils.formatDate(toMillis));
            }
        }, y, m, d).show();
    }

    /**
     * Reads the form into a new DbFilter. Each criterion carries its checkbox state next to its
     * value, so the values of unchecked criteria are still passed along.
     */
    private DbFilterManager.DbFilter buildFilter() {
        int stickerId;
        // The sticker number is parsed from the text. Empty, non-numeric or out-of-int-range input
        // throws NumberFormatException and becomes 0, the same value loadFilter treats as no
        // sticker.
        try {
            stickerId = Integer.valueOf(stickerEdit.getText().toString());
        } catch (NumberFormatException e) {
            stickerId = 0;
        }
        // Label texts are mapped back to ids, including the "---" placeholder. What id that yields
        // depends on PartnerRepository.getIdByName.
        int senderId = customerStore.getIdByName(senderText.getText().toString());
        int recipientId = customerStore.getIdByName(recipientText.getText().toString());
        // An unchecked bound is sent as 0. These lines also overwrite the fields themselves, so a
        // picker opened afterwards would start from 0.
        if (!timeFromCheckBox.isChecked()) fromMillis = 0;
        if (!timeToCheckBox.isChecked()) toMillis = 0;
        DbFilterManager.DbFilter f = new DbFilterManager.DbFilter(
                senderCheckBox.isChecked(),
                senderId,
                recipientCheckBox.isChecked(),
                recipientId,
                timeFromCheckBox.isChecked(), fromMillis,
                timeToCheckBox.isChecked(), toMillis,
                messageCheckBox.isChecked(), messageEdit.getText().toString(),
                stickerCheckBox.isChecked(), stickerId,
                stateCheckBox.isChecked(), stateSpinner.getSelectedItemPosition(),
                fileNameCheckBox.isChecked(), fileNameEdit.getText().toString()
        );
        return f;
    }

    /**
     * Shows a searchable dialog of partner names; isSender chooses which label receives the tapped
     * name. Whatever text ends up in the label is later resolved by getIdByName in buildFilter.
     */
    private void showCustomerPicker(final boolean isSender) {
        final String[] customers = customerStore.getPartnerNamesWithDefault();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(getString(isSender ? R.string.dbfilter_sender : R.string.dbfilter_recipient));
        @SuppressLint("InflateParams")
        final View layout = getLayoutInflater().inflate(R.layout.dialog_select_customer_edittext, null);
        builder.setView(layout);
        final EditText editText = (EditText) layout.findViewById(R.id.edDialogSelectCustomerEditText);
        editText.requestFocus();
        final ListView listView = (ListView) layout.findViewById(R.id.lvDialogSelectCustomerList);
        listView.setSelection(0);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, customers);
        listView.setAdapter(adapter);
        // The dialog is built before the listeners are attached so that the item handler can
        // dismiss it.
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // customers is the array the adapter shows, and the list is never narrowed, so
                // position indexes it directly.
                if (isSender) senderText.setText(customers[position]);
                else recipientText.setText(customers[position]);
                dialog.dismiss();
                // The keyboard is forced visible when the dialog opens, so it is hidden here
                // explicitly once a name has been chosen.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            // Index of the match for the current search text, or -1 when nothing matches.
            int selectedIdx = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Jumps to the first name starting with the typed text, else to the first one containing it
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both passes compare in upper case. Example: with Alpha, Beta, Alphabet, typing
                // "bet" matches Beta by prefix at index 1. Typing "pha" has no prefix match, so
                // the second pass finds Alpha at index 0. Empty text matches index 0 by prefix.
                selectedIdx = -1;
                for (int i = 0; i < customers.length; i++) {
                    if (customers[i].toUpperCase().startsWith(s.toString().toUpperCase())) {
                        selectedIdx = i;
                        break;
                    }
                }
                if (selectedIdx == -1) {
                    for (int i = 0; i < customers.length; i++) {
                        if (customers[i].toUpperCase().contains(s.toString().toUpperCase())) {
                            selectedIdx = i;
                            break;
                        }
                    }
                }
                // With no match the list stays where it was. A match only scrolls to and selects
                // an entry; the other entries stay visible.
                if (selectedIdx > -1) {
                    listView.smoothScrollToPositionFromTop(listView.getSelectedItemPosition(), selectedIdx, 100);
                    listView.setSelection(selectedIdx);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The order matters: the soft input mode is set to hidden before show and to always
        // visible after it, so the keyboard comes up for the search field once the dialog is on
        // screen.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Only the dark and black themes override the card backgrounds; other themes keep the colors
     * set in the layout.
     */
    private void applyCardColors() {
        if (AppSettings.isDarkTheme() || AppSettings.isBlackTheme()) {
            int cardColor = getResources().getColor(R.color.card_background_dark);

            ((CardView) findViewById(R.id.card_dbfilter_sender)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_recipient)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_message)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_timefrom)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_timeto)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_sticker)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_filename)).setCardBackgroundColor(cardColor);
            ((CardView) findViewById(R.id.card_dbfilter_state)).setCardBackgroundColor(cardColor);
        }
    }

    /**
     * Fills the form from the stored filter. A stored time of 0 falls back to the start of the day
     * three days ago for the lower bound and the end of today for the upper one. With no stored
     * filter both defaults apply and the checkboxes stay unchecked from resetFilter.
     */
    private void loadFilter() {
        currentFilter = filterStore.loadFromFile();
        if (currentFilter != null) {
            senderCheckBox.setChecked(currentFilter.senderEnabled);
            recipientCheckBox.setChecked(currentFilter.recipientEnabled);
            timeFromCheckBox.setChecked(currentFilter.timeFromEnabled);
            timeToCheckBox.setChecked(currentFilter.timeToEnabled);
            messageCheckBox.setChecked(currentFilter.messageEnabled);
            stickerCheckBox.setChecked(currentFilter.stickerEnabled);
            stateCheckBox.setChecked(currentFilter.stateEnabled);
            fileNameCheckBox.setChecked(currentFilter.fileNameEnabled);
            // A name is shown only when the id is positive and resolves to a non-empty name;
            // otherwise the label shows "---", matching resetFilter.
            senderText.setText(currentFilter.senderId > 0 && !customerStore.getNameById(currentFilter.senderId).equals("") ?  customerStore.getNameById(currentFilter.senderId) : "---");
            recipientText.setText(currentFilter.recipientId > 0 && !customerStore.getNameById(currentFilter.recipientId).equals("") ? customerStore.getNameById(currentFilter.recipientId) : "---");
            messageEdit.setText(currentFilter.messageType);
            // Sticker 0 means none, so the field stays empty instead of showing 0.
            if (currentFilter.stickerId > 0) stickerEdit.setText(currentFilter.stickerId + "");
            fileNameEdit.setText(currentFilter.fileName);
            fromMillis = (currentFilter.timeFrom != 0 ? currentFilter.timeFrom : TimeUtils.startOfDayThreeDaysAgo());
            timeFromDateText.setText(TimeUtils.formatDate(fromMillis));
            timeFromTimeText.setText(TimeUtils.formatTimeShort(fromMillis));
            toMillis = (currentFilter.timeTo != 0 ? currentFilter.timeTo : TimeUtils.endOfDay());
            timeToDateText.setText(TimeUtils.formatDate(toMillis));
        } else {
            fromMillis = TimeUtils.startOfDayThreeDaysAgo();
            timeFromDateText.setText(TimeUtils.formatDate(fromMillis));
            timeFromTimeText.setText(TimeUtils.formatTimeShort(fromMillis));
            toMillis = TimeUtils.endOfDay();
            timeToDateText.setText(TimeUtils.formatDate(toMillis));
        }
        // Placed outside the branches because both of them set toMillis.
        timeToTimeText.setText(TimeUtils.formatTimeShort(toMillis));
    }

    /**
     * Every control acts only on this activity's fields and on filterStore, and only Set and Back
     * end the activity.
     */
    private void setClickListeners() {
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbFilterManager.DbFilter f = buildFilter();
                // The form is converted first and handed to filterStore, and only then is the
                // result set and the activity finished.
                filterStore.buildFilter(f);
                finishOk();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears both the form and the stored filter but keeps the activity open, so
                // the user can still press Set or Back.
                resetFilter();
                filterStore.clearFilter();
                filterStore.reset();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCanceled();
            }
        });
        timeFromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });
        timeFromTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromTimePicker();
            }
        });
        timeToDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });
        timeToTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToTimePicker();
            }
        });
        senderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomerPicker(true);
            }
        });
        recipientText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomerPicker(false);
            }
        });
        messageClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageEdit.setText("");
            }
        });
        stickerClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerEdit.setText("");
            }
        });
        fileNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameEdit.setText("");
            }
        });
    }

    /**
     * The spinner position is the state value: an index into the stickerstates array is selected
     * from currentFilter.state here, and buildFilter sends getSelectedItemPosition back.
     */
    private void setupStateSpinner() {
        final String[] stateItems = getResources().getStringArray(R.array.stickerstates);
        final ArrayAdapter<CharSequence> stateSpinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, stateItems);
        stateSpinner.setAdapter(stateSpinnerAdapter);
        // This runs in the delayed task right after loadFilter, so currentFilter has already been
        // read.
        if (currentFilter != null) stateSpinner.setSelection(currentFilter.state);
    }

    /**
     * Changes only the hour and minute of fromMillis and zeroes the seconds and milliseconds, so
     * the lower bound starts at the beginning of the chosen minute. The dialog uses 24-hour mode.
     */
    private void showFromTimePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromMillis);
        int hh = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);

        new TimePickerDialog(this, AppSettings.dialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hh, int mi) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR,          TimeUtils.year(fromMillis));
                c.set(Calendar.MONTH,         TimeUtils.month(fromMillis));
                c.set(Calendar.DAY_OF_MONTH,  TimeUtils.dayOfMonth(fromMillis));
                c.set(Calendar.HOUR_OF_DAY,   hh);
                c.set(Calendar.MINUTE,        mi);
                c.set(Calendar.SECOND,        0);
                c.set(Calendar.MILLISECOND,   0);
                fromMillis = c.getTimeInMillis();
                timeFromTimeText.setText(TimeUtils.formatTimeShort(fromMillis));
            }
        }, hh, mi, true).show();
    }

    /**
     * Keeps the date of toMillis and sets seconds and milliseconds to 59 and 999 so the upper
     * bound covers the whole chosen minute. Example: picking 17:45 gives 17:45:59.999.
     */
    private void showToTimePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(toMillis);
        int hh = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);

        new TimePickerDialog(this, AppSettings.dialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hh, int mi) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR,          TimeUtils.year(toMillis));
                c.set(Calendar.MONTH,         TimeUtils.month(toMillis));
                c.set(Calendar.DAY_OF_MONTH,  TimeUtils.dayOfMonth(toMillis));
                c.set(Calendar.HOUR_OF_DAY,   hh);
                c.set(Calendar.MINUTE,        mi);
                c.set(Calendar.SECOND,        59);
                c.set(Calendar.MILLISECOND,   999);
                toMillis = c.getTimeInMillis();
                timeToTimeText.setText(TimeUtils.formatTimeShort(toMillis));
            }
        }, hh, mi, true).show();
    }

    /**
     * Both finish methods return an empty Intent, so the caller gets only the result code.
     */
    void finishOk() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    void finishCanceled() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * The scroll offset in pixels, kept in this activity's private preferences. It is 0 when none
     * has been saved yet.
     */
    int getSavedScroll() {
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        return settings.getInt("dbfilter_current_scroll", 0);
    }

    /**
     * commit writes synchronously, so the value is stored before onDestroy returns.
     */
    void saveScroll() {
        SharedPreferences.Editor edit = getPreferences(Activity.MODE_PRIVATE).edit();
        edit.putInt("dbfilter_current_scroll", scrollView.getScrollY());
        edit.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView so that the
        // inflated layout uses them.
        setTheme(AppSettings.dialogTheme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbfilter);
        setTitle(getString(R.string.dbfilter_dialog_title));
        customerStore = PartnerRepository.getInstance(this);
        bindViews();
        applyCardColors();
        filterStore = DbFilterManager.getInstance(this);
        // The form is cleared first, so until the delayed load runs every criterion shows as
        // unchecked.
        resetFilter();
        setClickListeners();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Posting defers the scroll until the scroll view has been laid out; an immediate scrollTo
        // would have no measured content to move over.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, getSavedScroll());
            }
        });
        // Loading is delayed 100 ms on the main thread. setupStateSpinner must run after
        // loadFilter because it reads currentFilter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFilter();
                setupStateSpinner();
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scroll position is saved on every destroy, including after Set, Back or Up.
        saveScroll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes without calling setResult, so the caller receives Android's
        // default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
