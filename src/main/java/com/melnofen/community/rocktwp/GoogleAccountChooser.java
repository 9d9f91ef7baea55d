/*
 * Lists the device's Google accounts plus one extra row for adding an account, and returns the
 * choice to the caller. A picked account comes back with RESULT_OK and the Account in the
 * "account" extra.
 */
package com.melnofen.community.rocktwp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.parentlink.common.PLActivity;

// The device's Google accounts, then "Add another account", which answers RESULT_FIRST_USER.
public class GoogleAccountChooser extends PLActivity implements AdapterView.OnItemClickListener {
	/**
	 * Accounts in list order. A tapped position is mapped back to its Account through this array,
	 * because the adapter holds only names.
	 */
	private Account[] accounts;

	@Override protected String getAnalyticsViewTitle() {
		return "Log in - Google - Choose Account";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_an_account);
		setContentView(R.layout.list);
		accounts = AccountManager.get(this).getAccountsByType("com.google");
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (Account account : accounts) {
			adapter.add(account.name);
		}
		// The extra row is added last, so its position equals accounts.length, e.g. with two
		// accounts it sits at position 2.
		adapter.add(getString(R.string.add_another_account));
		final ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions below accounts.length are real accounts; the only other position is the add
		// row.
		if (position < accounts.length) {
			setResult(RESULT_OK, new Intent().putExtra("account", accounts[position]));
		} else {
			setResult(RESULT_FIRST_USER);
		}
		finish();
	}
}
