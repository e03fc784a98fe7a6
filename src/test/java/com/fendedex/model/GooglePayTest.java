/*
 * Drives the Google purchase flow of AppUtils under Robolectric. startPay goes through IabHelper,
 * whose paid purchase is signed with whatever private key the test sets. checkGooglePayResults
 * then sends the purchases saved in the GOOGLE_PAY_RESULT preference to the server's
 * finishgoogleorder endpoint. Each test resets the shared AccountServer, clears the IabHelper key
 * and registers a charge callback that appends {success, productId, orderCode} to results, and
 * outcomes are read by index once they arrive. A purchase signed with TestSupport.GOOGLE_KEYS is
 * reported and stays saved until the server accepts it; unpaid, foreign-signed and unknown
 * purchases fail.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fendedex.stubserver.AccountServer;
import com.fendedex.stubserver.AccountServer.Order;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google pay: startPay through the billing stand-in, PurchaseVerifier and finishgoogleorder. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * A single static AccountServer from TestSupport that every test shares, which is why setUp
     * resets it first.
     */
    private static final AccountServer SERVER = TestSupport.SERVER;
    /**
     * A second RSA key pair, distinct from TestSupport.GOOGLE_KEYS; a purchase signed with its
     * private key fails verification, as the failure tests assert.
     */
    private static final KeyPair OTHER_KEYS = keyPair();

    /**
     * Callback results in arrival order, kept in a thread-safe list because the tests read them
     * only after waiting with idleUntil rather than straight after the call.
     */
    private final List<List<Object>> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        SERVER.reset();
        // With no key set, IabHelper yields an unpaid purchase, which the first case of
        // unpaidForeignSignedOrUnknownPurchasesFail relies on.
        IabHelper.setTestPaid(null);
        activity = TestSupport.gameActivity();
        // Each callback becomes one three-item list, and the tests compare whole lists, so the
        // order success, productId, orderCode matters.
        AppUtils.initChargeCallback((success, productId, orderCode) ->
                results.add(Arrays.asList(success, productId, orderCode)));
        AppUtils.onResume(activity);
    }

    @After
    public void tearDown() {
        // Clears the static signing key so that no later test starts with a paid purchase.
        IabHelper.setTestPaid(null);
    }

    @Test
    public void paidPurchaseIsReportedThenFinishedAtTheServer() {
        // Logs in first so that an unid exists; the order records it and the test compares it with
        // getUnid.
        login();
        IabHelper.setTestPaid(TestSupport.GOOGLE_KEYS.getPrivate());
        AppUtils.startPay(activity, "gold_100", "tag1");

        List<Object> result = nextResult(0);
        Order order = SERVER.getOrders().get(0);
        // On success the third item is the order's txData, not the payload passed to startPay.
        assertEquals(Arrays.asList(true, "gold_100", order.getTxData()), result);
        // Before finishgoogleorder runs, the order holds payload tag1, pay channel 1, the current
        // unid and state STARTED.
        assertEquals(Arrays.asList("gold_100", "tag1", 1, AppUtils.getUnid(), Order.STARTED), Arrays.asList(
                order.getProduct(), order.getPayLoad(), order.getPayChannel(), order.getUnid(), order.getState()));
        // The saved map's key is the purchase JSON, and its developerPayload is the order's txid,
        // which ties the purchase back to this order.
        String purchase = savedPurchases().keySet().iterator().next();
        assertTrue(purchase, purchase.contains("\"developerPayload\":\"" + order.getOrderTxid() + "\""));

        // The first check sends the saved purchase, the server marks the order PAID, and the saved
        // entry is removed.
        AppUtils.checkGooglePayResults();
        assertEquals(Order.PAID, SERVER.getOrders().get(0).getState());
        assertTrue(savedPurchases().isEmpty());
        // A second check finds nothing saved, so the finish request count stays at 1 and the
        // callback is not called again.
        AppUtils.checkGooglePayResults();
        assertEquals(1, finishRequests());
        assertEquals(1, results.size());
    }

    @Test
    public void unpaidForeignSignedOrUnknownPurchasesFail() {
        login();
        // No paid key: the call fails, the third item is the payload tag1, and nothing is saved.
        AppUtils.startPay(activity, "gold_100", "tag1");
        assertEquals(Arrays.asList(false, "gold_100", "tag1"), nextResult(0));
        assertTrue(savedPurchases().isEmpty());

        // A foreign-signed purchase fails verification, and its third item is null.
        IabHelper.setTestPaid(OTHER_KEYS.getPrivate());
        AppUtils.startPay(activity, "gold_550", "tag2");
        assertEquals(Arrays.asList(false, "gold_550", null), nextResult(1));

        // An unknown product fails as well; only two orders exist afterwards, so this call made no
        // server order.
        AppUtils.startPay(activity, "no_such_product", "tag3");
        assertEquals(Arrays.asList(false, "no_such_product", null), nextResult(2));
        assertEquals(2, SERVER.getOrders().size());
        assertEquals(3, results.size());
    }

    @Test
    public void startPayWithoutAppInfoFails() throws Exception {
        // Clears the private static serverAppInfo by reflection and refuses the appinfo endpoint,
        // so startPay cannot get the app info and fails with a null third item.
        Field info = AppUtils.class.getDeclaredField("serverAppInfo");
        info.setAccessible(true);
        info.set(null, null);
        SERVER.setRefused("appinfo", null);
        AppUtils.startPay(activity, "gold_100", "tag1");
        assertEquals(Arrays.asList(false, "gold_100", null), nextResult(0));
    }

    @Test
    public void checkGooglePayResultsKeepsRefusedAndDropsUnverifiable() {
        login();
        IabHelper.setTestPaid(TestSupport.GOOGLE_KEYS.getPrivate());
        AppUtils.startPay(activity, "gold_100", "tag1");
        assertEquals(true, nextResult(0).get(0));

        // While finishgoogleorder is refused, the saved purchase must stay so that a later check
        // can send it again.
        SERVER.setRefused("finishgoogleorder", false);
        AppUtils.checkGooglePayResults();
        assertEquals(1, savedPurchases().size());
        SERVER.clearRefused("finishgoogleorder");
        AppUtils.checkGooglePayResults();
        assertTrue(savedPurchases().isEmpty());
        assertEquals(Order.PAID, SERVER.getOrders().get(0).getState());

        // A foreign-signed purchase is still saved, but the next check removes it and the order
        // stays STARTED.
        IabHelper.setTestPaid(OTHER_KEYS.getPrivate());
        AppUtils.startPay(activity, "gold_550", "tag2");
        assertEquals(false, nextResult(1).get(0));
        assertEquals(1, savedPurchases().size());
        AppUtils.checkGooglePayResults();
        assertTrue(savedPurchases().isEmpty());
        assertEquals(Order.STARTED, SERVER.getOrders().get(1).getState());
        // Three finish requests are made in total: the refused one, the accepted one, and one for
        // the foreign-signed purchase.
        assertEquals(3, finishRequests());
    }

    @Test
    public void asynStartPayLogsInAsGuestFirst() {
        // With anonymity refused, the guest login that asynStartPay makes first fails, so the pay
        // call fails with a null third item and no unid is set.
        SERVER.setRefused("anonymity", null);
        AppUtils.asynStartPay(activity, "gold_100", "tag4");
        assertEquals(Arrays.asList(false, "gold_100", null), nextResult(0));
        assertNull(AppUtils.getUnid());

        SERVER.clearRefused("anonymity");
        // Once the guest login works, the order is made under the new guest unid; the pay still
        // fails because no paid key is set, and the payload comes back as the third item.
        AppUtils.asynStartPay(activity, "gold_100", "tag4");
        assertEquals(Arrays.asList(false, "gold_100", "tag4"), nextResult(1));
        String unid = AppUtils.getUnid();
        assertNotNull(SERVER.getAccount(unid));
        assertEquals(unid, SERVER.getOrders().get(0).getUnid());
        assertEquals(1, SERVER.getOrders().size());
    }

    @Test
    public void loadProductJsonListsTheServerProducts() {
        AppUtils.loadServerAppInfo();
        // The expected string lists the server's three products in order, each with productId,
        // price and title.
        assertEquals("[{\"productId\":\"gold_100\",\"price\":\"US$0.99\",\"title\":\"100 Gold\"},"
                + "{\"productId\":\"gold_550\",\"price\":\"US$4.99\",\"title\":\"550 Gold\"},"
                + "{\"productId\":\"remove_ads\",\"price\":\"US$2.99\",\"title\":\"Remove Ads\"}]",
                AppUtils.loadProductJson());
    }

    private void login() {
        // asynLogin returns at once, so the helper waits until an unid is set.
        AppUtils.asynLogin(activity);
        TestSupport.idleUntil(() -> AppUtils.getUnid() != null);
    }

    private List<Object> nextResult(int index) {
        // Waits until the callback at this index has arrived, then returns it.
        TestSupport.idleUntil(() -> results.size() > index);
        return results.get(index);
    }

    /** The saved purchases of pref GOOGLE_PAY_RESULT: purchase JSON to signature. */
    private static Map<String, String> savedPurchases() {
        // A missing preference reads as an empty map, so callers can test isEmpty or size.
        String json = AppUtils.getPreference("GOOGLE_PAY_RESULT", null);
        return json == null ? new TreeMap<>()
                : new Gson().<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
    }

    private static long finishRequests() {
        return SERVER.getRequests().stream()
                .filter(r -> r.getPath().equals("/AccountServer/finishgoogleorder.json")).count();
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // Generated once when the class loads; any failure becomes an
            // ExceptionInInitializerError.
            gen.initialize(1024);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
