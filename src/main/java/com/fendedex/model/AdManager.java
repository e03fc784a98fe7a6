/*
 * Keeps one static registry of ad providers keyed by upper-case network name. initAdNetworks fills
 * it from string resources, and the other methods use it to check readiness, show ads and pass
 * activity lifecycle calls on. Single-network calls look a key up directly. isAnyAdReady and
 * startAnyAd take their order from the AdNetworkConfig that AdSettings returns, or from the whole
 * registry when that config has no weights. The Chartboost helpers use the registry entry only as
 * a presence check and call the static ChartboostNetwork methods. Until initAdNetworks has
 * registered something, every lookup misses and every show or ready call returns false.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

import com.fendedex.sdk.r.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdManager {

	private static final Logger logger = LoggerFactory.getLogger(AdManager.class);

	// 支持的广告
	private static Map<String, AdProvider> adNetworks = new TreeMap<String, AdProvider>();

	/**
	 * Shared source for the weighted draws in startAnyAd.
	 */
	private static final Random random = new Random();

    /**
     * Names that initAdNetworks probes. It sorts this array before its binary searches, and a
     * network whose name is absent here is not set up, even when its resources are filled in.
     */
    private static String[] adNetworkNames = {
        "TAPJOY",
        "VUNGLE",
        "INMOBI",
        "UNITY",
        "APPLOVIN",
        "FLURRY",
        "ADMOB",
        "FYBER",
        "ADCOLONY",
        "CHARTBOOST"
    };

	/**
	 * Delegates to the current AdSettings, so it gives 0 when no settings instance is installed.
	 */
	protected static int getAdCount() {
		return AdSettings.getInstance().getAdCount();
	}

	/**
	 * 初始化广告对象
	 * 
	 * @param activity 当前 activity
	 */
	protected static void initAdNetworks(Activity activity) {

		// Arrays.binarySearch only gives defined results on a sorted array; sorting again on later
		// calls changes nothing.
		Arrays.sort(adNetworkNames);

        // Each network is set up in its own try block, so a missing resource or a failing SDK
        // constructor logs a warning and the following networks are still tried. A network is only
        // registered when its resource values are not blank, and a repeated call replaces the
        // entry under the same key.
        if (Arrays.binarySearch(adNetworkNames, "VUNGLE") >= 0) {
            try {
                try {
                    if (AdNetworkConfig.isNotBlank(activity.getResources().getString(R.string.vungle_app_id))) {
                        adNetworks.put("VUNGLE", new VungleNetwork(activity, activity.getResources().getString(R.string.vungle_app_id)));
                    }
                } catch (Error e) {
                    // Errors thrown while building the Vungle provider are logged at error level
                    // here; other throwables reach the outer catch and are logged as warnings.
                    logger.error("Error", e);
                }

            } catch (Throwable ex) {
                logger.warn("Exception", ex);
            }
        }

        if (Arrays.binarySearch(adNetworkNames, "UNITY") >= 0) {
            try {
                String gameId = activity.getResources().getString(R.string.unity_gameid);

                if (AdNetworkConfig.isNotBlank(gameId)) {
                    adNetworks.put("UNITY", new UnityAdsNetwork(activity, gameId));
                }
            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }

        if (Arrays.binarySearch(adNetworkNames, "FLURRY") >= 0) {
            try {
                String projectKey = activity.getResources().getString(R.string.flurry_project_key);
                String adspace = activity.getResources().getString(R.string.flurry_adspace);

                if (AdNetworkConfig.isNotBlank(projectKey) && AdNetworkConfig.isNotBlank(adspace)) {
                    adNetworks.put("FLURRY", new FlurryInterstitialAd(activity, projectKey, adspace));
                }

            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }

        if (Arrays.binarySearch(adNetworkNames, "ADMOB") >= 0) {
            try {
                String admobUnitId = activity.getResources().getString(R.string.admob_unit_id);

                if (AdNetworkConfig.isNotBlank(admobUnitId)) {
                    adNetworks.put("ADMOB", new InterstitialAdProvider(activity, admobUnitId));
                }

            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }

        if (Arrays.binarySearch(adNetworkNames, "FYBER") >= 0) {
            try {
                String fyberAppId = activity.getString(R.string.fyber_app_id);
                String fyberKey = activity.getString(R.string.fyber_key);

                if (AdNetworkConfig.isNotBlank(fyberAppId) && AdNetworkConfig.isNotBlank(fyberKey)) {
                    try {
                        // Exceptions from this constructor are caught and logged here, leaving
                        // FYBER unregistered.
                        adNetworks.put("FYBER", new SponsorPayController(activity, fyberAppId, fyberKey));
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }

            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }

        if (Arrays.binarySearch(adNetworkNames, "ADCOLONY") >= 0) {
            try {
                String adcolonyAppId = activity.getString(R.string.adcolony_appid);
                String adcolonyZone = activity.getString(R.string.adcolony_zone);

                if (AdNetworkConfig.isNotBlank(adcolonyAppId) && AdNetworkConfig.isNotBlank(adcolonyZone)) {
                    adNetworks.put("ADCOLONY", new AdColonyVideoAd(activity, adcolonyAppId, adcolonyZone));
                }

            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }
        
        if (Arrays.binarySearch(adNetworkNames, "CHARTBOOST") >= 0) {
            try {
                String chartboostAppId = activity.getResources().getString(R.string.chartboost_appid);
                String chartboostAppKey = activity.getResources().getString(R.string.chartboost_appkey);
                String chartboostAdSetup = activity.getResources().getString(R.string.chartboost_adsetup);
                // Chartboost also needs its setup flag to read "true" in any letter case, and its
                // provider is built with no arguments.
                if (AdNetworkConfig.isNotBlank(chartboostAppId) && AdNetworkConfig.isNotBlank(chartboostAppKey) && "true".equalsIgnoreCase(chartboostAdSetup)) {

                    adNetworks.put("CHARTBOOST", new ChartboostNetwork());
                }

            } catch (Throwable ex) {

                logger.warn("Exception", ex);
            }
        }
	}

	/**
	 * 按照指定广告供应商播放广告
	 * 
	 * @param adType 广告类型
	 * @return 是否开始播放
	 */
	protected static boolean startAd(String adType) {

		logger.info("start ad by type:{}", adType);

		// Returns true only when a provider is registered under that exact key and reports ready;
		// keys are upper case, so a lower-case type misses.
		AdProvider adProvider = adNetworks.get(adType);
		if (adProvider == null) {
			return false;
		} else if (adProvider.isReady()) {
			adProvider.show();
			return true;
		} else {
			return false;
		}
	}
	
	protected static boolean showChartboostAd() {
        // The cast relies on CHARTBOOST only being filled with a ChartboostNetwork. Readiness and
        // showing go through static methods, so the entry only confirms that setup got as far as
        // registering it.
        ChartboostNetwork provider = (ChartboostNetwork) adNetworks.get("CHARTBOOST");
        if (provider == null) {
            return false;
        } else if (ChartboostNetwork.isAdReady()) {
            ChartboostNetwork.showAd();
            return true;
        } else {
            return false;
        }    
	}

    protected static boolean isChartboostAdReady() {
        ChartboostNetwork provider = (ChartboostNetwork) adNetworks.get("CHARTBOOST");
        if (provider == null) {
            return false;
        } else {
            return ChartboostNetwork.isAdReady();
        }
    }
    
	/**
	 * Same presence check as the banner-style pair above, applied to the video placement.
	 */
	protected static boolean showChartboostVideo() {
        ChartboostNetwork provider = (ChartboostNetwork) adNetworks.get("CHARTBOOST");
        if (provider == null) {
            return false;
        } else if (ChartboostNetwork.isVideoReady()) {
            ChartboostNetwork.showVideo();
            return true;
        } else {
            return false;
        }    
	}

    protected static boolean isChartboostVideoReady() {
        ChartboostNetwork provider = (ChartboostNetwork) adNetworks.get("CHARTBOOST");
        if (provider == null) {
            return false;
        } else {
            return ChartboostNetwork.isVideoReady();
        }
    }

	protected static boolean isAdReady(String adType) {

		AdProvider adProvider = adNetworks.get(adType);
		if (adProvider == null) {
			return false;
		} else {
			return adProvider.isReady();
		}
	}

	/**
	 * 判断任意广告是否准备好了
	 * 
	 * @return 是否有广告准备好
	 */
	protected static boolean isAnyAdReady() {
		// With a weighted config, only the weighted names are checked, in the map's order;
		// otherwise every registered provider except ADMOB is checked.
		AdNetworkConfig networkConfig = AdSettings.getInstance().getConfig();

		Map<String, Integer> adValues = null;

		if (networkConfig != null) {
			adValues = networkConfig.getValues();
		}

		if (adValues != null && adValues.size() > 0) {

			for (String adName : adValues.keySet()) {
				AdProvider adapp = adNetworks.get(adName);
				if (adapp != null && adapp.isReady()) {
					return true;
				}
			}
		} else {
			for (Map.Entry<String, AdProvider> entry : new ArrayList<Map.Entry<String, AdProvider>>(adNetworks.entrySet())) {

				logger.info("list ads:{} {}", entry.getKey(), "ADMOB".equalsIgnoreCase(entry.getKey()));

				if ("ADMOB".equalsIgnoreCase(entry.getKey())) {
					continue;
				}

				if (entry.getValue().isReady()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 播放任意已经准备好的广告（按配置权重随机排序，未配置时随机打乱）。
	 * 
	 * @return 是否开始播放
	 */
	protected static boolean startAnyAd() {

		// Candidates keep insertion order, which is the order the show loop below tries them.
		Map<String, AdProvider> adappCandidates = new LinkedHashMap<String, AdProvider>();

		logger.info("adAppList size:{}", adNetworks.size());

		AdNetworkConfig networkConfig = AdSettings.getInstance().getConfig();

		Map<String, Integer> adValues = null;

		String defaultAdApp = null;

		// The default name is only read when the config has at least one weight. A config made of
		// just a name leaves defaultAdApp null and falls through to the shuffle.
		if (networkConfig != null && networkConfig.getValues() != null && networkConfig.getValues().size() > 0) {
			// The weights are copied because each picked name is removed from this map as the loop
			// runs.
			adValues = new LinkedHashMap<String, Integer>(networkConfig.getValues());
			defaultAdApp = networkConfig.getName();
		}

		if (adValues != null && adValues.size() > 0) {

			// Draws names by weight without replacement until none remain.
			while (adValues.size() > 0) {

				try {
					TreeMap<Integer, String> weightedValues = new TreeMap<Integer, String>();

					int totalValue = 0;
					Iterator<Map.Entry<String, Integer>> it = adValues.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Integer> entry = it.next();
						totalValue += entry.getValue();
						// Keys are running totals: weights UNITY=3, VUNGLE=1 give {3=UNITY,
						// 4=VUNGLE}, which stay distinct as long as every weight is positive.
						weightedValues.put(totalValue, entry.getKey());
					}

					// nextInt needs a positive bound. AdSettingsImpl keeps only weights above
					// zero, so with its parsing the total is at least 1.
					int nextRandomValue = random.nextInt((weightedValues.lastKey()));

					// higherEntry takes the first total strictly above the draw. With totals 3 and
					// 4, draws 0 to 2 pick UNITY and 3 picks VUNGLE, so UNITY comes first three
					// times in four.
					Map.Entry<Integer, String> pickValue = weightedValues.higherEntry(nextRandomValue);

					// Removing the pick narrows the next draw. A name with no registered provider
					// is still removed, but it never becomes a candidate.
					adValues.remove(pickValue.getValue());

					AdProvider adapp = adNetworks.get(pickValue.getValue());
					if (adapp != null) {
						adappCandidates.put(pickValue.getValue(), adapp);
					}

				} catch (Exception ex) {

					logger.warn("Exception", ex);
				}
			}

		} else {

			// Without weights, every registered provider becomes a candidate in shuffled order.
			List<Map.Entry<String, AdProvider>> list = new ArrayList<Map.Entry<String, AdProvider>>(adNetworks.entrySet());
			Collections.shuffle(list);
			for (Map.Entry<String, AdProvider> entry : list) {
				adappCandidates.put(entry.getKey(), entry.getValue());
			}

		}

		// The default network is tried before any candidate, and it is shown even when it is
		// ADMOB, which the candidate loop skips.
		if (defaultAdApp != null) {
			AdProvider adapp = adNetworks.get(defaultAdApp);
			if (adapp != null && adapp.isReady()) {
				adapp.show();
				return true;
			}
		}

		boolean shown = false;
		for (Map.Entry<String, AdProvider> entry : adappCandidates.entrySet()) {

			logger.info("list ads:{} {}", entry.getKey(), "ADMOB".equalsIgnoreCase(entry.getKey()));

			if ("ADMOB".equalsIgnoreCase(entry.getKey())) {
				// 跳过 admob
				continue;
			}
			// A provider that throws is logged and the next candidate is tried; the loop stops at
			// the first one shown.
			try {
				if (entry.getValue().isReady()) {
					logger.info("start ads:{}", entry.getKey());
					entry.getValue().show();
					shown = true;
					break;
				}

			} catch (Exception ex) {

				logger.warn("Exception", ex);
			}
		}

		return shown;
	}

	/**
	 * This and the lifecycle methods below iterate over a copy of the providers and catch each
	 * provider's exception, so one failure doesn't keep the rest from getting the call.
	 */
	protected static void pauseAds(Activity activity) {
		for (AdProvider adProvider : new ArrayList<AdProvider>(adNetworks.values())) {
			try {
				adProvider.onPause(activity);
			} catch (Exception ex) {
				logger.warn("Exception", ex);
			}
		}
	}

	protected static void stopAds(Activity activity) {

		for (AdProvider adProvider : new ArrayList<AdProvider>(adNetworks.values())) {
			try {
				adProvider.onStop(activity);

			} catch (Exception ex) {
				logger.warn("Exception", ex);
			}
		}
	}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (AdProvider adProvider : new ArrayList<AdProvider>(adNetworks.values())) {
			try {
				adProvider.onActivityResult(requestCode, resultCode, data);
			} catch (Exception ex) {
				logger.warn("Exception", ex);
			}
		}
	}

	protected static void startAds(Activity activity) {

		for (AdProvider adProvider : new ArrayList<AdProvider>(adNetworks.values())) {
			try {
				adProvider.onStart(activity);

			} catch (Exception ex) {
				logger.warn("Exception", ex);
			}
		}
	}

	protected static void resumeAds(Activity activity) {

		for (AdProvider adProvider : new ArrayList<AdProvider>(adNetworks.values())) {

			// Each onResume is timed and logged at debug level, whether it returned or threw.
			long beginTime = System.currentTimeMillis();
			try {
				adProvider.onResume(activity);

			} catch (Exception ex) {
				logger.warn("Exception", ex);
			}
			long costTime = System.currentTimeMillis() - beginTime;
			logger.debug("costtime {}:{}", adProvider.getClass().getName(), costTime);
		}
	}
}
