/*
 * Displays a text file fetched from the server in a scrollable text view, backed by a
 * FileViewerModel that holds the text, the search matches and a definitions repository. onCreate
 * reads the intent extras, binds views and listeners, and then does one of two things: it sends a
 * load request for a sticker file or a client file, or, after a configuration change, it redraws
 * from the retained model. The model's LiveData streams drive the toolbar subtitle, error dialogs,
 * the progress overlay and refreshView. Selection changes from SelectableTextView show either row
 * and column info or the definition field under the cursor. The search bar and a definition picker
 * highlight matches and scroll to them.
 */
package sk.melverio.tldnarkmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.dialog.DialogHelper;
import app.files.FileCache;
import app.locale.LocaleHelper;
import sk.melverio.utils.fastscroll.FastScrollDelegate;
import sk.melverio.utils.fastscroll.FastScrollScrollView;
import sk.melverio.utils.log.FileLogger;

/**
 * Shows a text file loaded from the server:
 *   - allows to share the file with an external application
 *   - allows to split a long rows into a several rows
 *   - find text in current file
 */
public class FileViewerActivity extends AppCompatActivity implements SelectableTextView.SelectionListener {

    /**
     * Obtained in onCreate through ViewModelProviders, so it survives rotation; it carries the
     * formatted text, the search state and the repository that the view methods below read, and it
     * must be set before any observer or listener fires.
     */
    FileViewerModel viewModel;

    /**
     * Assigned in onCreate; updateSubtitle writes into it, so subtitle updates depend on onCreate
     * having run first.
     */
    private Toolbar toolbar;

    // Last cursor update - selection changes are throttled by this time
    long lastUpdateTime;

    // intent extras
    int stickerId;
    /**
     * Shown as the toolbar subtitle, passed to the inhouse viewer, and used both as the share
     * chooser title and as the name of the cached copy in shareFile.
     */
    String fileName;
    /**
     * Defaults to true when the extra is missing; it only matters when stickerId is above -1,
     * where it picks the title and goes into the file request.
     */
    boolean sendersFile;
    /**
     * Defaults to -1; it is used for loading and for the cache name only when stickerId is -1 or
     * lower.
     */
    int clientId;

    // views
    SelectableTextView fileTextView;
    HorizontalScrollView horizontalScrollView;
    FastScrollScrollView fastScrollView;
    ImageButton splitButton;
    ImageButton copyButton;
    ImageButton searchButton;
    ImageButton cancelButton;
    ImageButton upButton;
    ImageButton downButton;
    ImageButton showInhouseButton;
    EditText searchEditText;
    LinearLayout iconsBar;
    LinearLayout searchBar;
    LinearLayout searchScrollButtons;
    TextView searchScrollLabel;
    RelativeLayout progressLayout;

    // cursor info
    CardView cursorCard;
    TextView cursorRowText;
    TextView cursorColText;

    // inhouse field info
    CardView inhouseItemCard;
    TextView inhouseSegmentText;
    TextView inhouseNameText;
    TextView inhousePositionText;
    TextView inhouseLengthText;
    TextView inhouseNoteText;
    RelativeLayout inhouseCloseLayout;

    /**
     * Fills the cursor card with 1-based row and column numbers for both ends of a selection, each
     * computed from the text before that offset.
     */
    private void updateCursorInfo(int selStart, int selEnd) {
        String textBefore = fileTextView.getText().toString().substring(0, selStart);
        // The -1 limit keeps trailing empty pieces, so an offset right after a newline counts as
        // the start of the next row; "ab\n" gives 2 pieces, hence row 2.
        int rowTo = textBefore.split("\n", -1).length;
        // lastIndexOf returns -1 on the first row, so the column there is selStart+1. For "ab\ncd"
        // with selStart 4, the last newline is at 2, so the column is 4-2=2.
        int colTo = selStart - textBefore.lastIndexOf("\n");
        int rowFrom = fileTextView.getText().toString().substring(0, selEnd).split("\n", -1).length;
        int colFrom = selEnd - fileTextView.getText().toString().substring(0, selEnd).lastIndexOf("\n");
        // When both ends fall on the same row, a single number is shown; otherwise the label shows
        // a range such as 3-5. Columns are handled the same way below.
        if ( rowTo == rowFrom ) {
            cursorRowText.setText(getString(R.string.activity_fileviewer_cursor_row) + rowTo);
        } else {
            cursorRowText.setText(getString(R.string.activity_fileviewer_cursor_row) + rowTo + "-" + rowFrom);
        }
        if ( colTo == colFrom ) {
            cursorColText.setText(getString(R.string.activity_fileviewer_cursor_col) + colTo);
        } else {
            cursorColText.setText(getString(R.string.activity_fileviewer_cursor_col) + colTo + "-" + colFrom);
        }
        cursorCard.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a fixed reference web page in whatever app handles ACTION_VIEW for the URI; the menu
     * handler calls it.
     */
    private void openEancomLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gs1.org/sites/default/files/docs/eancom/ean02s3/part2/part2toc.htm"));
        startActivity(browserIntent);
    }

