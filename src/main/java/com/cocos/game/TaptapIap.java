/*
 * Connects TapTap in-app purchases to the Cocos script, reporting through JsbBridge messages of
 * type buySuccess, buyFailed and sendLog, which are always sent on the game thread. init builds
 * the client and prefetches details for the fixed product list. buy uses cached details, or
 * queries and continues through a callback, then launches the billing flow; the outcome arrives in
 * handlePurchaseUpdated. A successful launch arms a resume check that queries unfinished orders:
 * purchased ones are reported, and pending ones are polled again every 3 s up to 10 times. Order
 * ids pass through a 64-entry cache so the same order is not reported twice by callback and query.
 * All state is static, and init must run before buy.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.taptap.payment.iap.api.BillingFlowParams;
import com.taptap.payment.iap.api.ProductDetailsResponseListener;
import com.taptap.payment.iap.api.PurchasesResponseListener;
import com.taptap.payment.iap.api.QueryProductDetailsParams;
import com.taptap.payment.iap.api.TapTapIAP;
import com.taptap.payment.iap.api.bean.ProductDetails;
import com.taptap.payment.iap.api.bean.Purchase;
import com.taptap.payment.protocol.bean.TapPaymentResponseCode;
import com.taptap.payment.protocol.bean.TapPaymentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TaptapIap {

    /**
     * Lets buy continue with freshly queried details when the cache had none.
     */
    private interface ProductDetailsCallback {
        void onProductDetails(ProductDetails productDetails);
    }

    static TapTapIAP tapTapIAP;
    @SuppressLint("StaticFieldLeak")
    static Activity appActivity;
    /**
     * Replaced as a whole on each successful details query.
     */
    static List<ProductDetails> productDetailsList = new ArrayList<>();
    static final int QUERY_PENDING_PURCHASES_MAX_RETRY_COUNT = 10;
    static final long QUERY_PENDING_PURCHASES_RETRY_DELAY_MS = 3000;
    static final long QUERY_UNFINISHED_PURCHASES_INTERVAL_MS = 2000;
    static final int NOTIFIED_PURCHASE_ORDER_ID_CACHE_SIZE = 64;
    /**
     * Insertion order makes the first element the oldest id, which is the one evicted.
     */
    static final Set<String> notifiedPurchaseOrderIds = new LinkedHashSet<>();
    /**
     * Updated by every query that runs, forced or not, and used only to throttle unforced ones.
     */
    static long lastQueryUnfinishedPurchasesTime;
    /**
     * Counts scheduled retries; reset to 0 when a query finds no pending order.
     */
    static int pendingPurchaseRetryCount;
    /**
     * Stops several delayed retries from stacking up at once.
     */
    static boolean pendingPurchaseRetryScheduled;
    /**
     * Armed after a successful launch and cleared by the purchase callback or when the resume
     * check consumes it.
     */
    static boolean shouldQueryUnfinishedPurchasesOnResume;
    static final List<String> products = Arrays.asList(
"crystal_030", "crystal_098", "crystal_196", "crystal_294", "crystal_490", "crystal_980", "crystal_1960");

    public static void buy(String productId, String obfuscatedAccountId) {
        // Failures go to the script as buyFailed instead of being thrown.
        if (isEmpty(productId)) {
            sendBuyFailed("productId is empty");
            return;
        }
        if (appActivity == null || tapTapIAP == null) {
            sendBuyFailed("TapTapIAP is not initialized");
            return;
        }
        // Runs on the UI thread; any exception is caught and reported as buyFailed.
        appActivity.runOnUiThread(() -> {
            try {
                ProductDetails productDetails = findProductDetails(productId);
                if (productDetails == null) {
                    // On a cache miss, all products plus this id are queried, and billing starts
                    // only if the response contains the id.
                    queryProductInfo(productId, details -> launchBillingFlow(details, obfuscatedAccountId));
                    return;
                }
                launchBillingFlow(productDetails, obfuscatedAccountId);
            } catch (Exception e) {
                sendBuyFailed("buy product error。error is :" + e.getMessage());
            }
        });
    }
    /**
     * Linear search that returns the first match, or null.
     */
    private static ProductDetails findProductDetails(String productId) {
        for (ProductDetails productDetails : productDetailsList) {
            if (productId.equals(productDetails.getProductId())) {
                return productDetails;
            }
        }
        return null;
    }
    private static void handleProductDetailsResponse(TapPaymentResult paymentResult,
                                                     List<ProductDetails> productDetails,
                                                     List<String> unavailableProductIds,
                                                     String productId,
                                                     ProductDetailsCallback productDetailsCallback) {
        if (paymentResult.getResponseCode() == TapPaymentResponseCode.OK) {
            // The cache is cleared only on OK, so a failed query keeps the previous details.
            productDetailsList.clear();
            if (productDetails != null) {
                productDetailsList.addAll(productDetails);
            }
            if (unavailableProductIds != null && !unavailableProductIds.isEmpty()) {
                for (String unavailableProductId : unavailableProductIds) {
                    Log.w("IAP", "不可用商品: " + unavailableProductId);
                }
            }
            // Only buy passes a callback; init passes null, so its failures are logged but never
            // reported as buyFailed.
            if (productDetailsCallback != null) {
                // Even after a successful query the id may be unknown, for example when it was
                // listed as unavailable, and that ends the purchase with buyFailed.
                ProductDetails details = findProductDetails(productId);
                if (details == null) {
                    sendBuyFailed("productId not found");
                    return;
                }
                productDetailsCallback.onProductDetails(details);
            }
            return;
        }
        sendLog("获取商品详情失败：" + paymentResult);
        if (productDetailsCallback != null) {
            sendBuyFailed("query product details failed,error_code is " + paymentResult.getResponseCode());
        }
    }
    private static void handlePurchaseUpdated(TapPaymentResult paymentResult, Purchase purchase) {
        // Cleared first so that onResume does not re-query an order the callback has already
        // answered.
        shouldQueryUnfinishedPurchasesOnResume = false;
        sendLog("收到用户购买回调：" + paymentResult);
        // An OK result with a null purchase falls to the else branch and is reported as an error
        // carrying the OK code.
        if (paymentResult.getResponseCode() == TapPaymentResponseCode.OK && purchase != null) {
            notifyPurchaseSuccess(purchase);
            return;
        }
        if (paymentResult.getResponseCode() == TapPaymentResponseCode.USER_CANCELED) {
            sendLog("用户手动取消" + paymentResult);
            sendBuyFailed("billing is canceled");
        } else {
            sendLog("购买出现异常" + paymentResult);
            sendBuyFailed("billing is error,error_code is " + paymentResult.getResponseCode());
        }
    }

    private static void handleUnfinishedPurchasesResponse(TapPaymentResult paymentResult,
                                                          List<Purchase> purchases) {
        // A null or failed result is only logged; the retry state is left as it is.
        if (paymentResult == null) {
            sendLog("查询Tap未完成订单失败：" + "result is null");
            return;
        }
        if (paymentResult.getResponseCode() != TapPaymentResponseCode.OK) {
            sendLog("查询Tap未完成订单失败：" + paymentResult);
            return;
        }
        // No unfinished orders ends the retry cycle.
        if (purchases == null || purchases.isEmpty()) {
            resetPendingPurchaseRetry();
            return;
        }
        sendLog("查询到Tap未完成订单：" + purchases.size());
        boolean hasPendingPurchase = false;
        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            // 1: purchased, 2: still pending payment
            if (purchase.getPurchaseState() == 1) {
                notifyPurchaseSuccess(purchase);
            } else if (purchase.getPurchaseState() == 2) {
                hasPendingPurchase = true;
                sendLog("Tap未完成订单尚未支付完成：" + purchase);
            } else {
                // Unknown states are logged and do not trigger a retry.
                sendLog("Tap未完成订单状态未知：" + purchase);
            }
        }
        // A single pending order is enough to schedule another check.
        if (hasPendingPurchase) {
            schedulePendingPurchaseRetry();
        } else {
            resetPendingPurchaseRetry();
        }
    }

    public static void init(Activity context) {
        appActivity = context;
        tapTapIAP = TapTapIAP.newBuilder().build();
        // Prefetches with a null id, so only the fixed list is queried.
        initProductInfo(null);
    }

    private static void initProductInfo(String productId) {
        queryProductInfo(productId, null);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static void launchBillingFlow(ProductDetails productDetails, String obfuscatedAccountId) {
        try {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParams(productDetailsParams)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .build();
            // The returned result only says whether the flow started; the purchase outcome comes
            // later through the lambda.
            TapPaymentResult result = tapTapIAP.launchBillingFlow(
                    appActivity,
                    billingFlowParams,
                    (paymentResult, purchase) -> handlePurchaseUpdated(paymentResult, purchase)
            );
            if (result.getResponseCode() != TapPaymentResponseCode.OK) {
                sendLog("启动Tap支付失败：" + result);
                sendBuyFailed("billing launch failed,error_code is " + result.getResponseCode());
                shouldQueryUnfinishedPurchasesOnResume = false;
                return;
            }
            // Arms the resume check, because the app can regain focus without the purchase
            // callback having run.
            shouldQueryUnfinishedPurchasesOnResume = true;
        } catch (Exception e) {
            shouldQueryUnfinishedPurchasesOnResume = false;
            sendBuyFailed("buy product error。error is :" + e.getMessage());
        }
    }

    private static void notifyPurchaseSuccess(Purchase purchase) {
        try {
            String orderId = purchase.getOrderId();
            // Skips orders already reported, whether they came from the callback or from an
            // unfinished-order query.
            if (shouldSkipNotifiedPurchase(orderId)) {
                sendLog("Tap订单已通知过，跳过重复回调：" + orderId);
                return;
            }
            JSONObject purchaseResult = new JSONObject();
            // Produces JSON such as {"token":…,"productId":…,"orderId":…} for the buySuccess
            // message.
            purchaseResult.put("token", purchase.getPurchaseToken());
            purchaseResult.put("productId", purchase.getProductId());
            purchaseResult.put("orderId", orderId);
            sendLog("购买成功" + purchase);
            sendToScript("buySuccess", purchaseResult.toString());
        } catch (JSONException e) {
            sendLog("订单对象组装异常，需要手动处理订单" + purchase);
            sendBuyFailed("parse order object failed" + e.getMessage());
        }
    }
    private static void queryProductInfo(String productId,
                                         ProductDetailsCallback productDetailsCallback) {
        if (tapTapIAP == null) {
            sendBuyFailed("TapTapIAP is not initialized");
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // The set keeps the fixed order and drops duplicates: "crystal_098" adds nothing, while a
        // new id is appended last.
        Set<String> allProducts = new LinkedHashSet<>(products);
        if (!isEmpty(productId)) {
            allProducts.add(productId);
        }
        for (String product: allProducts) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType("inapp")
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        tapTapIAP.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(TapPaymentResult paymentResult, List productDetails, List unavailableProductIds) {
                // The response is moved to the UI thread, so the cache update and
                // launchBillingFlow run there, as they do in buy.
                appActivity.runOnUiThread(() -> handleProductDetailsResponse(paymentResult, productDetails, unavailableProductIds, productId, productDetailsCallback));
            }
        });
    }

    /**
     * The public entry point is throttled to one query per 2 s.
     */
    public static void queryUnfinishedPurchases() {
        queryUnfinishedPurchases(false);
    }

    public static void queryUnfinishedPurchasesOnResume() {
        // Runs only once per armed launch, because the flag is cleared before querying.
        if (!shouldQueryUnfinishedPurchasesOnResume) {
            return;
        }
        shouldQueryUnfinishedPurchasesOnResume = false;
        // Forced, so the 2 s throttle never blocks the resume check.
        queryUnfinishedPurchases(true);
    }

    private static void resetPendingPurchaseRetry() {
        pendingPurchaseRetryCount = 0;
        pendingPurchaseRetryScheduled = false;
    }

    private static void schedulePendingPurchaseRetry() {
        if (pendingPurchaseRetryScheduled) {
            return;
        }
        // After 10 retries, about 30 s at 3 s each, polling stops until a response with no pending
        // order resets the count.
        if (pendingPurchaseRetryCount >= QUERY_PENDING_PURCHASES_MAX_RETRY_COUNT) {
            sendLog("Tap未完成订单仍在支付中，停止自动复查");
            return;
        }
        pendingPurchaseRetryScheduled = true;
        pendingPurchaseRetryCount++;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The flag is cleared before querying so the response can schedule the next retry.
            pendingPurchaseRetryScheduled = false;
            queryUnfinishedPurchases(true);
        }, QUERY_PENDING_PURCHASES_RETRY_DELAY_MS);
    }

    private static void sendBuyFailed(String msg) {
        sendToScript("buyFailed", msg);
    }

    private static void sendLog(String content) {
        sendToScript("sendLog", content);
    }

    private static void sendToScript(String type, String msg) {
        CocosHelper.runOnGameThread(() -> JsbBridge.sendToScript(type, msg));
    }

    /**
     * Synchronized so the check, evict and add steps run as one unit. An empty id is never
     * recorded, so it is always reported.
     */
    private static synchronized boolean shouldSkipNotifiedPurchase(String orderId) {
        if (isEmpty(orderId)) {
            return false;
        }
        if (notifiedPurchaseOrderIds.contains(orderId)) {
            return true;
        }
        // First-in eviction: the 65th distinct id removes the 1st.
        if (notifiedPurchaseOrderIds.size() >= NOTIFIED_PURCHASE_ORDER_ID_CACHE_SIZE) {
            String oldestOrderId = notifiedPurchaseOrderIds.iterator().next();
            notifiedPurchaseOrderIds.remove(oldestOrderId);
        }
        notifiedPurchaseOrderIds.add(orderId);
        return false;
    }

    private static void queryUnfinishedPurchases(boolean force) {
        if (tapTapIAP == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // For example, with the last query at 10000 ms, an unforced call at 11500 ms is skipped
        // because 1500 is less than 2000.
        if (!force && now - lastQueryUnfinishedPurchasesTime < QUERY_UNFINISHED_PURCHASES_INTERVAL_MS) {
            return;
        }
        // The timestamp is updated before the call, even if the call then throws.
        lastQueryUnfinishedPurchasesTime = now;
        try {
            tapTapIAP.queryUnfinishedPurchaseAsync(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(TapPaymentResult result, List purchases) {
                    handleUnfinishedPurchasesResponse(result, purchases);
                }
            });
        } catch (Exception e) {
            sendLog("查询Tap未完成订单异常：" + e.getMessage());
        }
    }
}
