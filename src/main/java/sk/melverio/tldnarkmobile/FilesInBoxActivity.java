/*
 * Lists the files held for one customer and opens a chosen file in a viewer. On create it takes
 * the customer id from the retained view model, then from the stored selection, and otherwise asks
 * for it in a dialog. loadFiles empties the shared FileInbox singleton, builds the request with
 * JsonRequests and hands it to OutListViewModel. The view model's LiveData then drives the screen:
 * subtitle text, warning dialogs, the progress overlay, token expiry and the final refresh. Back,
 * the toolbar arrow and a canceled viewer result all end the activity with a result for the
 * caller.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DialogHelper;
import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class FilesInBoxActivity extends AppCompatActivity implements  FileInboxAdapter.OnItemClickListener {


    /**
     * Customer store, used for the default selected id and for the name shown to admin users.
     */
    CustomerManager clientStore;
    /**
     * Shared file store: loadFiles clears it, onItemClick reads a file by position, and the
     * subtitle shows its count.
     */
    public FileInbox fileStore;

    OutListViewModel viewModel;

    RecyclerView filesRecyclerView;
    /**
     * Held as the base adapter type, since the activity only calls notifyDataSetChanged on it.
     */
    RecyclerView.Adapter recyclerAdapter;
    RecyclerView.LayoutManager layoutManager;

    private Toolbar toolbar;

    //views
    RelativeLayout progressLayout;
    ImageButton reloadButton;

    //client text
    LinearLayout clientTextLayout;
    TextView clientTextView;

    private void bindViews() {
        progressLayout = findViewById(R.id.pbFilesInBox1);
        filesRecyclerView = findViewById(R.id.rvFilesInBoxRecyclerView1);
        reloadButton = findViewById(R.id.ibFilesInBoxReload1);

        clientTextView = findViewById(R.id.tvClientTextText1);
        clientTextLayout = findViewById(R.id.llClientText);
    }

    /**
     * Used on token expiry and when the viewer comes back canceled, so a cancel is passed on to
     * this activity's caller.
     */
    private void finishCanceled() {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * The caller gets RESULT_OK with an empty intent, so no data is returned.
     */
    private void finishOk() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK instead of the RESULT_CANCELED a plain finish would give when no
        // result was set.
        finishOk();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are set before super.onCreate and setContentView so the inflated layout
        // uses them.
        setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_in_box);

        // The views must be bound first because setupListeners attaches handlers to them.
        bindViews();
        setupListeners();

        Context context = this;

        // fileStore must be assigned before updateSubtitle runs below, because an empty subtitle
        // reads its file count.
        fileStore = FileInbox.getInstance(context);

        // ViewModelProviders returns the same view model across configuration changes, so the
        // client id and LiveData state survive a rotation.
        viewModel = ViewModelProviders.of(this).get(OutListViewModel.class);
        observeViewModel();

        // The toolbar is looked up after the observers are attached. This works because LiveData
        // sends nothing until the activity is started, and the toolbar is set by then.
        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar, this);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle(R.string.activity_filesinbox_title);
        toolbar.setPopupTheme(AppSettings.dialogTheme);
        // An empty message makes updateSubtitle show the file count instead.
        updateSubtitle("");


        clientStore = CustomerManager.getInstance(context);

        layoutManager = new LinearLayoutManager(context);
        filesRecyclerView.setLayoutManager(layoutManager);
        // The activity is passed in and implements FileInboxAdapter.OnItemClickListener, so row
        // clicks come back to onItemClick.
        recyclerAdapter = new FileInboxAdapter(this);

        filesRecyclerView.setAdapter(recyclerAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        filesRecyclerView.addItemDecoration(dividerItemDecoration);

        // A retained view model keeps the client picked before a turn of the device.
        if (viewModel.getClientId() == 0) viewModel.setClientId( clientStore.getSelectedId());

        // A client id of zero means no customer is chosen yet, so the picker is shown and no load
        // is started.
        if (viewModel.getClientId() ==0) {
            showCustomerDialog();
        } else {
            loadFiles();
        }
    }


    private void setupListeners() {
        // Reload runs the same load for the current client id, which first empties the list.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFiles();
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
        viewModel.getInfoMessage().observe(this,infoObserver);        // attach observer

        //error
        final androidx.lifecycle.Observer<String> errorObserver = new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String errorMsg) {
                // A null or empty value counts as no error, so no dialog opens.
                if (errorMsg == null || errorMsg.equals("")) { return; }
                // Clearing the error on dismiss matters because LiveData gives its latest value to
                // a new observer, so a kept error would show again after recreation.
                Runnable onDismissAction = new Runnable() {
                    @Override
                    public void run() {
                        if (viewModel != null) {
                            viewModel.clearError();
                        }
                    }
                };

                DialogHelper.showWarningAction(FilesInBoxActivity.this, "", errorMsg, onDismissAction);
            }
        };
        viewModel.getErrorMessage().observe(this,errorObserver);        // attach observer

        //isLoading
        final androidx.lifecycle.Observer<Boolean> loadingObserver = new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // A null value counts as not loading and hides the overlay.
                if (isLoading != null && isLoading ) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        viewModel.getLoading().observe(this,loadingObserver);

        //token expired
        final androidx.lifecycle.Observer<Boolean> tokenExpiredObserver = new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // Any value sent here ends the activity canceled, whether it is true or false.
                finishCanceled();
            }
        };
        viewModel.getTokenExpired().observe(this,tokenExpiredObserver);        // attach observer

        //finished
        final androidx.lifecycle.Observer<Boolean> finishedObserver = new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // Any value resets the subtitle to the file count and redraws the whole list.
                resetSubtitle();
            }
        };
        viewModel.getFinished().observe(this,finishedObserver);        // attach observer

     }

    @Override
    public void onItemClick(View view, int position) {
        // Only a click on the file icon opens a file. Clicks on other views are ignored, and
        // position indexes the shared file store.
        if (view.getId() == R.id.ivFileItemIcon1) {
            NameIdKey file = fileStore.getFile(position);
            openFileViewer(viewModel.getClientId(),file.getName(), view);
            return;
        }
    }

    /**
     * The viewer receives client_id and file_name as extras. Request code 400 is the one
     * onActivityResult checks.
     */
    private void openFileViewer(int clientId, String fileName, View view) {

        // A file without a name cannot be opened, so a warning is shown and no activity starts.
        if (fileName == null) {
            DialogHelper.showWarning(this,"",getString(R.string.sticker_detail_file_cannotbedisplayed));
            return;
        }
        Context context = this;
        Intent i = new Intent(context, FileViewerActivity.class);
        i.putExtra("client_id", clientId);
        i.putExtra("file_name", fileName);

        // When the clicked view is the icon itself, findViewById returns that view, so it becomes
        // the shared element of the transition.
        View sharedView = view.findViewById(R.id.ivFileItemIcon1);
        String transitionName = "transition:FILE";

        ActivityOptionsCompat transitionActivityOptions =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, new Pair<>(sharedView, transitionName));

        //Pass intent and transition image
        ActivityCompat.startActivityForResult(this, i, 400, transitionActivityOptions.toBundle());
    }

    /**
     * The list shows the names in array order, so a clicked position is passed straight to
     * getCustomerIdAt. If that id is zero, the dialog opens again, and loading waits until a
     * non-zero id is picked.
     */
    private void showCustomerDialog() {

        final Context context = this;
        final CustomerManager customerManager = CustomerManager.getInstance(context);
        final String[] items = customerManager.getNames();
        final int itemCount = items.length;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AppSettings.dialogTheme);

        alertDialogBuilder.setTitle(getString(R.string.menu_clients));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_customer_edittext, null);

        alertDialogBuilder.setView(dialogView);

        final EditText edittext = dialogView.findViewById(R.id.edDialogSelectCustomerEditText);
        edittext.requestFocus();

        ListView lv = dialogView.findViewById(R.id.lvDialogSelectCustomerList);
        lv.setSelection(0);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,android.R.id.text1, items);
        lv.setAdapter(adapter);

        // The dialog is created before the click listener so the listener can dismiss it.
        final AlertDialog dialog = alertDialogBuilder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                viewModel.setClientId(customerManager.getCustomerIdAt(position));
                dialog.dismiss();
                // The keyboard is hidden by hand because it was forced visible when the dialog
                // opened.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                if (viewModel.getClientId()==0) {
                    showCustomerDialog();
                } else {
                    loadFiles();
                }
            }
        });

        edittext.addTextChangedListener(new TextWatcher() {
            int resID = -1;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first name that starts with the typed text wins, ignoring case; only when
                // none does is the first name containing it used. With names Alpha, Gamma, Beta,
                // typing "ma" matches nothing as a prefix, so Gamma at position 1 is taken. Empty
                // text matches position 0.
                int i = 0;
                int foundPosition = -1;
                resID = -1;
                while (i < itemCount) {
                    if (items[i].toUpperCase().startsWith(s.toString().toUpperCase())) {
                        foundPosition = i;
                        resID = i;
                        break;
                    }
                    i = i + 1;
                }
                if (resID ==-1) { //ak sa nenasiel string z edittextu zacina
                    i = 0;
                    while (i < itemCount) {
                        if (items[i].toUpperCase().contains(s.toString().toUpperCase())) {
                            foundPosition = i;
                            resID = i;
                            break;
                        }
                        i = i + 1;
                    }
                }
                //spravit rollovanie zoznamu na pozíciu nájdeného
                if ((foundPosition )>-1) {
                        // This scrolls to the first match and then selects it, so the match ends
                        // up at the top of the list.
                        lv.smoothScrollToPositionFromTop(foundPosition, 0, 100);
                        lv.setSelection(foundPosition);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The keyboard mode is set after show so the filter box can be typed into straight away.
        dialog.show();
        //vstup klavesnice otvoreny od zaciatku
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The list is emptied and redrawn before the request so the previous client's files are not
     * shown during the load.
     */
    private void loadFiles() {
        fileStore.clearFiles();
        recyclerAdapter.notifyDataSetChanged();
        updateClientText();
        String request = JsonRequests.getOutListRequest(this, viewModel.getClientId());
        if (request != null) {
            // The expected client id is stored before sending, so the store knows which customer
            // the reply is for.
            fileStore.setExpectedClientId(viewModel.getClientId());
            viewModel.sendRequest(request, getString(R.string.httphelper_request_description_loading_filesinbox), false);
        } else {
            // When no request can be built, nothing is sent, the loading overlay is never shown,
            // and the error is both shown and logged.
            DialogHelper.showWarning(this, "", getString(R.string.logmsg_error_loading_filesinbox_request_error));
            FileLogger.logResource(this, R.string.logmsg_error_loading_filesinbox_request_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a canceled result from the viewer is acted on; any other result leaves this list
        // open.
        if (requestCode == 400 && resultCode == Activity.RESULT_CANCELED) {
            finishCanceled();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The navigation icon set in onCreate is reported as android.R.id.home.
            case android.R.id.home:
                finishOk();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The client's name is shown only to users with admin access; for everyone else the bar is
     * hidden.
     */
    private void updateClientText() {
        if (LoginManager.getInstance(this).isAdminAccess()) {
            clientTextView.setText(clientStore.getNameById(viewModel.getClientId()));
            clientTextLayout.setVisibility(View.VISIBLE);
        } else {
            hideClientText();
        }
    }

    private void hideClientText() {
            clientTextLayout.setVisibility(View.GONE);
    }

    private void resetSubtitle() {
        updateSubtitle("");
        recyclerAdapter.notifyDataSetChanged();
    }

    /**
     * message must not be null, since equals is called on it. An empty message becomes the
     * subtitle string, a space and the file count; for example, 5 files gives "<subtitle> 5".
     */
    private void updateSubtitle(String message) {
        CharSequence subtitle = message;
        if (message.equals("")) {
            subtitle = new StringBuilder(getString(R.string.activity_filesinbox_subtitle)).append(" ").append(fileStore.getFileCount());
        }
        toolbar.setSubtitle(subtitle);
    }


}
