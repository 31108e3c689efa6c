/*
 * Shows the analysed records of one file, named by the intent, as an expandable list backed by
 * InHouseViewerViewModel. On a first create it starts the analysis; on recreation it only redraws
 * from the retained view model. Row and button clicks call toggle methods on the view model, then
 * adapter.subscribe() and item notifications. A search dialog lists definition items from
 * viewModel.repository. Picking one shows that item's group and switches to search mode, which
 * blocks most row clicks until search is canceled. The menu turns value checking on or off and
 * runs the analysis again.
 */
package sk.melverio.tldnarkmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.dialog.DialogHelper;
import app.locale.LocaleHelper;
import sk.melverio.utils.fastscroll.FastScrollDelegate;
import sk.melverio.utils.fastscroll.FastScrollRecyclerView;

public class InhouseViewerActivity extends AppCompatActivity implements InhouseRecordAdapter.OnItemClickListener {

    InhouseRecordAdapter adapter;
    InHouseViewerViewModel viewModel;
    private Toolbar toolbar;

    /**
     * File name from the intent, replaced by "?" when missing, and shown in the subtitle.
     */
    String fileName;
    /**
     * When true, updateSubtitle puts the truncation notice in front of the file name.
     */
    boolean fileTruncated;


    FastScrollRecyclerView recyclerView;

    RecyclerView.LayoutManager layoutManager;

    //views
    RelativeLayout progressLayout;
    ImageButton foldButton;
    ImageButton searchButton;
    ImageButton searchCancelButton;
    TextView searchedItemView;

    LinearLayout iconsBar;
    LinearLayout searchBar;

    private void bindViews() {
        progressLayout = findViewById(R.id.pbInhouseViewer1);
        recyclerView = findViewById(R.id.rvInhouseViewerRecyclerView1);
        foldButton = findViewById(R.id.ibInhouseViewerFold1);
        searchButton = findViewById(R.id.ibInhouseViewerSearch1);


        searchCancelButton = findViewById(R.id.ibInhouseViewerSearchCancel1);
        searchedItemView = findViewById(R.id.tvInhouseViewerSearchedItem1);

        iconsBar = findViewById(R.id.llInhouseViewerIconsBar1);
        searchBar = findViewById(R.id.llInhouseViewerSearchBar1);
    }

    /**
     * No result is set, so the caller sees the default result of finish.
     */
    private void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * onCreate only tests whether the bundle is null and never reads this key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("rotation", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        // Theme and locale are applied before super.onCreate and setContentView so the layout is
        // inflated with them.
        setContentView((R.layout.activity_inhouse_viewer));

        // get data from intent
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_name");
        fileTruncated = intent.getBooleanExtra("file_truncated", false);

        if (fileName == null) { fileName = "?";}

        bindViews();
        setupClickListeners();
        // Fast scroll is set up after bindViews because it configures the recyclerView bound
        // there.
        setupFastScroll();
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar,this);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setPopupTheme(AppSettings.dialogTheme);
        DefinitionFileLoader definitionLoader = DefinitionFileLoader.getInstance(this);
        // The title switches to the alternative string when the definition loader's title starts
        // with "VDA".
        if (definitionLoader.getTitle().startsWith("VDA")) {
            getSupportActionBar().setTitle(R.string.activity_inhouseviewer_vda_title);
        } else {
            getSupportActionBar().setTitle(R.string.activity_inhouseviewer_title);
        }

        // An empty message makes the subtitle show the file name. This does not need the view
        // model, which is created later.
        updateSubtitle("");

        viewModel = ViewModelProviders.of(this).get(InHouseViewerViewModel.class);

        // Search is hidden when the content is longer than AppSettings.fileBufferSize. INVISIBLE
        // keeps the button's space in the icon bar.
        if (viewModel.repository.getContentLength()>AppSettings.fileBufferSize) {
            searchButton.setVisibility(View.INVISIBLE);
        }
        // The observers are attached before the adapter exists. This works because LiveData sends
        // nothing until the activity is started, and refreshList needs the adapter by then.
        observeViewModel();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the view model, so the view model's state and the adapter are kept
        // in step through subscribe and notifications.
        adapter = new InhouseRecordAdapter( this, viewModel);

        recyclerView.setAdapter(adapter);

