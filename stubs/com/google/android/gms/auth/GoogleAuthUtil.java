/*
 * Stand-in for Google Play services' token source (com.google.android.gms.auth), which needs Play
 * services and Google's sign-in service. Signing in is not rebuilt: any Google account on the
 * device ("com.google" in its AccountManager) gets a token naming it; another name is refused as
 * Play services refuses an unknown account. Only the members GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "stand-in-token:" + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	/**
	 * Empty here; Play services drops the cached token.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
