/*
 * Runs one in-app purchase through the ONE store IapPlugin and reports the outcome when the
 * activity closes. onCreate checks the SDK instance and a cached pay-limit flag, reads the
 * application id and intent extras, and then looks in inventory for an owned copy of the same
 * item. Only when no such copy blocks it does it ask the server for a payload, open the plugin
 * payment screen and verify the result through the server and PPPurchaseOnestore. Failures record
 * a MarketFailException in the error field and call finish(). finish() reads error and
 * currentResultCode to report the failure or confirm the purchase, then clears the pay-limit flag
 * and the static popup guard.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.billing.onestore.PPPurchaseOnestore;
import com.brareno.ui.billing.onestore.PaymentResponse;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.List;
import java.util.TreeMap;

public class PPPurchaseOnestoreInputActivity extends PPBaseActivity {

  /**
   * Static, so it is shared by every instance of this activity. It blocks a second payment request
   * while one is open, and only finish() resets it.
   */
  private static boolean purchasePopuped = false;
  /**
   * Stays RESULT_CANCELED unless the final verify step succeeds. finish() branches on this value
   * to report a failure or confirm the purchase.
   */
  int currentResultCode = Activity.RESULT_CANCELED;

  /**
   * Cache key that must hold true when onCreate runs. finish() sets it back to false, so each new
   * launch needs it set again.
   */
  private static final String KEY_IS_PAY_LIMIT = "pp_is_pay_limit";

  Gson gson = new Gson();
  private String applicationId;
  Activity mActivity;
  String storeInAppId;
  String userPayload;

  PPPurchaseOnestore purchase;
  /**
   * Last failure recorded by any branch. finish() passes it to invokeOnPurchaseFail, and it can
   * still be null there if no branch set it.
   */
  MarketFailException error;
  String productType;
  String tid;

  private IapPlugin iapPlugin;
  /**
   * Set in payment() from the server request. finish() uses it on success to call
   * verifyStoreAfterPurchase.
   */
  String payId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The SDK instance is checked before anything else, because the calls below go through PPImpl
    // and PPCore.
    if (!Utility.checkValidInstance(true)) {
      error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_INVAILD_PPSDK, Util.newMap("description", "invalid state"));
      finish();
      return;
    }

    if (!PPDataCacheManager.getBoolean(KEY_IS_PAY_LIMIT, false)) {
      error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_PAY_LIMIT_ERROR, Util.newMap("description",
          "please check pay-limit first."));
      PPLog.e("pplus_iap", "please check pay-limit first. (Onestore)");
      finish();
      return;
    }
    mActivity = this;

    purchase = new PPPurchaseOnestore();
    // The transaction id is created before the intent extras are read. It is later sent with the
    // payload request and written into the transaction log.
    tid = PPImpl.getInstanceIfValid().generateTransactionID();

    // A false result means the application id is missing from the purchase init map.
    // purchaseInitialize has already shown a toast in that case.
    if (!purchaseInitialize()) {
      error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_APP_SETTING_ERROR, Util.newMap("description",
          "onestore application id is not set"));
      finish();
      return;
    }

    UIHelper.doRotateScreenIncludingSensorLandscape(this);

    // A non-null result means an owned copy of the same item was found and its verification
    // succeeded, so the new purchase is refused.
    checkDuplicate(mActivity, storeInAppId, new PPCallbackAdapter<IAPResult>() {

      @Override
      public void onSuccess(IAPResult iAPResult) {
        if (iAPResult != null) { // ConsumptionFailureOnestore
          String comment = "ITEM DO NOT CONSUME. Need to finishPurchase.";
          // The message depends on the product type: CONSUMABLE items get the "effectuate" text,
          // and any other type gets the finishPurchase text.
          if ("CONSUMABLE".equals(productType))
            comment = "ITEM DO NOT EFFECT. Check to effectuate.";

          error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_DUPLICATE, Util.newMap(
              "description", "[API_ERR_PAY] " + comment, "productType", productType));
          finish();
          return;
        }

        PPCore.getInstance().requestOnestoreIapPayload(storeInAppId, userPayload, tid, new ApiCallbackAdapter<IAPRequest>() {

          @Override
          public void onSuccess(final IAPRequest iAPRequest) {
            payment(iAPRequest, new PPCallbackAdapter<IAPRequest>() {

              @Override
              public void onSuccess(IAPRequest iapRequest) {
                purchase.requestVerify(mActivity, applicationId, iapRequest, new PPCallbackAdapter<IAPResult>() {

                  @Override
                  public void onSuccess(IAPResult iapResp) {
                    PPLog.d("requestVerify Done.");
                    finish();
                  }

                  @Override
                  public void onFail(PPException e) {
                    // Every failure here is reported as a user cancel. Only a PPCancelException
                    // also drops the stored transaction for this pay id.
                    if (e instanceof PPCancelException)
                      Utility.removeTransaction(iAPRequest.getPayId());

                    error = new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
                    super.onFail(e);
                    finish();
                  }
                });
              }
            });
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);
            // A failed payload request ends the purchase before the payment screen opens, so no
            // transaction has been saved yet.
            error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ERROR, Util.newMap("description",
                "requestOnestoreIapPayload onError: " + e.toString()));
            finish();
          }
        });
      }
    });
  }

  /**
   * Verifies an unconsumed inventory item that has the same id. Its onFail and onError both pass
   * null on as success, so a failed re-verify does not block the new purchase. A cancel removes
   * the stored transaction, while an error keeps it.
   */
  private void checkDuplicate(final Activity activity, final String inAppId, final PPCallbackAdapter<IAPResult> callback) {
    queryInventory(inAppId, new PPCallbackAdapter<IAPRequest>() {

      @Override
      public void onSuccess(IAPRequest iapRequest) {
        if (iapRequest == null) {
          callback.onSuccess(null); // null means no error
        } else {
          final String invenPayId = iapRequest.getPayId();
          purchase.requestVerify(activity, applicationId, iapRequest, new PPCallbackAdapter<IAPResult>(callback) {

            @Override
            public void onFail(PPException e) {
              // 1. do not remove transaction, ( error )
              // 2. remove transaction ( cancel )
              if (e instanceof PPCancelException)
                Utility.removeTransaction(invenPayId);

              super.onSuccess(null); // null means no error
            }

            @Override
            public void onError(IAPResult result) {
              super.onSuccess(null); // null means no error
            }

          });
        }
      }

    });
  }

  /**
   * Scans the plugin's inventory list in order and converts the first entry whose inapp_id
   * matches. For example, with entries for "a" and "b" and inAppId "b", the request built from "b"
   * is returned. If nothing matches, the callback receives null.
   */
  protected void queryInventory(final String inAppId, final PPCallbackAdapter<IAPRequest> callback) {
    Utility.queryInventory(new PPCallbackAdapter<List<TreeMap<String, String>>>() {

      @Override
      public void onSuccess(List<TreeMap<String, String>> onestore) {
        for (TreeMap<String, String> item : onestore) {
          if (item.get("inapp_id").equals(inAppId)) {
            IAPRequest iapRequest = purchase.getIAPRequest(item);
            callback.onSuccess(iapRequest);
            return;
          }
        }
        callback.onSuccess(null);
      }
    });
  }

  private void payment(final IAPRequest iapRequest, final PPCallbackAdapter<IAPRequest> callback) {
    TreeMap<String, String> logMap;
    TreeMap<String, String> transactionStore;

    PPConfig.ApiServer apiServer = PPCore.getInstance().getConfig().targetServer;

    // If a payment screen is already open, this call does nothing at all, including calling the
    // callback.
    if (!purchasePopuped) {

      // purchase pop up save
      purchasePopuped = true;
      // The plugin mode follows the configured server: REAL selects "release", and every other
      // server selects "development".
      iapPlugin = IapPlugin.getPlugin(this, (apiServer == PPConfig.ApiServer.REAL) ? "release" : "development");

      payId = iapRequest.getPayId();
      logMap = new TreeMap<String, String>();
      logMap.put("application_id", applicationId);
      logMap.put("inapp_id", storeInAppId);
      logMap.put("tid", tid);
      logMap.put("product_type", productType);
      logMap.put("user_payload", userPayload);
      logMap.put("pay_id", payId);
      logMap.put("pay_dt", iapRequest.getPayDt());
      logMap.put("current_time", String.valueOf(System.currentTimeMillis()));

      // The transaction record is saved under payId before the plugin starts. Cancel branches
      // remove it, and the success path extends it with receipt data.
      transactionStore = Utility.generateTransaction(logMap);
      Utility.saveTransaction(payId, transactionStore);

      // The plugin's tid carries the pay id, and its BP info carries the payload returned by the
      // server.
      PaymentParams payParam = new PaymentParams.Builder(applicationId, storeInAppId).addTid(iapRequest.getPayId())
          // tid
          .addBpInfo(iapRequest.getPayload()) // payload
          .build();

      // Each plugin callback first calls iapPlugin.exit(), so the plugin is closed before any
      // error is recorded or finish() runs.
      String requestId = iapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {

        @Override
        public void onError(String requestId, String errcode, String errmsg) {
          iapPlugin.exit();
          error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ERROR, Util.newMap("description",
              "sendPaymentRequest() called onError()", "errcode", errcode, "errmsg", errmsg));

          // Graylog failures are swallowed, so finish() still runs after an error is logged.
          try {
            logMap.put("errcode", errcode);
            logMap.put("errmsg", errmsg);
            logMap.put("bpInfo", iapRequest.getPayload());
            PPCore.getInstance().executeGraylog(5, "ONESTORE_SEND_PAYMENT", logMap.toString(), Util.newMap("SDKVERSION", "").toString());
          } catch (Exception ignore) { }

          finish();
        }

        @Override
        public void onResponse(IapResponse iapResp) {
          iapPlugin.exit();
          // A missing response or a content length of zero or less is treated as a null response
          // and ends the purchase.
          if (iapResp == null || iapResp.getContentLength() <= 0) {
            error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_RESPONSE_NULL, Util.newMap("description", "[UseType:"
                + iapRequest.getUseType() + "][InappId:" + iapRequest.getInappId() + "] onResponse() data is null"));
            PPLog.w("onResponse() data is null");
            finish();
            return;
          }

          String respStr = iapResp.getContentToString();
          PPLog.i("sendPaymentRequest() returned: " + respStr);
          // The JSON is mapped to PaymentResponse. The branches below read result.code,
          // result.message, result.txid and result.receipt from it.
          PaymentResponse resp = gson.fromJson(respStr, PaymentResponse.class);

          // 9100 : 사용자 결제 취소
          if (resp.result.code.equals("9100")) {
            // Only this cancel code removes the saved transaction. Other non-success codes keep
            // the record.
            Utility.removeTransaction(payId);
            error = new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
            finish();
          }
          // Request 자체가 실패한 경우(redirect, cancel등)
          else if (!resp.result.code.equals("0000")) {
            // Reached for any code other than "9100" and "0000". The store's code and message are
            // copied into the error params.
            error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_RESULT_FAIL, Util.newMap("description",
                "sendPaymentRequest() returned error", "errcode", resp.result.code, "errmsg", resp.result.message));
            finish();
          } else if (resp.result.code.equals("0000")) { // PAYMENT_SUCCESS
            // 성공;
            if (!Utility.checkValidInstance(true)) {
              // The SDK instance is checked again because it may have become invalid while the
              // payment screen was open.
              error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_INVAILD_PPSDK, Util.newMap("description",
                  "invalid ppsdk instance"));
              finish();
              return;
            }

            String txid = resp.result.txid;
            final String receipt = resp.result.receipt;

            // The server verifies the store txid and receipt before the local purchase.verify step
            // runs.
            PPCore.getInstance().requestOnestoreVerifyAfterPayment(applicationId, iapRequest, txid, receipt,
                new ApiCallbackAdapter<IAPResult>() {

                  @Override
                  public void onError(Throwable e) {
                    PPLog.d("pplus_iap", "verifyStore onError: " + e.toString());
                    if (e instanceof RequestFailException) {
                      // Do not remove TxId;
                    } else if (e instanceof TimeoutException) {
                      // Do not remove TxId;
                    }
                    // Whatever the exception type, the transaction record is kept and a verify
                    // error is reported.
                    error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_VERIFY_ERROR, Util.newMap("description",
                        "verifyStore onError: " + e.toString()));
                    finish();
                  }

                  @Override
                  public void onSuccess(final IAPResult iAPResult) {
                    PPLog.d("requestOnestoreVerifyAfterPayment onSuccess");
                    purchase.verify(mActivity, iAPResult, new PPCallbackAdapter<Void>() {

                      @Override
                      public void onSuccess(Void p) {
                        PPLog.d("verify onSuccess");

                        PPLog.e("Pay ID Check : payId      >>" + payId);
                        PPLog.e("Pay ID Check : iapRequest >>" + iapRequest.getPayId());
                        PPLog.e("Pay ID Check : iAPResult  >>" + iAPResult.getPayId());

                        // Reads the record saved in payment(), adds the payload, purchase token,
                        // txid and receipt, and saves it again under the same pay id.
                        TreeMap<String, String> transactionLog = Utility.getTransactionMap(iapRequest.getPayId());
                        transactionLog.put("developer_payload", iAPResult.getDeveloperPayload());
                        transactionLog.put("purchase_token", iAPResult.getPurchaseToken());
                        transactionLog.put("txid", txid);
                        transactionLog.put("receipt", receipt);

                        TreeMap<String, String> transactionStore = Utility.generateTransaction(transactionLog);
                        Utility.saveTransaction(iapRequest.getPayId(), transactionStore);

                        // This is the only place that sets RESULT_OK, so finish() confirms the
                        // purchase only after both verify steps succeed.
                        currentResultCode = Activity.RESULT_OK;
                        finish(); // 성공
                      }

                      @Override
                      public void onFail(PPException e) {
                        super.onFail(e);
                        error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_PRODUCT_VERIFY_ERROR, Util.newMap("description",
                            "purchase verifyStore onError: " + e.toString()));
                        finish();
                      }

                    });
                  }

                });
          }
        }
      }, payParam);

      if (TextUtils.isEmpty(requestId)) {
        iapPlugin.exit();
        error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL, Util.newMap("description", "sendPaymentRequest() failed"));
        finish();
      }
    }
  }

  /**
   * Reads the ONE store application id from the purchase init map and the INAPP_ID, USER_PAYLOAD
   * and PRODUCT_TYPE extras from the launching intent.
   */
  protected boolean purchaseInitialize() {
    PPImpl pp = PPImpl.getInstanceIfValid();
    applicationId = (String) pp.getPurchaseInitMap().get("android_onestore_application_id");

    if (applicationId == null) {
      Toast.makeText(this, "Onestore application id is not set", Toast.LENGTH_LONG).show();
      return false;
    }

    Intent i = getIntent();
    storeInAppId = i.getStringExtra("INAPP_ID");
    userPayload = i.getStringExtra("USER_PAYLOAD");
    productType = i.getStringExtra("PRODUCT_TYPE");

    // A missing payload becomes an empty string, so the payload request and the transaction log
    // never receive null here.
    if (userPayload == null)
      userPayload = "";

    return true;
  }

  @Override
  public void finish() {
    // When the SDK instance is invalid, the activity closes without reporting a result and without
    // clearing the pay-limit flag or purchasePopuped.
    if (!Utility.checkValidInstance(true)) {
      super.finish();
      return;
    }

    if (currentResultCode == RESULT_CANCELED) {
      // The error params are logged only when both the error and its params are present. The
      // failure callback below still runs even when error is null.
      if (error != null && error.getErrorParams() != null) {
        PPLog.e(error.resultMsg + "(" + error.resultCode + ") : " + gson.toJson(error.getErrorParams()));
      }

      JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), error);

    } else if (currentResultCode == RESULT_OK) {
      // verify Done
      Utility.verifyStoreAfterPurchase(payId);
    }

    // These resets run on both outcomes, so the next purchase needs the pay-limit flag set again
    // and may open a new payment screen.
    PPDataCacheManager.putBoolean(KEY_IS_PAY_LIMIT, false);
    purchasePopuped = false;

    super.finish();
  }
}
