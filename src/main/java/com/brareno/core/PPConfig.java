/*
 * Holds an app's fixed identity and server choice, together with its own copy of the optional
 * settings, and builds a read-only map of the three credential values once. The constructor copies
 * the optional settings (or uses defaults), stores the rest and only then calls buildMap, so toMap
 * returns the same unmodifiable map on every call. The nested enums give the server choice, the
 * screen orientation codes and the PG values that OptionalConfig holds.
 */
package com.brareno.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PPConfig {
      public final long appId;
      public final String appKey;
      public final String appSecret;
      public final ApiServer targetServer;
      public final boolean adultAuthRequired;
      public final OptionalConfig optionalConfig;

      /**
       * Not final: buildMap first points it at a HashMap and then replaces it with the
       * unmodifiable wrapper, and no shown code assigns it after that.
       */
      Map<String, String> map;

      /**
       * Instantiates a new PPConfig.
       * 
       * @param appId
       *            the app id
       * @param appKey
       *            the app key
       * @param appSecret
       *            the app secret
       * @param targetServer
       *            the API server to use
       * @param adultAuthRequired
       *            whether or not adult authorization is necessary
       * @param optionalConfig
       *            optional configuration, copied; defaults are used when null
       */
      public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer,
                  boolean adultAuthRequired, OptionalConfig optionalConfig) {
            this.appId = appId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.targetServer = targetServer;
            this.adultAuthRequired = adultAuthRequired;
            // A copy is kept so that later changes to the caller's OptionalConfig do not reach
            // this config; a null argument gives the defaults declared in OptionalConfig.
            if (optionalConfig != null) {
                  this.optionalConfig = optionalConfig.clone();
            } else {
                  this.optionalConfig = new OptionalConfig();
            }

            // Must run after appId, appKey and appSecret are assigned, because buildMap reads
            // them.
            buildMap();
      }

      private void buildMap() {
            map = new HashMap<String, String>();
            // The long is stored as decimal text, so an appId of 1234 becomes "1234".
            map.put("app_id", Long.toString(appId));
            map.put("app_key", appKey);
            map.put("app_secret", appSecret);

            // Only the wrapper escapes this method, so the map cannot change afterwards; put or
            // remove on it throws UnsupportedOperationException.
            map = Collections.unmodifiableMap(map);
      }

      /**
       * RequestProcessor copies these entries into app-auth request headers, leaving out app_key.
       */
      public Map<String, String> toMap() {
            return map;
      }

      public enum ApiServer {
            DEV, QA, REAL, REAL_GLOBAL, TQ;
      }

      public enum ScreenOrientation {
            LANDSCAPE(2), PORTRAIT(1), SENSOR_LANDSCAPE(3);

            /**
             * The numeric code differs from ordinal(): LANDSCAPE is declared first but carries 2,
             * and PORTRAIT carries 1.
             */
            public final int configOrientation;

            private ScreenOrientation(int orientation) {
                  this.configOrientation = orientation;
            }
      }

      public enum PG {
            NONE, ONESTORE, TSTORE, GOOGLEPLAY, NSTORE;
      }

      /**
       * The field initializers are the defaults used when PPConfig receives a null OptionalConfig.
       */
      public static class OptionalConfig implements Cloneable {
            public ScreenOrientation screenOrientation = ScreenOrientation.LANDSCAPE;
            public ScreenOrientation csboardOrientation = ScreenOrientation.LANDSCAPE;

            public boolean requireLogin = true;
            public boolean checkCrackTools = true;
            public boolean useRetryUnfinishedPurchaseOnlogin = true;
            public boolean allowVm = true;
            public PG pg = PG.NONE;
            public LogLevel logLevel = LogLevel.ERROR;
            public String cacheDirPath = null;
            public String gcmSenderId = null;
            public boolean shareUdid = true;
            public boolean useAnalytics = true;
            public boolean useImei = true;
            public String developEnvServerHost = "dev.brareno.com";
            public int developEnvServerPort = 80;
            public String developEnvUrlPrefix = "";

            /**
             * Builds a new instance instead of calling super.clone(), so no
             * CloneNotSupportedException can arise. Each field is copied by hand, so a field added
             * later keeps its default in copies unless it is added here too. Only references are
             * copied; enum and String values cannot be changed.
             */
            @Override
            public final OptionalConfig clone() {
                  OptionalConfig optionalConfig = new OptionalConfig();
                  optionalConfig.screenOrientation = screenOrientation;
                  optionalConfig.csboardOrientation = csboardOrientation;
                  optionalConfig.requireLogin = requireLogin;
                  optionalConfig.pg = pg;
                  optionalConfig.logLevel = logLevel;
                  optionalConfig.cacheDirPath = cacheDirPath;
                  optionalConfig.gcmSenderId = gcmSenderId;
                  optionalConfig.checkCrackTools = checkCrackTools;
                  optionalConfig.useRetryUnfinishedPurchaseOnlogin = useRetryUnfinishedPurchaseOnlogin;
                  optionalConfig.allowVm = allowVm;
                  optionalConfig.shareUdid = shareUdid;
                  optionalConfig.useAnalytics = useAnalytics;
                  optionalConfig.useImei = useImei;
                  optionalConfig.developEnvServerHost = developEnvServerHost;
                  optionalConfig.developEnvServerPort = developEnvServerPort;
                  optionalConfig.developEnvUrlPrefix = developEnvUrlPrefix;

                  return optionalConfig;
            }
      }
}
