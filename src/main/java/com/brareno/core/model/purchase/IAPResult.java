/*
 * Carries one purchase between the verify APIs, Gson and the game. Gson fills its fields from the
 * server's data, and the setters let a purchase be rebuilt field by field. The product type is
 * kept as a raw string and read through getProductTypeEnum.
 */
package com.brareno.core.model.purchase;

/**
 * The server's verdict on one purchase, or the purchase rebuilt from a stored transaction.
 */
public class IAPResult {
    /**
     * getProductId also returns this field; there is no separate product id field.
     */
    private String inappId;
    private String orderId;
    private String productType;
    private String payId;
    private String developerPayload;
    private String userPayload;
    private String purchaseToken;
    private long time;
    private boolean canceled;
    private boolean result;
    private long wrongMember;
    private boolean isEffected;

    public void setInappId(String inappId) {
        this.inappId = inappId;
    }

    /**
     * The store's product id is the in-app id.
     */
    public String getProductId() {
        return inappId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * Read as PPPurchaseOnestore.getIAPRequest reads a stored type: only a missing type or
     * "CONSUMABLE" is consumable.
     */
    public ProductType getProductTypeEnum() {
        // The match is exact and case-sensitive. Null or "CONSUMABLE" gives CONSUMABLE, while
        // "SUBSCRIPTION", "consumable" or any other text gives SUBSCRIPTION.
        return productType == null || "CONSUMABLE".equals(productType) ? ProductType.CONSUMABLE : ProductType.SUBSCRIPTION;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setUserPayload(String userPayload) {
        this.userPayload = userPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean getResult() {
        return result;
    }

    public long getWrongMember() {
        return wrongMember;
    }

    public boolean getIsEffected() {
        return isEffected;
    }

    @Override
    public String toString() {
        // Leaves out the payloads, the purchase token and the time, so the result can be logged
        // without them.
        return "IAPResult(payId=" + payId + ", inappId=" + inappId + ", orderId=" + orderId + ", productType=" + productType
                + ", result=" + result + ", canceled=" + canceled + ", wrongMember=" + wrongMember + ", isEffected=" + isEffected + ")";
    }
}
