/*
 * Sends account, sign-in, payment, save-data, leaderboard and event requests to the account server
 * as signed form posts and returns each reply parsed as a JsonObject. Each request method builds
 * its own list of name/value pairs ending with the same version value. It hands that list to
 * signParams, which keeps only non-blank values, appends appid, ts and a sign digest. The result
 * goes to Downloader.postForm, and the reply text is parsed by the shared Gson instance. Every
 * request method catches any exception, logs it and returns null, so callers must treat null as
 * failure.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccountApi {
	/**
	 * Shared by every request method; each failure is logged under the message "Exception" with
	 * its stack trace and then swallowed.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(AccountApi.class);

	/**
	 * A single parser for all replies; every reply body becomes a generic JsonObject, so callers
	 * read fields by name.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Posts content under the name ack. If content is blank, signParams drops that pair and the
	 * request carries only version, appid, ts and sign. Returns null when posting or parsing
	 * throws.
	 */
	protected static JsonObject sendAck(String content) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ack", content));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			// postForm gets the list returned by signParams rather than params, so the appid, ts
			// and sign pairs are sent with the request.
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/ack.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/***
	 * 查询服务器时间
	 */
	protected static JsonObject queryTime() {
		// Sends no caller data; the body is version plus the appid, ts and sign pairs that
		// signParams adds.
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/querytime.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * type is fixed at "1" and version is constant, so only the app key and the timestamp vary the
	 * signature.
	 */
	protected static JsonObject queryMoreAppList() {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", "1"));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/moreapplist.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Sends unid, deviceid and the data string under store. Any of the three that is blank is left
	 * out of both the body and the signature, so the server sees it as absent rather than empty.
	 */
	protected static JsonObject storeData(String unid, String deviceId,
			String data) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("deviceid", deviceId));
			params.add(new BasicNameValuePair("store", data));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/storedata.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * limit is always sent as "true", and fetch becomes "true" or "false" through String.valueOf,
	 * so neither value can be null.
	 */
	protected static JsonObject restoreData(String unid, String deviceId,
			boolean fetch) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("deviceid", deviceId));
			params.add(new BasicNameValuePair("limit", String.valueOf(true)));
			params.add(new BasicNameValuePair("fetch", String.valueOf(fetch)));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/restoredata.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * payChannel is sent as decimal text, for example 2 becomes "2". payLoad is left out when
	 * blank.
	 */
	protected static JsonObject startOrder(String unid, String productId,
			int payChannel, String payLoad) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("product", productId));
			params.add(new BasicNameValuePair("pay_channel", String
					.valueOf(payChannel)));
			params.add(new BasicNameValuePair("pay_load", payLoad));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/startorder.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Passes jsonString on unchanged under json_result; nothing on this side parses or checks it.
	 */
	protected static JsonObject finishAmazonOrder(String jsonString) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("json_result", jsonString));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/finishamazonorder.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * cdkey is added before unid, but list order does not affect the signature. signParams joins
	 * values sorted by name: cdkey, unid, version.
	 */
	protected static JsonObject useCdKey(String unid, String cdKey) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("cdkey", cdKey));
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/usecdkey.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Sends the purchase data and its signature as two separate pairs. Both feed the signed text
	 * in name order: google_data, google_signature, version.
	 */
	protected static JsonObject finishGoogleOrder(String data, String signature) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("google_data", data));
			params.add(new BasicNameValuePair("google_signature", signature));
			String txid = null;
			if (AdNetworkConfig.isNotBlank(txid)) {
				params.add(new BasicNameValuePair("order_txid", txid));
			}
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/finishgoogleorder.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Sends the account id and email; either one, if blank, is dropped instead of being sent
	 * empty.
	 */
	protected static JsonObject forgetPassword(String accountId, String email) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", accountId));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/forgetpwd.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * client is fixed at "3", as in anonymousLogin. pwd travels as a form value and is also part
	 * of the text digested for sign.
	 */
	protected static JsonObject bindAccount(String deviceId, String accountId,
			String pwd, String email) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", accountId));
			params.add(new BasicNameValuePair("pwd", pwd));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("deviceid", deviceId));
			params.add(new BasicNameValuePair("client", "3"));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/bindingaccount.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * The old and new passwords go out as opwd and npwd. In the signed text the values run in name
	 * order: accountid, npwd, opwd, version.
	 */
	protected static JsonObject editPassword(String accountId, String oldPwd,
			String newPwd) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", accountId));
			params.add(new BasicNameValuePair("opwd", oldPwd));
			params.add(new BasicNameValuePair("npwd", newPwd));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/editpwd.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Returns the parsed reply or null. A null result covers both a failed post and an unparseable
	 * body, because the single catch does not tell them apart.
	 */
	protected static JsonObject signIn(String accountId, String pwd) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", accountId));
			params.add(new BasicNameValuePair("pwd", pwd));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/signin.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Carries no caller data; like queryTime, it sends only version and the pairs that signParams
	 * adds.
	 */
	protected static JsonObject getAppInfo() {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/appinfo.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Sends the device id and the fixed client value "3". If deviceId is blank, the request still
	 * goes out without it.
	 */
	protected static JsonObject anonymousLogin(String deviceId) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("deviceid", deviceId));
			params.add(new BasicNameValuePair("client", "3"));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/anonymity.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * The token is sent and signed like any other value. In name order, the signed values run
	 * fbid, fbname, token, version.
	 */
	protected static JsonObject facebookSignIn(String fbId, String fbName,
			String token) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("fbid", fbId));
			params.add(new BasicNameValuePair("fbname", fbName));
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/fbsignin.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Maps userId to accountid, name to alias and avatarUrl to imgurl. A blank avatar URL drops
	 * imgurl instead of sending an empty string.
	 */
	protected static JsonObject amazonSignIn(String userId, String name,
			String avatarUrl) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", userId));
			params.add(new BasicNameValuePair("alias", name));
			params.add(new BasicNameValuePair("imgurl", avatarUrl));

			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/amazonlogin.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Sends the Google+ id, name, email and device id; each blank one is left out of the body and
	 * the signature.
	 */
	protected static JsonObject googlePlusSignIn(String gPlusId,
			String gPlusName, String email, String deviceId) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("gplusid", gPlusId));
			params.add(new BasicNameValuePair("gplusname", gPlusName));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("deviceid", deviceId));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/gplussignin.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * account goes under me and the friends text under friend_data, as given, with no encoding
	 * done here.
	 */
	protected static JsonObject uploadFriends(String account, String friends) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("me", account));
			params.add(new BasicNameValuePair("friend_data", friends));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/uploadfriends.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Same fields as signIn plus email; a blank email is simply not sent.
	 */
	protected static JsonObject signUp(String accountId, String pwd, String email) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("accountid", accountId));
			params.add(new BasicNameValuePair("pwd", pwd));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/signup.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * thirdType and cover are always sent, as decimal text and as "true" or "false".
	 * String.valueOf turns a null thirdId or thirdName into the text "null", so those pairs are
	 * sent rather than dropped.
	 */
	protected static JsonObject bindThirdParty(String unid, int thirdType,
			String thirdId, String thirdName, boolean cover) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("third_type", String
					.valueOf(thirdType)));
			params
					.add(new BasicNameValuePair("third_id", String
							.valueOf(thirdId)));
			params.add(new BasicNameValuePair("force", String.valueOf(cover)));
			params.add(new BasicNameValuePair("display_name", String
					.valueOf(thirdName)));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/bindthirdparty.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Names the link to remove only by unid and the numeric third_type.
	 */
	protected static JsonObject unbindThirdParty(String unid, int thirdType) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("third_type", String
					.valueOf(thirdType)));

			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/unbindthirdparty.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}
	
	/**
	 * The three ints go out as decimal text under lboard_type, load_status and time_index, and
	 * friendData is dropped when blank. Signed value order: b_id, friend_status, lboard_type,
	 * load_status, time_index, unid, version.
	 */
	protected static JsonObject queryLeaderboard(String boardId, String unid,
			int boardType, int loadStatus, int index, String friendData) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("b_id", boardId));
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("lboard_type", String
					.valueOf(boardType)));
			params.add(new BasicNameValuePair("load_status", String
					.valueOf(loadStatus)));
			params.add(new BasicNameValuePair("time_index", String
					.valueOf(index)));
			params.add(new BasicNameValuePair("friend_status", friendData));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/querylboard.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}
	
	/**
	 * put_time is the caller's time value and is separate from ts, which signParams takes from the
	 * clock when the request is built.
	 */
	protected static JsonObject putLeaderboardScore(String unid, String bid, int score, long time) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("unid", unid));
			params.add(new BasicNameValuePair("bid", bid));
			params.add(new BasicNameValuePair("score", String.valueOf(score)));
			params.add(new BasicNameValuePair("put_time", String
					.valueOf(time)));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/putlboard.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Builds the list that is actually posted. It holds the params whose value passes
	 * AdNetworkConfig.isNotBlank, in their original order, then appid, ts and sign. sign is
	 * AdsCallback.digest over the app key, then the kept values ordered by name with no names or
	 * separators, then the ts value. Example: unid=u1, a blank deviceid and version=1.3.160628 at
	 * time 1000 post unid, version, appid, ts, sign, and the signed text is key + "u1" +
	 * "1.3.160628" + "1000". appid is not part of the signed text.
	 */
	private static List<BasicNameValuePair> signParams(
			List<BasicNameValuePair> params) {
		List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
		TreeMap<String, String> sortedParams = new TreeMap<String, String>();
		// An empty list skips the loop, leaving only appid, ts and sign. A repeated name keeps
		// both pairs in the body, but the TreeMap signs only the later value.
		if (params.size() > 0) {
			for (BasicNameValuePair param : params) {
				if (AdNetworkConfig.isNotBlank(param.getValue())) {
					sortedParams.put(param.getName(), param.getValue());
					result.add(param);
				}
			}
		}
		// Read once so that ts and the signed text carry the same number; two separate clock reads
		// could differ.
		long time = System.currentTimeMillis();
		result.add(new BasicNameValuePair("appid", AppUtils.getAppId()));
		result.add(new BasicNameValuePair("ts", String.valueOf(time)));
		StringBuffer signString = new StringBuffer().append(AppUtils
				.getAppKey());
		for (Map.Entry<String, String> element : sortedParams.entrySet()) {
			signString.append(element.getValue());
		}
		signString.append(time);
		// getBytes uses the platform default charset, so non-ASCII values are digested in that
		// encoding.
		String sign = AdsCallback.digest(signString.toString().getBytes());
		result.add(new BasicNameValuePair("sign", sign));
		return result;
	}

	/**
	 * A blank eventValue leaves eventvalue out of the request rather than sending it empty.
	 */
	protected static JsonObject logEvent(String targetId, String eventKey,
			String eventValue) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("targetid", targetId));
			params.add(new BasicNameValuePair("eventkey", eventKey));
			params.add(new BasicNameValuePair("eventvalue", eventValue));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/logevent.json", AccountApi
					.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

	/**
	 * Uses the same targetid and eventkey pair as logEvent, but without a value; the reply comes
	 * back as parsed JSON or null.
	 */
	protected static JsonObject queryLastEvent(String targetId, String eventKey) {
		JsonObject result = null;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("targetid", targetId));
			params.add(new BasicNameValuePair("eventkey", eventKey));
			params.add(new BasicNameValuePair("version", "1.3.160628"));
			String json = Downloader.postForm("http://acc.gamesdk.example:8080/AccountServer/querylastevent.json",
					AccountApi.signParams(params));
			result = gson.fromJson(json, JsonObject.class);
		} catch (Exception ex) {
			log.error("Exception", ex);
		}
		return result;
	}

}
