package com.brareno.core.internal.request;

import android.net.Uri;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RequestHelper {
    /**
     * Matches {name} with no slash or brace inside, for example {pay_id}.
     */
    private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

    private RequestHelper() {
    }

    /**
     * Fills each {name} in rawUrl with the parameter of that name, removing the used parameters when
     * remove is set. A name with no parameter is left as it is.
     */
    public static String setPathVariables(String rawUrl, Map<String, ?> params, boolean remove) {
        Matcher matcher = PATH_VARIABLE.matcher(rawUrl);
        StringBuffer url = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = params == null ? null : params.get(name);
            if (value == null) {
                // quoteReplacement keeps $ and \ literal. An unknown placeholder stays as written.
                matcher.appendReplacement(url, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // Uri.encode escapes slashes too, so "a/b" becomes "a%2Fb" and cannot add path
            // segments.
            matcher.appendReplacement(url, Matcher.quoteReplacement(Uri.encode(value.toString())));
            if (remove)
                params.remove(name);
        }
        matcher.appendTail(url);
        return url.toString();
    }
}
