/*
 * Turns one UrlRequest and its parameter map into an HTTP call and returns the request's own
 * parsed result. execV2 copies the parameters and adds device, locale and app id values. It moves
 * User-Agent into the headers, builds the URI with generateApiUri and adds auth headers by the
 * request's auth type. It then hands the URI, headers and parameters to PPHttpClient and gives the
 * response to handleResponse. ApiHost holds the host, static host, path prefix and port for each
 * server. Its enum constants have public mutable fields, so the host-and-port constructor changes
 * DEV for every user of that constant.
 */
package com.brareno.core.internal.request;

import android.net.Uri;
import android.net.Uri.Builder;

import com.brareno.core.PPConfig.ApiServer;
import com.brareno.base.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Map.Entry;

public class RequestProcessor {
    /**
     * API Host 선언부 Add to by " Host Name / Static Host Name / API URL Prefix
     * / Port No "
     */
    public enum ApiHost {
        DEV("dev.brareno.com", "dev.brareno.com", "", 80), QA("qa.brareno.com",
                "qa.static.brareno.com", "", 80), REAL("brareno.com",
                "static.brareno.com", "", 80), TQ("tq.brareno.com",
                "tq.static.brareno.com", "", 80) ;

	/**
	 * Enum constants exist once per class loader, so a change to these public fields through
	 * setApiHost is seen by all code that holds the same constant.
	 */
	public String host;
        public String staticHost;
        public String urlPrefix; // 모든 API 요청 시 마다 붙여야하는 prefix
        public int port;

        /**
         * The two shorter constructors use the main host as the static host as well, and the
         * two-argument one fixes the port at 80.
         */
        private ApiHost(String host, String urlPrefix) {
            this.host = host;
            this.staticHost = host;
            this.urlPrefix = urlPrefix;
            this.port = 80;
        }

        private ApiHost(String host, String urlPrefix, int port) {
            this.host = host;
            this.staticHost = host;
            this.urlPrefix = urlPrefix;
            this.port = port;
        }

        private ApiHost(String host, String staticHost, String urlPrefix,
                int port) {
            this.host = host;
            this.staticHost = staticHost;
            this.urlPrefix = urlPrefix;
            this.port = port;
        }

        /**
         * REAL_GLOBAL has no case and falls to default, so it maps to REAL. A null apiServer
         * throws NullPointerException at the switch.
         */
        public static ApiHost getHostByApiServer(ApiServer apiServer) {
            ApiHost retHost;
            switch (apiServer) {
            case DEV:
                retHost = ApiHost.DEV;
                break;
            case QA:
                retHost = ApiHost.QA;
                break;
            case REAL:
                retHost = ApiHost.REAL;
                break;
            case TQ:
                retHost = ApiHost.TQ;
                break;
            default:
                retHost = ApiHost.REAL;
                break;
            }

            return retHost;
        }

        /**
         * The check looks at the server argument, not at which constant this is; any value other
         * than DEV leaves the fields unchanged.
         */
        public void setApiHost(ApiServer server, String host,
                String urlPrefix, int port) {
            if(server == ApiServer.DEV){
                this.host = host;
                this.staticHost = host;
                this.urlPrefix = urlPrefix;
                this.port = port;
            }
        }

    }

    /**
     * The reference is final, but the constant's fields can still be changed through setApiHost.
     */
    private final ApiHost hostInfo; // REAL, QA, DEV, TQ
    public final static String PARAM_USER_AGENT = "User-Agent";

    public final static String PARAM_APP_ID = "app_id";
    public final static String PARAM_APP_KEY = "app_key";
    public final static String PARAM_APP_SECRET = "app_secret";
    public final static String PARAM_LOCALE = "locale";
    public final static String PARAM_DEVICE_CD = "device_cd";
    public final static String PARAM_LOCAL_CD = "local_cd";
    public final static String PARAM_ACCESS_TOKEN = "access_token";

    public final static String PARAM_IMEI = "pp-imei";
    public final static String PARAM_PACKET_TS = "ts";
    public final static String PARAM_PACKET_FP = "fp";
    public final static String PARAM_PACKET_UD = "pp-ud";
    public final static String PARAM_PACKET_VER = "ver";
    public final static String PARAM_SECURE_ID = "cp-ud";

    public final static String PARAM_DEVICE_CD_VAL = "ANDROID";

    private final static String API_VERSION = "4";

    public RequestProcessor(ApiServer apiServer) {
        this.hostInfo = ApiHost.getHostByApiServer(apiServer);
    }

    /**
     * Writes the given host, prefix and port into the shared ApiHost.DEV constant, so a processor
     * built later with ApiServer.DEV uses these values too.
     */
    public RequestProcessor(final String host, final String urlPrefix, final int port) {
        this.hostInfo = ApiHost.getHostByApiServer(ApiServer.DEV);
        this.hostInfo.setApiHost(ApiServer.DEV, host, urlPrefix, port);
    }

