/*
 * Verifies OneStore purchases with the server and turns each outcome into a callback call.
 * requestVerify sends one IAPRequest through PPCore, takes the first returned IAPResult and hands
 * it to verify. verify checks cancellation, the server result, wrong member and already-owned
 * subscriptions, in that order, before reporting success. When verify fails with the verify error
 * code, the stored transaction for that pay id is removed. getIAPRequest and getIAPResult build
 * the request and result objects from string maps keyed by fixed field names.
 */
package com.brareno.ui.billing.onestore;

import android.content.Context;

import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPurchaseException;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.core.model.purchase.ProductType;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.Utility;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class PPPurchaseOnestore {


    /**
     * OneStore 결제 후 서버에 영수증 검증을 요청하고 결과를 확인한다. 검증 실패 시 저장된 트랜잭션을 제거한다.
     * @param activity  컨텍스트
     * @param applicationId 검증 요청에 사용할 애플리케이션 id
     * @param request    서버 to 서버 검증을 위한 IAPRequest
     * @param callback   requestVerify, verify 두 단계의 결과를 받을 콜백 (성공 시 검증된 IAPResult)
     */
    public void requestVerify(final Context activity, String applicationId, final IAPRequest request, final PPCallbackAdapter<IAPResult> callback) {
        // The request is wrapped in a one-element list, so the server reply is expected to hold a
        // matching single result.
        PPCore.getInstance().requestOnestoreVerify(applicationId, Collections.singletonList(request), new ApiCallbackAdapter<List<IAPResult>>() {
            @Override
            public void onSuccess(List<IAPResult> result) {
                // Only the first result is read; it is captured as final so the inner callback can
                // pass it on and use its pay id.
                final IAPResult iapResult = result.get(0);

                verify(activity, iapResult, new PPCallbackAdapter<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // verify signals success with null, so this branch forwards the verified
                        // result to the caller.
                        if(unused == null) {
                            callback.onSuccess(iapResult);
                        }
                    }

                    @Override
                    public void onFail(PPException e) {
                        // Only a PPPurchaseException carrying the verify error code clears the
                        // saved transaction; cancel, wrong-member and already-owned failures keep
                        // it. Every failure is still forwarded to the caller.
                        if (e instanceof PPPurchaseException)
                            if (PayErrorCode.API_ERR_PAY_VERIFY.code.equals(((PPPurchaseException)e).getResultCode()))
                                Utility.removeTransaction(iapResult.getPayId());

                        callback.onFail(e);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                PPLog.e("requestVerify onError : " + e.toString());
                // The throwable is logged here, and the caller receives null instead of it.
                callback.onError(null);
            }
        });
    }

    public void verify(Context context, IAPResult iapResult, PPCallbackAdapter<Void> callback) {
        // A canceled consumable is checked before the server result flag, so it always ends as a
        // cancel: the purchase is finished by order id and pay id, and then the caller gets
        // PPCancelException.
        if(ProductType.CONSUMABLE == iapResult.getProductTypeEnum() && iapResult.isCanceled()){
            PPLog.d("pplus_iap", "registerMarketV3 result: already item cancel, product_id : " + iapResult.getProductId());
            PPImpl.getInstanceIfValid().finishPurchase(iapResult.getOrderId(), iapResult.getPayId());
            callback.onFail(new PPCancelException("Payment cancel"));
            return;
        }

        if (!iapResult.getResult()) {
            PPLog.e("pplus_iap", "registerMarketV3 result error : " + iapResult.toString());

            // A nonzero wrong-member value selects the wrong-member code and is passed on as text,
            // so 3 becomes "3"; zero falls back to the generic verify error.
            if (iapResult.getWrongMember() != 0) {
                callback.onFail(new PPPurchaseException(PPConfig.PG.ONESTORE,
                        PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,
                        iapResult.getProductTypeEnum(),
                        iapResult.getProductId(),
                        PayErrorCode.API_ERR_PAY_WRONG_MEMBER.name(),
                        Long.toString(iapResult.getWrongMember())));
            } else {
                callback.onFail(new PPPurchaseException(PPConfig.PG.ONESTORE,
                        PayErrorCode.API_ERR_PAY_VERIFY.code, iapResult.getProductTypeEnum(),
                        iapResult.getProductId(),
                        PayErrorCode.API_ERR_PAY_VERIFY.name()));
            }
        } else {
            // A subscription that the server reports as already in effect fails as already owned,
            // even though the result flag is true.
            if (ProductType.SUBSCRIPTION == iapResult.getProductTypeEnum() && iapResult.getIsEffected()) {
                //자동결제 상품이면서 이미 등록된 경우 발생 한 다
                PPLog.d("registerMarketV3 result: already item effectuate, product_id : " + iapResult.getProductId());
                callback.onFail(new PPPurchaseException(PPConfig.PG.ONESTORE,
                        PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.code,
                        iapResult.getProductTypeEnum(),
                        iapResult.getProductId(),
                        PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.name()));
                return;
            }

            // Null is the success signal that requestVerify checks for.
            callback.onSuccess(null);
        }
    }


    public IAPRequest getIAPRequest(TreeMap<String, String> data) {
        IAPRequest iapRequest = new IAPRequest();
        // Null data yields an IAPRequest with no fields set.
        if (data != null) {
            iapRequest.setInappId(data.get("inapp_id"));
            iapRequest.setPayDt(data.get("pay_dt"));
            iapRequest.setPayId(data.get("pay_id"));
            iapRequest.setPayload(data.get("user_payload"));

            String productType = data.get("product_type");
            if (productType != null) {
                // The match is exact and case-sensitive: "CONSUMABLE" maps to consumable, while
                // any other value, such as "consumable" or "SUBSCRIPTION", maps to subscription. A
                // missing key defaults to consumable.
                switch (productType) {
                    case "CONSUMABLE":
                        iapRequest.setUseType(ProductType.CONSUMABLE);
                        break;
                    default:
                        iapRequest.setUseType(ProductType.SUBSCRIPTION);
                        break;
                }
            } else
                iapRequest.setUseType(ProductType.CONSUMABLE);
        }
        return iapRequest;
    }

    public IAPResult getIAPResult(TreeMap<String, String> data) {
        IAPResult iapResult = new IAPResult();
        if (data != null) {
            iapResult.setInappId(data.get("inapp_id"));
            iapResult.setOrderId(data.get("tid"));
            iapResult.setProductType(data.get("product_type"));
            iapResult.setPayId(data.get("pay_id"));
            iapResult.setDeveloperPayload(data.get("developer_payload"));
            iapResult.setUserPayload(data.get("user_payload"));
            iapResult.setPurchaseToken(data.get("purchase_token"));
            // current_time must be present and numeric; a missing or non-numeric value makes
            // Long.parseLong throw NumberFormatException, while "1700" becomes 1700L.
            iapResult.setTime(Long.parseLong(data.get("current_time")));
        }
        return iapResult;
    }

}