    /**
     * Opens another fixed reference web page through ACTION_VIEW, in the same way as
     * openEancomLink.
     */
    private void openEdifactLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.truugo.com/edifact"));
        startActivity(browserIntent);
    }

    /**
     * Handles a pick from the definition dialog: it locates the item's code in the text, shows and
     * highlights its field, and then scrolls there. A null item or an absent code closes the card
     * instead.
     */
    private void selectSearchResult(final DefinitionItem item) {
        if ( item == null ) {
            hideInhouseItemCard();
            return;
        }

        // Only the first occurrence of the code in the whole text is used, so the field is always
        // taken from the earliest matching segment.
        final int index = fileTextView.getText().toString().indexOf(item.getCode());
        if ( index == -1 ) {
            hideInhouseItemCard();
            return;
        }

        showInhouseItemDetails(item, index);

        // The scroll happens only when the field's start lies inside the text. It is posted 500 ms
        // later so it runs after the current UI work, and it uses the same offset formula as
        // showInhouseItemDetails.
        if ( item.getStartPosition() + index < fileTextView.getText().toString().length() ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToOffset(index + item.getStartPosition() - 1);
                }
            }, 500);
        }
    }

    /**
     * Shows the item's code, qualifier, name, position, length and note, then highlights the field
     * in the text. index is the text offset from which the item's 1-based positions are counted.
     * Each failure path hides the card, which also clears any highlight.
     */
    private void showInhouseItemDetails(DefinitionItem item, int index) {
        if ( item == null ) {
            hideInhouseItemCard();
            return;
        }

        String completeText = fileTextView.getText().toString();
        inhouseSegmentText.setText(item.getCode() + item.getQualifier());
        inhouseNameText.setText(item.getName());
        inhousePositionText.setText(item.getStartPosition() + "-" + item.getEndPosition());
        inhouseLengthText.setText(item.getLength());
        inhouseNoteText.setText(item.getNote());
        inhouseItemCard.setVisibility(View.VISIBLE);

        // Positions are 1-based from index; with index 100 and start position 5 the field begins
        // at offset 104.
        int startOffset = index + item.getStartPosition() - 1;
        if ( startOffset >= completeText.length() ) {
            hideInhouseItemCard();
            return;
        }

        // Inclusive range: start 5 and end 9 give a length of 5.
        int len = item.getEndPosition() - item.getStartPosition() + 1;
        int lenNewLine;

        // The highlight is cut at the end of the current row, so it never spans a newline. If only
        // 3 characters remain before the next newline, a length of 5 becomes 3. On the last row
        // the rest of the text is the limit.
        if ( completeText.substring(startOffset).contains("\n") ) {
            lenNewLine = completeText.substring(startOffset).indexOf("\n");
        } else {
            lenNewLine = completeText.substring(startOffset).length();
        }
        if ( len > lenNewLine ) {
            len = lenNewLine;
        }

        // The end may reach the text length, so a field on the last row can be highlighted.
        if ( len > 0 && startOffset < completeText.length() && startOffset+len <= completeText.length() ) {
            // highlightRange reports failure by returning false; the card is then closed so no
            // details are shown without a matching highlight.
            if ( !viewModel.highlightRange(fileTextView, startOffset, len) ) {
                hideInhouseItemCard();
            }
        } else {
            hideInhouseItemCard();
        }
    }

    /**
     * Looks up the definition field under a collapsed cursor. The first three characters of the
     * cursor's row are taken as the segment name, and the lookup uses the cursor column. The
     * method does nothing until the repository has loaded.
     */
    private void showInhouseItemAtCursor(int offset) {
        if ( !viewModel.repository.isLoaded() ) return;

        String allString = fileTextView.getText().toString();

        String textBefore = allString.toString().substring(0, offset);
        // The column is 1-based in the same way as in updateCursorInfo.
        int colTo = offset - textBefore.lastIndexOf("\n");

        int rowStart = textBefore.lastIndexOf("\n") + 1;
        // At least four characters must follow the row start anywhere in the text, so
        // substring(rowStart, rowStart + 3) cannot run past the end. The segment name is then the
        // row's first three characters, and the row start becomes the index for the field offset.
        if ( allString.substring(rowStart).length() > 3 ) {
            String segmentName = allString.substring(rowStart, rowStart + 3);
            DefinitionItem inhouseItem = viewModel.repository.findItem(segmentName, colTo, rowStart);
            showInhouseItemDetails(inhouseItem, rowStart);
        } else {
            hideInhouseItemCard();
        }
    }

    /**
     * Switches the toolbar area from the icon bar to the search field and asks for the soft
     * keyboard.
     */
    private void showSearchBar() {
        // INVISIBLE rather than GONE keeps the icon bar's space, so the search bar takes its place
        // without the layout shifting.
        iconsBar.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        // A failure to show the keyboard is swallowed; the search bar stays usable without it.
        try {
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            // ignore
        }
        // Both cards are closed; hiding the inhouse card also resets matches and clears the
        // highlight, so the search starts from plain text.
        hideInhouseItemCard();
        hideCursorCard();
    }

    /**
     * Closes both info cards before opening the definition list, so an earlier field highlight
     * does not stay on screen behind the dialog.
     */
    private void showInhouseDefinitionPicker() {
        hideInhouseItemCard();
        hideCursorCard();
        showInhouseDefinitionDialog();
    }

    /**
     * Looks up every view field. It must run after setContentView and before setupListeners, which
     * attaches listeners to these fields.
     */
    private void bindViews() {
        fileTextView = findViewById(R.id.tvFileViewerText1);
        searchScrollLabel = findViewById(R.id.tvFileViewerSearchScroll1);
        splitButton = findViewById(R.id.ibFileViewerSplit1);
        copyButton = findViewById(R.id.ibFileViewerCopy1);
        searchButton = findViewById(R.id.ibFileViewerSearch1);
        cancelButton = findViewById(R.id.ibFileViewerCancel1);
        upButton = findViewById(R.id.ibFileViewerUp1);
        downButton = findViewById(R.id.ibFileViewerDown1);
        showInhouseButton = findViewById(R.id.ibFileViewerShowInhouse1);
        searchEditText = findViewById(R.id.edFileViewerSearch1);
        iconsBar = findViewById(R.id.llFileViewerIconsBar1);
        searchBar = findViewById(R.id.llFileViewerSearchBar1);
        searchScrollButtons = findViewById(R.id.llFileViewerSearchScrollButtons1);
        progressLayout = findViewById(R.id.pbFileViewer1);
        fastScrollView = findViewById(R.id.scrollFileViewer1);
        horizontalScrollView = findViewById(R.id.hScrollFileViewer1);
        cursorCard = findViewById(R.id.cvFileViewerCursor1);
        cursorRowText = findViewById(R.id.tvFileViewerCursorRow1);
        cursorColText = findViewById(R.id.tvFileViewerCursorCol1);
        inhouseItemCard = findViewById(R.id.cvInhouseItemDef1);
        inhouseSegmentText = findViewById(R.id.tvInhouseItemSegment1);
        inhouseNameText = findViewById(R.id.tvInhouseItemName1);
        inhousePositionText = findViewById(R.id.tvInhouseItemPosition1);
        inhouseLengthText = findViewById(R.id.tvInhouseItemLength1);
        inhouseNoteText = findViewById(R.id.tvInhouseItemNote1);
        inhouseCloseLayout = findViewById(R.id.rlInhouseItemClose1);
        // The card's background colour follows the theme, with one resource for the light and
        // white themes and another for the rest.
        if ( AppSettings.isLightTheme() || AppSettings.isWhiteTheme() ) {
            inhouseItemCard.setCardBackgroundColor(getResources().getColor(R.color.color_sticker_registered_error_light));
        } else {
            inhouseItemCard.setCardBackgroundColor(getResources().getColor(R.color.color_sticker_registered_error_dark));
        }
    }

    /**
     * Works in two steps. If the search field still has text, the text is cleared and the bar
     * stays open; only a call with an empty field closes the bar and hides the keyboard. Matches
     * are reset and the view is redrawn in both cases.
     */
    private void closeSearchBar() {
        viewModel.resetMatches();
        refreshView();
        progressLayout.setVisibility(View.GONE);
        if ( searchEditText.getText().toString().equals("") ) {
            searchBar.setVisibility(View.GONE);
            iconsBar.setVisibility(View.VISIBLE);
            try {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileTextView.getWindowToken(), 0);
            } catch (Exception e) {
                // ignore
            }
        } else {
            // Clearing the text fires the field's TextWatcher; clearSearch then drops the stored
            // query, so a second cancel or back press closes the bar.
            searchEditText.setText("");
            viewModel.clearSearch();
        }
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the screen through the shared-element
     * transition if one is set up.
     */
    private void finishOk() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        // The text is hidden and the highlight cleared before the exit transition starts, so the
        // large text is not drawn during it.
        fileTextView.setVisibility(View.INVISIBLE);
        hideInhouseItemCard();
        supportFinishAfterTransition();
    }

    /**
     * Builds a simple one-line list adapter whose rows use the given text size; the definition
     * dialog creates a new one on each filter change.
     */
    private ArrayAdapter<String> createItemAdapter(Context context, final ArrayList<String> dataList, final int fontSize_sp)  {
        return new ArrayAdapter<String> (context, android.R.layout.simple_list_item_1, dataList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                // The size is applied in dip units, so 14 means 14 dp whatever the user's font
                // scale.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize_sp);
                return view;
            }
        };
    }

    private void hideCursorCard() {
        cursorCard.setVisibility(View.GONE);
    }

    /**
     * Beyond hiding the card, this resets search matches and clears the highlight, so every caller
     * also drops any search highlighting.
     */
    private void hideInhouseItemCard() {
        inhouseItemCard.setVisibility(View.GONE);
        viewModel.resetMatches();
        viewModel.clearHighlight();
    }

    /**
     * Opens a filterable list of definition items. A pick is mapped back to its place in the
     * unfiltered list, passed to the repository's selectItem and then to selectSearchResult.
     */
    private void showInhouseDefinitionDialog()
    {
        // The list for an empty query is kept as the reference list; the positions passed to
        // selectItem are indexes into it.
        final ArrayList<String> dataList = viewModel.repository.searchItems("");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(getString(R.string.activity_fileviewer_inhousedef_dialogtitle));

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_select_customer_edittext, null);
        builder.setView(dialogLayout);

        final EditText searchEditText = (EditText) dialogLayout.findViewById(R.id.edDialogSelectCustomerEditText);
        searchEditText.requestFocus();

        final ListView dataListView = (ListView) dialogLayout.findViewById(R.id.lvDialogSelectCustomerList);
        dataListView.setSelection(0);
        dataListView.setAdapter(createItemAdapter(this, dataList, 14));
        final AlertDialog dialog = builder.create();

        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Object selectedItem = adapterView.getAdapter().getItem(position);
                // The clicked row may belong to a filtered list, so its text is looked up in the
                // reference list. With duplicate texts the first index wins, and a text missing
                // from the reference list gives -1.
                int selectedPosition = dataList.indexOf(selectedItem);
                DefinitionItem item = viewModel.repository.selectItem(selectedPosition);
                selectSearchResult(item);
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke runs a fresh repository search and replaces the adapter, so the
                // list always reflects the current query.
                ArrayList<String> filteredDataList = viewModel.repository.searchItems(charSequence.toString());
                dataListView.setAdapter(createItemAdapter(FileViewerActivity.this, filteredDataList, 14));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // show keyboard automatically
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        // Changing the soft input mode after show() makes the keyboard appear together with the
        // dialog for the filter field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sets up the vertical fast-scroll thumb and its popup. The popup shows how far through the
     * file the thumb is, as a percentage, and takes its colour from the theme's colorPrimary.
     */
    private void setupFastScroll() {
        FastScrollDelegate.OnFastScrollListener callback = new FastScrollDelegate.OnFastScrollListener() {
                    @Override
                    public void onFastScrolled(View handle, FastScrollDelegate fastScrollDelegate, int itemPos, int sectionIndex, float offset) {
                        // The offset is read as a fraction; 0.257 becomes 25%, because the int
                        // cast truncates.
                        fastScrollDelegate.setIndicatorText((int)(offset*100)+"%");
                    }

                    @Override
                    public void onFastScrollStart(View handle, FastScrollDelegate fastScrollDelegate) {
                        // do nothing
                    }

                    @Override
                    public void onFastScrollEnd(View handle, FastScrollDelegate fastScrollDelegate) {
                        // do nothing
                    }
                };
        FastScrollDelegate fastScrollDelegate = fastScrollView.getFastScrollDelegate();
        FastScrollDelegate.IndicatorPopup.Builder popupBuilder = new FastScrollDelegate.IndicatorPopup.Builder(fastScrollView.getFastScrollDelegate());
        popupBuilder.textSize(20);
        popupBuilder.backgroundColor((FastScrollDelegate.getColorFromAttr(this, R.attr.colorPrimary)));
        fastScrollDelegate.setIndicatorPopup(popupBuilder.build());
        // The thumb keeps a fixed 30x48 size instead of scaling with the content height.
        fastScrollView.getFastScrollDelegate().setThumbDynamicHeight(false);
        fastScrollView.getFastScrollDelegate().setThumbSize(30, 48);
        fastScrollView.getFastScrollDelegate().setOnFastScrollListener(callback);
    }

    /**
     * Asks whether to search plain text or to pick a definition item. It is only offered when the
     * definition repository has loaded.
     */
    private void showSearchModeDialog() {
        final String[] list = new String[2];
        list[0] = getString(R.string.activity_fileviewer_inhousedef_searchdialog_itemtext);
        list[1] = getString(R.string.activity_fileviewer_inhousedef_searchdialog_iteminhousedata);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(this.getResources().getString(R.string.activity_fileviewer_inhousedef_searchdialog_title));
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 is the text search; any other index opens the definition picker.
                if ( item == 0) {
                    showSearchBar();
                } else {
                    showInhouseDefinitionPicker();
                }
                dialog.cancel();
            }
        });
        Dialog previewDialog = builder.create();
        previewDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        previewDialog.show();
    }

    /**
     * Runs a text search on the model, highlights the matches in the view and redraws, with a
     * toast when nothing is found.
     */
    private void runSearch() {
        progressLayout.setVisibility(View.VISIBLE);
        // The search is posted to the current thread's looper, so it runs after this handler
        // returns and the progress overlay can appear first.
        new Handler().post(new Runnable() {
            public void run() {
                viewModel.setSearchText(searchEditText.getText().toString());
                int matchCount = viewModel.highlightMatches(fileTextView);
                refreshView();
                if (matchCount == 0) {
                    Toast.makeText(FileViewerActivity.this, FileViewerActivity.this.getString(R.string.activity_fileviewer_toast_textnotfound), Toast.LENGTH_LONG).show();
                }
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scrolls both scroll views so the line that contains the text offset is at the top and its
     * column is roughly in view.
     */
    private void scrollToOffset(int offset) {
        if ( offset < 0 ) return;
        final int line;
        // getLayout() can be null before the text has been laid out; the exception is caught and
        // the scroll is skipped.
        try {
            line = fileTextView.getLayout().getLineForOffset(offset);
        } catch (Exception e) { return; }
        int lineStart = fileTextView.getLayout().getLineStart(line);
        int lineEnd = fileTextView.getLayout().getLineEnd(line);
        final int startPositionVertical;
        // With a single line, lineStart is 0, so both branches give the column inside the line.
        if (fileTextView.getLayout().getLineCount() == 1) {
            startPositionVertical = offset;
        } else {
            startPositionVertical = offset - lineStart;
        }

        // The horizontal position is estimated by spreading the line width evenly over its
        // characters. Column 10 of a 40-character line that is 800 px wide gives 200 px.
        final int relativePositionFinal = Math.round((startPositionVertical * fileTextView.getLayout().getLineWidth(line)) / (lineEnd - lineStart));
        final int finalStartPositionVerticalRelative = fileTextView.getLayout().getLineTop(line);

        // Both scrolls are posted to their views, so they run after any pending layout pass.
        fastScrollView.post(new Runnable() {
            @Override
            public void run() {
                fastScrollView.scrollTo(0, finalStartPositionVerticalRelative);
            }
        });
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.scrollTo(relativePositionFinal, 0);
            }
        });

    }

    /**
     * Builds the JSON request for a client file and sends it through the model. A null request
     * means it could not be built; the user then gets a warning and the error is logged.
     */
    private void loadClientFile(int clientId, String fileName) {
        String inFilesRequest = JsonRequests.getOutFileRequest(this, clientId, fileName);
        if ( inFilesRequest != null ) {
            viewModel.sendRequest(inFilesRequest, getString(R.string.httphelper_request_description_loading_file), true);
        } else {
            DialogHelper.showWarning(this, "", getString(R.string.logmsg_error_loading_file_request_error));
            FileLogger.logResource(this, R.string.logmsg_error_loading_file_request_error);
        }
    }

    /**
     * Same flow as loadClientFile, but for a sticker file; sendersFile chooses between the
     * sender's file and the recipient's file.
     */
    private void loadStickerFile(int stickerId, String fileName, boolean sendersFile) {
        String inFilesRequest = JsonRequests.getFileRequest(this, stickerId, fileName, sendersFile);
        if ( inFilesRequest != null ) {
            viewModel.sendRequest(inFilesRequest, getString(R.string.httphelper_request_description_loading_file), true);
        } else {
            DialogHelper.showWarning(this, "", getString(R.string.logmsg_error_loading_file_request_error));
            FileLogger.logResource(this, R.string.logmsg_error_loading_file_request_error);
        }
    }

    /**
     * Lets the user pick a font size from the font_size array, saves it in AppSettings and applies
     * it at once.
     */
    private void showFontSizeDialog() {
        final String[] fontSizes = getResources().getStringArray(R.array.font_size);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(this.getResources().getString(R.string.activity_fileviewer_optmenu_fontsize));
        // The only button, labelled cancel, just closes the dialog; choosing a size also closes
        // it.
        builder.setPositiveButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The stored size is pre-checked by its index in the array; if it is not in the array,
        // indexOf gives -1 and no entry is checked.
        builder.setSingleChoiceItems(fontSizes, Arrays.asList(fontSizes).indexOf(AppSettings.fontSize), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AppSettings.setFontSize(FileViewerActivity.this, fontSizes[item]);
                applyFontSize();
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Wires up the toolbar buttons, the search field and the progress overlay. It needs bindViews
     * to have run; the handlers read viewModel, which onCreate assigns shortly after this call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Selection changes from the text view arrive in onSelectionRangeChanged.
        fileTextView.setOnSelectionChangedListener(this);

        splitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInhouseItemCard();
                hideCursorCard();
                progressLayout.setVisibility(View.VISIBLE);
                // Formatting is posted so the progress overlay can appear before the long row
                // split runs; refreshView then shows the formatted text.
                new Handler().post(new Runnable() {
                    public void run() {
                        viewModel.format();
                        refreshView();
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no text loaded there is nothing to share, so the click is ignored; the
                // search button uses the same guard.
                if (viewModel.getFormattedText().equals("")) return;
                hideInhouseItemCard();
                hideCursorCard();
                shareFile();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (viewModel.getFormattedText().equals("")) return;
                // The mode dialog is only useful once definitions are loaded; otherwise the text
                // search opens directly.
                if ( viewModel.repository.isLoaded() ) {
                    showSearchModeDialog();
                } else {
                    showSearchBar();
                }
            }
        });

        showInhouseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the definition-based viewer for the same file and tells it whether the
                // loaded text was truncated.
                Intent intent = new Intent(FileViewerActivity.this, InhouseViewerActivity.class);
                intent.putExtra("file_name", fileName);
                intent.putExtra("file_truncated", viewModel.isTruncated());
                FileViewerActivity.this.startActivity(intent);
            }
        });

        inhouseCloseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInhouseItemCard();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeSearchBar();
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                // Moving between matches is posted like the other heavy actions; refreshView then
                // updates the position label and scrolls to the new current match.
                new Handler().post(new Runnable() {
                    public void run() {
                        viewModel.previousMatch();
                        refreshView();
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                new Handler().post(new Runnable() {
                    public void run() {
                        viewModel.nextMatch();
                        refreshView();
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false for others lets
                // the system handle them.
                boolean retVal = true;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(fileTextView.getWindowToken(), 0);
                        } catch (Exception e) {
                            // ignore
                        }
                        runSearch();
                        break;
                    default:
                        retVal = false;
                }
                return retVal;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            // Holds the text length from before the latest edit, so afterTextChanged can tell how
            // many characters changed.
            int previousLen = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLen = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A one-character edit, typed or deleted, while matches are shown clears them so
                // stale highlights do not remain. A paste of several characters or a same-length
                // replacement leaves them in place until the next search.
                if ( Math.abs(s.toString().length() - previousLen) == 1
                        &&
                     viewModel.getMatchCount() > 0 ) {
                    viewModel.resetMatches();
                    refreshView();
                }
            }
        });

        // progress bar - prevent clicks on the underlying view
        progressLayout.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                // do nothing - prevent click on the underlying view
            }
        });
    }

    /**
     * Subscribes the screen to the model's LiveData streams, tied to this activity's lifecycle.
     * After rotation the retained model delivers the latest values again.
     */
    private void observeViewModel() {

        // info message (subtitle)
        final Observer<String> subtitleObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String s) {
                updateSubtitle(s);
            }
        };
        viewModel.getInfoMessage().observe(this, subtitleObserver);


        // error message
        final Observer<String> errorObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String errorMessage) {
                if ( errorMessage != null && !errorMessage.equals("") ) {
                    // Clearing the error is passed as the dialog's action, so the model drops the
                    // message once the dialog reports that action; otherwise the same message
                    // would be delivered again to a new observer.
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            if ( viewModel != null ) {
                                viewModel.clearError();
                            }
                        }
                    };
                    DialogHelper.showWarningAction(FileViewerActivity.this, "", errorMessage, action);
                }
            }
        };
        viewModel.getErrorMessage().observe(this, errorObserver);


        // progress indicator
        final Observer<Boolean> progressObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable final Boolean visible) {
                // A null value counts as not loading and hides the overlay.
                if ( visible != null && visible.booleanValue() == true ) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        viewModel.getLoading().observe(this, progressObserver);


        // refresh the view once a load has finished
        final Observer<Boolean> finishedObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable final Boolean finished) {
                // The value is ignored; any emission, including false or null, triggers a redraw.
                refreshView();
            }
        };
        viewModel.getFinished().observe(this, finishedObserver);


        // finish the activity: any value from the token-expired stream closes the screen as cancelled
        final Observer<Boolean> tokenExpiredObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable final Boolean tokenExpired) {
                finishCanceled();
            }
        };
        viewModel.getTokenExpired().observe(this, tokenExpiredObserver);
    }

    /**
     * The stored size is a string; if it is not a number, the view falls back to 14.
     */
    private void applyFontSize() {
        try {
            fileTextView.setTextSize(Float.parseFloat(AppSettings.fontSize));
        } catch (Exception e) {
            fileTextView.setTextSize(14);
        }
    }

    /**
     * Copies the cached download to a file named after fileName, exposes it through FileProvider,
     * and opens a share chooser with it as a plain-text stream.
     */
    private void shareFile() {
        // The cached copy is keyed by id: stickerId 12 and file a.txt copy cache/12-a.txt to
        // cache/a.txt. Client files use clientId in the same way.
        if ( stickerId > -1 ) {
            FileCache.copyFile(this, "cache/"+stickerId+"-"+fileName, "cache/"+fileName);
        } else {
            FileCache.copyFile(this, "cache/"+clientId+"-"+fileName, "cache/"+fileName);
        }
        File imagePath = new File (this.getFilesDir(), "cache");
        File file = new File(imagePath, this.fileName);
        // The URI points to cache/fileName under getFilesDir(); the authority string must match
        // the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(this, "sk.melverio.tldnarkmobile.ipnfileprovider", file);
        this.grantUriPermission(this.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareWith = new Intent();
        shareWith.setAction(Intent.ACTION_SEND);
        shareWith.setType("text/plain");
        shareWith.putExtra(Intent.EXTRA_STREAM, uri);
        shareWith.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareWith, this.fileName));
        // The info dialog appears as soon as the chooser starts, not after the user has picked a
        // target.
        DialogHelper.showInfo(this, "", getString(R.string.activity_fileviewer_toast_shared));
    }

    /**
     * Redraws the screen from the model. With matches, it shows the match navigation and scrolls
     * to the current match; without them, it shows the formatted text and sets the split and
     * inhouse buttons.
     */
    public void refreshView() {
        // Posted tasks and observers can call this during finish; the guard skips redrawing a
        // closing screen.
        if (isFinishing()) {
            return;
        }

        int matchesCount = viewModel.getMatchCount();
        if (matchesCount > 0) {
            searchScrollButtons.setVisibility(View.VISIBLE);
            searchScrollLabel.setText(viewModel.getPositionLabel());
            // The highlighted spannable is only installed when the view is empty; otherwise the
            // spans the model added to the view stay in place.
            if ( fileTextView.getText().toString().equals("") ) {
                fileTextView.setText(viewModel.getSpannable());
                viewModel.setView(fileTextView);
            }

            // scroll to the current match
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToOffset(viewModel.getCurrentMatchOffset());
                }
            }, 10);

        } else {
            // The split button is offered only while the model says the text is a single line.
            if ( viewModel.isSingleLine() ) {
                splitButton.setVisibility(View.VISIBLE);
            } else {
                splitButton.setVisibility(View.INVISIBLE);
            }

            searchScrollButtons.setVisibility(View.GONE);
            // The inhouse button's visibility is decided 500 ms later, so it reflects the
            // repository state at that time rather than now.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( viewModel.repository.isLoaded() ) {
                        showInhouseButton.setVisibility(View.VISIBLE);
                    } else {
                        showInhouseButton.setVisibility(View.INVISIBLE);
                    }
                }
            }, 500);
            // Setting the plain formatted text replaces any earlier highlight spans.
            fileTextView.setText(viewModel.getFormattedText());
        }
    }

    /**
     * Shows the model's info message when there is one. With no message it shows the file name,
     * prefixed by a truncation note and followed by a toast when the model reports a truncated
     * file.
     */
    public void updateSubtitle(String infoMessage) {
        if ( infoMessage != null && !infoMessage.equals("") ) {
            toolbar.setSubtitle(infoMessage);
        } else {
            if ( viewModel.isTruncated() ) {
                toolbar.setSubtitle(getString(R.string.activity_fileviewer_file_truncated) + this.fileName);
                Toast.makeText(this, getString(R.string.activity_fileviewer_toast_truncated), Toast.LENGTH_LONG).show();
            } else {
                toolbar.setSubtitle(this.fileName);
            }
        }
    }

    /**
     * Returns RESULT_CANCELED. The token-expired observer calls it, and a LiveData value that is
     * still held is delivered again to a new observer after rotation.
     */
    public void finishCanceled() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        fileTextView.setVisibility(View.INVISIBLE);
        supportFinishAfterTransition();
    }

    /**
     * Reacts to selection changes in the text view, at most once per 300 ms, and never while the
     * search bar is open.
     */
    @Override
    public void onSelectionRangeChanged(int selStart, int selEnd) {
        // A selection of 0-0 is treated as no selection and ignored.
        if ( selStart == 0 && selEnd == 0 ) return;
        if (searchBar.getVisibility() == View.VISIBLE) return;
        long now = Calendar.getInstance().getTimeInMillis();
        // Events that come within 300 ms of the last handled one are dropped. With a handled event
        // at 1000 ms, one at 1200 is skipped and one at 1301 is handled.
        if (now > lastUpdateTime + 300) {
            if ( selStart == selEnd ) {
                // With the cursor card open, a tap only closes it; the next tap looks up the
                // definition field.
                if ( cursorCard.getVisibility() == View.VISIBLE ) {
                    hideCursorCard();
                } else {
                    showInhouseItemAtCursor(selStart);
                }
            } else {
                hideInhouseItemCard();
                updateCursorInfo(selStart, selEnd);
            }
            lastUpdateTime = now;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search bar (which may take two presses, see closeSearchBar), then
        // an open inhouse card, and only after that finishes the screen.
        if (searchBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
        } else {
            if ( inhouseItemCard.getVisibility() == View.VISIBLE ) {
                hideInhouseItemCard();
            } else {
                finishOk();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale must be applied before super.onCreate and before inflation, or the
        // views would use the defaults.
        setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_viewer);

        Intent intent = getIntent();
        // A stickerId of -1 (missing extra) selects the client-file path throughout the screen.
        stickerId = intent.getIntExtra("sticker_id", -1);
        fileName = intent.getStringExtra("file_name");
        sendersFile = intent.getBooleanExtra("senders_file",true);
        clientId = intent.getIntExtra("client_id", -1);

        // Views are bound before the listeners and the fast scroll are set up, since those methods
        // use the fields.
        bindViews();
        setupListeners();
        setupFastScroll();

        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar, this);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.dialogTheme);
        if ( stickerId > -1 ) {
            if ( sendersFile ) {
                getSupportActionBar().setTitle(R.string.activity_fileviewer_title_senders_file);
            } else {
                getSupportActionBar().setTitle(R.string.activity_fileviewer_title_recipients_file);
            }
        } else {
            getSupportActionBar().setTitle(R.string.activity_fileviewer_title_fileinbox);
        }
        toolbar.setSubtitle(fileName);
        applyFontSize();

        // The model is fetched before observing; the observers immediately receive the values
        // already held by a retained model.
        viewModel = ViewModelProviders.of(this).get(FileViewerModel.class);
        observeViewModel();

        // A non-null bundle means the screen was recreated; the retained model already has the
        // text, so it is redrawn without a new request, and the search bar reopens if a query was
        // active.
        if ( savedInstanceState != null ) {
            refreshView();
            if ( !viewModel.getSearchText().equals("") ) {
                iconsBar.setVisibility(View.INVISIBLE);
                searchBar.setVisibility(View.VISIBLE);
            }
        } else { // starting new activity
            // First start: the model gets the ids before the request, then either a sticker file
            // or a client file is loaded depending on stickerId.
            viewModel.setStickerId(stickerId);
            viewModel.setFileName(fileName);
            viewModel.setClientId(clientId);

            if (stickerId > -1) {
                loadStickerFile(stickerId, fileName, sendersFile);
            } else {
                loadClientFile(clientId, fileName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Admin accounts get a different menu resource; every item handled below may appear in
        // either one.
        if ( LoginManager.getInstance(this).isAdminAccess() ) {
            getMenuInflater().inflate(R.menu.menu_file_viewer_admin, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_file_viewer, menu);
        }
        AppSettings.tintMenuIcons(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The toolbar's back arrow behaves like a back press without the search and card
            // steps, finishing with RESULT_OK.
            case android.R.id.home:
                finishOk();
                return true;

            // Add items you want to handle here. Otherwise the call will be passed to the super
            case R.id.optmenu_edifact_messages:
                openEdifactLink();
                return true;

            case R.id.optmenu_eancom_messages:
                openEancomLink();
                return true;

            case R.id.optmenu_font_size:
                showFontSizeDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds a "rotation" flag to the bundle; onCreate does not read it and only tests whether a
     * bundle exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("rotation", true);
    }

}
