/*
 * Builds web-service URLs from string resources. serviceUrl joins the host, the base path and a
 * per-service part that is looked up by resource name. No separator is added between the three
 * pieces, so any slashes must already be in the resource values.
 */
package it.smart21.android.utils;

import android.content.Context;
import android.util.Log;

import it.smart21.android.R;

public class ServiceUtil {

    private final static String TAG = ServiceUtil.class.getName();

    public static String serviceBlog(Context context)
    {
        String res = context.getResources().getString(R.string.wordpress_blog);
        if(res==null){
            res = "KEY NOT FOUND";
        }
        return res;
    }

    public static String serviceHost(Context context)
    {
        String res = context.getResources().getString(R.string.service_host);
        if(res==null){
            res = "KEY NOT FOUND";
        }
        return res;
    }

    public static String serviceBase(Context context)
    {
        String res = context.getResources().getString(R.string.service_base);
        if(res==null){
            res = "KEY NOT FOUND";
        }
        return res;
    }

    /**
     * The service name is a string resource name resolved at run time. getIdentifier gives 0 when
     * this package has no such resource, and the method then returns "KEY NOT FOUND" instead of
     * throwing.
     */
    public static String servicePartialUrl(String serviceName, Context context)
    {
        int resid = context.getResources().getIdentifier(serviceName, "string", context.getPackageName());
        String res = resid == 0 ? null : context.getResources().getString(resid);
        if(res==null){
            res = "KEY NOT FOUND";
        }
        return res;
    }

    public static String serviceUrl(String serviceName, Context context)
    {
        String host = serviceHost(context);
        String base = serviceBase(context);
        String loginPart = servicePartialUrl(serviceName, context);
        // With host "H", base "B" and part "P" the result is "HBP". A missing part gives a URL
        // that ends in "KEY NOT FOUND".
        String res = String.format("%s%s%s", host, base, loginPart);
        Log.i(TAG, "servicePartialUrl == " + loginPart);
        return res;
    }

}
