/*
 * Tests the Amazon pay flow end to end against the account server held by TestSupport. setUp
 * clears the server, opens a game activity whose pay type is Amazon, records every charge result
 * and logs in until an unid exists. It then calls onCreate. onResume has to run before a purchase,
 * since it syncs the listener with PurchasingService. A paid purchase is checked from the server's
 * stored order and from the encrypted receipt sent to finishamazonorder. An unpaid purchase, or
 * one started before resume, is checked by its toast and by nothing being reported.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;
import com.fendedex.stubserver.AccountServer.Order;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Amazon pay: startPay through PurchasingService and finishamazonorder. Runs in a surefire execution of its own,
 * as no Google pay may have been made in its JVM (startPay takes the Google flow whenever it exists).
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPayTest {
    /**
     * The same server object is shared across tests, so setUp resets it before each test to clear
     * earlier orders and requests.
     */
    private static final AccountServer SERVER = TestSupport.SERVER;

    /**
     * A thread-safe list is used because the charge callback may not run on the test thread.
     */
    private final List<List<Object>> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        SERVER.reset();
        activity = TestSupport.gameActivity(R.string.pay_type_amazon);
        AppUtils.initChargeCallback((success, productId, orderCode) ->
                results.add(Arrays.asList(success, productId, orderCode)));
        AppUtils.asynLogin(activity);
        // The login has to finish before any purchase, since the receipt carries the unid.
        TestSupport.idleUntil(() -> AppUtils.getUnid() != null);
        AppUtils.onCreate(activity);
    }

    @Test
    public void paidPurchaseIsSentToTheServerAndReported() throws Exception {
        resume();
        PurchasingService.setTestPaid("gold_100");
        AppUtils.startPay(activity, "gold_100", "tag1");
        TestSupport.idleUntil(() -> !results.isEmpty());

        // After the reset only this purchase's order exists, so it sits at index 0.
        Order order = SERVER.getOrders().get(0);
        assertEquals(Arrays.asList(true, "gold_100", order.getOrderTxid()), results.get(0));
        assertEquals(Arrays.asList("gold_100", "tag1", 8, Order.PAID),
                Arrays.asList(order.getProduct(), order.getPayLoad(), order.getPayChannel(), order.getState()));
        // json_result is Base64 text. Decoding it and decrypting it with CipherCodec gives the
        // receipt JSON.
        String sent = finishRequests().get(0).getParams().get("json_result");
        JsonObject receipt = JsonParser.parseString(
                new String(CipherCodec.decrypt(Base64Codec.decode(sent), "CHANGEME"))).getAsJsonObject();
        assertEquals("sandbox_user", receipt.get("userid").getAsString());
        assertEquals(order.getReceipt(), receipt.get("receiptid").getAsString());
        assertEquals(AppUtils.getUnid(), receipt.get("unid").getAsString());
        assertEquals(order.getOrderTxid(), receipt.get("order_txid").getAsString());
        // The purchase is reported only once.
        assertEquals(1, results.size());
    }

    @Test
    public void unpaidPurchaseShowsFailedAndSendsNothing() {
        resume();
        AppUtils.startPay(activity, "gold_100", "tag2");
        TestSupport.idleUntil(() -> ShadowToast.showedToast("onPurchaseResponse: FAILED"));

        // The order is created on the server, but without a payment it stays STARTED and is never
        // finished.
        assertEquals(Order.STARTED, SERVER.getOrders().get(0).getState());
        assertTrue(finishRequests().isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void purchaseBeforeResumeFailsWithoutOrder() {
        AppUtils.startPay(activity, "gold_100", "tag3");
        TestSupport.idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.CODE_FAIL)));

        // Before onResume the listener is not ready, so the pay call stops with CODE_FAIL before
        // any order is created.
        assertTrue(SERVER.getOrders().isEmpty());
        assertTrue(results.isEmpty());
    }

    /** onResume syncs the listener with PurchasingService; its answers make it ready. */
    private void resume() {
        AppUtils.onResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<AccountServer.Request> finishRequests() {
        // Only calls to finishamazonorder count; the order and login requests are filtered out.
        return SERVER.getRequests().stream()
                .filter(r -> r.getPath().equals("/AccountServer/finishamazonorder.json")).toList();
    }
}
