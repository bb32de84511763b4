/*
 * Holds one app banner's data: its ids, code, title, text URLs, date range, keywords, Y/N flags
 * and hide-days count. Only getters and toString are defined, and this class never assigns its
 * fields, so each one keeps its Java default (0 or null) unless code outside the class sets it.
 */
package com.brareno.core.model;

import java.util.Date;
import java.util.List;

public class AppBanner {
    private long appId;
    private YN singleYn;
    private List<String> keywords;
    private String title;
    private Date endDt;
    private String htmlUrl;
    private String imgUrl;
    private String linkUrl;
    private long appBannerId;
    private Date startDt;
    private Date updDt;
    private Date crtDt;
    private String appBannerCd;
    private YN innerWebYn;
    private long hideDays;

    public long getAppId() {
        return appId;
    }

    public YN getSingleYn() {
        return singleYn;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this banner's
     * keywords.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    public String getTitle() {
        return title;
    }

    public Date getEndDt() {
        return endDt;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public long getAppBannerId() {
        return appBannerId;
    }

    public String getAppBannerCd() {
        return appBannerCd;
    }

    public Date getStartDt() {
        return startDt;
    }

    public Date getUpdDt() {
        return updDt;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    /**
     * The getter name does not match the field innerWebYn it returns, and toString labels the same
     * value innerWebViewYn.
     */
    public YN getInnerWebViewYn() {
        return innerWebYn;
    }

    public long getHideDays() {
        return hideDays;
    }

    /**
     * Fields are printed in a fixed order, with null values shown as "null" and Dates in
     * Date.toString() form. The last two labels have no space before their values.
     */
    @Override
    public String toString() {
        return "AppBanner ( "
                + "appId = " + appId + "    "
                + "singleYn = " + singleYn + "    "
                + "keywords = " + keywords + "    "
                + "title = " + title + "    "
                + "endDt = " + endDt + "    "
                + "htmlUrl = " + htmlUrl + "    "
                + "imgUrl = " + imgUrl + "    "
                + "linkUrl = " + linkUrl + "    "
                + "appBannerId = " + appBannerId + "    "
                + "appBannerCd = " + appBannerCd + "    "
                + "startDt = " + startDt + "    "
                + "updDt = " + updDt + "    "
                + "crtDt = " + crtDt + "    "
                + "innerWebViewYn =" + innerWebYn + "    "
                + "hideDays =" + hideDays + "    "
                + " )";
    }
}
