/*
 * Shows the device's accounts of one fixed type as a list and, depending on how it is started,
 * either manages them or hands a selection back to the caller. onCreate reads the launch intent to
 * pick the mode, optional key/value filters, an extra bundle to echo back and the GUIDs to
 * preselect. refreshList then reads the accounts and their user data from AccountManager, sorts
 * and filters them into accountList, and installs a new AccountListAdapter. Clicks on a row's
 * radio button or check box go through onSelectionClick and setSelection into selectedAccounts and
 * rebuild the list, and the done button returns every GUID mapped to true. In manage mode a tap
 * opens the credentials screen and a long press offers to refresh or remove the pressed account.
 */
package com.draterio.accountmanager10;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists accounts of type "com.draterio.android10". Started without the ACCOUNT_SELECT action, it
 * stays in MANAGE mode, where accounts can be opened or deleted. Started with that action, it lets
 * the caller pick accounts and returns their unique ids.
 */
public class AccountManagerActivity extends ListActivity implements AdapterView.OnItemLongClickListener {
	
	/** Indicates whether this is a refresh expired account process. */
	private boolean isRefreshAccountFlow;

	
	
	/**
	 * Dialog id used with showDialog and removeDialog; onCreateDialog builds the refresh/delete
	 * prompt for it.
	 */
	private static final int CONFIRM_DELETE_DIALOG = 175;
	
	private static final String TAG = AccountManagerActivity.class.getSimpleName();
	/**
	 * Request code for the create-account screen, taken from the hash of the class's simple name
	 * so it is the same on every run; Math.abs keeps it from being negative, because
	 * onActivityResult is only called back for request codes of zero or more.
	 */
	private static final int USER_CREDENTIALS_ACTIVITY_ID = Math.abs(UserCredentialsActivity.class.getSimpleName().hashCode());
	
	/**
	 * The mode stays MANAGE unless the select action arrives with a choice_type extra: SINGLE
	 * gives SELECT and any other value gives MULTISELECT.
	 */
	private enum Mode {
		MANAGE,
		SELECT,
		MULTISELECT
	}
	
	AccountManager accountManager;
	
	/**
	 * Sorted by refreshList, then copied into accountList with filtered-out accounts skipped.
	 */
	private List<Account> accounts;
	/**
	 * One map per visible row, in display order, so a list position indexes it directly; keys are
	 * name, systemid, username, default (a Boolean), expired, server and guid.
	 */
	ArrayList<Map<String, Object>> accountList;
	
	private String[] previousAccountGUIDs;
	/**
	 * GUID to selected flag, only created for the select action. Values are stored through
	 * autoboxing, so they are the Boolean.TRUE and Boolean.FALSE constants that the == checks
	 * below depend on.
	 */
	private HashMap<String, Boolean> selectedAccounts;
	
	private Button okButton;
	private Button addAccountButton;
	
	/**
	 * Both hold the display name of the long-pressed row, and the dialog finds the account by
	 * matching this name.
	 */
	String accountToDelete = "";
	String accountToRefresh = "";
	private Mode mode = Mode.MANAGE;
	/**
	 * Flat list of key/value pairs: even indexes hold a filter key, the following odd index holds
	 * its value.
	 */
	private ArrayList<String> filters;
	private Bundle helperExtra;
	