        // A non-null bundle means recreation, so the retained view model's analysis is only
        // redrawn. On a first create the analysis starts.
        if (savedInstanceState != null) {
            //Rotation
            refreshList();
        } else {
            viewModel.startAnalysis();
        }
    }

    /**
     * The scroll indicator shows progress as a whole percent; a progress of 0.425 gives 42,
     * truncated by the int cast, and the text "42%". The thumb has a fixed size because dynamic
     * height is turned off.
     */
    private void setupFastScroll() {
        FastScrollDelegate.OnFastScrollListener mPopupSectionItemIndicatorListener = new FastScrollDelegate.OnFastScrollListener() {
            @Override
            public void onFastScrolled(View targetView, FastScrollDelegate parent, int current, int last, float scrollProgress) {
                // show the scroll progress as a percentage in the indicator popup
                int i = ((int) (100 * scrollProgress));
                parent.setIndicatorText(i+"%");
            }

            @Override
            public void onFastScrollStart(View targetView, FastScrollDelegate parent) {

            }

            @Override
            public void onFastScrollEnd(View targetView, FastScrollDelegate parent) {

            }
        };

        FastScrollDelegate fastScrollDelegate = recyclerView.getFastScrollDelegate();

        FastScrollDelegate.IndicatorPopup.Builder builder = new FastScrollDelegate.IndicatorPopup.Builder(recyclerView.getFastScrollDelegate());

        builder.textSize(20);
        builder.backgroundColor(FastScrollDelegate.getColorFromAttr(this, R.attr.colorPrimary));
        fastScrollDelegate.setIndicatorPopup(builder.build());
        recyclerView.getFastScrollDelegate().setThumbDynamicHeight(false);
        recyclerView.getFastScrollDelegate().setThumbSize(30, 48);


        recyclerView.getFastScrollDelegate().setOnFastScrollListener(mPopupSectionItemIndicatorListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupClickListeners() {
        // Collapsing changes the view model first, then the adapter is resubscribed. Rows from 0
        // up to the visible count after the collapse are notified one by one.
        foldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.collapseAll();
                adapter.subscribe();
                for(int i=0; i<viewModel.getVisibleCount(); i++) {
                    adapter.notifyItemChanged(i);
                }
            }
        });

        // search by description
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        // search by description cancel
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Canceling search collapses the rows and swaps the search bar back for the icon
                // bar.
                viewModel.collapseAll();
                adapter.subscribe();
                searchBar.setVisibility(View.GONE);
                iconsBar.setVisibility(View.VISIBLE);
                for(int i=0; i<viewModel.getVisibleCount(); i++) {
                    adapter.notifyItemChanged(i);
                }
                // Search mode is turned off after the rows are redrawn, and that is what makes
                // rows clickable again in onItemClick.
                viewModel.setAutoExpand(false);
            }
        });

        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //disabling of the click on item; stop propagation
            }
        });
    }

    private void observeViewModel() {
        //info
        final androidx.lifecycle.Observer<String> infoObserver = new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String info) {
                updateSubtitle(info);
            }
        };
        viewModel.getStatusData().observe(this,infoObserver);        // attach observer

        //error
        final androidx.lifecycle.Observer<String> errorObserver = new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String errorMsg) {
                // A null or empty value counts as no error, and dismissing the dialog clears the
                // stored error so a recreated activity does not show it again.
                if (errorMsg == null || errorMsg.equals("")) { return; }
                Runnable onDismissAction = new Runnable() {
                    @Override
                    public void run() {
                        if (viewModel != null) {
                            viewModel.clearError();
                        }
                    }
                };

                DialogHelper.showWarningAction(InhouseViewerActivity.this, "", errorMsg, onDismissAction);
            }
        };
        viewModel.getErrorData().observe(this,errorObserver);        // attach observer

        //isLoading
        final androidx.lifecycle.Observer<Boolean> loadingObserver = new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // A null value counts as not loading.
                if (isLoading != null && isLoading ) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        viewModel.getLoadingData().observe(this,loadingObserver);

        // data changed
        final androidx.lifecycle.Observer<Boolean> dataChangedObserver = new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean dataChanged) {
                // Any value sent here, true or false, redraws the list.
                refreshList();
            }
        };
        viewModel.getDataChangedData().observe(this,dataChangedObserver);
    }

    /**
     * A click on a record's name line toggles its expansion even in search mode. The other four
     * view ids map to the row and group toggles, but only outside search mode. An unknown id
     * returns without any notification.
     */
    @Override
    public void onItemClick(View view, int position) {
        // redirecting click to the viewmodel
        if (view.getId() == R.id.llInhouseRecordLineName1 ) {
            viewModel.toggleExpanded(position);
        } else {
            if (viewModel.isAutoExpand()) {
                // clicking on the item is disabled in search mode
                return;
            } else {
                if (view.getId() == R.id.cvInhouseRecordLine1) {
                    viewModel.toggleChildRows(position);
                } else if (view.getId() == R.id.cvInhouseRecordMessage1) {
                    viewModel.toggleGroupRows(position);
                } else if (view.getId() == R.id.ibInhouseRecordLineErrorMark1) {
                    viewModel.toggleWithChildren(position);
                } else if (view.getId() == R.id.ibInhouseRecordMessageErrorMark1) {
                    viewModel.toggleWithGroup(position);
                } else {
                    return;
                }
                // The adapter is resubscribed only after one of the four toggles, not after
                // toggleExpanded.
                adapter.subscribe();
            }
        }

        // Only the clicked row is notified, even when a toggle changed other rows.
        adapter.notifyItemChanged(position);
        
    }

    /**
     * Calls arriving while the activity finishes are dropped. In search mode the search bar is
     * shown again, so the bars follow the view model's search state, for example after recreation.
     */
    public void refreshList() {
        if (isFinishing()) {
            return;
        }
        if (viewModel.isAutoExpand()) {
            //searching aktivated
            searchBar.setVisibility(View.VISIBLE);
            iconsBar.setVisibility(View.INVISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_inhouse_viewer, menu);
        AppSettings.tintMenuIcons(this, menu);
        MenuItem checkMenuItem = menu.findItem(R.id.optmenu_check_inhouse_values);
        // The check mark starts from the stored setting in AppSettings.checkInhouseValues.
        checkMenuItem.setChecked(AppSettings.checkInhouseValues);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finishActivity();
                return true;
            case R.id.optmenu_check_inhouse_values:
                // The check mark and the stored setting are flipped together, and then the
                // analysis runs again under the new setting.
                if (item.isChecked()) {
                    item.setChecked(false);
                    AppSettings.setCheckInhouseValues(this, false);
                } else {
                    item.setChecked(true);
                    AppSettings.setCheckInhouseValues(this,true);
                }
                viewModel.startAnalysis();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Each row's text size is set in dip units on every getView call, so reused row views get it
     * too.
     */
    private ArrayAdapter<String> createListAdapter(final Context context, ArrayList<String> list, final int size) {
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                return view;
            }
        };
        return adapter;
    }
    /**
     * The full list comes from searching with an empty string. It stays as the reference list for
     * mapping a click back to an index for selectItem.
     */
    private void showSearchDialog() {

        final Context context = this;
        final ArrayList<String> items = viewModel.repository.searchItems("");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AppSettings.dialogTheme);

        alertDialogBuilder.setTitle(getString(R.string.activity_fileviewer_inhousedef_dialogtitle));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_customer_edittext, null);

        alertDialogBuilder.setView(dialogView);

        final EditText edittext = dialogView.findViewById(R.id.edDialogSelectCustomerEditText);
        edittext.requestFocus();

        ListView lv = dialogView.findViewById(R.id.lvDialogSelectCustomerList);
        lv.setSelection(0);
        
        //create the adapter
        ArrayAdapter<String> listAdapter = createListAdapter(context,items,14); 

        lv.setAdapter(listAdapter);

        final AlertDialog dialog = alertDialogBuilder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through parent.getAdapter() because typing replaces the list's
                // adapter. With a full list A, B, C and a filter showing only C at position 0,
                // indexOf returns 2. With duplicate texts, indexOf gives the first one.
                String searchedString = (String) parent.getAdapter().getItem(position);
                int i = items.indexOf(searchedString);
                DefinitionItem definitionItem = viewModel.repository.selectItem(i);

                // The selected item's group is shown and the visible rows are redrawn. The search
                // bar shows the item as "name [code]", and search mode is turned on.
                viewModel.showGroup(definitionItem.getId());
                adapter.subscribe();

                for (int i2 = 0; i2 < viewModel.getVisibleCount(); i2++) {
                    adapter.notifyItemChanged(i2);
                }
                searchedItemView.setText(definitionItem.getName()+" ["+definitionItem.getCode()+"]");
                searchBar.setVisibility(View.VISIBLE);
                iconsBar.setVisibility(View.INVISIBLE);
                viewModel.setAutoExpand(true);
                dialog.dismiss();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
            }
        });

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change runs a new repository search and puts a fresh adapter on the
                // list.
                ArrayList<String> foundItems = viewModel.repository.searchItems(s.toString());
                ListView listView = lv;
                //create the adapter
                ArrayAdapter<String> adapter = createListAdapter(context,foundItems,14); 
                listView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The keyboard is kept hidden while the dialog is shown, then switched to always visible
        // once it is on screen.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        //vstup klavesnice otvoreny od zaciatku
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * A non-empty message is shown as it is. A null or empty one shows the file name, with the
     * truncation text in front when the file was truncated; no separator is added between them.
     */
    public void updateSubtitle(String message) {

        if (message != null && !message.equals("")) {
            toolbar.setSubtitle(message);
            return;
        } else {
            CharSequence subtitle = fileName;
            if (fileTruncated) {
                subtitle = new StringBuilder(getString(R.string.activity_fileviewer_file_truncated)).append(fileName);
            }
            toolbar.setSubtitle(subtitle);
        }
    }

}
