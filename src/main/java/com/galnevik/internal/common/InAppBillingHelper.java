/*
 * Wraps the platform's in-app billing service so callers can check support, fetch product details,
 * start a purchase, list owned purchases and consume them through blocking static calls. Each
 * public method creates a fresh Connection, binds to the billing service, waits in
 * Connection.getService until the binder arrives, makes one remote call (or, for purchases, a loop
 * of paged calls), and unbinds in a finally block. All public methods are static synchronized on
 * the class, so these calls run one at a time. Replies arrive as Bundles whose response code is
 * read by getResponseCodeFromBundle. JSON strings inside them are parsed into Purchase and
 * SkuDetails objects, and purchases are first checked against an RSA signature.
 */
package com.galnevik.internal.common;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Holds only static members and two nested value types. The class lock taken by every synchronized
 * entry point makes concurrent callers queue behind one another for the whole bind, call and
 * unbind sequence.
 */
@Keep
@KeepPublicProtectedClassMembers
final class InAppBillingHelper {
  /**
   * Item type strings that callers pass as itemType to the service calls below.
   */
  public static final String INAPP = "inapp";
  public static final String SUBS = "subs";

  /**
   * Keys of the Bundle returned by getBuyIntent, one per launch argument the caller needs to start
   * the purchase screen.
   */
  public static final String BUNDLE_INTENT = "intent";
  public static final String BUNDLE_REQUEST_CODE = "requestCode";
  public static final String BUNDLE_FILL_IN_INTENT = "fillInIntent";
  public static final String BUNDLE_FLAG_MASK = "flagMask";
  public static final String BUNDLE_FLAGS_VALUES = "flagsValues";
  public static final String BUNDLE_EXTRA_FLAGS = "extraFlags";

  /**
   * Billing API version sent as the first argument of every remote call.
   */
  private static final int IN_APP_API_VERSION = 3;
  private static final String IN_APP_BILLING_SERVICE_PACKAGE = "com.android.vending";
  private static final String IN_APP_BILLING_SERVICE_BIND_ACTION =
      IN_APP_BILLING_SERVICE_PACKAGE + ".billing.InAppBillingService.BIND";
  /**
   * Setting the package makes this an explicit intent, so bindService targets only the store's
   * billing service and not any other app that declares the same action.
   */
  private static final Intent IN_APP_BILLING_SERVICE_BIND_INTENT =
      new Intent(IN_APP_BILLING_SERVICE_BIND_ACTION).setPackage(IN_APP_BILLING_SERVICE_PACKAGE);

  /**
   * Response codes a billing reply may carry; the methods here only compare against OK and treat
   * every other value as failure.
   */
  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  /**
   * Bundle keys read from service replies.
   */
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

  /**
   * Key of the paging token in a getPurchases reply; a non-empty value means another page must be
   * requested.
   */
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

  /**
   * SHA-1 RSA signatures checked against an X.509-encoded RSA public key in verifyPurchase.
   */
  private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
  private static final String KEY_FACTORY_ALGORITHM = "RSA";

  @SuppressWarnings("unused")
  private static final int BUY_INTENT_FLAG_MASK = 0;

  @SuppressWarnings("unused")
  private static final int BUY_INTENT_FLAGS_VALUES = 0;

  @SuppressWarnings("unused")
  private static final int BUY_INTENT_EXTRA_FLAGS = 0;

  /**
   * Request code handed back in the buy-intent bundle, so the caller can match the purchase result
   * to this request.
   */
  private static final int BUY_INTENT_REQUEST_CODE = 1001;

  /**
   * Template only; getBuyIntent puts a new copy into each result, so callers never share or mutate
   * this instance.
   */
  private static final Intent BUY_INTENT_FILL_IN_INTENT = new Intent();

