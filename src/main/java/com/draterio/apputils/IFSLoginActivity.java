package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper.AccountFilter;
import com.draterio.apputils.AccountHelper.AccountSelectionMode;

import java.util.List;

/**
 * Login activity
 */
public abstract class IFSLoginActivity extends Activity implements OnClickListener {

    // Constants used for identifying a dialog
    private final static int DOWNLOAD_ACCT_MANAGER = 3; 
    /**
     * Dialog ids passed to showDialog and dismissDialog; they must stay distinct within this
     * activity.
     */
    private final static int CREATE_ACCOUNT = 4; 
    /**
     * Either package name, the older or the current one of the store app, counts as Play being
     * present.
     */
    private final static String PLAY_NAME_OLD = "com.google.market";
    private final static String PLAY_NAME_NEW = "com.android.vending";
    
    // key used to fetch select account from options information 
    protected final static String SELECT_ACCOUNT_FROM_OPTIONS = "select.account.from.options";
    
    private final static String TAG = IFSLoginActivity.class.getSimpleName();

    // Buttons text etc
    private ImageButton btnLogon;
    private TextView tapText;
    private Button btnTryMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_in_layout);

        // Find the views
        btnLogon = (ImageButton) findViewById(R.id.log_in_image_button);
        tapText = (TextView) findViewById(R.id.log_in_tap_text);
        btnTryMe = (Button) findViewById(R.id.log_in_try_it_button);

        // Set listeners
        btnLogon.setOnClickListener(this);
        btnTryMe.setOnClickListener(this);
        tapText.setOnClickListener(this);
        
        // The application class must extend IFSApplication, or this cast throws
        // ClassCastException.
        IFSApplication app = (IFSApplication) getApplication();
        
        // On start, a try-me user only sees the button text change and must tap again. A full user
        // with a verified account is logged in right away. Otherwise first run is set, so the next
        // tap goes through the account checks and initialization.
        if(isInitialized(app.isTrying())) {
            // We have a working installation.
            if(app.isTrying()) {
                // User is trying the application.
                btnTryMe.setText(R.string.login_activity_keep_trying);
            } else {
                // Silent, so a failing check shows no dialog here; the user gets the dialog on the
                // next tap instead.
                if(verifyAccount(true)) {
                    login(app);
                } else {
                    app.setFirstRun(true);
                }
            }
        } else {
            // App is not initialized yet.
            app.setCloseASAP(false);            
        }
    }
    
    /**
     * Try-me mode skips checkClearAccess. In both modes the main activity is started before
     * finish(), so this screen is gone once the main activity has opened.
     */
    public void login(IFSApplication app) {
        if(!app.isTrying()) {
            // A refused access check keeps the user here with the buttons enabled again, since
            // onClick disabled them.
            if(checkClearAccess(app)) {
                // Start all background services
                startScheduledTasks();
                
                // Start main activity right away
                startActivity(getMainActivityIntent());
                
                finish();
            } else {
                // Re-enable button
                enableButtons();
            }
        } else {
            // Start the Main Activity 
            // Bypassing accessCheck for local try-me mode.
            startScheduledTasks();
            
            startActivity(getMainActivityIntent());
            
            finish();
        }
    }
    
    /*
     * Checks whether login may proceed for a full login. Override to add application specific checks.
     */
    protected boolean checkClearAccess() {
        return true;
    }

    /*
     * Checks whether login may proceed for a full login. Default delegates to checkClearAccess().
     */
    protected boolean checkClearAccess(IFSApplication app) {
        return checkClearAccess();
    }

    /*
     * Called after login. (Either when user selects login or when he/she selects to try the application.)
     * This method does some initial checks (that the Application Properties have been initialized etc if that is the case) 
     * and performs login using appropriate method depending on whether user is trying the application or doing a full login
     */
    protected void onApplicationLogin(boolean isTrying) {
        IFSApplication app = (IFSApplication) getApplication();
        // Order matters. When declared, the try-me intro postpones initialization to
        // onActivityResult. A full login stops if the account cannot be verified. Otherwise
        // initialize runs, and login follows only when it returns false.
        if(!isInitialized(isTrying)) {
            if(isTrying && app.isTryMeIntroActivityDeclared()) {
                // Try me intro activity is present - so start it and then remaining part of 
                // initialization is done once that activity is done.
                startActivityForResult(new Intent(this, TryMeIntroActivity.class), TryMeIntroActivity.REQUEST_CODE);
            } else if(!isTrying && !verifyAccount(false)) {
                // Account not correct (created or not created)
                enableButtons();
            } else {
                // A true return leaves continuing the login to the subclass, and the buttons stay
                // disabled until it does.
                if(!initialize(isTrying)) {
                    login(app);
                }
            }
        } else {
            login(app);
        }
    }
    
    /**
     * Check if application has been initialized.
     * Default returns true when the first run flag in the application is set to
     * false.
     * 
     * @return boolean telling if the application is initialized or not
     */
    protected boolean isInitialized(boolean trying) {
        return !((IFSApplication) getApplication()).isFirstRun();
    }

    /**
     * This method is invoked during login when the application is not yet
     * initialized. If a try me intro is run, it is called once the intro has
     * finished. For all other cases this method is called directly after
     * verifying the state of account installation.
     * 
     * The default implementation clears the first run flag in the application.
     * 
     * @param trying is used to determine which type of login the application is
     * logging into.
     * 
     * @return false if login should proceed right away, true if the subclass
     * takes care of continuing the login itself
     */
    protected boolean initialize(boolean trying) {
        // Set the initialized
        IFSApplication app = (IFSApplication) getApplication();
        app.setFirstRun(false);
        return false;
    }

    /*
     * Start any tasks that updates things periodically etc using alarm service
     */
    protected void startScheduledTasks() {
    }

    /**
     * Checks that a sufficiently new account manager is installed and that a
     * current account exists. Unless silent, a dialog is shown offering to
     * install the account manager or to create an account.
     * 
     * @param silent is used to determine if a dialog is shown or not
     * @return boolean telling if the account was properly verified.
     */
    protected boolean verifyAccount(boolean silent) {
        boolean accountVerified = false;
        int version = AccountHelper.getInstalledManagerVersion(this);
        // Any version below 8 fails verification, and the current account is then not looked up at
        // all.
        if (version < AccountHelper.ACCOUNT_MANAGER_MIN_VERSION) {
            if (!silent) {
                // Account manager missing or too old - offer to install it
                showDialog(DOWNLOAD_ACCT_MANAGER);
            }
        } else {
            // Lets find the accounts
            if (AccountHelper.getCurrentAccount(this) == null) {
                // In silent mode a missing account only returns false; callers must handle that
                // without any UI.
                if (!silent) {
                    showDialog(CREATE_ACCOUNT);
                }
            } else {
                accountVerified = true;
            }
        }
        return accountVerified;
    }

    /**
     * Invoke the account selector. This call shows the account selector, where
     * the
     * user can select one of the installed accounts or enter new account
     * details.
     * Subclass can override this method to modify the bundle passed in the
     * call, such as adding a special key to the bundle indicating the reason
     * for
     * the account selection, or add a new account.
     * 
     * @param accountSelectorExtras - A bundle that will be delivered together
     *            with the call.
     */
    protected void selectAccount(Bundle accountSelectorExtras) {
        selectAccount(AccountSelectionMode.SINGLE, accountSelectorExtras);
    }

    /**
     * Invoke the account selector. This call shows the account selector, where
     * the
     * user can select one of the installed accounts or enter new account
     * details. The given filters are combined with those from
     * {@link #getAccountFilters()}.
     * 
     * @param selectionMode - The account selection mode.
     * @param accountSelectorExtras - A bundle that will be delivered together
     *            with the call.
     * @param filters - Additional account filters.
     */
    protected final void selectAccount(AccountSelectionMode selectionMode, Bundle accountSelectorExtras, AccountFilter... filters) {
        // defaultCount counts the caller's filters and subclassCount counts those from
        // getAccountFilters; the caller's come first. For example, 2 passed filters and 1 subclass
        // filter give an array of 3, with the subclass filter at index 2. With neither, an empty
        // array is passed.
        int defaultCount = (filters == null) ? 0 : filters.length;
        AccountFilter defaultFilters[] = getAccountFilters();
        int subclassCount = (defaultFilters == null) ? 0 : defaultFilters.length;
        AccountFilter finalFilters[] = new AccountFilter[defaultCount + subclassCount];
        if (defaultCount > 0) {
            System.arraycopy(filters, 0, finalFilters, 0, defaultCount);
        }
        if (subclassCount > 0) {
            System.arraycopy(defaultFilters, 0, finalFilters, defaultCount, subclassCount);
        }
        AccountHelper.showAccountSelectionUI(this, AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID, accountSelectorExtras, selectionMode, finalFilters);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two request codes are checked in separate ifs, so they must differ; if equal, one
        // result would run both blocks.
        if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID) {
            if (resultCode == RESULT_OK) {
                IFSApplication app = (IFSApplication) getApplication();
                // The trying flag is cleared and onAccountChanged called only when the result is
                // processed successfully; the flow below runs either way.
                if (AccountHelper.processAccountSelectionResult(this, data)) {
                    // An account is selected so set is trying to false.
                    app.setTryMe(false);
                    // Notify the application that the account has changed
                    app.onAccountChanged();
                }

                Bundle extra = data.getBundleExtra("helper_extra");
                // Only an explicit true under SELECT_ACCOUNT_FROM_OPTIONS keeps the user on this
                // screen; a missing bundle, a missing key or false falls through to initialize and
                // login.
                if (extra != null && extra.containsKey(SELECT_ACCOUNT_FROM_OPTIONS) && extra.getBoolean(SELECT_ACCOUNT_FROM_OPTIONS)) {
                    /*
                     * Account was selected from the options menu: stay on the login
                     * screen and require initialization again.
                     */
                    app.setFirstRun(true);
                    // First run is set again so the next tap verifies the account and runs
                    // initialization; the try-me button loses any keep-trying text.
                    btnTryMe.setText(R.string.login_try_me);
                } else if (!initialize(false)) {
                    app.setFirstRun(false);
                    login(app);
                }
            } else {
                // User didn't select an account. -- Enable button
                enableButtons();
            }
        }
        if (requestCode == TryMeIntroActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A finished try-me intro completes initialization in try-me mode; as on the
                // direct path, login follows only when initialize returns false.
                if (!initialize(true)) {
                    login((IFSApplication) getApplication());
                }
            } else {
                // Try me intro was cancelled. -- Enable button
                enableButtons();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are disabled before any check so a second tap cannot start a parallel login;
        // every path that stops without finishing must call enableButtons, or this screen stays
        // locked.
        disableButtons();

        IFSApplication app = (IFSApplication) getApplication();
        if (v == btnLogon || v == tapText) {
            /* Update the Trying flag in the application */
            app.setTryMe(false);
            onApplicationLogin(false);
        } else if (v == btnTryMe) {
            /* Update the Trying flag in the application */
            app.setTryMe(true);
            onApplicationLogin(true);
        }
    }

    /**
     * Disables the buttons to avoid users going back and pressing the login
     * button a second time.
     * 
     * This method can be overridden in order to disable and enable any other
     * functionality
     * (or views) that should be enabled/disabled during an operation.
     */
    protected void disableButtons() {
        btnLogon.setEnabled(false);
        btnTryMe.setEnabled(false);
        tapText.setEnabled(false);
    }

    /**
     * Enables the buttons that was disabled by a call to
     * {@link #disableButtons()}.
     * 
     * When overriding {@link #disableButtons()} this method should also be
     * overridden.
     */
    protected void enableButtons() {
        btnLogon.setEnabled(true);
        btnTryMe.setEnabled(true);
        tapText.setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_activity_options_menu, menu);
        
        IFSApplication app = ((IFSApplication) getApplication());
        // Hiding the item keeps onOptionsItemSelected from ever opening AboutActivity when none is
        // declared.
        if (!app.isAboutActivityDeclared()) {
            /* About activity NOT set so hiding the about menu item. */
            menu.findItem(R.id.menu_about_item).setVisible(false);
        }
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;
        if (item.getItemId() == R.id.menu_about_item) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (item.getItemId() == R.id.menu_select_account_item) {
            Bundle extras = new Bundle();
            // This flag makes onActivityResult keep the user on the login screen and mark the
            // application as not initialized instead of logging in.
            extras.putBoolean(SELECT_ACCOUNT_FROM_OPTIONS, true);
            selectAccount(extras);
        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    /**
     * Creates the dialogs offering to install the account manager or to
     * create an account.
     * 
     * @param id identifies the dialog to create
     * @return {@link Dialog}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
        case DOWNLOAD_ACCT_MANAGER:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.login_activity_install_acct_manager)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    boolean playInstalled = false;
                    // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept,
                    // so such a store package still counts as installed.
                    List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                    for (PackageInfo pkg : packages) {
                        if (pkg.packageName.equals(PLAY_NAME_OLD) || pkg.packageName.equals(PLAY_NAME_NEW)) {
                            playInstalled = true;
                            break;
                        }
                    }

                    if (playInstalled) {
                        /* Opening Google Play */
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=com.draterio.accountmanager10"));
                        startActivity(i);
                    } else {
                        Toast.makeText(IFSLoginActivity.this, getString(R.string.login_activity_play_not_installed), Toast.LENGTH_LONG).show();
                    }

                    /* If the dialog was init with showDialog(DOWNLOAD_ACCT_MANAGER) we
                     * need to call dismissDialog in order to make sure the dialog is
                     * released all the way. If we don't call it the dialog is recycled
                     * when showDialog is called again.
                     */
                    IFSLoginActivity.this.dismissDialog(DOWNLOAD_ACCT_MANAGER);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IFSLoginActivity.this.dismissDialog(DOWNLOAD_ACCT_MANAGER);
                }
            });

            dialog = builder.create();
            break;
        case CREATE_ACCOUNT:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.login_activity_create_account).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Passing null extras means no options flag, so a successful selection goes on
                    // to initialize and login.
                    selectAccount(null);
                    /* If the dialog was init with showDialog(CREATE_ACCOUNT) we
                     * need to call dismissDialog in order to make sure the dialog is
                     * released all the way. If we don't call it the dialog is recycled
                     * when showDialog is called again.
                     */
                    IFSLoginActivity.this.dismissDialog(CREATE_ACCOUNT);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IFSLoginActivity.this.dismissDialog(CREATE_ACCOUNT);
                }
            });

            dialog = builder.create();
            break;
        }

        return dialog;
    }

    /*
     * specify any custom account filters here. These filters will be shown with the default account filters when selecting account
     */
    protected AccountFilter[] getAccountFilters() {
        // Null means no extra filters; selectAccount treats it as zero filters.
        return null;
    }

    /*
     * Must be implemented when using IFSLoginActivity as base class
     */
    protected abstract Intent getMainActivityIntent();
}
