/*
 * Backs AdSettings with AppUtils calls and builds an AdNetworkConfig from the online setting
 * KEY_ADAPP_CONF.
 */
package com.fendedex.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdSettingsImpl extends AdSettings {

    private static final Logger logger = LoggerFactory.getLogger(AdSettingsImpl.class);

    @Override
    public final boolean canShowAd(int totalAdCount) {
        return AppUtils.notifyAdBuyResult(totalAdCount);
    }

    @Override
    public final void onAdClosed() {
        AppUtils.notifyAdContentDismiss();
    }

    @Override
    public final void showAd() {
        AppUtils.notifyAdContentShow();
    }

    @Override
    public final int getAdCount() {
        // Gives 0 when no server app info loads, otherwise that info's vungleFreeCurrency field.
        ServerAppInfo appInfo = AppUtils.loadServerAppInfo();
        if (appInfo == null) {
            return 0;
        }

        return appInfo.vungleFreeCurrency;
    }

    @Override
    public final boolean isDebugMode() {
        return AppUtils.isDebugable();
    }

    @Override
    public final AdNetworkConfig getConfig() {

        AdNetworkConfig networkConfig = null;

        // The text read here has the form DEFAULT#NAME:weight|NAME:weight and is upper-cased so
        // its names match AdManager's keys; a blank or missing setting returns null.
        String adConfig = AppUtils.getOnlineConfig("KEY_ADAPP_CONF", null);

        if (AdNetworkConfig.isNotBlank(adConfig)) {

            adConfig = adConfig.toUpperCase();
            String[] configItems = adConfig.split("#");
            String defaultAdApp = null;
            String customAdValues = null;
            // Only the first two '#' parts are used. With no '#', the whole text is the default
            // name and the weight map stays null.
            if (configItems.length > 1) {
                defaultAdApp = configItems[0];
                customAdValues = configItems[1];
            } else {
                defaultAdApp = (configItems.length > 0) ? configItems[0] : null;
            }

            LinkedHashMap<String, Integer> adValues = null;
            if (customAdValues != null) {
                adValues = new LinkedHashMap<String, Integer>();
                String[] configArray = customAdValues.split("\\|");
                for (String config : configArray) {
                    if (AdNetworkConfig.isNotBlank(config)) {
                        String[] nameValue = config.split(":");
                        int adValue = -1;
                        // Example: "vungle#unity:3|admob:0|fyber:x" gives default VUNGLE and
                        // weights {UNITY=3}. ADMOB is dropped for not being positive and FYBER for
                        // not being all digits.
                        if (nameValue.length > 1 && AdNetworkConfig.isNotBlank(nameValue[0]) && AdNetworkConfig.isNotBlank(nameValue[1]) && nameValue[1].matches("\\d+")) {
                            try {
                                // Digit strings too long for an int throw here and are logged and
                                // skipped.
                                adValue = Integer.parseInt(nameValue[1]);
                                if (adValue > 0) {
                                    adValues.put(nameValue[0], adValue);
                                }
                            } catch (Exception ex) {

                                logger.warn("Exception", ex);
                            }
                        }
                    }
                }
            }

            // When no item parses, the weight map is empty but not null, and AdManager treats that
            // the same as having no weights.
            networkConfig = new AdNetworkConfig(defaultAdApp, adValues);
        }

        return networkConfig;
    }

}
