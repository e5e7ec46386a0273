package com.dradario.relaxoplayer;

public final class BuildConfig {

	public static final Boolean ENABLED = true;
	public static final Boolean DISABLED = false;
	public static final Boolean DEBUG = ENABLED;
}
