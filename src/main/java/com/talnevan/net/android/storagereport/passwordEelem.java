package com.talnevan.net.android.storagereport;

/**
 * One entry of the password vault; index is its position in mainScreen.passwordStaticData.passwordList,
 * set each time the vault file is parsed.
 */
public class passwordEelem {

	/**
	 * mainScreen writes and reads these six in this order: category, description, userid,
	 * password, comments, modifydate. None may be null when the vault is saved.
	 */
	String category, description, userid, password, comments, modifydate;
	int index;

	/**
	 * The arguments are in the same order as the vault file's fields.
	 */
	public passwordEelem(String _category, String _description, String _userid, String _password,
			String _comments, String _modifydate) {
		category = _category;
		description = _description;
		userid = _userid;
		password = _password;
		comments = _comments;
		modifydate = _modifydate;
	}
}
