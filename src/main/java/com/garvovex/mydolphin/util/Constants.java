/*
 * Holds app-wide constants: a self-test switch, shared-preference key names, a contact address, a
 * shop base URL, a clean-mode value and the Parse server root.
 */
package com.garvovex.mydolphin.util;

public class Constants {
	 public static final boolean SHOW_SELF_TEST = false;

	public static final String ROBOT_USAGE_COUNTER_NAME = "robot_usage_counter_name";

	// sharedPreferences
	public static final String MU_SAVED_SERIAL = "saved_mu";

	public static final String INIT_ACTIVITY_BOOLEAN = "init";

	public static final String EMAIL_TO_CONTACT = "XX@mail.example";

	public static final String BASE_URL = "https://shop-staging.example/";

	public static final String CLEAN_MODE_CONSTANT = "constant";
	/**
	 * Read once at class load from the parse.server system property, else the built-in root;
	 * HippoTranslation appends file paths directly, so the value must end in a slash.
	 */
	public static final String PARSE_SERVER = System.getProperty("parse.server", "https://parse-server.example/parse/");
}