  private static final String TAG = InAppBillingHelper.class.getSimpleName();
  /**
   * Passed to every logException call; while false, caught exceptions are swallowed without any
   * log output.
   */
  private static final boolean LOG_DEBUG = false;
  private static final Locale LOG_LOCALE = Locale.ENGLISH;
  /**
   * Shared formatter used only by Purchase.toString to render purchase times in English.
   */
  private static final DateFormat DATE_FORMAT =
      DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LOG_LOCALE);

  /**
   * Consumes an in-app purchase. Interact with managed and unmanaged items.
   *
   * @param context Context.
   * @param purchaseToken A token that uniquely identifies a managed in-app purchase.
   * @return True if the purchase consumed otherwise false.
   * @throws SecurityException The client does not have permission.
   */
  @SuppressWarnings("deprecation")
  public static synchronized boolean consumePurchase(
      final Context context, final String purchaseToken) {
    // Gets its result from one remote consume call. It returns true only when the service answers
    // with code 0. A failed bind or a RemoteException leaves false.
    final Connection serviceConnection = new Connection();
    final String packageName = context.getPackageName();
    boolean isOK = false;

    // When bindService returns false no connection exists, so the method skips both the remote
    // call and the unbind.
    if (context.bindService(IN_APP_BILLING_SERVICE_BIND_INTENT, serviceConnection,
        Context.BIND_AUTO_CREATE)) {
      try {
        // getService blocks until onServiceConnected has delivered the binder, so the remote call
        // never runs on an unconnected service.
        isOK = (serviceConnection.getService()
            .consumePurchase(IN_APP_API_VERSION, packageName, purchaseToken) ==
            BILLING_RESPONSE_RESULT_OK);
      } catch (final RemoteException e) {
        logException(TAG, LOG_DEBUG, e);
      } finally {
        // Unbinding in finally releases the connection whether the call succeeded or threw.
        context.unbindService(serviceConnection);
      }
    }

    return isOK;
  }

  /**
   * Check billing support
   *
   * @param context Context.
   * @param itemType A type of in-app item in application.
   * @return {@code true} if supported.
   * @throws SecurityException The client does not have permission.
   */
  @SuppressWarnings("deprecation")
  public static synchronized boolean isBillingSupported(
      final Context context, final String itemType) {
    // Uses the same bind, call and unbind pattern as consumePurchase, asking whether the given
    // item type is supported at this API version.
    final Connection serviceConnection = new Connection();
    final String packageName = context.getPackageName();
    boolean isSupported = false;

    if (context.bindService(IN_APP_BILLING_SERVICE_BIND_INTENT, serviceConnection,
        Context.BIND_AUTO_CREATE)) {
      try {
        isSupported = (serviceConnection.getService()
            .isBillingSupported(IN_APP_API_VERSION, packageName, itemType) ==
            BILLING_RESPONSE_RESULT_OK);
      } catch (final RemoteException e) {
        logException(TAG, LOG_DEBUG, e);
      } finally {
        context.unbindService(serviceConnection);
      }
    }

    return isSupported;
  }

  /**
   * Get item buy intent. Can be used to interact with unmanaged or managed items.
   *
   * @param context Context.
   * @param itemType A type of in-app item in application.
   * @param itemId A SKU of the buy intent item product.
   * @param developerPayload Developer-specified string that contains an arbitrary string.
   * @return Bundle with an intent sender to handle the request and its launch parameters or null
   * if response failed.
   * @throws SecurityException The client does not have permission.
   */
  @SuppressWarnings({"deprecation", "ConstantConditions"})
  public static synchronized Bundle getBuyIntent(
      final Context context, final String itemType, final String itemId,
      final String developerPayload) {
    // Asks the service for a purchase PendingIntent and repackages it into a Bundle of launch
    // arguments. It returns null on a failed bind, a remote error, a non-OK code or a reply
    // without an intent.
    final Connection serviceConnection = new Connection();
    final String packageName = context.getPackageName();
    Bundle buyIntentBundle = null;
    Bundle resultBuyIntentBundle;

    if (!context.bindService(IN_APP_BILLING_SERVICE_BIND_INTENT, serviceConnection,
        Context.BIND_AUTO_CREATE)) {
      resultBuyIntentBundle = null;
    } else {
      try {
        // Bundle fields are plain data already delivered by the call, so the reply can still be
        // read after the finally block unbinds.
        buyIntentBundle = serviceConnection.getService().getBuyIntent(
            IN_APP_API_VERSION, packageName, itemId, itemType, developerPayload);
      } catch (final RemoteException e) {
        logException(TAG, LOG_DEBUG, e);
      } finally {
        context.unbindService(serviceConnection);
      }

      // A null reply covers both a RemoteException and a service that returned nothing. A missing
      // RESPONSE_CODE counts as OK.
      if (buyIntentBundle == null ||
          getResponseCodeFromBundle(buyIntentBundle) != BILLING_RESPONSE_RESULT_OK) {
        resultBuyIntentBundle = null;
      } else {
        final PendingIntent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        if (buyIntent == null) {
          resultBuyIntentBundle = null;
        } else {
          resultBuyIntentBundle = new Bundle();
          // The IntentSender, request code, fill-in intent, flag mask, flag values and extra flags
          // follow the parameter order of Activity.startIntentSenderForResult. The caller can read
          // the keys back in that order.
          resultBuyIntentBundle.putParcelable(BUNDLE_INTENT, buyIntent.getIntentSender());
          resultBuyIntentBundle.putInt(BUNDLE_REQUEST_CODE, BUY_INTENT_REQUEST_CODE);
          // Each caller gets its own copy of the empty fill-in template.
          resultBuyIntentBundle.putParcelable(BUNDLE_FILL_IN_INTENT,
              new Intent(BUY_INTENT_FILL_IN_INTENT));
          resultBuyIntentBundle.putInt(BUNDLE_FLAG_MASK, BUY_INTENT_FLAG_MASK);
          resultBuyIntentBundle.putInt(BUNDLE_FLAGS_VALUES, BUY_INTENT_FLAGS_VALUES);
          resultBuyIntentBundle.putInt(BUNDLE_EXTRA_FLAGS, BUY_INTENT_EXTRA_FLAGS);
        }
      }
    }

    return resultBuyIntentBundle;
  }

  /**
   * Get an in-app item purchases. Can be used to interact with unmanaged or managed items.
   *
   * @param context Context.
   * @param itemType A type of in-app item in application.
   * @param publicKey Base64-encoded RSA public key that corresponds to the private key that was
   * used in signing the sign.
   * @return Purchases list or null if response failed.
   * @throws SecurityException The client does not have permission.
   */
  @SuppressWarnings("deprecation")
  public static synchronized Purchase[] getPurchases(
      final Context context, final String itemType, final String publicKey) {
    // Collects all owned items of one type across paged replies. Each purchase must pass signature
    // verification and carry a non-empty token. Any failed page, missing list, bad signature,
    // empty token, RemoteException or JSONException makes the whole result null. A successful call
    // with nothing owned returns an empty array.
    final Connection serviceConnection = new Connection();
    final String packageName = context.getPackageName();
    Bundle purchasesBundle;
    // Starts empty rather than null so the copy step below can always read purchases.length.
    Purchase[] purchases = new Purchase[0];
    Purchase[] tempPurchases;
    String continueToken = null;

    if (!context.bindService(IN_APP_BILLING_SERVICE_BIND_INTENT, serviceConnection,
        Context.BIND_AUTO_CREATE)) {
      purchases = null;
    } else {
      try {
        // The first request sends a null token; later ones send the token from the previous page.
        // For example, pages holding two and then one purchase yield an array of length 3.
        do {
          purchasesBundle = serviceConnection
              .getService().getPurchases(IN_APP_API_VERSION, packageName, itemType, continueToken);

          if (purchasesBundle == null ||
              getResponseCodeFromBundle(purchasesBundle) != BILLING_RESPONSE_RESULT_OK) {
            purchases = null;
            break;
          }

          if (!purchasesBundle.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
              !purchasesBundle.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
            // Returning from inside try still runs the finally block, so the service is unbound on
            // this path too.
            return null;
          }

          final ArrayList<String> signatures =
              purchasesBundle.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
          final ArrayList<String> purchaseDataList =
              purchasesBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);

          // Signatures are matched to purchase data by index, so entry i of the signature list
          // must sign entry i of the data list.
          for (int i = 0; i < purchaseDataList.size(); ++i) {
            final String purchaseData = purchaseDataList.get(i);
            final String signature = signatures.get(i);

            if (!verifyPurchase(publicKey, purchaseData, signature)) {
              return null;
            }

            // Parsing happens only after the raw JSON text has been verified, so fields are never
            // read from unsigned data.
            final Purchase purchase = new Purchase(purchaseData);
            if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
              return null;
            }

            // Grows the array by one per purchase: copies the old entries into a new array one
            // longer and appends at the end.
            tempPurchases = new Purchase[purchases.length + 1];
            System.arraycopy(purchases, 0, tempPurchases, 0, purchases.length);
            tempPurchases[purchases.length] = purchase;
            purchases = tempPurchases;
          }

          // A missing or empty token ends the loop after this page.
          continueToken = purchasesBundle.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
      } catch (final RemoteException | JSONException e) {
        logException(TAG, LOG_DEBUG, e);
        purchases = null;
      } finally {
        context.unbindService(serviceConnection);
      }
    }

    return purchases;
  }

  /**
   * Get an in-app item SKUs details. Can be used to interact with unmanaged or managed items.
   *
   * @param context Context.
   * @param itemType A type of in-app item in application.
   * @param itemIdsList List of the items SKUs.
   * @return SKUs details or null if response failed.
   * @throws SecurityException The client does not have permission.
   */
  @SuppressWarnings("deprecation")
  public static synchronized SkuDetails[] getSkuDetails(
      final Context context, final String itemType, final ArrayList<String> itemIdsList) {
    // Sends the requested item IDs under ITEM_ID_LIST and parses each returned JSON string into a
    // SkuDetails. It returns null when the bind fails, the reply has no details list, or a remote
    // or JSON error occurs.
    final Connection serviceConnection = new Connection();
    final String packageName = context.getPackageName();
    SkuDetails[] skuDetails = new SkuDetails[0];
    SkuDetails[] tempSkuDetails;

    if (!context.bindService(IN_APP_BILLING_SERVICE_BIND_INTENT, serviceConnection,
        Context.BIND_AUTO_CREATE)) {
      skuDetails = null;
    } else {
      try {
        final Bundle skuDetailsBundle = new Bundle();
        skuDetailsBundle.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, itemIdsList);

        final ArrayList<String> skuDetailsList = serviceConnection.getService()
            .getSkuDetails(IN_APP_API_VERSION, packageName, itemType, skuDetailsBundle)
            .getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

        // A missing list gives null, while a present but empty list leaves the empty array, so
        // callers can tell no reply apart from no matching items.
        if (skuDetailsList == null) {
          skuDetails = null;
        } else {
          for (final String detail : skuDetailsList) {
            final SkuDetails skuDetail = new SkuDetails(detail);

            // Same grow-by-one copy as in getPurchases, keeping the order of the service's list.
            tempSkuDetails = new SkuDetails[skuDetails.length + 1];
            System.arraycopy(skuDetails, 0, tempSkuDetails, 0, skuDetails.length);
            tempSkuDetails[skuDetails.length] = skuDetail;
            skuDetails = tempSkuDetails;
          }
        }
      } catch (final RemoteException | JSONException e) {
        logException(TAG, LOG_DEBUG, e);
        skuDetails = null;
      } finally {
        context.unbindService(serviceConnection);
      }
    }

    return skuDetails;
  }

  /**
   * Returns true only when all three inputs are non-empty and the decoded signature verifies over
   * the data's bytes under the decoded public key. Empty input and the caught crypto exceptions
   * all give false.
   */
  private static boolean verifyPurchase(
      final String publicKeyBase64, final String signedData, final String signatureBase64) {
    boolean verified = false;

    if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(publicKeyBase64) &&
        !TextUtils.isEmpty(signatureBase64)) {
      try {
        final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        final PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));

        sig.initVerify(publicKey);
        // getBytes uses the platform default charset, so the signed bytes must match the JSON text
        // encoded that way.
        sig.update(signedData.getBytes());

        verified = sig.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
      } catch (final NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException
          | SignatureException e) {
        logException(TAG, LOG_DEBUG, e);
      }
    }

    return verified;
  }

  /**
   * Reads the response code, whatever its boxed type. A missing code counts as OK (0), an Integer
   * is used as is, and a Long is narrowed to int, so 6L becomes 6. Any other type gives -1, which
   * callers treat as failure.
   */
  private static int getResponseCodeFromBundle(final Bundle bundle) {
    final Object responseCode = bundle.get(RESPONSE_CODE);

    return ((responseCode == null) ? BILLING_RESPONSE_RESULT_OK :
        (responseCode instanceof Integer) ? (Integer) responseCode :
            (responseCode instanceof Long) ? (int) ((Long) responseCode).longValue() : -1);
  }

  /**
   * Logs only when log is true and an exception is given. It prefers the message and falls back to
   * the exception itself when the message is empty.
   */
  private static void logException(
      final String tag, final boolean log, final Exception exception) {
    if (log && exception != null) {
      final String exceptionMessage = exception.getMessage();

      if (TextUtils.isEmpty(exceptionMessage)) {
        Log.w(tag, exception);
      } else {
        Log.w(tag, exceptionMessage);
      }
    }
  }

  /**
   * Turns the asynchronous bind callbacks into a blocking getService. Both callbacks and the
   * waiter share mMonitor and mBinder.
   */
  private static final class Connection implements ServiceConnection {
    private static final long WAIT_CONNECTION_MILLS = 200L;
    private final Object mMonitor = new Object();

    /**
     * Written under mMonitor by the callbacks and read again after the monitor is released in
     * getService, so it is volatile.
     */
    private volatile IBinder mBinder = null;

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      synchronized (mMonitor) {
        mBinder = service;
        // Wakes any thread waiting in getService now that a binder is available.
        mMonitor.notifyAll();
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      synchronized (mMonitor) {
        // Clearing the binder makes a later getService on this connection wait again until the
        // service reconnects.
        mBinder = null;
        mMonitor.notifyAll();
      }
    }

    final IInAppBillingService getService() {
      synchronized (mMonitor) {
        // Waits in 200 ms slices and rechecks, so it returns only once a binder is set; an
        // interrupt is logged and the wait goes on. Because the platform delivers
        // onServiceConnected on the main thread, this wait can only end when the caller runs on
        // another thread.
        while (mBinder == null) {
          try {
            mMonitor.wait(WAIT_CONNECTION_MILLS);
          } catch (final InterruptedException e) {
            logException(TAG, LOG_DEBUG, e);
          }
        }
      }

      // asInterface wraps the raw binder in the generated service proxy used by the remote calls.
      return mBinder == null ? null : IInAppBillingService.Stub.asInterface(mBinder);
    }
  }

  /**
   * Immutable purchase record, built from the service's signed JSON or rebuilt from a Parcel.
   */
  @Keep
  @KeepPublicProtectedClassMembers
  @SuppressWarnings("UnusedDeclaration")
  public static final class Purchase implements Parcelable {
    /**
     * Values of the purchaseState field; toString maps these three to names and anything else to
     * an empty status.
     */
    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;
    public static final int REFUNDED = 2;

    private static final String JSON_KEY_ORDER_ID = "orderId";
    private static final String JSON_KEY_PACKAGE_NAME = "packageName";
    private static final String JSON_KEY_PRODUCT_ID = "productId";
    private static final String JSON_KEY_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String JSON_KEY_PURCHASE_TIME = "purchaseTime";
    private static final String JSON_KEY_PURCHASE_STATE = "purchaseState";
    private static final String JSON_KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String JSON_KEY_AUTO_RENEWING = "autoRenewing";

    /**
     * Public static CREATOR lets the platform rebuild Purchase objects from a Parcel.
     */
    public static final Creator CREATOR = new Creator();

    private final boolean mAutoRenewing;
    private final String mOrderId;
    private final String mPackageName;
    private final String mProductId;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mPurchaseToken;

    /**
     * Reads fields in exactly the order writeToParcel writes them: a one-element boolean array,
     * the state, the time, then a five-element string array. The array sizes must match the
     * written lengths.
     */
    private Purchase(final Parcel parcel) {
      boolean[] booleanValues = new boolean[1];
      parcel.readBooleanArray(booleanValues);
      mAutoRenewing = booleanValues[0];

      mPurchaseState = parcel.readInt();
      mPurchaseTime = parcel.readLong();

      String[] stringValues = new String[5];
      parcel.readStringArray(stringValues);

      mOrderId = stringValues[0];
      mPackageName = stringValues[1];
      mProductId = stringValues[2];
      mDeveloperPayload = stringValues[3];
      mPurchaseToken = stringValues[4];
    }

    /**
     * Each getX call throws JSONException when its key is missing or has the wrong type, and
     * getPurchases turns that into a null result.
     */
    private Purchase(final String json) throws JSONException {
      final JSONObject object = new JSONObject(json);

      mAutoRenewing = object.getBoolean(JSON_KEY_AUTO_RENEWING);
      // The order id is not read from the JSON; every purchase built here holds the fixed text
      // "null".
      mOrderId = "null";
      mPackageName = object.getString(JSON_KEY_PACKAGE_NAME);
      mProductId = object.getString(JSON_KEY_PRODUCT_ID);
      mPurchaseTime = object.getLong(JSON_KEY_PURCHASE_TIME);
      mPurchaseState = object.getInt(JSON_KEY_PURCHASE_STATE);
      mDeveloperPayload = object.getString(JSON_KEY_DEVELOPER_PAYLOAD);
      mPurchaseToken = object.getString(JSON_KEY_PURCHASE_TOKEN);
    }

    public final boolean isAutoRenewing() {
      return mAutoRenewing;
    }

    public final String getOrderId() {
      return mOrderId;
    }

    public final String getPackageName() {
      return mPackageName;
    }

    public final String getProductId() {
      return mProductId;
    }

    public final long getPurchaseTime() {
      return mPurchaseTime;
    }

    public final int getPurchaseState() {
      return mPurchaseState;
    }

    public final String getDeveloperPayload() {
      return mDeveloperPayload;
    }

    /**
     * Private; only getPurchases reads it, to reject purchases whose token is empty.
     */
    private String getPurchaseToken() {
      return mPurchaseToken;
    }

    @Override
    public final int describeContents() {
      return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
      // Write order must stay in step with the Parcel constructor; reordering either side would
      // shift values into the wrong fields.
      boolean[] booleanValues = {mAutoRenewing};
      parcel.writeBooleanArray(booleanValues);
      parcel.writeInt(mPurchaseState);
      parcel.writeLong(mPurchaseTime);

      String[] stringValues =
          {mOrderId, mPackageName, mProductId, mDeveloperPayload, mPurchaseToken};
      parcel.writeStringArray(stringValues);
    }

    @Override
    public final String toString() {
      String purchaseState;

      // Unknown state values print as an empty STATUS line rather than failing.
      if (mPurchaseState == PURCHASED) {
        purchaseState = "PURCHASED";
      } else if (mPurchaseState == CANCELED) {
        purchaseState = "CANCELED";
      } else if (mPurchaseState == REFUNDED) {
        purchaseState = "REFUNDED";
      } else {
        purchaseState = "";
      }

      final StringBuilder builder = new StringBuilder();
      final String separator = System.getProperty("line.separator");
      builder.append(separator)
          .append("  Purchase <")
          .append(mProductId)
          .append(">: {")
          .append(separator);
      builder.append("    STATUS:\t\t").append(purchaseState).append(separator);
      // The purchase time is treated as epoch milliseconds and shown with the shared English
      // date-time format, followed by an auto-renewing marker when that flag is set.
      builder.append("    PURCH TIME:\t\t")
          .append(DATE_FORMAT.format(new Date(mPurchaseTime)))
          .append(mAutoRenewing ? " (AUTORENEWING)" : "")
          .append(separator);
      builder.append("    DEV PAYLOAD:\t").append(mDeveloperPayload).append(separator);
      builder.append("    PURCH TOKEN:\t").append(mPurchaseToken).append(separator);
      builder.append("  }").append(separator);

      final String result = builder.toString();
      builder.setLength(0); // clear

      return result;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Creator implements Parcelable.Creator<Purchase> {
      @Override
      public final Purchase createFromParcel(final Parcel source) {
        return new Purchase(source);
      }

      @Override
      public final Purchase[] newArray(final int size) {
        return new Purchase[size];
      }
    }
  }

  /**
   * Immutable product details parsed from one JSON string of a getSkuDetails reply; every field is
   * kept as a string.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final class SkuDetails implements Parcelable {
    private static final String JSON_KEY_PRODUCT_ID = "productId";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_PRICE = "price";
    /**
     * The price in micros is stored as the raw string from the JSON rather than as a number.
     */
    private static final String JSON_KEY_PRICE_AMOUNT_MICROS = "price_amount_micros";
    private static final String JSON_KEY_PRICE_CURRENCY_CODE = "price_currency_code";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_DESCRIPTION = "description";

    private static final Creator CREATOR = new Creator();

    private final String mProductId;
    private final String mType;
    private final String mPrice;
    private final String mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    /**
     * Reads a seven-element string array whose positions match the order written by writeToParcel.
     */
    private SkuDetails(final Parcel parcel) {
      final String[] data = new String[7];
      parcel.readStringArray(data);

      mProductId = data[0];
      mType = data[1];
      mPrice = data[2];
      mPriceAmountMicros = data[3];
      mPriceCurrencyCode = data[4];
      mTitle = data[5];
      mDescription = data[6];
    }

    /**
     * All seven keys are required; a missing one throws JSONException, which makes getSkuDetails
     * return null.
     */
    private SkuDetails(final String json) throws JSONException {
      final JSONObject object = new JSONObject(json);

      mProductId = object.getString(JSON_KEY_PRODUCT_ID);
      mType = object.getString(JSON_KEY_TYPE);
      mPrice = object.getString(JSON_KEY_PRICE);
      mPriceAmountMicros = object.getString(JSON_KEY_PRICE_AMOUNT_MICROS);
      mPriceCurrencyCode = object.getString(JSON_KEY_PRICE_CURRENCY_CODE);
      mTitle = object.getString(JSON_KEY_TITLE);
      mDescription = object.getString(JSON_KEY_DESCRIPTION);
    }

    public final String getProductId() {
      return mProductId;
    }

    public final String getType() {
      return mType;
    }

    public final String getPrice() {
      return mPrice;
    }

    public final String getPriceAmountMicros() {
      return mPriceAmountMicros;
    }

    public final String getPriceCurrencyCode() {
      return mPriceCurrencyCode;
    }

    public final String getTitle() {
      return mTitle;
    }

    public final String getDescription() {
      return mDescription;
    }

    @Override
    public final int describeContents() {
      return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
      // Position in this array defines the field on reading, so the order must match the Parcel
      // constructor.
      parcel.writeStringArray(new String[]{mProductId, mType, mPrice, mPriceAmountMicros,
          mPriceCurrencyCode, mTitle, mDescription});
    }

    @Override
    public final String toString() {
      final StringBuilder builder = new StringBuilder();
      final String separator = System.getProperty("line.separator");

      builder.append(separator)
          .append("  SkuDetails\t<")
          .append(mProductId)
          .append(" (")
          .append(mType)
          .append(")>: {")
          .append(separator);
      builder.append("    TITLE:\t").append(mTitle).append(separator);
      builder.append("    DESCR:\t").append(mDescription).append(separator);
      builder.append("    PRICE:\t")
          .append(mPrice)
          .append(", ")
          .append(mPriceAmountMicros)
          .append(", ")
          .append(mPriceCurrencyCode)
          .append(separator);
      builder.append("  }").append(separator);

      final String result = builder.toString();
      builder.setLength(0); // clear

      return result;
    }

    /**
     * Rebuilds SkuDetails from a Parcel through the private Parcel constructor.
     */
    private static final class Creator implements Parcelable.Creator<SkuDetails> {
      @Override
      public final SkuDetails createFromParcel(final Parcel source) {
        return new SkuDetails(source);
      }

      @Override
      public final SkuDetails[] newArray(final int size) {
        return new SkuDetails[size];
      }
    }
  }
}
