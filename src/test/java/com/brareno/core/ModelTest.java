/*
 * Checks model classes without a device: PPConfig's own copy of its optional settings and its
 * credential map, ErrorCode's lookup from server codes, and Gson reading an AppBanner from API
 * JSON.
 */
package com.brareno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.brareno.core.model.AppBanner;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.YN;
import com.google.gson.Gson;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.TreeMap;

public class ModelTest {
    @Test
    public void optionalConfigIsCopiedWholeAndDefaultsWhenNull() throws Exception {
        PPConfig.OptionalConfig given = new PPConfig.OptionalConfig();
        given.screenOrientation = PPConfig.ScreenOrientation.PORTRAIT;
        given.csboardOrientation = PPConfig.ScreenOrientation.SENSOR_LANDSCAPE;
        // Every public field gets an explicit value, so the per-field loop below compares set
        // data.
        given.requireLogin = given.checkCrackTools = given.useRetryUnfinishedPurchaseOnlogin = given.allowVm = false;
        given.shareUdid = given.useAnalytics = given.useImei = false;
        given.pg = PPConfig.PG.ONESTORE;
        given.logLevel = LogLevel.DEBUG;
        given.cacheDirPath = "/cache";
        given.gcmSenderId = "sender";
        given.developEnvServerHost = "localhost";
        given.developEnvServerPort = 8080;
        given.developEnvUrlPrefix = "/api";

        PPConfig config = new PPConfig(7L, "key", "secret", PPConfig.ApiServer.DEV, true, given);
        // Changing the given object after construction shows the config holds its own copy,
        // because the copied port must stay 8080.
        given.developEnvServerPort = 1;

        assertNotSame(given, config.optionalConfig);
        // getFields lists only public fields. Each one is checked twice: it must equal the given
        // value (8080 for the port changed afterwards), and a config built with null must hold a
        // fresh OptionalConfig's default.
        for (Field field : PPConfig.OptionalConfig.class.getFields()) {
            Object fallback = field.get(new PPConfig.OptionalConfig());
            Object copied = field.get(config.optionalConfig);
            assertEquals(field.getName(), field.getName().equals("developEnvServerPort") ? 8080 : field.get(given), copied);
            assertEquals(field.getName(), fallback,
                    field.get(new PPConfig(7L, "key", "secret", PPConfig.ApiServer.DEV, true, null).optionalConfig));
        }
        // The TreeMap sorts the keys, so the string does not depend on toMap's order. Only id, key
        // and secret appear, not the server or the flag.
        assertEquals("{app_id=7, app_key=key, app_secret=secret}", new TreeMap<>(config.toMap()).toString());
    }

    @Test
    public void serverCodesMapToTheFirstErrorDeclaredWithThemElseExec() {
        // "120" and "20012" resolve to their constants, while the unknown "0" and null both fall
        // back to API_ERR_EXEC.
        assertEquals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN, ErrorCode.getErrorCode("120"));
        assertEquals(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED, ErrorCode.getErrorCode("20012"));
        assertEquals(ErrorCode.API_ERR_EXEC, ErrorCode.getErrorCode("0"));
        assertEquals(ErrorCode.API_ERR_EXEC, ErrorCode.getErrorCode(null));
    }

    @Test
    public void bannerIsFilledFromApiJson() {
        // Gson's fromJson accepts this lenient JSON with unquoted names and single quotes.
        // innerWebYn is read back through getInnerWebViewYn.
        AppBanner banner = new Gson().fromJson("{appId:3, singleYn:'Y', innerWebYn:'N', title:'Jump', hideDays:2}", AppBanner.class);
        assertEquals(YN.Y, banner.getSingleYn());
        assertEquals(YN.N, banner.getInnerWebViewYn());
        assertEquals("Jump 3 2", banner.getTitle() + " " + banner.getAppId() + " " + banner.getHideDays());
    }
}
