package com.talveno.client.kivos;

/**
 * The rule for camera passwords: they go to the camera as one byte per character, so only
 * printable ASCII without spaces ('!' to '~') is allowed.
 */
class PasswordValidator {

	/**
	 * An empty string has nothing illegal and returns false.
	 */
	static boolean containsIllegalChars(String pwd) {
		for (int i = 0; i < pwd.length(); i++) {
			char ch = pwd.charAt(i);
			if (ch < '!' || ch > '~') {
				return true;
			}
		}
		return false;
	}
}
