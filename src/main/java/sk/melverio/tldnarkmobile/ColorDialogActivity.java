/*
 * Lets the user pick one of twelve theme colours from floating action buttons. setupColorButtons
 * looks up each button, puts a checkmark icon on the one whose key equals the stored
 * AppSettings.colour, and attaches a click listener that passes that button's key to selectColor.
 * selectColor hands off to saveColor, which stores the key, calls AppSettings.applyTheme and
 * closes the activity, so one tap both saves and dismisses.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.clans.fab.FloatingActionButton;

public class ColorDialogActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate before the listeners are attached; the click handlers read
     * it when a button is tapped.
     */
    Context context;

    /**
     * Each button field is null until setupColorButtons assigns it from the layout, so none can be
     * used before onCreate has run.
     */
    FloatingActionButton blueGrayButton = null;
    FloatingActionButton brownButton = null;
    FloatingActionButton deepOrangeButton = null;
    FloatingActionButton blueButton = null;
    FloatingActionButton purpleButton = null;
    FloatingActionButton tealButton = null;
    FloatingActionButton redButton = null;
    FloatingActionButton indigoButton = null;
    FloatingActionButton deepPurpleButton = null;
    FloatingActionButton greenButton = null;
    FloatingActionButton pinkButton = null;
    FloatingActionButton cyanButton = null;

    /**
     * Single entry point for the colour buttons; all twelve listeners route their key through
     * here.
     */
    private void selectColor(Context context, String colourKey) {
        saveColor(context, colourKey);
    }

    /**
     * The key is stored before applyTheme is called, and finish runs last, so the activity closes
     * only after both AppSettings calls have returned.
     */
    private void saveColor(Context context, String colourKey) {
        AppSettings.setColour(context, colourKey);
        AppSettings.applyTheme();
        finish();
    }

    /**
     * In each block, the string tested against AppSettings.colour and the string passed to
     * selectColor must be the same, or the checkmark would mark a different colour from the one a
     * tap saves. AppSettings.colour must be non-null here because equals is called on it.
     */
    private void setupColorButtons() {
        blueGrayButton = (FloatingActionButton) findViewById(R.id.fabColorDialogBlueGray1);
        // Only the button matching the saved key gets the done icon; the other buttons are left
        // unchanged.
        if (AppSettings.colour.equals("BLUEGRAY")) {
            blueGrayButton.setImageResource(R.drawable.ic_action_done);
        }
        blueGrayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "BLUEGRAY");
            }
        });

        // Same pattern for each remaining colour: look up the button by ID, add the checkmark if
        // its key is the saved one, and attach a listener that saves that key.
        brownButton = (FloatingActionButton) findViewById(R.id.fabColorDialogBrown1);
        if (AppSettings.colour.equals("BROWN")) {
            brownButton.setImageResource(R.drawable.ic_action_done);
        }
        brownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "BROWN");
            }
        });

        deepOrangeButton = (FloatingActionButton) findViewById(R.id.fabColorDialogDeepOrange1);
        if (AppSettings.colour.equals("DEEPORANGE")) {
            deepOrangeButton.setImageResource(R.drawable.ic_action_done);
        }
        deepOrangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "DEEPORANGE");
            }
        });

        blueButton = (FloatingActionButton) findViewById(R.id.fabColorDialogBlue1);
        if (AppSettings.colour.equals("BLUE")) {
            blueButton.setImageResource(R.drawable.ic_action_done);
        }
        blueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "BLUE");
            }
        });

        purpleButton = (FloatingActionButton) findViewById(R.id.fabColorDialogPurple1);
        if (AppSettings.colour.equals("PURPLE")) {
            purpleButton.setImageResource(R.drawable.ic_action_done);
        }
        purpleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "PURPLE");
            }
        });

        tealButton = (FloatingActionButton) findViewById(R.id.fabColorDialogTeal1);
        if (AppSettings.colour.equals("TEAL")) {
            tealButton.setImageResource(R.drawable.ic_action_done);
        }
        tealButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "TEAL");
            }
        });

        redButton = (FloatingActionButton) findViewById(R.id.fabColorDialogRed1);
        if (AppSettings.colour.equals("RED")) {
            redButton.setImageResource(R.drawable.ic_action_done);
        }
        redButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "RED");
            }
        });

        indigoButton = (FloatingActionButton) findViewById(R.id.fabColorDialogIndigo1);
        if (AppSettings.colour.equals("INDIGO")) {
            indigoButton.setImageResource(R.drawable.ic_action_done);
        }
        indigoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "INDIGO");
            }
        });

        deepPurpleButton = (FloatingActionButton) findViewById(R.id.fabColorDialogDeepPurple1);
        if (AppSettings.colour.equals("DEEPPURPLE")) {
            deepPurpleButton.setImageResource(R.drawable.ic_action_done);
        }
        deepPurpleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "DEEPPURPLE");
            }
        });

        greenButton = (FloatingActionButton) findViewById(R.id.fabColorDialogGreen1);
        if (AppSettings.colour.equals("GREEN")) {
            greenButton.setImageResource(R.drawable.ic_action_done);
        }
        greenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "GREEN");
            }
        });

        pinkButton = (FloatingActionButton) findViewById(R.id.fabColorDialogPink1);
        if (AppSettings.colour.equals("PINK")) {
            pinkButton.setImageResource(R.drawable.ic_action_done);
        }
        pinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "PINK");
            }
        });

        cyanButton = (FloatingActionButton) findViewById(R.id.fabColorDialogCyan1);
        if (AppSettings.colour.equals("CYAN")) {
            cyanButton.setImageResource(R.drawable.ic_action_done);
        }
        cyanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View small) {
                selectColor(context, "CYAN");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses AppSettings.dialogTheme rather than AppSettings.theme, and applies it and the
        // locale before super.onCreate and setContentView so the inflated buttons and the title
        // string use them.
        setTheme(AppSettings.dialogTheme);
        app.locale.LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_dialog);

        // The title is read through getString after setLocale has run, so it comes out in the
        // chosen language.
        setTitle(getString(R.string.settings_colour_title));
        context = this;

        // Runs last, once the layout is set and context is assigned, because it calls findViewById
        // and the listeners read the context field.
        setupColorButtons();
    }


}