	/**
	 * Built on each long press and launched only if the dialog's Refresh finds the account
	 * expired.
	 */
	Intent userCredentialsIntent;
	
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // check for an intent use by an app to select an account
        Intent intent = getIntent();
        // Only this action turns on selection; any other launch leaves selectedAccounts null and
        // the mode MANAGE.
        if (intent != null && "com.draterio.accountmanager10.ACCOUNT_SELECT".equals(intent.getAction())) {

        	// if an extra was provided, save it for later
        	if (intent.hasExtra("helper_extra")) {
        		helperExtra = intent.getBundleExtra("helper_extra");
        	}
        	// check how many accounts the selection is allowed to select
        	if (intent.hasExtra("choice_type")) {
        		if (AccountHelper.AccountSelectionMode.SINGLE.name().equals(intent.getStringExtra("choice_type"))) {
        			mode = Mode.SELECT;
        		} else {
        			mode = Mode.MULTISELECT;
        		}
        	}
        	
        	// check if there is a filter selection
        	if (intent.hasExtra("account_filter")) {
            	this.filters = intent.getStringArrayListExtra("account_filter");
        	}
        	
    		// Saved state wins over the intent extra, so after a recreation the user's current
    		// choices are kept rather than the caller's initial list.
    		if (savedInstanceState != null) {
    			List<String> oldSelections = savedInstanceState.getStringArrayList("selected_accounts");
    			if (oldSelections != null) {
    				previousAccountGUIDs = oldSelections.toArray(new String[0]);
    			}
    		} else if (intent.hasExtra("account_guid_list")) {
    			previousAccountGUIDs = intent.getStringArrayExtra("account_guid_list");
    		}
    		
    		// create selection map
    		selectedAccounts = new HashMap<String, Boolean>();
    		if (previousAccountGUIDs != null) {
    			for (String guid : previousAccountGUIDs) {
    				// Empty GUIDs are skipped so they can never be returned as a selection.
    				if (!TextUtils.isEmpty(guid)) {
    					selectedAccounts.put(guid, true);
    				}
    			}
    		}
        }
    	
        // setup UI
        setContentView(R.layout.account_manager_main);
        
