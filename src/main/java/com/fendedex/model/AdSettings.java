/*
 * Holds a replaceable static AdSettings that ad code reads through getInstance. Until setInstance
 * installs one, or after it is set back to null, calls reach a built-in default. That default logs
 * a warning (except in getConfig) and reports no debug mode, no permission to show, a count of 0
 * and no config.
 */
package com.fendedex.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AdSettings {

	private static final Logger logger = LoggerFactory.getLogger(AdSettings.class);

	public static void setInstance(AdSettings instance) {
		AdSettings.instance = instance;
	}

	public static AdSettings getInstance() {
		return instance == null ? DEFAULT : instance;
	}

	private static AdSettings instance;

	/**
	 * Because of this fallback, getInstance never returns null.
	 */
	private static final AdSettings DEFAULT = new AdSettings() {

		@Override
		public final boolean isDebugMode() {
			logger.warn("ads not config");
			return false;
		}

		@Override
		public final void showAd() {
			logger.warn("ads not config");
		}

		@Override
		public final void onAdClosed() {
			logger.warn("ads not config");
		}

		@Override
		public final boolean canShowAd(int totalAdCount) {
			logger.warn("ads not config");
			return false;
		}

		@Override
		public final int getAdCount() {
			logger.warn("ads not config");
			return 0;
		}

		@Override
		public final AdNetworkConfig getConfig() {
			return null;
		}
	};

	public abstract boolean isDebugMode();

	public abstract void showAd();

	public abstract void onAdClosed();

	public abstract boolean canShowAd(int totalAdCount);

	public abstract int getAdCount();

	public abstract AdNetworkConfig getConfig();
}
