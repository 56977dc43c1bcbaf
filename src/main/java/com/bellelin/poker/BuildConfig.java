package com.bellelin.poker;

public final class BuildConfig {
	public static final boolean LOG_DEBUG = true;
}