        addAccountButton = (Button) findViewById(R.id.account_manager_main_create_account);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AccountManagerActivity.this, UserCredentialsActivity.class);
				i.putExtra("authtokenType", "com.draterio.android10");
				
				// pass any system id filters along
				if (filters != null && filters.size() > 0) {
					// Steps over the pairs two at a time and passes the value of the first
					// SYSTEM_ID pair on, e.g. [SYSTEM_ID, A] sends systemid A to the new account
					// screen.
					for(int ii = 0; ii < filters.size(); ii+=2) {
						if (AccountHelper.AccountFilter.Key.SYSTEM_ID.name().equals(filters.get(ii))) {
							i.putExtra("systemid", filters.get(ii+1));
							break;
						}
					}
				}
				
				// The new account's GUID comes back through onActivityResult.
				startActivityForResult(i, USER_CREDENTIALS_ACTIVITY_ID);
			}
		});
        
        okButton = (Button) findViewById(R.id.account_manager_main_done);
        if (mode == Mode.MANAGE) {
        	// Manage mode returns nothing, so the done button is hidden and never gets a listener.
        	okButton.setVisibility(View.GONE);
        } else { // the app uses the list as a selection only
        	okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// send the selected information back to the calling intent
					Intent i = new Intent();
					ArrayList<String> resultGUIDS = new ArrayList<String>();
					Set<Map.Entry<String, Boolean>> set = AccountManagerActivity.this.selectedAccounts.entrySet();
					for (Map.Entry<String, Boolean> e : set) {
						// Identity comparison works because every stored value is an autoboxed
						// constant.
						if (e.getValue() == Boolean.TRUE) {
							resultGUIDS.add(e.getKey());
						}
					}
					
					// the ok button should not be pressed without selections, but let's just make sure
					if (resultGUIDS.size() < 1) {
						Toast.makeText(AccountManagerActivity.this, getString(R.string.account_manager_main_no_selection), Toast.LENGTH_LONG).show();
					} else {
						i.putExtra("response_account_guid_list", resultGUIDS);
						// The caller's helper_extra bundle is echoed back unchanged, null if none
						// was given.
						i.putExtra("helper_extra", helperExtra);
						setResult(RESULT_OK, i);
						finish();
					}
				}
			});
        }
        
        // Long presses drive the refresh/delete dialog in manage mode.
        getListView().setOnItemLongClickListener(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Rebuilding on every resume picks up accounts added or removed elsewhere, including one
        // just created on the credentials screen.
        refreshList();
        Log.d(TAG, "onResume: " + TAG);
    }
    
    /** Called to save the current state. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only entries marked true are saved, because a GUID missing from the map already counts
    	// as unselected.
    	if (selectedAccounts != null) {
    		Set<Map.Entry<String, Boolean>> set = selectedAccounts.entrySet();
    		ArrayList<String> selected = new ArrayList<String>();
    		for (Map.Entry<String, Boolean> e : set) { // Put the selected accounts to an array list
    			if (e.getValue() == Boolean.TRUE) {
    				selected.add(e.getKey());
    			}
    		}
			outState.putStringArrayList("selected_accounts", selected);
		}
    	super.onSaveInstanceState(outState);
    }
    
    
    /** Refreshes the account list.. */
    protected void refreshList() {
    	// get list of all accounts
    	accountManager = AccountManager.get(getApplicationContext());
    	// Arrays.asList gives a fixed-size list over the array; sorting it in place is still
    	// allowed.
    	accounts = Arrays.asList(accountManager.getAccountsByType("com.draterio.android10"));
    	
    	// make sure at least one of the accounts is tagged as default
    	boolean hasDefault = false;
    	for (Account a : accounts) {
    		if (Boolean.toString(true).equals(accountManager.getUserData(a, "default"))) {
    			hasDefault = true;
    			break;
    		}
    	}
    	// If no account is flagged default, the first one in AccountManager's order, before
    	// sorting, is flagged, so one default exists whenever any account exists.
    	if (!hasDefault && accounts.size() > 0) {
    		accountManager.setUserData(accounts.get(0), "default", Boolean.toString(true));
    	}
    	
    	// sort the list
    	Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account lhs, Account rhs) {
				// Names compare case-insensitively, so "bob" and "Bob" tie and their cloud_address
				// values decide the order.
				int cmp = lhs.name.compareToIgnoreCase(rhs.name);
				if (cmp == 0) {
					String lhAddress = accountManager.getUserData(lhs, "cloud_address");
					String rhAddress = accountManager.getUserData(rhs, "cloud_address");
					cmp = lhAddress.compareToIgnoreCase(rhAddress);
				}
				return cmp;
			}
    	});
    	
    	accountList = new ArrayList<Map<String, Object>>();
    	for (Account a : accounts) {
    		boolean showAccount = true;
    		
    		// check if there are any filter restrictions
    		if (filters != null && filters.size() > 0) {
    			// An account shows if any SYSTEM_ID pair matches its customer value. For example
    			// [SYSTEM_ID, A, SYSTEM_ID, B] shows customers A and B, while a list with only
    			// other keys hides every account.
    			showAccount = false;
    			for(int i = 0; i < filters.size(); i+=2) {

    				if (AccountHelper.AccountFilter.Key.SYSTEM_ID.name().equals(filters.get(i))
    						&& accountManager.getUserData(a, "customer").equals(filters.get(i+1))) { // filter on system id
    					showAccount = true;
    				}
    			}
    		}
    		
    		if (showAccount) {
    			HashMap<String, Object> accountMap = new HashMap<String, Object>();
    			accountMap.put("name", a.name);
    			accountMap.put("systemid", accountManager.getUserData(a, "customer"));
    			
    			accountMap.put("username", accountManager.getUserData(a, "username"));
    			// Stored as a Boolean because the adapter and the click handlers cast and unbox
    			// it.
    			accountMap.put("default", Boolean.toString(true).equals(accountManager.getUserData(a, "default")));
    			accountMap.put("expired", accountManager.getUserData(a, "IsExpired"));
    			accountMap.put("server", accountManager.getUserData(a, "cloud_address"));
    			accountMap.put("guid", accountManager.getUserData(a, "unique_id"));
    			accountList.add(accountMap);
    		}
    	}
    	
    	// check if the previously selected accounts are still in the list
    	if (mode != Mode.MANAGE && selectedAccounts != null) {
    		boolean hasSelectedAccount = false;
    		for (Map.Entry<String, Boolean> entry : selectedAccounts.entrySet()) {
    			boolean found = false;
    			for (int j = 0; j < accountList.size(); j++) {
    				if (entry.getKey().equals(accountList.get(j).get("guid"))) {
    					found = true;
    					break;
    				}
    			}
    			if (!found) {
    				entry.setValue(false);
    			}
    			if (entry.getValue().equals(true)) {
    				hasSelectedAccount = true;
    			}
    		}
    		okButton.setEnabled(hasSelectedAccount);
    	}
    	
    	// A single visible row is selected automatically; in MANAGE mode setSelection changes
    	// nothing.
    	if (accountList.size() == 1) {
    		setSelection((String) accountList.get(0).get("guid"), true);
    	}
    	setListAdapter(new AccountListAdapter(accountList));
    }
    
    
    /**
     * Position comes from the button's tag; refreshList then rebuilds the adapter so every row
     * redraws, e.g. in SELECT mode the radio button that was checked before is cleared.
     */
    protected void onSelectionClick(int position, boolean selected) {
    	String guid = (String) accountList.get(position).get("guid");
    	setSelection(guid, selected);
    	refreshList();
    }
    
    private void setSelection(String guid, boolean selected) {
    	// SELECT keeps exactly one entry and ignores the selected flag; MULTISELECT records the
    	// flag and enables done while any entry is true.
    	if (mode == Mode.SELECT) {
    		selectedAccounts.clear();
    		selectedAccounts.put(guid, true);
    		okButton.setEnabled(true);
    	} else if (mode == Mode.MULTISELECT) {
    		selectedAccounts.put(guid, selected);
    		okButton.setEnabled(selectedAccounts.containsValue(true));
    	}
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	switch (mode) {
    	case MANAGE:
    		
    		// Opens the tapped account for editing rather than creation; no result is expected
    		// back.
    		Intent i = new Intent(this, UserCredentialsActivity.class);
    		i.putExtra("username", (String) accountList.get(position).get("username"));
    		i.putExtra("systemid", (String) accountList.get(position).get("systemid"));
    		i.putExtra("cloud_address", (String) accountList.get(position).get("server"));
    		i.putExtra("default", (Boolean) accountList.get(position).get("default"));
    		i.putExtra("create_account", false);
    		startActivity(i);
    		break;
    		
    	case SELECT: // handled with check box
    	case MULTISELECT:
    		break;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// check if we returned from an account setup
    	if (requestCode == USER_CREDENTIALS_ACTIVITY_ID && resultCode == RESULT_OK) {
    		String id = data.getStringExtra("unique_id");
    		if (!TextUtils.isEmpty(id)) {
    			setSelection(id, true);
    		}
    	}
    }
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	switch (mode) {
        	case MANAGE:
        		
        		// The name is read from the row's TextView, which the adapter filled from the same
        		// accountList entry.
        		accountToDelete = ((TextView) view.findViewById(R.id.account_manager_list_item_account_name)).getText().toString();
        		accountToRefresh = ((TextView) view.findViewById(R.id.account_manager_list_item_account_name)).getText().toString();
        		// Prepared now so the Refresh button can start it without knowing the row.
        		userCredentialsIntent = new Intent(this, UserCredentialsActivity.class);
        		userCredentialsIntent.putExtra("username", (String) accountList.get(position).get("username"));
        		userCredentialsIntent.putExtra("systemid", (String) accountList.get(position).get("systemid"));
        		userCredentialsIntent.putExtra("cloud_address", (String) accountList.get(position).get("server"));
        		userCredentialsIntent.putExtra("default", (Boolean) accountList.get(position).get("default"));
        		userCredentialsIntent.putExtra("create_account", false);
        		
        		// a dialog left by Back still holds the account pressed before
        		removeDialog(CONFIRM_DELETE_DIALOG);
        		showDialog(CONFIRM_DELETE_DIALOG);
        		
        		
        		break;
        		
        	case SELECT: // handled with check box
        	case MULTISELECT:
        		break;
    	}
		return true;
	}

	// Define a dialog prompt 
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	switch (id){
    	
    	// Define the dialog presentation here 
    	case CONFIRM_DELETE_DIALOG:
    		// The message is read only when the dialog is built, which is why the long press
    		// removes the cached dialog first.
    		builder.setTitle("What Do you want to do with this account");
    		builder.setMessage(accountToDelete);
    		builder.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Account[] accounts = accountManager.getAccountsByType("com.draterio.android10");
		    	       String isExpired = ""; 
		    	        for(Account a : accounts){
		    	        	
		    	        	
		    	        	// Accounts are matched by display name against the long-pressed row.
		    	        	if (a.name.equals(accountToRefresh))
		    	        	{
		    	        		
		    	        		if (a != null) 
		    	        		{
		    	    				isExpired = accountManager.getUserData(a, IFSAccount.EXPIRED);
		    	    			}
		    	        		
		    	        		// The credentials screen is started in refresh mode only when the
		    	        		// account's expired user data is exactly "TRUE"; otherwise nothing
		    	        		// is started.
		    	        		if (isExpired != null && isExpired.equals("TRUE")) 
		    	        		{
		    	        			isRefreshAccountFlow = true;
		    	        			userCredentialsIntent.putExtra(UserCredentialsActivity.IS_REFRESH_FLOW, true);
		    	        			startActivity(userCredentialsIntent);
		    	        		}
		    	        		
		    	        	}
		    				else
		    				{
		    					removeDialog(CONFIRM_DELETE_DIALOG);
		    				}
		    	        }
		    	        
				
				}
			});
    		builder.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Removed first so the next long press builds a fresh dialog with the new
					// account's name.
					removeDialog(CONFIRM_DELETE_DIALOG);
					
					//delete functionality
	    	        Account[] accounts = accountManager.getAccountsByType("com.draterio.android10");
	    	        for(Account a : accounts)
	    	        {
	    	        	
	    				if (a.name.equals(accountToDelete))
	    				{
	    					// Only the first account with that name is removed. With a null
	    					// handler the callback runs on the main thread, where it rebuilds the
	    					// list once removal finishes.
	    					accountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
	    						@Override
	    						public void run(AccountManagerFuture<Boolean> future) {
	    							refreshList();
	    					}}, null);
	    					break;
	    				}
	    	        }
				}
			});
    		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(CONFIRM_DELETE_DIALOG);
				}
			}); 
    		break;
    	}
    	return builder.create();
    }	
    
    
    
    /**
     * Draws each account row itself and shows a radio button or check box that reflects
     * selectedAccounts in the selection modes.
     */
    final class AccountListAdapter extends SimpleAdapter {

    	private LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
    	
    	private class Tag {
    		TextView name;
    		TextView server;
    		TextView defaultAccount;
    		TextView expired;
    		ViewGroup selectionBox;
    		RadioButton singleSelection;
    		CheckBox multiSelection;
    	}
    	
    	public AccountListAdapter(ArrayList<Map<String, Object>> accountList) {
    		// Empty from/to arrays and a binder that reports everything handled leave
    		// SimpleAdapter binding nothing; getView fills every field.
    		super(getApplicationContext(), accountList, R.layout.account_manager_list_item, new String[0], new int[0]);
    		setViewBinder(new AccountViewBinder());
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View v;
    		Tag t;
    		// New views get a Tag holding their child views so recycled rows skip findViewById.
    		if (convertView == null) {
    			v = inflater.inflate(R.layout.account_manager_list_item, parent, false);
    			t = new Tag();
    			t.defaultAccount = (TextView) v.findViewById(R.id.account_manager_list_item_account_default);
    			t.expired = (TextView) v.findViewById(R.id.account_manager_list_item_account_expired);
    			t.name = (TextView) v.findViewById(R.id.account_manager_list_item_account_name);
    			t.server = (TextView) v.findViewById(R.id.account_manager_list_item_server_name);
    			t.selectionBox = (ViewGroup) v.findViewById(R.id.account_manager_list_item_selection_frame);
    			
    			t.singleSelection = (RadioButton) v.findViewById(R.id.account_manager_list_item_single);
    			t.multiSelection = (CheckBox) v.findViewById(R.id.account_manager_list_item_multi);

    			// Listeners are attached once per inflated view and read the row position from the
    			// button's tag at click time, so they stay correct after the view is recycled.
    			t.singleSelection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectionClick((Integer) v.getTag(), true);
					}
				});
    			
    			t.multiSelection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectionClick((Integer) v.getTag(), ((CheckBox) v).isChecked());
					}
				});
    			v.setTag(t);
    		} else {
    			v = convertView;
    			t = (Tag) v.getTag();
    		}
    		
    		// save selection position
    		t.multiSelection.setTag(position);
    		t.singleSelection.setTag(position);
    		
    		// Reads the activity's accountList, which is the same list refreshList passed to the
    		// constructor.
    		Map<String, Object> ac = accountList.get(position);
    		t.name.setText((String) ac.get("name"));
    		
    		String isExpired = (String) ac.get("expired");
    		if (isExpired != null && isExpired.equals("TRUE")) {
    			t.expired.setText("EXPIRED");
    			t.expired.setVisibility(View.VISIBLE);
    		} else {
    			t.expired.setVisibility(View.GONE);
    		}
    		
    		String serverName = (String) ac.get("server");
    		// The server line is hidden when it equals one fixed address and shown for any other
    		// value.
    		if (!"https://service.example:8080/".equals(serverName)) {
    			t.server.setText(serverName);
    			t.server.setVisibility(View.VISIBLE);
    		} else {
    			t.server.setVisibility(View.GONE);
    		}
    		
			// Unboxing needs a Boolean under "default"; refreshList always puts one.
			boolean isDefault = (Boolean) ac.get("default");
			if (isDefault) {
				t.defaultAccount.setVisibility(View.VISIBLE);
				t.defaultAccount.setText(getString(R.string.accountmanager_list_item_default_account));
			} else {
				t.defaultAccount.setVisibility(View.GONE);
			}
    		
			if (mode == Mode.MANAGE) {
				// INVISIBLE rather than GONE keeps the row's layout width the same in every mode.
				t.selectionBox.setVisibility(View.INVISIBLE);
			} else {
	    		t.selectionBox.setVisibility(View.VISIBLE);
	    		
	    		boolean isSelected = false;
    			// The containsKey check avoids unboxing null for a GUID that has never been
    			// selected.
    			if (selectedAccounts.containsKey(ac.get("guid"))) {
    				isSelected = selectedAccounts.get(ac.get("guid"));
    			}
	    			
				if (mode == Mode.SELECT) {
					t.singleSelection.setVisibility(View.VISIBLE);
					t.multiSelection.setVisibility(View.INVISIBLE);
					
					t.singleSelection.setChecked(isSelected);
				} else { // multiple selections
					t.singleSelection.setVisibility(View.INVISIBLE);
					t.multiSelection.setVisibility(View.VISIBLE);
					
					t.multiSelection.setChecked(isSelected);
				}
			}

    		return v;
    	}    	
    
        private class AccountViewBinder implements SimpleAdapter.ViewBinder {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true tells SimpleAdapter the value is handled, so it binds nothing
                // itself.
                return true;
           }
        }
    }
}
