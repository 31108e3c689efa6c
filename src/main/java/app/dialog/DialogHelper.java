/*
 * Builds and shows themed alert dialogs from a custom layout, with an optional HTML title and
 * message and up to two buttons. Every public method passes through showDialog, choosing the
 * layout, the label and the action. None of them adds a negative button, and only
 * showWarningAction attaches an action. For warning and delete layouts, the button text is
 * recolored once the dialog appears.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import sk.melverio.tldnarkmobile.AppSettings;
import sk.melverio.tldnarkmobile.R;
import sk.melverio.utils.log.FileLogger;

public class DialogHelper {

    /**
     * zobrazenie dialogu s daným layoutom
     */
    private static void showDialog(final AppCompatActivity activity, String title, String message, int layoutRef, final int positiveId, final int negativeId, Runnable positiveAction, Runnable negativeAction) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AppSettings.dialogTheme);

        // inflate a custom view using our layout
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the builder hosts the view. The layout must contain the
        // title and message views that are looked up below.
        final View view = inflater.inflate(layoutRef, null);
        dialogBuilder.setView(view);

        TextView txtTitle = (TextView)view.findViewById(R.id.dialogHelperDialogTitle);
        // A null or empty title hides its view instead of leaving a blank line. Otherwise the text
        // is parsed as HTML, so tags are rendered rather than shown; the message below follows the
        // same rule.
        if (title == null || title.equals("")) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(Html.fromHtml(title));
        }

        TextView txtMessage = (TextView)view.findViewById(R.id.dialogHelperDialogMessage);
        if (message == null || message.equals("")) {
            txtMessage.setVisibility(View.GONE);
        } else {
            txtMessage.setText(Html.fromHtml(message));
        }


        // A resource id of 0 means no button, so callers pass 0 as the negative id to get a
        // single-button dialog.
        if (positiveId > 0)
        dialogBuilder.setPositiveButton(activity.getResources().getString(positiveId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (positiveAction != null) {
                    try {
                        // Exceptions from the action are caught and written to the file log, so a
                        // failing action does not break the click handler, and the dialog still
                        // dismisses as alert buttons do.
                        positiveAction.run();
                    } catch (Exception e) {
                        FileLogger.logMessage(activity, e.getLocalizedMessage());
                    }
                }
            }
        });

        if (negativeId > 0)
        dialogBuilder.setNegativeButton(activity.getResources().getString(negativeId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (negativeAction != null) {
                    try {
                        negativeAction.run();
                    }
                    catch (Exception e) {
                        FileLogger.logMessage(activity, e.getLocalizedMessage());
                    }
                }
            }
        });

        final AlertDialog dialog = dialogBuilder.create();

        // warning attention color
        if (layoutRef == R.layout.dialoghelper_warning_rounded || layoutRef == R.layout.dialoghelper_warning || layoutRef == R.layout.dialoghelper_delete_rounded) {
            // The colors are set in an OnShowListener because AlertDialog creates its buttons only
            // when it is shown, and getButton before that returns null.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setTextColor(activity.getResources().getColor(R.color.color_warning));

                    // The negative button is recolored only if one was added, since getButton
                    // returns null for a button that was never set.
                    if (negativeId > 0) {
                        Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        c.setTextColor(activity.getResources().getColor(R.color.color_warning));
                    }
                }
            });

        }

        // show the Dialog
        dialog.show();
    }

    /**
     * zobrazenie informačného dialogu
     */
    public static void showInfo(AppCompatActivity activity, String title, String message) {
        // Shows a single Close button with no action, so pressing it just dismisses the dialog.
        showDialog(activity, title, message ,R.layout.dialoghelper_info_rounded, R.string.bt_close, 0, null, null);
    }

    /**
     * zobrazenie informácie o histórie zmien
     */
    public static void showNews(AppCompatActivity activity) {
        // Both texts come from string resources and go through Html.fromHtml in showDialog, so the
        // history text may contain markup.
        showInfo(activity, activity.getString(R.string.news_title), activity.getString(R.string.news_history));
    }

    /**
     * zobrazenie warningu
     */
    public static void showWarning(final AppCompatActivity activity, String title, String message) {
        showDialog(activity, title, message ,R.layout.dialoghelper_warning_rounded, R.string.bt_close, 0, null, null);
    }

    /**
     * zobrazenie warningu s akciou pri OK
     */
    public static void showWarningAction(final AppCompatActivity activity, String title, String message, Runnable runnable) {
        // The runnable runs only when Close is pressed. Cancelling with back or by touching
        // outside dismisses the dialog without running it.
        showDialog(activity, title, message ,R.layout.dialoghelper_warning_rounded, R.string.bt_close, 0, runnable, null);
    }

}
