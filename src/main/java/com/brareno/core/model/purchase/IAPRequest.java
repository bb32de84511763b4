package com.brareno.core.model.purchase;

/**
 * One purchase as the server issued it: the pay id and payload that tie the store's receipt to it.
 */
public class IAPRequest {
    /**
     * The default Gson fills these by field name, so renaming a field breaks parsing. An unknown
     * useType value becomes null.
     */
    private String inappId;
    private String payDt;
    private String payId;
    private String payload;
    private ProductType useType;

    public String getInappId() {
        return inappId;
    }

    public void setInappId(String inappId) {
        this.inappId = inappId;
    }

    public String getPayDt() {
        return payDt;
    }

    public void setPayDt(String payDt) {
        this.payDt = payDt;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public ProductType getUseType() {
        return useType;
    }

    public void setUseType(ProductType useType) {
        this.useType = useType;
    }
}
