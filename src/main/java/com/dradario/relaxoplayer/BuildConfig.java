package com.dradario.relaxoplayer;

public final class BuildConfig {

	public static final Boolean ENABLED = true;
	public static final Boolean DISABLED = false;
	public static final Boolean DEBUG = ENABLED;
	public static final Boolean enileagent_enabled = DISABLED; // the testing options switch starts off
	// The account web pages, opened in the browser only.
	public static final String FRONTENDBASEURL = "https://www.service.example";
}
