/*
 * Runs the clipboard plug-in, both keystore tools and the billing bridge in one test, in that
 * order, printing results and asserting nothing. The AndroidKeyStoreProvider is registered after
 * the clipboard step and before any keystore call. Billing follows the order its calls need:
 * create the builder, set its listener, enable pending purchases, build, connect, then query
 * products, launch a flow, query purchases and history, consume and acknowledge a token, and check
 * the connection before and after EndConnection. Each asynchronous answer prints only once idle()
 * runs the main looper.
 */
package com.ixlaza.valkyrie;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.calmebex.keystoretool.KeyStoreEncryptor;
import com.calmebex.keystoretool.KeyStoreSigner;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlaza.iapnative.billing.AN_BillingClient;
import com.ixlaza.iapnative.billing.AN_BillingClientBuilder;
import com.ixlaza.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.ixlaza.iapnative.core.utility.AN_UnityBridge;
import com.ixlaza.keystoretool.KeyStoreEncryption;
import com.ixlaza.keystoretool.KeyStoreSignature;
import com.ixlaza.pass.clipboard.Clipboard;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import standin.androidkeystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part and no more. It sets the activity that Unity runs in, then calls the
 * plug-ins by their static methods as a Unity script does, printing what each call gives back.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runsThePluginsAsUnityWould() throws Exception {
        // Set before everything else, since clipboard() gets the clipboard service from it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        clipboard();
        Security.addProvider(new AndroidKeyStoreProvider());
        keystore();
        billing();
    }

    private static void clipboard() {
        Clipboard.setText("valkyrie-save-code-42");
        // The clipboard is read only after the main looper has run what setText queued.
        idle();
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("Clipboard holds: " + clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private static void keystore() throws Exception {
        byte[] text = "player progress: level 7".getBytes(StandardCharsets.UTF_8);
        // Differs from text by one digit, so its verify line should print false.
        byte[] changed = "player progress: level 8".getBytes(StandardCharsets.UTF_8);

        // The printed length is that of the encrypted output, not of the 24-byte text.
        byte[] encrypted = KeyStoreEncryption.encrypt("save", text).get();
        System.out.println("KeyStoreEncryption.encrypt gave " + encrypted.length + " bytes; decrypt gave: "
                + new String(KeyStoreEncryption.decrypt("save", encrypted).get(), StandardCharsets.UTF_8));
        byte[] signature = KeyStoreSignature.sign("save", text).get();
        System.out.println("KeyStoreSignature.sign gave " + signature.length + " bytes; verify: "
                + KeyStoreSignature.verify("save", text, signature).get()
                + ", verify of changed data: " + KeyStoreSignature.verify("save", changed, signature).get());

        // The calmebex tools run under their own alias, profile, with the same text and the same
        // checks.
        encrypted = KeyStoreEncryptor.encryptAsync("profile", text).get();
        System.out.println("KeyStoreEncryptor.encryptAsync gave " + encrypted.length + " bytes; decryptAsync gave: "
                + new String(KeyStoreEncryptor.decryptAsync("profile", encrypted).get(), StandardCharsets.UTF_8));
        signature = KeyStoreSigner.signDataWithAlias("profile", text).get();
        System.out.println("KeyStoreSigner.signDataWithAlias gave " + signature.length + " bytes; verify: "
                + KeyStoreSigner.verifySignatureWithAlias("profile", text, signature).get()
                + ", verify of changed data: " + KeyStoreSigner.verifySignatureWithAlias("profile", changed, signature).get());
    }

    private static void billing() throws JSONException {
        // Registered before the first billing call, as connect() in BillingBridgeTest also does.
        AN_UnityBridge.RegisterMessageHandler();
        // print returns the JSON unchanged, so its m_HashCode can be read for the next call.
        int builder = hashCodeOf(print("NewBuilder", AN_BillingClient.NewBuilder()));
        AN_BillingClientBuilder.SetListener(builder, printing("purchases updated"));
        AN_BillingClientBuilder.EnablePendingPurchases(builder);
        int client = hashCodeOf(print("Build", AN_BillingClientBuilder.Build(builder)));
        // Setup answers go to the first printer; endConnection in the in-memory BillingClient
        // calls no listener, so the second printer stays silent here.
        AN_BillingClient.StartConnection(client, printing("setup finished"), printing("service disconnected"));
        // Lets the setup answer print before the products are added.
        idle();

        // The micros field is the price times one million: $0.99 gives 990000.
        BillingClient.addToCatalogue("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\","
                + "\"description\":\"A pouch of gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        BillingClient.addToCatalogue("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"title\":\"No Ads\","
                + "\"description\":\"Removes the ads\",\"price\":\"$2.49\",\"price_amount_micros\":2490000,\"price_currency_code\":\"USD\"}");
        // A one-element array lets the lambda write the id out, because a lambda may capture only
        // effectively final locals.
        final int[] skuDetailsHashId = new int[1];
        AN_BillingClient.QuerySkuDetailsAsync(client,
                "{\"m_Builder\":{\"m_SkusList\":[\"gems_100\",\"no_ads\"],\"m_Type\":\"inapp\"}}",
                (json, isFinal) -> {
                    print("sku details", json);
                    // Keeps the first product's m_SkuDetailsHashId; an empty list would make this
                    // throw inside the callback.
                    skuDetailsHashId[0] = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("m_SkuDetailsList")
                            .get(0).getAsJsonObject().get("m_SkuDetailsHashId").getAsInt();
                });
        // Must run before the launch: until the callback has run, skuDetailsHashId[0] is still 0.
        idle();

        // The answer goes to the purchases-updated printer; the in-memory BillingClient cancels
        // every flow, so USER_CANCELED prints with an empty list.
        AN_BillingClient.LaunchBillingFlow(client, "{\"m_Builder\":{\"m_SkuNativeHashId\":" + skuDetailsHashId[0] + "}}");
        idle();
        // Prints an empty list: the canceled flow bought nothing, and this run adds no owned
        // purchase.
        print("QueryPurchases", AN_BillingClient.QueryPurchases(client, "inapp"));
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "inapp", printing("purchase history"));
        // No purchase owns this token, so consume and acknowledge both print ITEM_NOT_OWNED.
        AN_BillingClient.ConsumeAsync(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"not-owned-token\"}}", printing("consume"));
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_Builder\":{\"m_PurchaseToken\":\"not-owned-token\"}}", printing("acknowledge"));
        // Flushes the history, consume and acknowledge answers before the synchronous checks
        // print.
        idle();
        // Prints 0, which is OK, since every feature is supported while connected.
        System.out.println("IsFeatureSupported(subscriptions): " + AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
        System.out.println("IsReady: " + AN_BillingClient.IsReady(client));
        AN_BillingClient.EndConnection(client);
        // Prints false, because EndConnection clears the connection at once.
        System.out.println("IsReady after EndConnection: " + AN_BillingClient.IsReady(client));
    }

    private static int hashCodeOf(String linkedObjectJson) {
        JsonObject linked = JsonParser.parseString(linkedObjectJson).getAsJsonObject();
        return linked.get("m_HashCode").getAsInt();
    }

    /**
     * Wraps a label into a handler that prints each JSON; isFinal is ignored.
     */
    private static AN_CallbackJsonHandler printing(String what) {
        return (json, isFinal) -> print(what, json);
    }

    private static String print(String what, String json) {
        System.out.println(what + ": " + json);
        return json;
    }

    /**
     * Robolectric runs tasks queued on the main looper only when told to; this runs all that are
     * pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
