/*
 * Main screen of the app: after a login it asks a view model to load stickers and shows them in a
 * RecyclerView with toolbar buttons for folding groups, showing parents only, reloading and
 * filtering. The view model's LiveData streams drive the toolbar subtitle, error dialogs, the
 * progress overlay, a forced re-login and the refresh that follows each completed load.
 * onLoginSucceeded and onLogout switch the screen between its logged-in and logged-out states by
 * showing or hiding drawer items and the icon bar, and onLogout also clears the shared login,
 * customer, partner and sticker singletons. Child screens are started for a result with request
 * codes, and onActivityResult reacts to what they return. The "load more" button is shown or
 * hidden from scroll position and record counts, and canUpdateButton with 100 ms delayed posts
 * keeps those changes from piling up.
 */
package sk.melverio.tldnarkmobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Locale;

import app.dialog.DialogHelper;
import app.files.FileCache;
import app.locale.LocaleHelper;
import app.time.TimeUtils;
import sk.melverio.utils.log.FileLogger;
import sk.melverio.utils.log.LogViewerActivity;

/**
 * Serves as the drawer's item listener and implements StickerAdapter's click callbacks; the
 * adapter is constructed with this activity in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, StickerAdapter.OnStickerClickListener
{

    /**
     * Read in onResume: when set, the flag is cleared first, then this activity finishes and
     * starts a new MainActivity, so the new instance does not restart again. Being public and
     * static, it can be set from anywhere before this screen resumes.
     */
    public static boolean restartPending;

    public static boolean updatePending;

    /**
     * Checked in onResume: when set, it is cleared and the adapter is told that all data changed,
     * which redraws the list without sending a new request.
     */
    public static boolean reloadPending;

    ImageButton unfoldButton;

    ImageButton parentsButton;

    ImageButton reloadButton;

    ImageButton filterButton;

    Button loadMoreButton;

    TextView reloadAlert;

    RecyclerView recyclerView;

    RecyclerView.LayoutManager layoutManager;

    RecyclerView.Adapter stickerAdapter;

    DbFilterManager filterManager;

    CountBadge badgeManager;

    LinearLayout iconsBar;

    RelativeLayout progressLayout;

    RelativeLayout badgeLayout;

    /**
     * Shared sticker list, fetched in onCreate before the network and token checks there, so
     * onLoginSucceeded can already read its size.
     */
    StickerList stickerRepository;

    /**
     * Obtained through ViewModelProviders, so the same instance outlives configuration changes of
     * this activity; it sends the sticker requests and exposes the LiveData observed in
     * observeViewModel.
     */
    StickersResponseHandler sessionViewModel;

    private Toolbar toolbar;

    private LinearLayout filterLayout;

    private TextView filterText;

    private ImageView filterClearButton;

    /**
     * Registers five observers tied to this activity's lifecycle, so their callbacks arrive only
     * while the activity is started and are removed when it is destroyed. It must run after
     * sessionViewModel is assigned in onCreate.
     */
    private void observeViewModel()
    {
		Observer<String>
				subtitleObserver
				= new Observer<String>() {
            @Override
            public void onChanged(String s)
            {
                updateSubtitle(s);
            }
        };
        sessionViewModel.getInfoMessage().observe(this, subtitleObserver);

        Observer<String>
				errorObserver
				= new Observer<String>() {
            @Override
            public void onChanged(String s)
            {
                // Null and empty values are skipped, so only a real message opens the warning; the
                // dialog's action then calls clearError on the view model.
                if (s != null && !s.equals(""))
                {
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            if(sessionViewModel != null)sessionViewModel.clearError();
                        }
                    };
                    DialogHelper.showWarningAction(
							MainActivity.this, "", s, r);
                }
            }
        };
        sessionViewModel.getErrorMessage().observe(this, errorObserver);

		Observer<Boolean>
				loadingObserver
				= new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                // A null value is treated the same as false and hides the overlay.
                if (aBoolean != null && aBoolean)
                {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        sessionViewModel.getLoading().observe(this, loadingObserver);

		Observer<Boolean>
				loginObserver
				= new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                // Any change of the token-expired value, true or false, logs out locally and opens
                // the login screen with request code 100, whose result onActivityResult handles.
                onLogout();
                Intent in = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(in, 100);
            }
        };
        sessionViewModel.getTokenExpired().observe(this, loginObserver);

		Observer<Boolean>
				finishedObserver
				= new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                onStickersReloaded();
            }
        };
        sessionViewModel.getFinished().observe(this, finishedObserver);
    }

    private void refreshBadge()
    {
        badgeManager.update();
    }

    /**
     * Runs after each finished load. The filter bar and badge are refreshed at once;
     * canUpdateButton is held false while the adapter rebinds, so scroll callbacks cannot change
     * the load-more button. After 100 ms the button is hidden and recomputed from the new counts,
     * and the toolbar icons and reload alert are updated.
     */
    private void onStickersReloaded()
    {
        updateFilterBar();
        refreshBadge();
        canUpdateButton = false;
        stickerAdapter.notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                canUpdateButton = true;
                loadMoreButton.setVisibility(View.GONE);
                checkLoadMoreVisibility(recyclerView);
                updateToolbarButtons();
            }
        }, 100);
    }

    /**
     * Looks the navigation view up again on each call instead of keeping a field.
     */
    private void setMenuItemVisible(int id, boolean visible) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem menuItem = navigationView.getMenu().findItem(id);
        menuItem.setVisible(visible);
    }

    private void updateFilterBar()
    {
        if(filterManager.isActive() )
        {
            filterText.setText(filterManager.getText());
            filterLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gate shared by checkLoadMoreVisibility and the two delayed show/hide helpers; while a
     * visibility change is pending it is false, so a burst of scroll events schedules only one
     * change.
     */
    private boolean canUpdateButton = true;

    /**
     * Shows the load-more button only while fewer parent records are loaded than the server total.
     * With 40 shown items: a last visible index of 38 or more makes it visible, 35 or less hides
     * it, and 36 or 37 keep the current state, which stops the button from flickering at the edge.
     */
    private void checkLoadMoreVisibility(RecyclerView v)
    {
        if(!canUpdateButton)return;
        boolean could_be_visible = loadMoreButton.getVisibility() == View.VISIBLE;

        boolean need_visible = false;
        // When every record is already loaded, need_visible stays false, so a visible button is
        // hidden.
        if(stickerRepository.countParents() < stickerRepository.getTotalRecords())
        {
            // The cast relies on the LinearLayoutManager that onCreate installs.
            LinearLayoutManager llm
                    =(LinearLayoutManager) v.getLayoutManager();

            int items_count = stickerRepository.countShown();
            // The list position getters are mapped through mapToVisibleIndex so both indexes are
            // compared with countShown() in the same index space.
            int first_visible_pos =stickerRepository.mapToVisibleIndex(llm.findFirstVisibleItemPosition());
            int last_visible_pos =stickerRepository.mapToVisibleIndex(llm.findLastVisibleItemPosition());

            // between the two thresholds the button keeps its current state
            if(last_visible_pos >= items_count-2 || could_be_visible)
            {
                need_visible = true;
            }


            if(last_visible_pos <= items_count-5)
            {
                need_visible = false;
            }

            if(first_visible_pos == 0 && last_visible_pos >= (items_count-2))
            {
                need_visible = true;
            }
        }

        // A change is scheduled only when the wanted state differs from the current one.
        if(need_visible && !could_be_visible)
        {
            showLoadMoreTemporarily();

        }
        else if(!need_visible && could_be_visible)
        {
            hideLoadMoreTemporarily();
        }

    }

    /**
     * Shows the button after 100 ms; until then canUpdateButton is false, so
     * checkLoadMoreVisibility returns early and cannot schedule a second change.
     */
    private void showLoadMoreTemporarily()
    {
        canUpdateButton = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                canUpdateButton = true;
                loadMoreButton.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * An empty message is replaced by the load time, " - ", and the loaded-count resource filled
     * with the number of loaded parent records and then the server total; any other message is
     * shown as it is.
     */
    private void updateSubtitle(String msg)
    {
        CharSequence subtitle = msg;
        if (msg.equals(""))
        {
            subtitle = new StringBuilder(
					TimeUtils.formatTime(stickerRepository.getLoadTime()));
            ((StringBuilder) subtitle).append(" - ");

            ((StringBuilder) subtitle).append(
					String.format(getString(R.string.activity_main_subtitle_loaded),
							stickerRepository.countParents(),
							stickerRepository.getTotalRecords()));

        }
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Request code 400; a canceled result from this screen logs out and reopens login.
     */
    private void openFilesInBox()
    {
        Intent in = new Intent(MainActivity.this, FilesInBoxActivity.class);
        startActivityForResult(in, 400);
    }

    /**
     * A tap on the card opens the detail screen with the position as an extra, a shared-element
     * transition named "transition:STICKER" and request code 300. A tap on the show-children
     * button expands or collapses the group and rebinds only the positions toggleGroup returns.
     */
    @Override
    public void onStickerClick(View v, int position)
    {
        if (v.getId() == R.id.cvStickerItem1)
        {
            Intent i = new Intent(this, StickerDetailActivity.class);
            i.putExtra("sticker_position", position);
			String viewName = "transition:STICKER";
			ActivityOptionsCompat
					transitionActivityOptions =
					ActivityOptionsCompat.makeSceneTransitionAnimation(this,
							new Pair<>(v.findViewById(R.id.cvStickerItem1), viewName));

            ActivityCompat.startActivityForResult(this, i, 300,
                    transitionActivityOptions.toBundle());
            return;
        }

        if (v.getId() == R.id.rlStickerShowChildButton1)
        {
            ArrayList<Integer> ids = stickerRepository.toggleGroup(position);
            for(int i = 0;i<ids.size();i++)
            {
                stickerAdapter.notifyItemChanged(ids.get(i));
            }


            // Expanding or collapsing changes which rows are last visible, so the load-more state
            // is checked again after 1 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    checkLoadMoreVisibility(recyclerView);
                }
            }, 1000);

        }
    }

    /**
     * A long press on the card toggles that sticker in the shared list and rebinds only that row.
     */
    @Override
    public void onStickerLongClick(View v, int position)
    {
        if (v.getId() == R.id.cvStickerItem1)
        {
            stickerRepository.toggleSticker(position);
            stickerAdapter.notifyItemChanged(position);
            return;
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
       // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent in;
        // Only the login entry uses startActivityForResult (code 100); the other screens are
        // started without a result.
        if (id == R.id.nav_logview) {
           in = new Intent(this, LogViewerActivity.class);
           startActivity(in);
        } else if (id == R.id.nav_mail) {
           in = new Intent(this, SendMailToDeveloperActivity.class);
           startActivity(in);
        } else if (id == R.id.nav_about) {
            in = new Intent(this, AboutActivity.class);
            startActivity(in);
        }  else if (id == R.id.nav_rate) {
            openAppStoreRating();
        }  else if (id == R.id.nav_web) {
            openWebsite();
        } else if (id == R.id.nav_manual) {
          openManual();
        } else if (id == R.id.nav_settings) {
            in = new Intent(this, PreferencesActivity.class);
            startActivity(in);
        } else if (id == R.id.nav_login) {
            in = new Intent(this, LoginActivity.class);
            startActivityForResult(in, 100);
        }
        else if (id == R.id.nav_clients) {
            showSelectCustomerDialog();
        }
        else if (id == R.id.nav_partners) {
            showPartnersDialog();
        }
        else if (id == R.id.nav_filesinbox) {
            openFilesInBox();
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed after every menu choice.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 100 login, 200 filter, 300 sticker detail, 400 files in box.
        if(requestCode == 100)
		{
            // After a successful login, users with the action-dialog setting get an options dialog
            // after 300 ms, admins with the customer choice and others without it; otherwise
            // stickers load at once.
            if(resultCode == RESULT_OK)
			{
				onLoginSucceeded();

                if(AppSettings.actionDialog)
				{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (LoginManager.getInstance(MainActivity.this).isAdminAccess())
							{
                                showMainOptionsDialog();
                            }
                            else
							{
                                showFilterOptionsDialog();
                            }
                        }
                    }, 300);


                }
                else
				{
                    resetAndLoadStickers();
                }
            }
            else
			{
                // Any result other than OK, including a back press out of login, puts the screen
                // in the logged-out state.
                onLogout();
            }
        }
		else if(requestCode == 200)
		{
            if(resultCode == RESULT_OK)
			{
                // The list is reset and requested, and the adapter is notified right away so the
                // cleared list is drawn before the response arrives.
                resetAndLoadStickers();
                stickerAdapter.notifyDataSetChanged();
                updateFilterBar();

            }
        }
		else if(requestCode == 300)
		{
            // A canceled detail screen is treated as a lost session: local logout and a new login.
            if(resultCode == RESULT_CANCELED){
                onLogout();
                Intent in = new Intent(this, LoginActivity.class);
                startActivityForResult(in, 100);
            }
        }
		else if(requestCode == 400)
		{
            if(resultCode == RESULT_CANCELED){
                onLogout();
                Intent in = new Intent(this, LoginActivity.class);
                startActivityForResult(in, 100);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it ask whether to
        // exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            confirmExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Settings, theme and locale are applied before super.onCreate and setContentView so the
        // inflated views pick them up.
        AppSettings.load(this);
        this.setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar_main);

        AppSettings.applyToolbarTheme(toolbar, MainActivity.this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Customer, partner and files entries stay hidden until onLoginSucceeded shows the ones
        // that fit the account.
        setMenuItemVisible(R.id.nav_clients, false);
        setMenuItemVisible(R.id.nav_partners, false);
        setMenuItemVisible(R.id.nav_filesinbox, false);

        filterManager = DbFilterManager.getInstance(this);

        // Views must be bound before the badge is inflated into badgeLayout and before
        // setupClickListeners attaches listeners to them.
        bindViews();

        badgeManager = CountBadge.getInstance(this);
        badgeManager.inflate(badgeLayout);

		setupClickListeners();
        sessionViewModel = ViewModelProviders.of(this).get(StickersResponseHandler.class);

        observeViewModel();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        stickerAdapter = new StickerAdapter(this);
        recyclerView.setAdapter(stickerAdapter);
        stickerRepository = StickerList.getInstance(this);



           // Three start-up paths: without a network the screen logs out, warns and finishes when
           // the warning's action runs; without a token the login screen opens after 100 ms; with
           // a token the logged-in state is shown, and no stickers are requested here.
           if(!(HttpHelper.getInstance(this).isNetworkConnected()))
           {
               onLogout();
               FileLogger.logResource(this, R.string.activity_login_nointernetconnection);
               Runnable r = new Runnable()
               {
                   public void run()
                   {
                       finish();
                   }
               };
               DialogHelper.showWarningAction(
                       this, "", getString(R.string.activity_login_nointernetconnection), r);
           }
           else if (!LoginManager.getInstance(this).hasSecurityToken())
               new Handler().postDelayed(new Runnable()
               {
                   @Override
                   public void run()
                   {
                       // The token is checked again when the delayed task runs, and login opens
                       // only if it is still missing.
                       if (!LoginManager.getInstance(MainActivity.this).hasSecurityToken())
                       {
                           Intent in = new Intent(MainActivity.this, LoginActivity.class);
                           startActivityForResult(in, 100);
                       }
                   }
               }, 100);
           else {
               onLoginSucceeded();
           }
        }

	private void bindViews()
	{
		iconsBar = (LinearLayout) findViewById(R.id.llMainActivityIconsBar1);
		unfoldButton = (ImageButton) findViewById(R.id.ibMainActivityUnfold);
		parentsButton= (ImageButton) findViewById(R.id.ibMainActivityParents);
		reloadButton= (ImageButton) findViewById(R.id.ibMainActivityReload);
		filterButton= (ImageButton) findViewById(R.id.ibMainActivityFilter);
		recyclerView = (RecyclerView) findViewById(R.id.rvMainActivityRecyclerView1);
		progressLayout = (RelativeLayout) findViewById(R.id.pbMainActivity1);
		loadMoreButton= (Button) findViewById(R.id.btMainActivityLoadMore1);
		filterLayout= (LinearLayout) findViewById(R.id.llDBFilter);
		filterText= (TextView) findViewById(R.id.tvDBFilterText1);
		filterClearButton
				= (ImageView) findViewById(R.id.ibDBFilterClear);
		reloadAlert
				= (TextView)findViewById(R.id.tvMainActivityReloadAlert);
		badgeLayout = (RelativeLayout) findViewById(R.id.rlMainParentForBadge);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        // finish() does not stop this method, so the reload check and badge refresh below still
        // run on the finishing instance.
        if(restartPending)
        {
            restartPending = false;
            finish();
            Intent in = new Intent(this, MainActivity.class);
            startActivity(in);
        }
        if(reloadPending)
        {
            reloadPending = false;
            stickerAdapter.notifyDataSetChanged();
        }
        refreshBadge();


    }

    /**
     * Item indexes map to actions: 0 customer choice, 1 filter screen (code 200), 2 load stickers;
     * the switch must change together with the items array.
     */
    private void showMainOptionsDialog()
    {

        final String[] items=new String[]{
                getString(R.string.activity_main_activitylist_selectcustomer),
                getString(R.string.activity_main_activitylist_filter),
                getString(R.string.activity_main_activitylist_loadstickers)
        };

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id)
            {
                switch (id)
                {
                    case 0 :
                        showSelectCustomerDialog();
                        break;
                    case 1 :
                        Intent in = new Intent(MainActivity.this, DBFilterActivity.class);
                        startActivityForResult(in, 200);
                        break;
                    case 2 :
                        resetAndLoadStickers();
                        break;
                }
            }
        });

		AlertDialog
				alert = builder.create();
        alert.show();
    }

    /**
     * Same as the admin dialog without the customer entry, so here 0 is the filter and 1 is
     * loading.
     */
    private void showFilterOptionsDialog()
    {

        final String[] items=new String[]{
                getString(R.string.activity_main_activitylist_filter),
                getString(R.string.activity_main_activitylist_loadstickers)
        };

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id)
            {
                switch (id)
                {
                    case 0 :
                        Intent in = new Intent(MainActivity.this, DBFilterActivity.class);
                        startActivityForResult(in, 200);
                        break;
                    case 1 :
                        resetAndLoadStickers();
                        break;
                }
            }
        });

		AlertDialog
				alert = builder.create();
        alert.show();
    }

    /**
     * Lists every customer name in a dialog with a search field. Search only scrolls the list and
     * never filters it, so the clicked position is always an index into the customer manager's
     * names and can be passed to selectCustomer.
     */
    private void showSelectCustomerDialog()
    {
		final CustomerManager customerManager = CustomerManager.getInstance(this);
		final String[] items= customerManager.getNames();
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(getString(R.string.menu_clients));

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout
				= inflater.inflate(R.layout.dialog_select_customer_edittext, null);
        builder. setView(dialogLayout);

        final EditText searchEdit
				= (EditText) dialogLayout.findViewById(R.id.edDialogSelectCustomerEditText);
		searchEdit.requestFocus();
		final ListView list
        = (ListView) dialogLayout.findViewById(R.id.lvDialogSelectCustomerList);
        list.setSelection(0);
        list.setAdapter(new ArrayAdapter(this,
           android.R.layout.simple_list_item_1,android.R.id.text1,items));

		final AlertDialog
				dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> adapter,View v,int pos, long id)
                {
                    // Choosing a customer clears the filter, selects the customer, updates the
                    // title and badge data, reloads the list, closes the dialog and hides the
                    // keyboard.
                    filterManager.reset();
					customerManager.selectCustomer(pos);
                    updateCustomerSubtitle();
                    refreshBadgeData();
                    resetAndLoadStickers();
                    dialog.dismiss();
					InputMethodManager
							imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            });

		searchEdit.addTextChangedListener(new TextWatcher() {

			int matchIndex ;
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
                // Finds the first name starting with the typed text, ignoring case, and falls back
                // to the first name containing it. For names Alpha, Beta, Alphabet, typing "be"
                // picks Beta (index 1) and "ph" picks Alpha (index 0); an empty text matches index
                // 0.
                matchIndex = -1;
                for(int i=0;i<items.length;i++)
                {
                    if(items[i].toUpperCase().startsWith(cs.toString().toUpperCase()))
                    {
                        matchIndex = i;
                        break;
                    }
                }
                if(matchIndex == -1)
                {
                    for(int i=0;i<items.length;i++)
                    {
                        if(items[i].toUpperCase().contains(cs.toString().toUpperCase()))
                        {
                            matchIndex = i;
                            break;
                        }
                    }
                }
                if(matchIndex > -1)
                {
                    list.smoothScrollToPositionFromTop(
                            matchIndex, 0,100);
                    list.setSelection(matchIndex);
                }


			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});




        // The keyboard is kept hidden while the dialog is shown and requested right after, for the
        // search field that took focus above.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

   /**
    * Yes clears the file cache, sends a logout request, resets the filter, logs the stop, clears
    * local state and finishes; No only closes the dialog.
    */
   private void confirmExit()
    {
        AlertDialog.Builder builder
				= new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setMessage(getString(R.string.activity_main_exitapp));

		builder.setPositiveButton(getString(R.string.bt_yes),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            FileCache.clearCache(MainActivity.this);
							HttpHelper.getInstance(MainActivity.this).requestLogout();
                            DbFilterManager.getInstance(MainActivity.this).reset();
                            FileLogger.logMessage(MainActivity.this, getString(R.string.logmsg_app_stop));
                            onLogout();
                            finish();
                        }
        });
        builder.setNegativeButton(getString(R.string.bt_no),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                        }
        });

		AlertDialog
				alert = builder.create();
        alert.show();
    }

    private void openWebsite()
    {
        Intent intent;
        if(LocaleHelper.getCurrentLocale() == Locale.ENGLISH)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/tld/sk/"));
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/tld/sk/"));
        }

        startActivity(intent);
    }


    private void openManual()
    {
        Intent intent;
        if(LocaleHelper.getCurrentLocale() == Locale.ENGLISH)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/tld/sk/manual.html"));
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/tld/sk/manual.html"));
        }

        startActivity(intent);
    }

    /**
     * Called after a customer change and calls refresh, whereas refreshBadge calls update and runs
     * on resume and after each load.
     */
    private void refreshBadgeData()
    {
        badgeManager.refresh();
    }

    private void hideLoadMoreTemporarily()
    {
        canUpdateButton = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                canUpdateButton = true;
                loadMoreButton.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Read-only list of partner names; Close only cancels the dialog.
     */
    private void showPartnersDialog()
    {
        PartnerRepository partnerRepository = PartnerRepository.getInstance(this);
        final String[] items = partnerRepository.getPartnerNames();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AppSettings.dialogTheme);
        builder.setTitle(getString(R.string.menu_partners));

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_list_of_partners, null);
        builder. setView(dialogLayout);

        final ListView list = (ListView) dialogLayout.findViewById(R.id.lvDialogPartnersList);
        list.setSelection(0);
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, items));

        String close_text =getString(R.string.bt_close);
        builder.setPositiveButton(close_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Public and started from a delayed task, so it first returns if the activity is finishing.
     * The version is the first four characters of versionName, e.g. "1.23.5" gives "1.23"; when
     * that cannot be read it stays "0.00".
     */
    public void checkNewsVersion()
    {
        if(isFinishing())
        {
            return;
        }
        String currentVersion = "0.00";
        try
        {
            currentVersion= getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName
                    .substring(0,4);
        }
        catch (Exception e){}

        try
        {
            String storedVersion = getStoredNewsVersion();
            // A different stored version is replaced, and news is shown only when a version had
            // been stored before, so the very first run saves the version silently; all errors are
            // ignored.
            if(!storedVersion.equals(currentVersion))
            {
				saveNewsVersion(currentVersion);
                if(!storedVersion.equals("0.00"))
                {
					DialogHelper.showNews(MainActivity.this);
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * getPreferences uses this activity's own preferences file, so the stored version belongs only
     * to this screen.
     */
    private String getStoredNewsVersion()
    {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getString("news_version", "0.00");
    }

    /**
     * Used both after a reset and, from the load-more button, without one. A null request from
     * JsonRequests shows a warning and logs it, and nothing is sent.
     */
    private void loadStickers()
    {
		String stickersJsonRequest = sk.melverio.tldnarkmobile.JsonRequests.getStickersRequest(this);
        if (stickersJsonRequest != null)
        {
            sessionViewModel
					.sendRequest(stickersJsonRequest,getString(R.string.httphelper_request_description_loading), false);
        } else {
            DialogHelper.showWarning(this, "", getString(R.string.logmsg_error_loading_stickers_request_error));
            FileLogger.logResource(this, R.string.logmsg_error_loading_stickers_request_error);
        }
    }

    private void openAppStoreRating()
    {
        // The flags keep the store page out of this task's back stack; when no app handles the
        // market scheme, the store web page opens instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    /**
     * The shared list is cleared before the request, so loadStickers starts from an empty list.
     */
    private void resetAndLoadStickers()
    {
		StickerList.getInstance(this).reset();
        loadStickers();
    }

    private void saveNewsVersion(String version)
    {
		// commit() writes synchronously, so the new version is stored before the news dialog
		// opens.
		getPreferences(MODE_PRIVATE).edit().putString("news_version", version).commit();
    }

    /**
     * Icons show the current unfold and parents-only settings, and the reload alert appears
     * whenever the sticker list reports a change.
     */
    private void updateToolbarButtons()
    {

        if(AppSettings.stickersParents)
        {
            parentsButton.setImageResource(R.drawable.ic_action_parents_child);
        }
        else
        {
            parentsButton.setImageResource(R.drawable.ic_action_parents_only);
        }
        if(AppSettings.stickersUnfold)
        {
            unfoldButton.setImageResource(R.drawable.ic_action_unfold_less);
        }
        else
        {
            unfoldButton.setImageResource(R.drawable.ic_action_unfold_more);
        }
        if(StickerList.getInstance(this).isChanged())
        {
            reloadAlert.setVisibility(View.VISIBLE);
        }
        else
        {
            reloadAlert.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the action bar title, not the subtitle, to the selected customer's name.
     */
    private void updateCustomerSubtitle()
    {
        String ch = CustomerManager.getInstance(this).getSelectedName();
        getSupportActionBar().setTitle(ch);
    }

    /**
     * Needs bindViews and the badge inflation to have run first, since it attaches listeners to
     * those views.
     */
    private void setupClickListeners()
	{
		unfoldButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The setting is flipped and saved first, since unfoldAll and the icon read the
				// new value.
				AppSettings.setStickersUnfold(MainActivity.this, !(AppSettings.stickersUnfold));
				updateToolbarButtons();
				stickerRepository.unfoldAll(AppSettings.stickersUnfold);
				// Every row from 0 to size()-1 is rebound because unfoldAll can change any of
				// them.
				for(int i=0;i<stickerRepository.size();i++)
				{
					stickerAdapter.notifyItemChanged(i);
				}


				new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						checkLoadMoreVisibility(recyclerView);
					}
				}, 1000);


			}
		});

		parentsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The setting is flipped before showChildren and updateToolbarButtons so both see
				// the new value.
				AppSettings.setStickersParents(MainActivity.this, !(AppSettings.stickersParents));
				ArrayList<Integer>
						ids = stickerRepository.showChildren(!AppSettings.stickersParents);
				updateToolbarButtons();
				for (int i = 0; i < ids.size(); i++) {
					stickerAdapter.notifyItemChanged(ids.get(i));
				}


				// showChildren gets the negated new setting and returns the changed positions;
				// only those rows are refreshed, then visibility is re-checked after 1 s.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						checkLoadMoreVisibility(recyclerView);
					}
				}, 1000);

			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// Clears and reloads with the current filter, then redraws the empty list and
				// filter bar at once.
				resetAndLoadStickers();
				stickerAdapter.notifyDataSetChanged();
				updateFilterBar();
			}
		});


		filterButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent in = new Intent(MainActivity.this, DBFilterActivity.class);
				startActivityForResult(in, 200);


			}
		});

		filterLayout.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent in = new Intent(MainActivity.this, DBFilterActivity.class);
				startActivityForResult(in, 200);


			}
		});

		filterClearButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// An info message appears only when the filter is active and has no time-from
				// value; in every case the filter is then reset and the list reloaded.
				if (!filterManager.hasTimeFrom()) {
					if (filterManager.isActive())
						DialogHelper.showInfo(MainActivity.this, "", getString(R.string.activity_main_filter_timefrom_added));
				}
				filterManager.reset();
				resetAndLoadStickers();
				stickerAdapter.notifyDataSetChanged();
				updateFilterBar();
			}
		});

		loadMoreButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				loadStickers();

			}
		});

		// The badge view may be null, in which case it gets no click handler.
		if (badgeManager.getView() != null) {
			badgeManager.getView().setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					openFilesInBox();
				}
			});
		}

		// The empty listener makes the overlay consume taps, so the list underneath cannot be used
		// during a load.
		progressLayout.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				return;
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Every scroll re-checks the load-more button; canUpdateButton keeps this from
				// scheduling overlapping changes.
				checkLoadMoreVisibility(recyclerView);
			}
		});

		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap on the toolbar opens the customer choice only for admin accounts.
				if (LoginManager.getInstance(MainActivity.this).isAdminAccess())
					showSelectCustomerDialog();

			}
		});
	}

    /**
     * Shows the logged-in state: admins get the clients entry and others the partners entry, the
     * icon bar appears, and the loaded-count subtitle is shown only if stickers are already in the
     * list. The news check runs 1 s later.
     */
    private void onLoginSucceeded()
	{
        toolbar.setSubtitle("");
        updateCustomerSubtitle();
        setMenuItemVisible(R.id.nav_login, false);
        setMenuItemVisible(LoginManager.getInstance(this).isAdminAccess() ? R.id.nav_clients : R.id.nav_partners, true);
        setMenuItemVisible(R.id.nav_filesinbox, true);
        iconsBar.setVisibility(View.VISIBLE);
        updateToolbarButtons();
        if(stickerRepository.size() > 0)
        {
            updateSubtitle("");
        }
        updateFilterBar();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkNewsVersion();
            }
        }, 1000);
    }

    private void onLogout()
	{
        // Shared by the start-up check, the token-expiry observer, failed or canceled child
        // screens and exit; it also clears login, partners, customers, stickers and the badge.
        toolbar.setSubtitle(R.string.activity_main_notlogged);
        // the drawer offers the login again and hides the items that onLoginSucceeded showed
        setMenuItemVisible(R.id.nav_login, true);
        setMenuItemVisible(R.id.nav_clients, false);
        setMenuItemVisible(R.id.nav_partners, false);
        setMenuItemVisible(R.id.nav_filesinbox, false);
        iconsBar.setVisibility(View.GONE);
        LoginManager.getInstance(this).reset();
        PartnerRepository.getInstance(this).clearPartners();
        CustomerManager.getInstance(this).clear();
        StickerList.getInstance(this).reset();
        badgeManager.reset();
    }
}