    // Builds the request URI, parameters and headers, then executes the request
    public <Result, Response> Result execV2(UrlRequest<Result, Response> apiRequest, Map<String, Object> reqMap)
            throws Throwable {
        Map<String, Object> tmpMap;
        Map<String, Object> reqHeaderMap;
        HttpURLConnection urlConnection = null;
        boolean reqSuccessFlag = false;
        try {
            // 1. 요청 파라미터 생성
            if (reqMap == null) {
                tmpMap = Util.newMap();
            } else {
                tmpMap = Util.copyMap(reqMap);
            }

            // External requests get neither device_cd nor local_cd, so only the caller's own
            // parameters are sent.
            if (!apiRequest.isExternalRequest()) {
                tmpMap.put(PARAM_DEVICE_CD, PARAM_DEVICE_CD_VAL);
                tmpMap.put(PARAM_LOCAL_CD, Util.getLocaleCode().name());
            }

            // An app_id already supplied by the caller wins. Otherwise the configured appId is
            // added as a Long object, which the GET query later turns into text with toString().
            if (apiRequest.getAuthType() == ApiAuthType.APP_AUTH) {
                if (!tmpMap.containsKey(PARAM_APP_ID)) {
                    // App ID 셋팅
                    tmpMap.put(PARAM_APP_ID, PPCore.getInstance().getConfig().appId);
                }
            }
            reqHeaderMap = Util.newMap();
            // User-Agent is moved out of the parameters so that it goes out as a header and never
            // as a query or body value. The cast assumes a String value, and any other type throws
            // ClassCastException.
            if (tmpMap != null && tmpMap.containsKey(PARAM_USER_AGENT)) {
                String userAgent = (String) tmpMap.get(PARAM_USER_AGENT);
                tmpMap.remove(PARAM_USER_AGENT);
                reqHeaderMap.put(PARAM_USER_AGENT, userAgent);
            }
            // 2. Request URL Scheme 생성

            final Uri uri = apiRequest instanceof UrlFileGetRequest ? Uri.parse(apiRequest.getRawUrl())
                    : generateApiUri(this.hostInfo, apiRequest,
                            tmpMap);
            if (uri == null) {
                PPLog.e("pplus_network", "fail to generate uri! req:" + apiRequest);
                throw new PPException("fail to generate request uri!");
            }

            // 3. Request Header 생성
            if (apiRequest.getAuthType() == ApiAuthType.TOKEN_AUTH) {
                reqHeaderMap.put(PARAM_ACCESS_TOKEN,
                        PPCore.getInstance().getAccessToken());
            } else if (apiRequest.getAuthType() == ApiAuthType.APP_AUTH) {
                reqHeaderMap.put(PARAM_IMEI, "");
                Map<String, String> configMap = PPCore.getInstance().getConfig().toMap();
                for (Entry<String, String> entry : configMap.entrySet()) {
                    // app_key 는 헤더에서 제외
                    if (!entry.getKey().equals(PARAM_APP_KEY)) {
                        reqHeaderMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
			// This header is added for every CustomUrlRequest, whatever its auth type.
			if(apiRequest instanceof CustomUrlRequest) {
                reqHeaderMap.put(PARAM_SECURE_ID,
                    Util.getSaltSecureId(PPCore.getInstance().getCtx()));
            }

            // 4. Response
            final Response response = PPHttpClient.getClient().execute(uri,
                    reqHeaderMap, tmpMap,
                    apiRequest.getRequestHandler());
            reqSuccessFlag = true;
            // Any exception from the client or from handleResponse goes to the caller, as the
            // throws Throwable clause allows.
            return apiRequest.handleResponse(response);

        } finally {
            if (urlConnection != null && !reqSuccessFlag) {
                urlConnection.disconnect();
            }
        }

	}

    /**
     * Whether DEV handling applies depends on the processor's own hostInfo, while the host, static
     * host, port and prefix come from the apiHost argument.
     */
    public Uri generateApiUri(final ApiHost apiHost,
            final UrlRequest apiRequest, Map<String, ? super Object> reqMap) {
        final Builder builderUri = new Builder();

        if (ApiHost.DEV == hostInfo) {
            // DEV always uses plain HTTP with an explicit port, for example
            // "dev.brareno.com:80". Other hosts take the scheme from the request and add no
            // port.
            builderUri.scheme("HTTP");
            builderUri.encodedAuthority((apiRequest.isStaticRequest() ? apiHost.staticHost : apiHost.host)
                    + ":" + apiHost.port);
        } else {
            builderUri.scheme(apiRequest.getScheme().name());
            builderUri.encodedAuthority(apiRequest.isStaticRequest() ? apiHost.staticHost : apiHost.host);
        }

        // The prefix is put in front of the raw URL as it is, after setPathVariables has filled it
        // from reqMap, so an empty prefix adds nothing.
        builderUri.encodedPath(apiHost.urlPrefix + RequestHelper.setPathVariables(apiRequest.getRawUrl(), reqMap, true));

        // A CompositeUrlRequest gets its parameters from makeCompositeReqParam and no query string
        // here.
        if (apiRequest instanceof CompositeUrlRequest) {
            ((CompositeUrlRequest) apiRequest).makeCompositeReqParam(reqMap);
        } else {
            // Only GET requests put every remaining entry into the query, including the app_id,
            // device_cd and local_cd added by execV2. A null value becomes an empty string, so
            // {ts: null, page: 2} gives "ts=&page=2", in the map's iteration order.
            if (reqMap != null && apiRequest.getMethod() == HttpMethod.GET) {
                for (Entry<String, ?> e : reqMap.entrySet()) {
                    builderUri.appendQueryParameter(e.getKey(), (e.getValue() == null) ? "" : e.getValue().toString());
                }
            }
        }
        return builderUri.build();
    }


}
