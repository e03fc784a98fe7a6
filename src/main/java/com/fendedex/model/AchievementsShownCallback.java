/*
 * Writes an info log line when the no-argument callback fires, and does nothing else.
 */
package com.fendedex.model;

final class AchievementsShownCallback implements VoidCallback {
	public final void callback() {
		AppUtils.logger.info("show achievements_show");
	}
}
