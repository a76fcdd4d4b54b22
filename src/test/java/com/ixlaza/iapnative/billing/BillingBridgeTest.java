/*
 * Drives the billing bridge only through the static calls Unity makes, with JSON in and JSON out,
 * against the in-memory BillingClient. Before each test, connect() builds and connects a fresh
 * client: every factory call returns JSON whose m_HashCode is the handle for the next call, and
 * the order NewBuilder, SetListener, EnablePendingPurchases, Build, StartConnection is required.
 * Asynchronous answers land in Recorder objects, whose last() runs the main looper before it
 * reads. The catalogue and owned purchases live in static BillingClient fields, so each test uses
 * its own purchase token and finds its purchase by that token.
 */
package com.ixlaza.iapnative.billing;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlaza.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.ixlaza.iapnative.core.utility.AN_HashStorage;
import com.ixlaza.iapnative.core.utility.AN_Logger;
import com.ixlaza.iapnative.core.utility.AN_UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

    /** Keeps every JSON that the bridge sends to it, as Unity's handler would receive it. */
    private static class Recorder implements AN_CallbackJsonHandler {
        /**
         * Every parsed result in arrival order; isFinal is dropped, so no test here checks it.
         */
        final List<JsonObject> results = new ArrayList<>();

        @Override
        public void onHandleResult(String json, boolean isFinal) {
            results.add(JsonParser.parseString(json).getAsJsonObject());
        }

        /**
         * Runs every task queued on the main looper first, so callbacks posted there are recorded;
         * if no result arrived at all, get(-1) throws and the test fails.
         */
        JsonObject last() {
            shadowOf(Looper.getMainLooper()).idle();
            return results.get(results.size() - 1);
        }
    }

    /**
     * Receives every billing-flow outcome of this client, because connect() hands it to the
     * builder through SetListener.
     */
    private final Recorder purchasesUpdated = new Recorder();
    private final Recorder setupFinished = new Recorder();
    /**
     * The m_HashCode of the connected client, the handle that every AN_BillingClient call takes.
     */
    private int client;

    @Before
    public void connect() {
        // A real Robolectric activity takes the place of Unity's and is set before any bridge
        // call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AN_UnityBridge.RegisterMessageHandler();
        int builder = hashCode(AN_BillingClient.NewBuilder());
        AN_BillingClientBuilder.SetListener(builder, purchasesUpdated);
        // Without this call Build throws, as buildRefusesABuilderWithoutPendingPurchases shows.
        AN_BillingClientBuilder.EnablePendingPurchases(builder);
        client = hashCode(AN_BillingClientBuilder.Build(builder));
        // The third handler takes service-disconnect answers; endConnection in the in-memory
        // BillingClient calls no listener, so that handler is never read.
        AN_BillingClient.StartConnection(client, setupFinished, new Recorder());
    }

    @Test
    public void setUpAndConnectionReportReadiness() {
        // There is no m_error, since startConnection answers OK.
        assertFalse(setupFinished.last().has("m_error"));
        assertTrue(AN_BillingClient.IsReady(client));
        // IsFeatureSupported returns the response code as an int; while connected, every feature
        // gives OK.
        assertEquals(BillingClient.BillingResponseCode.OK, AN_BillingClient.IsFeatureSupported(client, "subscriptions"));

        AN_BillingClient.EndConnection(client);
        assertFalse(AN_BillingClient.IsReady(client));
        // After EndConnection the same query gives SERVICE_DISCONNECTED rather than throwing.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
        // QueryPurchases answers synchronously, with the raw code in m_ResponseCode and the same
        // code again as the mCode of m_error.
        JsonObject purchases = JsonParser.parseString(AN_BillingClient.QueryPurchases(client, "inapp")).getAsJsonObject();
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, purchases.get("m_ResponseCode").getAsInt());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, errorCode(purchases));
    }

    @Test
    public void buildRefusesABuilderWithoutPendingPurchases() {
        int builder = hashCode(AN_BillingClient.NewBuilder());
        AN_BillingClientBuilder.SetListener(builder, new Recorder());
        // Setting the listener alone is not enough: the builder lacks pending purchases, so Build
        // throws IllegalArgumentException straight to the caller.
        assertThrows(IllegalArgumentException.class, () -> AN_BillingClientBuilder.Build(builder));
    }

    @Test
    public void productDetailsCarryTheListedProductsOfTheType() throws Exception {
        BillingClient.addToCatalogue("{\"productId\":\"gold_500\",\"type\":\"inapp\",\"title\":\"500 Gold\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        // Same shape as the first product but of type subs, so an inapp query must leave it out.
        BillingClient.addToCatalogue("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
        Recorder details = new Recorder();
        // The query names both ids with type inapp; the client filters on id and type together, so
        // only gold_500 comes back.
        AN_BillingClient.QuerySkuDetailsAsync(client, "{\"m_Builder\":{\"m_SkusList\":[\"gold_500\",\"vip_month\"],\"m_Type\":\"inapp\"}}", details);

        JsonArray list = details.last().getAsJsonArray("m_SkuDetailsList");
        assertEquals(1, list.size());
        JsonObject gold = list.get(0).getAsJsonObject();
        assertEquals("$1.99", gold.get("m_Price").getAsString());
        // The micros field is the price times one million: $1.99 gives 1990000.
        assertEquals(1990000, gold.get("m_PriceAmountMicros").getAsLong());
        // m_SkuDetailsHashId is the AN_HashStorage key of the native SkuDetails; get returns it
        // untyped, hence the cast.
        SkuDetails stored = (SkuDetails) AN_HashStorage.get(gold.get("m_SkuDetailsHashId").getAsInt());
        assertEquals("gold_500", stored.getSku());
    }

    @Test
    public void purchaseFlowReportsTheUserCanceled() throws Exception {
        BillingClient.addToCatalogue("{\"productId\":\"gems_50\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
        Recorder details = new Recorder();
        AN_BillingClient.QuerySkuDetailsAsync(client, "{\"m_Builder\":{\"m_SkusList\":[\"gems_50\"],\"m_Type\":\"inapp\"}}", details);
        // LaunchBillingFlow later takes this hash id as m_SkuNativeHashId.
        int skuHashId = details.last().getAsJsonArray("m_SkuDetailsList").get(0).getAsJsonObject().get("m_SkuDetailsHashId").getAsInt();

        // LaunchBillingFlow takes no handler: its outcome goes to the purchasesUpdated recorder
        // set on the builder.
        AN_BillingClient.LaunchBillingFlow(client, "{\"m_Builder\":{\"m_SkuNativeHashId\":" + skuHashId + "}}");
        // The client answers USER_CANCELED for every flow it launches, because it never charges.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, errorCode(purchasesUpdated.last()));
        // The null purchase list still arrives as an empty m_Purchases array.
        assertEquals(0, purchasesUpdated.last().getAsJsonArray("m_Purchases").size());

        // An id that holds no SkuDetails launches nothing.
        AN_BillingClient.LaunchBillingFlow(client, "{\"m_Builder\":{}}");
        // Without an id the params carry no SkuDetails, and the client answers DEVELOPER_ERROR
        // through the same listener.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, errorCode(purchasesUpdated.last()));
    }

    @Test
    public void ownedPurchaseIsListed() throws Exception {
        own("token-listed");
        JsonObject result = JsonParser.parseString(AN_BillingClient.QueryPurchases(client, "inapp")).getAsJsonObject();
        assertEquals(BillingClient.BillingResponseCode.OK, result.get("m_ResponseCode").getAsInt());
        // The signature given to own() comes back as m_Signature: token-listed gives
        // signature-of-token-listed.
        assertEquals("signature-of-token-listed",
                withToken(result.getAsJsonArray("m_Purchases"), "token-listed").get("m_Signature").getAsString());
    }

    @Test
    public void historyKeepsAConsumedPurchase() throws Exception {
        own("token-history");
        // The recorder for this consume is never read; the consume only has to take the purchase
        // out of the owned list.
        AN_BillingClient.ConsumeAsync(client, params("token-history"), new Recorder());
        Recorder history = new Recorder();
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "inapp", history);
        // History still lists the purchase, because addOwnedPurchase puts it in both lists and
        // consume removes it only from the owned one.
        JsonArray records = history.last().getAsJsonArray("m_PurchaseHistoryRecordList");
        assertNotNull(withToken(records, "token-history"));
    }

    @Test
    public void consumeRemovesTheOwnedPurchaseAndRefusesAnUnknownToken() throws Exception {
        own("token-consumed");
        Recorder consume = new Recorder();
        AN_BillingClient.ConsumeAsync(client, params("token-consumed"), consume);
        assertFalse(consume.last().has("m_error"));
        // The consume answer echoes the token, so Unity can tell which purchase it concerns.
        assertEquals("token-consumed", consume.last().get("m_PurchaseToken").getAsString());
        JsonObject result = JsonParser.parseString(AN_BillingClient.QueryPurchases(client, "inapp")).getAsJsonObject();
        // The owned list no longer holds the consumed token, so withToken returns null.
        assertNull(withToken(result.getAsJsonArray("m_Purchases"), "token-consumed"));

        // Consuming the same token again finds no owned purchase, so the answer is ITEM_NOT_OWNED;
        // last() now returns this second answer.
        AN_BillingClient.ConsumeAsync(client, params("token-consumed"), consume);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, errorCode(consume.last()));
    }

    @Test
    public void acknowledgeMarksTheOwnedPurchase() throws Exception {
        own("token-acknowledged");
        Recorder acknowledge = new Recorder();
        // params() serves acknowledge as well, since both params classes read
        // m_Builder.m_PurchaseToken.
        AN_BillingClient.AcknowledgePurchase(client, params("token-acknowledged"), acknowledge);
        assertFalse(acknowledge.last().has("m_error"));
        JsonObject result = JsonParser.parseString(AN_BillingClient.QueryPurchases(client, "inapp")).getAsJsonObject();
        // A fresh query shows the flag that acknowledge set, and the purchase is still owned.
        assertTrue(withToken(result.getAsJsonArray("m_Purchases"), "token-acknowledged").get("m_IsAcknowledged").getAsBoolean());
    }

    @Test
    public void disposeDropsTheObjectAndInfoOffKeepsInfoOutOfTheLog() {
        int id = AN_HashStorage.add(new Object());
        AN_HashStorage.Dispose(id);
        // Once disposed, the id gives null rather than the object.
        assertNull(AN_HashStorage.get(id));

        // Turns info logging off while warnings stay on; the finally block restores all four
        // flags.
        AN_Logger.SetLogLevel(false, true, true, false);
        try {
            ShadowLog.clear();
            AN_Logger.Log("an info line");
            AN_Logger.LogWarning("a warning line");
            // AN_Logger writes under the tag AndroidNative; only the warning is there, logged at
            // Log.WARN.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidNative");
            assertEquals(1, logs.size());
            assertEquals(Log.WARN, logs.get(0).type);
        } finally {
            // The log level outlives this test, so it is restored even when an assertion fails.
            AN_Logger.SetLogLevel(true, true, true, true);
        }
    }

    /**
     * Adds an owned inapp purchase of gems_50 whose signature is built from the token, so a test
     * can check that it came back intact.
     */
    private static void own(String token) throws Exception {
        BillingClient.addOwnedPurchase("inapp", "{\"productId\":\"gems_50\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1765800000000,\"purchaseState\":0}", "signature-of-" + token);
    }

    /**
     * params("t") gives {"m_Builder":{"m_PurchaseToken":"t"}}, the shape that both
     * AN_ConsumeParams and AN_AcknowledgePurchaseParams read.
     */
    private static String params(String token) {
        return "{\"m_Builder\":{\"m_PurchaseToken\":\"" + token + "\"}}";
    }

    /**
     * A linear search over the purchases; it returns null when no entry has the token, which the
     * consume test relies on.
     */
    private static JsonObject withToken(JsonArray purchases, String token) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getAsJsonObject().get("m_PurchaseToken").getAsString().equals(token)) {
                return purchases.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException when m_error is absent, so it is called only where a failure is
     * expected.
     */
    private static int errorCode(JsonObject result) {
        return result.getAsJsonObject("m_error").get("mCode").getAsInt();
    }

    /**
     * Reads the handle from a factory's answer: {"m_HashCode":42} gives 42.
     */
    private static int hashCode(String linkedObjectJson) {
        return JsonParser.parseString(linkedObjectJson).getAsJsonObject().get("m_HashCode").getAsInt();
    }
}
