/*
 * Collects a system id and cloud address, runs sign-in through NetworkUtilities (OpenID Connect,
 * password auth, or a simulated login for two local addresses) and stores the returned tokens as
 * user data on an account of the app's type in AccountManager. onCreate reads the intent extras
 * and decides whether a new account is created or an existing one, matched on username, system id
 * and cloud address, is locked for editing. The authenticate button then either starts
 * authentication or, for an existing account, only changes its default flag. NetworkUtilities
 * reports back through onAuthenticationResult, which calls finishLogin to write the account and
 * hand the result to the AccountManager caller. The default flag is moved by clearing it on other
 * accounts and then removing and re-adding the accounts listed before the default one.
 */
package com.draterio.accountmanager10;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as the authenticator UI: the bundle passed to setAccountAuthenticatorResult in
 * finishLogin is what AccountManager delivers to its caller when the activity finishes.
 */
public final class UserCredentialsActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
    static final String TAG = UserCredentialsActivity.class.getSimpleName();

	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_SYSTEM_ID = "systemid";
	public static final String PARAM_CLOUD_ADDRESS = "cloud_address";
	public static final String PARAM_CREATE_ACCOUNT = "create_account";
	public static final String PARAM_DEFAULT_ACCOUNT = "default";
	/**
	 * Extra key for the refresh flow; when the boolean stored under it is true, onCreate calls
	 * authenticate() straight away instead of waiting for a tap.
	 */
	public static final String IS_REFRESH_FLOW = "false";
    public static final String PARAM_VERSION = "version";

	/**
	 * Saved-state keys, so the error text and whether the error dialog was built survive
	 * recreation and onClick can still remove the cached dialog.
	 */
	private static final String KEY_ERROR_MESSAGE = "error_message";
	private static final String KEY_ERROR_DIALOG_CREATED = "error_dialog_created";

	/**
	 * Ids for the managed dialogs passed to showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int ERROR_DIALOG = 1;
	private static final int PROGRESS_DIALOG = 0;

	private AccountManager accountManager;
	/**
	 * True makes finishLogin add a new account; false reuses the account found by
	 * findExistingAccount and locks the identity fields.
	 */
	private boolean createAccount = true;
	/**
	 * The existing account in edit mode; it stays null in create mode, and
	 * isDefaultAccountFlagRequired skips it when looking for another default.
	 */
	private Account account;
	/**
	 * Created on the UI thread and handed to NetworkUtilities, so results can be posted back to
	 * this activity.
	 */
	private final Handler handler = new Handler();
	private boolean errorDialogCreated = false;

	private String authToken;
	private String refreshToken;
	private String encryptedAccessToken;
	private String certString;
	private String ipi;
	private String authTokenType;
	private String username;
	private String systemId;
	private String password;
	private String cloudAddress;	
	private String key;
	private boolean defaultAccount;
	private boolean lockSystemId = false;
	/**
	 * Incremented inside the removeAccount callbacks of reorderAccountsForDefaultFlag; the
	 * activity finishes once it reaches the number of accounts being recreated.
	 */
	private volatile int recreatedAccountCount = 0;
	private boolean isOpenIdBool=true;
	
	// UI
	private boolean showingProgress = false;
	private EditText editSystemId;
	private EditText editUserName;
	private EditText editPassword;
	private EditText editCloudAddress;
	private TextView lblUseDefaultCloudAddress;
	private TextView lblPassword;
	private TextView lblUsername;
	private CheckBox chkDefaultAccount;
	private CheckBox chkPwdVisible;
	private CheckBox chkUseDefaultAddress;
	private Button btnAuthenticate;
	private Button btnCancel;

	private Thread authThread;
	private String errorMsg;
	/**
	 * Username reported by the server; finishLogin prefers it over the typed or passed username
	 * when it is non-empty.
	 */
	private String newUsername;
	
	private boolean isRestart;
	private boolean isRefreshAccountFlow = false;
	PackageNameReceiver packageNameReceiver;
	private String packageName;
	/**
	 * Set by onNewIntent so that onResume leaves the progress dialog up while the redirect is
	 * being exchanged.
	 */
	private boolean onSuccessfulReturnFromIDP = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system recreated the activity; the EditTexts then restore
		// their own text, so the block that fills them from the intent is skipped.
		this.isRestart = savedInstanceState != null;
		setContentView(R.layout.user_credentials_layout);

		accountManager = AccountManager.get(this);
		final Intent intent = getIntent();

		username = intent.getStringExtra(PARAM_USERNAME);

		systemId = intent.getStringExtra(PARAM_SYSTEM_ID);
		if (systemId == null) {
			// Falls back to the "customer" extra, the same key the account user data uses for the
			// system id.
			systemId = intent.getStringExtra("customer");
		}

		cloudAddress = intent.getStringExtra(PARAM_CLOUD_ADDRESS);
		authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
		defaultAccount = intent.getBooleanExtra(PARAM_DEFAULT_ACCOUNT, false);
		createAccount = intent.getBooleanExtra(PARAM_CREATE_ACCOUNT, true);
		// The system id is locked only when a value was supplied and an existing account is being
		// edited.
		lockSystemId = !TextUtils.isEmpty(systemId) && !createAccount;
		isRefreshAccountFlow  = intent.getBooleanExtra(IS_REFRESH_FLOW, false);
	
		if (createAccount && !defaultAccount) {
			// When creating a non-default account and no other account carries the flag, the new
			// account is forced to be default; for example, the very first account is always made
			// default.
			defaultAccount = isDefaultAccountFlagRequired();
		}

		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				isConnected = info.isConnected();
			}
		}

		if (!isConnected) {
			Toast.makeText(this, R.string.user_credentials_msg_your_device_must_be_connected_to_a_network_, Toast.LENGTH_LONG).show();
			finish();
		}

		// if this is not a new account to be created, then go find the account in AccountManager
		if (!createAccount) {
			// Must run after username, systemId and cloudAddress are read from the intent, since
			// findExistingAccount matches on all three.
			account = findExistingAccount();
		}

		// check existing accounts and upgrade their data if required
		checkUpgradeAccounts();

		// setup the resources
		editSystemId = (EditText) findViewById(R.id.user_credentials_system_id);
		editUserName = (EditText) findViewById(R.id.user_credentials_username);
		editPassword = (EditText) findViewById(R.id.user_credentials_password);
		editCloudAddress = (EditText) findViewById(R.id.user_credentials_url);
		lblUseDefaultCloudAddress = (TextView) findViewById(R.id.user_credentials_url_label);

		lblPassword = (TextView) findViewById(R.id.user_credentials_password_label);
		lblUsername = (TextView) findViewById(R.id.user_credentials_username_label);
		lblUseDefaultCloudAddress = (TextView) findViewById(R.id.user_credentials_url_label);

		chkPwdVisible = (CheckBox) findViewById(R.id.user_credentials_pwd_visible);
		chkDefaultAccount = (CheckBox) findViewById(R.id.user_credentials_default_account);
		chkUseDefaultAddress = (CheckBox) findViewById(R.id.user_credentials_use_default_url);

		btnAuthenticate = (Button) findViewById(R.id.user_credentials_btn_authenticate);
		btnCancel = (Button) findViewById(R.id.user_credentials_btn_cancel);

		btnAuthenticate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		chkPwdVisible.setOnClickListener(this);
		chkUseDefaultAddress.setOnClickListener(this);

		if (!createAccount) {
			// need to lock down everything if we are recreating an account
			editSystemId.setEnabled(false);
			editUserName.setEnabled(false);
			editCloudAddress.setEnabled(false);
			chkUseDefaultAddress.setEnabled(false);
			// In edit mode the cloud address extra must be present, because equals is called on it
			// directly.
			chkUseDefaultAddress.setChecked(cloudAddress.equals("https://service.example:8080/"));
		}

		if (!isRestart) {
			editSystemId.setText(systemId);
			editUserName.setText(username);
			editPassword.setText(password);
			editCloudAddress.setText(cloudAddress);
			chkDefaultAccount.setChecked(defaultAccount);			
		}

		// set if default account
		if (defaultAccount) {
			// Once the account is default the checkbox is disabled, so the flag cannot be taken
			// away from this screen.
			chkDefaultAccount.setEnabled(false);
		}

		// check if the password should be shown or not
		setPasswordVisibility();

		if (lockSystemId && createAccount) {
			editSystemId.setEnabled(false);
		}
		// Leaves the default-address box unticked in every mode, so onResume keeps the address
		// field visible.
		chkUseDefaultAddress.setChecked(false);
		
		if (isOpenIdBool) {
			// With the OpenID path the username and password widgets are hidden; only the system
			// id, the cloud address and the default checkbox stay on screen.
			setupOpenIdFields();
		}
		
		//Refreshing account
		if (isRefreshAccountFlow) {
			// Uses the values just written into the fields, because authenticate() reads from the
			// widgets rather than from the intent.
			authenticate();
		}
		
		
	}

	/**
	 * Hides the credential widgets and the default-address controls, which the OpenID flow does
	 * not read.
	 */
	private void setupOpenIdFields() {
		editUserName.setVisibility(View.GONE);
		editPassword.setVisibility(View.GONE);
		lblPassword.setVisibility(View.GONE);
		lblUsername.setVisibility(View.GONE);
		lblUseDefaultCloudAddress.setVisibility(View.GONE);   
		chkPwdVisible.setVisibility(View.GONE);
		chkUseDefaultAddress.setVisibility(View.GONE); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Progress still showing without a redirect having arrived means the user came back
		// without finishing sign-in, so the dialog is dropped and the buttons are enabled again.
		if (showingProgress && !onSuccessfulReturnFromIDP) {
			hideProgress();
			setButtonState(true);		
		}
		
			
		// The address field and its label are hidden while the default-address box is ticked, and
		// shown otherwise.
		editCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
		lblUseDefaultCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		onSuccessfulReturnFromIDP = true;
		Uri redirectUri = newIntent.getData();
		// A redirect carrying a cancel subcode or access_denied is handled like no redirect at
		// all: progress is hidden and the user can try again.
		if (redirectUri != null && !redirectUri.toString().contains("error_subcode=cancel") && !redirectUri.toString().contains("error=access_denied")) {
			// The full redirect URI is handed to NetworkUtilities, which reports the outcome
			// through onAuthenticationResult on the handler.
			authThread = NetworkUtilities.attemptOpenIdAuthenticate(systemId, redirectUri.toString(), cloudAddress, handler, UserCredentialsActivity.this, username);
		} else {
			hideProgress();
			setButtonState(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_ERROR_MESSAGE, errorMsg);
		outState.putBoolean(KEY_ERROR_DIALOG_CREATED, errorDialogCreated);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		errorMsg = savedInstanceState.getString(KEY_ERROR_MESSAGE);
		errorDialogCreated = savedInstanceState.getBoolean(KEY_ERROR_DIALOG_CREATED);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

			case PROGRESS_DIALOG:
	
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.user_credentials_msg_authenticating_please_wait_));
				progressDialog.setIndeterminate(true);
				// Back cancels the dialog; onCancel then interrupts the running auth thread and
				// closes the activity, and with no thread the dialog simply closes.
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface dialog) {
						if (authThread != null) {
							authThread.interrupt();
							UserCredentialsActivity.this.finish();
						}
					}
				});
	
				dialog = progressDialog;
				break;
				
			case ERROR_DIALOG:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(errorMsg)
					.setPositiveButton(R.string.user_credentials_button_text_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// do nothing, we just want the dialog dismissed
						}
					});
				// Managed dialogs are cached after their first creation, so this flag lets onClick
				// remove the dialog and have it rebuilt with the next errorMsg.
				errorDialogCreated = true;
				dialog = builder.create();
				break;
                	
			default:
				// Any id other than the two defined above is rejected.
				throw new IllegalStateException("Dialog building not implemented for ID " + id);
		}

		return dialog;
	}

	protected void finishLogin() {

		if (newUsername != null && !newUsername.isEmpty())
			username = newUsername;

		// make sure we don't already have another default attached to accounts
		updateDefaultAccountOnAccounts();

		Account tempAccount = null;
		if (createAccount) {
			// recreate the required account
			String accountName = getUniqueAccountName(username + '@' + systemId, 1);
			tempAccount = new Account(accountName, "com.draterio.android10");
			accountManager.addAccountExplicitly(tempAccount, null, null);
			accountManager.setUserData(tempAccount, AccountManager.KEY_AUTHTOKEN, authToken);
			accountManager.setUserData(tempAccount, "AccessToken", encryptedAccessToken);
			accountManager.setUserData(tempAccount, "RefreshToken", refreshToken);
			accountManager.setUserData(tempAccount, "CertString", certString);
			accountManager.setUserData(tempAccount, "Ipi", ipi);
			// store a unique id for the account
			accountManager.setUserData(tempAccount, "unique_id", UUID.randomUUID().toString());
		} else {
			// retrieve the requested account if one has been provided
			if (account != null) {
				tempAccount = account;
			}
		}

		// if we have an account, then set it's extra information
		if (tempAccount != null) {
			// set the various account values
			accountManager.setUserData(tempAccount, "customer", systemId);
			accountManager.setUserData(tempAccount, PARAM_USERNAME, username);
			accountManager.setUserData(tempAccount, "pubkey", key);
			if (cloudAddress == null) {
				cloudAddress = "https://service.example:8080/";
			}

			accountManager.setUserData(tempAccount, PARAM_CLOUD_ADDRESS, cloudAddress);
			accountManager.setUserData(tempAccount, PARAM_DEFAULT_ACCOUNT, Boolean.toString(defaultAccount));
            accountManager.setUserData(tempAccount, PARAM_VERSION, Integer.toString(Constants.ACCOUNT_CURRENT_VERSION));
            // remember the previous auth token so it can be invalidated below
            final String oldToken = accountManager.getUserData(tempAccount, AccountManager.KEY_AUTHTOKEN);
            // set the auth token
			accountManager.setUserData(tempAccount, AccountManager.KEY_AUTHTOKEN, authToken);
			accountManager.setUserData(tempAccount, "AccessToken", encryptedAccessToken);
			accountManager.setUserData(tempAccount, "RefreshToken", refreshToken);
			accountManager.setUserData(tempAccount, "CertString", certString);
			accountManager.setUserData(tempAccount, "Ipi", ipi);
			// check if there is an existing and remove it from the cache, this will remove this account's auth token as well
			if (oldToken != null) {
				// Drops the previous token from AccountManager's cache so getAuthToken below
				// cannot hand out the stale one.
				accountManager.invalidateAuthToken("com.draterio.android10", oldToken);
			}

			accountManager.getAuthToken(tempAccount, "com.draterio.android10", false, new AccountManagerCallback<Bundle>() {

				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					// force the populating of the auth token cache
				}
			}, new Handler());
		} else {
			// no stored account matches, so there is nothing to keep the sign-in in
			finish();
			return;
		}

		final Intent intent = new Intent();
		// The result extras mirror the user data just stored, plus the account name and type that
		// AccountManager expects.
		intent.putExtra("customer", systemId);
		intent.putExtra(PARAM_USERNAME, username);
		intent.putExtra("pubkey", key);
		intent.putExtra(PARAM_CLOUD_ADDRESS, cloudAddress);
		intent.putExtra(PARAM_DEFAULT_ACCOUNT, defaultAccount);
		intent.putExtra(PARAM_VERSION, Constants.ACCOUNT_CURRENT_VERSION);
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, tempAccount.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.draterio.android10");
		intent.putExtra("unique_id", accountManager.getUserData(tempAccount, "unique_id"));

		// Tokens go into the result only when the caller asked for the app's own token type.
		if (authTokenType != null && authTokenType.equals("com.draterio.android10")) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
			intent.putExtra("AccessToken", encryptedAccessToken);
			intent.putExtra("RefreshToken", refreshToken);
		}

		// Gives AccountManager the bundle, then sets the activity result for a caller that used
		// startActivityForResult.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		packageNameReceiver = new PackageNameReceiver();
		// When a calling package is known, its launch activity is started in a fresh task once the
		// account is saved.
		packageName = PackageNameReceiver.getPackageName();
		Log.d(TAG, "Call is coming from : "+ packageName);
		if (defaultAccount) {
			// The reorder finishes the activity itself, either immediately or after its last
			// removeAccount callback.
			reorderAccountsForDefaultFlag();
		} else {
			finish();
		}
	
		if (packageName != null) {
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
		}
		finish();
		}
		else if (Build.VERSION.SDK_INT < 21) {
			// Below API 21 with no known calling package, the account list screen is opened
			// instead.
			startActivity(new Intent(this, AccountManagerActivity.class));
		}
	}

	/**
	 * Called with the NetworkUtilities result or, for the simulated login, directly from
	 * authenticate(); it first clears progress so every outcome ends with the buttons enabled.
	 */
	public void onAuthenticationResult(AuthContainer result) {
		hideProgress();
		setButtonState(true);

		if(result == null) {
			// A null result only shows a toast; the user can press authenticate again.
			Toast.makeText(this, "Invalid Authentication Container returned", Toast.LENGTH_LONG).show();
		}
		else if (result.isAuthenticated()) {
			authToken = result.getToken();
			refreshToken = result.getRefreshToken();
			newUsername = result.getUsername();
			certString = result.getCertString();
			encryptedAccessToken = result.getEncryptedAccessToken();
			ipi = result.getIpi();
			key = result.getPublicKeyAsString();
			finishLogin();
		} else {
			// The message is stored before showDialog so that onCreateDialog and
			// onSaveInstanceState can read it.
			errorMsg = result.getErrorMessage();
			showDialog(ERROR_DIALOG);

		}
	}

	private void showProgress() {
		showingProgress = true;
		showDialog(PROGRESS_DIALOG);
	}

	private void hideProgress() {
		showingProgress = false;
		// dismissDialog expects the progress dialog to have been shown through showDialog.
		dismissDialog(PROGRESS_DIALOG);
	}

	private void setButtonState(boolean enable) {
		btnAuthenticate.setEnabled(enable);
		btnCancel.setEnabled(enable);
	}

	private void authenticate() {

		// Values come from the widgets, so anything the user edited replaces what arrived in the
		// intent.
		systemId = editSystemId.getText().toString().trim();
		defaultAccount = chkDefaultAccount.isChecked();
		cloudAddress = editCloudAddress.getText().toString().trim();
		// Runs before the empty check because it may rewrite cloudAddress and systemId; for
		// example, a blank address becomes the default production address.
		checkCloudAddressUrl();
		if (TextUtils.isEmpty(systemId) || TextUtils.isEmpty(cloudAddress)) {
			Toast.makeText(this, R.string.user_credentials_msg_all_fields_must_have_values_, Toast.LENGTH_LONG).show();
			setButtonState(true);
		} else {
			// if it is a create request then check if account to be created already exists
			if (createAccount && findExistingAccount() != null) {
				Toast.makeText(UserCredentialsActivity.this, R.string.user_credentials_msg_account_already_exists, Toast.LENGTH_LONG)
						.show();
				setButtonState(true);
			} else {
				// An unticked default box is refused when no other account carries the default
				// flag, since one account must hold it.
				if (!defaultAccount && isDefaultAccountFlagRequired()) {
					Toast.makeText(UserCredentialsActivity.this, R.string.user_credentials_msg_default_must_be_set, Toast.LENGTH_LONG)
							.show();
					setButtonState(true);
				} else {
					showProgress();

					// Either of these two local addresses triggers a simulated login: token
					// "123456", no public key, and the result is delivered synchronously.
					if (cloudAddress.equalsIgnoreCase("http://10.0.2.2:48080/") || cloudAddress.equalsIgnoreCase("http://127.0.0.1:48080")) {
						// setup simulated login
						final AuthContainer result = new AuthContainer();
						result.setPublicKeyFromCertificate(null);
						result.setToken("123456");
						result.setAuthenticated();
						onAuthenticationResult(result);
					} else {
						// With isOpenIdBool true the OpenID Connect start is used; username and
						// password are passed only on the attemptAuth branch.
						if(isOpenIdBool)
							authThread = NetworkUtilities.attemptOpenIdConnect(systemId, cloudAddress, handler, UserCredentialsActivity.this);
						else
							authThread = NetworkUtilities.attemptAuth(systemId, username, password, cloudAddress, handler, UserCredentialsActivity.this);

					}
				}
			}
		}
	}

	private void setPasswordVisibility() {
		if (chkPwdVisible.isChecked()) {
			// NO_SUGGESTIONS is set in both modes so the keyboard offers no suggestions for the
			// password whether or not it is visible.
			editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);
		} else {
			editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_CLASS_TEXT);

		}
	}


	/*
	 * general retrieval of accounts by system / user
	 */
	private Account findExistingAccount() {
		// Returns the first account whose stored username, system id and cloud address all equal
		// the current fields, or null when none match or no accounts exist.
		Account[] accts = accountManager.getAccountsByType("com.draterio.android10");

		Account account = null;
		if (accts != null && accts.length > 0) {
			for (Account item : accts) {

				// see if we have a matching username
				if (TextUtils.equals(accountManager.getUserData(item, PARAM_USERNAME), username)) {
					// see if we have a matching account system id
					if (accountManager.getUserData(item, "customer").equals(systemId)) {
						if (accountManager.getUserData(item, PARAM_CLOUD_ADDRESS).equals(cloudAddress)) {
							// must be a match :)
							account = item;
							break;
						}
					}
				}
			}
		}
		return account;
	}

	/*
	 * function to return an account name that is unique
	 */
	private String getUniqueAccountName(final String accountName, final int level) {

		// account name check
		String checkName = accountName;
		// Level 1 checks the bare name; a clash recurses with the next level, so with "bob@acme"
		// and "bob@acme(2)" taken the result is "bob@acme(3)".
		if (level > 1) {
			checkName = accountName + "(" + level + ")";
		}

		Account[] existingAccounts = accountManager.getAccountsByType("com.draterio.android10");
		for (Account item : existingAccounts) {
			if (item.name.equals(checkName)) {
				// there is an account out there with that name, so call this again incrementing the level
				checkName = getUniqueAccountName(accountName, level + 1);
				break;
			}
		}

		return checkName;
	}

	private boolean isDefaultAccountFlagRequired() {
		// default flag is required unless any account already exists with the flag set to true
		boolean result = true;
		// Returns true when no account, or only the edited account, has the flag set to "true",
		// including when there are no accounts.
		Account[] accts = accountManager.getAccountsByType("com.draterio.android10");
		if (accts != null && accts.length > 0) {
			for (Account item : accts) {

				// The account being edited is skipped so that its own flag does not count as
				// another default.
				if (account == null || !item.equals(account)) {

					// has the default account flag been raised?
					if (Boolean.toString(true).equals(accountManager.getUserData(item, PARAM_DEFAULT_ACCOUNT))) {
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	/*
	 * mark account as being the default
	 */
	private void setDefaultAccount() {

		boolean closeForm = true;
		// Only acts when the checkbox is still enabled (the account was not already default) and
		// the existing account was found; otherwise the form just closes.
		if (chkDefaultAccount.isEnabled() && account != null) {
			defaultAccount = chkDefaultAccount.isChecked();
			String isDefault = Boolean.toString(defaultAccount);

			// make sure we don't already have another default attached to accounts
			updateDefaultAccountOnAccounts();

			// assign the default flag to the required account
			accountManager.setUserData(account, PARAM_DEFAULT_ACCOUNT, isDefault);

			// reorder the accounts so that the default is now the first
			reorderAccountsForDefaultFlag();
			closeForm = false; // the reorder finishes the activity itself
		}

		if (closeForm) {
			finish();
		}
	}

	/*
	 * function to clear any other existing flag on any user accounts
	 */
	private void updateDefaultAccountOnAccounts() {

		// Only runs when a new default is being set; every account whose flag is "true" or missing
		// is set to "false", while accounts already "false" are left alone.
		if (defaultAccount) {
			Account[] accounts = accountManager.getAccountsByType("com.draterio.android10");
			if (accounts != null && accounts.length > 0) {
				for (Account item : accounts) {
					// has the default account flag been raised?
					if (Boolean.toString(true).equals(accountManager.getUserData(item, PARAM_DEFAULT_ACCOUNT))
							|| (accountManager.getUserData(item, PARAM_DEFAULT_ACCOUNT) == null)) {
						accountManager.setUserData(item, PARAM_DEFAULT_ACCOUNT, Boolean.toString(false));
					}
				}
			}
		}
	}

	/*
	 * function to assign a default account to the required account
	 */
	private synchronized void reorderAccountsForDefaultFlag() {
		// copy any accounts before the default account to be removed and re-added
		Account[] accounts = accountManager.getAccountsByType("com.draterio.android10");
		// Collects the leading run of accounts flagged "false" and stops at the first that is not;
		// with A(false), B(false), C(true), D(false), A and B are removed and re-added while C and
		// D are left alone.
		final ArrayList<Account> acctsToRecreate = new ArrayList<Account>();
		if (accounts != null && accounts.length > 0) {
			for (Account item : accounts) {
				if (Boolean.toString(false).equals(accountManager.getUserData(item, PARAM_DEFAULT_ACCOUNT))) {
					acctsToRecreate.add(item);
				} else {
					break;
				}
			}
		}

		// now recreate the accounts if there are any
		if (acctsToRecreate.size() > 0) {
			// Reset before any removal starts, because the callbacks count up from zero to decide
			// when to finish.
			recreatedAccountCount = 0;
			for (Account item : acctsToRecreate) {
				final Account a = item; // need to be final for call back below

				// extract all account data before account is removed
				final String name = a.name;
				// Every user-data value is read before removeAccount, since removing the account
				// deletes its user data along with it.
				final String authToken = accountManager.getUserData(a, AccountManager.KEY_AUTHTOKEN);
				final String uniqueId = accountManager.getUserData(a, "unique_id");
				final String systemId = accountManager.getUserData(a, "customer");
				final String username = accountManager.getUserData(a, PARAM_USERNAME);
				final String key = accountManager.getUserData(a, "pubkey");
				final String cloudAddress = accountManager.getUserData(a, PARAM_CLOUD_ADDRESS);
				final String defaultAccount = accountManager.getUserData(a, PARAM_DEFAULT_ACCOUNT);
				final String version = accountManager.getUserData(a, PARAM_VERSION);
				final String accessToken = accountManager.getUserData(a, "AccessToken");
				final String refreshToken = accountManager.getUserData(a, "RefreshToken");
				final String certString = accountManager.getUserData(a, "CertString");
				final String ipi = accountManager.getUserData(a, "Ipi");
				final String isExpired = accountManager.getUserData(a, "IsExpired");

				// With a null handler AccountManager runs the callback on the main thread, where
				// the account is re-added under the same name with all the saved values.
				accountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {

					@Override
					public void run(AccountManagerFuture<Boolean> future) {

						// now recreate the account
						Account account = new Account(name, "com.draterio.android10");
						accountManager.addAccountExplicitly(account, null, null);
						accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
						accountManager.setUserData(account, "unique_id", uniqueId);
						accountManager.setUserData(account, "customer", systemId);
						accountManager.setUserData(account, UserCredentialsActivity.PARAM_USERNAME, username);
						accountManager.setUserData(account, "pubkey", key);
						accountManager.setUserData(account, UserCredentialsActivity.PARAM_CLOUD_ADDRESS, cloudAddress);
						accountManager.setUserData(account, UserCredentialsActivity.PARAM_DEFAULT_ACCOUNT, defaultAccount);
						accountManager.setUserData(account, UserCredentialsActivity.PARAM_VERSION, version);
						accountManager.setUserData(account, "AccessToken", accessToken);
						accountManager.setUserData(account, "RefreshToken", refreshToken);
						accountManager.setUserData(account, "CertString", certString);
						accountManager.setUserData(account, "Ipi", ipi);
						accountManager.setUserData(account, "IsExpired", isExpired);

						recreatedAccountCount++;
						// Finishes on the last callback; with two accounts to recreate, the second
						// completion closes the activity.
						if (recreatedAccountCount >= acctsToRecreate.size()) {
							finish();
						}
					}
				}, null);
			}
		} else {
			// Nothing is in front of the default account, so the activity closes right away.
			finish();
		}
	}

	/*
	 * ensures accounts are upgraded to the latest schema version - uses 'version' user-data
	 */
	private void checkUpgradeAccounts() {

		// go get all accounts of this type
		Account[] accounts = accountManager.getAccountsByType("com.draterio.android10");
		if (accounts != null && accounts.length > 0) {
			for (Account item : accounts) {
				String versionString = accountManager.getUserData(item, PARAM_VERSION);
				// Accounts with no version are treated as version 0, so any current version above
				// that stamps them; a non-numeric value would make parseInt throw.
				if (versionString == null) {
					versionString = "0";
				}

				int version = Integer.parseInt(versionString);
				if (version < Constants.ACCOUNT_CURRENT_VERSION) {
					// need to upgrade the account
					upgradeAccount(item, version);
				}
			}
		}
	}

	/*
	 * upgrade account info after version change
	 */
	private void upgradeAccount(Account item, int currentVersion) {
		// The upgrade only writes the current version number; the rest of the account data is left
		// as is.
		accountManager.setUserData(item, PARAM_VERSION, Integer.toString(Constants.ACCOUNT_CURRENT_VERSION));
	}

	@Override
	public void onClick(View v) {
		if (v == btnAuthenticate) {
			// Removes the cached error dialog so that a later failure shows a dialog rebuilt with
			// the new message.
			if (errorDialogCreated) {
				removeDialog(ERROR_DIALOG);
				errorDialogCreated = false;
			}

			// The buttons stay disabled during the attempt; each early-exit branch of authenticate
			// and onAuthenticationResult enables them again.
			setButtonState(false);
			if (!createAccount) {
				// In edit mode the button only updates the default flag; no network call is made.
				setDefaultAccount();
			} else {
				authenticate();
			}

		} else if (v == btnCancel) {
			finish();
		} else if (v == chkPwdVisible) {
			setPasswordVisibility();
		} else if (v == chkUseDefaultAddress) {
			if (!chkUseDefaultAddress.isChecked()) {
				// Unticking clears the address so that a new one has to be entered before
				// authenticating.
				cloudAddress = null;
				editCloudAddress.setText(cloudAddress);
			}

			editCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
			lblUseDefaultCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	
	@SuppressLint("DefaultLocale")
	private void checkCloudAddressUrl() {
		// Shortcut keywords, compared case-insensitively, expand to preset addresses, and some
		// also fill in the system id, username and password.
		cloudAddress = cloudAddress.replaceAll("#cic", "intranet.example");
		if (cloudAddress.equalsIgnoreCase("#devscaffold")) {
			// replace with standard devscaffold values
			cloudAddress = "http://10.0.2.2:48080/";
			systemId = "devscaffold";
			editSystemId.setText(systemId);
		} else if (cloudAddress.equalsIgnoreCase("#cmbdev")) {

			// replace with standard dev values
			if ("".equals(editSystemId.getText().toString())) {
				systemId = "dev8"; // any value should be sufficient here...
				editSystemId.setText(systemId);
			}

			if ("".equals(editUserName.getText().toString())) {
				username = "devowner";
				editUserName.setText(username);
				password = "PASSWORD_PLACEHOLDER";
			}
			editPassword.setText(password);
			cloudAddress = "http://devhost.intranet.example:8080";
		} else if (cloudAddress.equalsIgnoreCase("#localhost")) { // 10.0.2.2 for emulators, 127.0.0.1 from devices
			cloudAddress = "http://127.0.0.1:48080";
		} else if (cloudAddress.equalsIgnoreCase("#dev1")) {
			cloudAddress = "http://dev1.example:8080/";
		} else if (cloudAddress.equalsIgnoreCase("#dev2")) {
			cloudAddress = "http://dev2.example:8080/";
		} else if (cloudAddress.equalsIgnoreCase("#devstable")) {
			cloudAddress = "http://devstable.example:8080/";
		} else if (cloudAddress.equalsIgnoreCase("#partner")) {
			cloudAddress = "http://partner.example:8080";
		} else if (cloudAddress.equalsIgnoreCase("#prod") || cloudAddress == null || cloudAddress.trim().length() == 0) {
			cloudAddress = "https://service.example:8080/";
		} else if (!cloudAddress.toLowerCase().startsWith("http")) {
			cloudAddress = "http://" + cloudAddress;
		}
		// display set cloud Address on screen (Used for handling #devscaffold and #cic)
		editCloudAddress.setText(cloudAddress);
	}
	
}
