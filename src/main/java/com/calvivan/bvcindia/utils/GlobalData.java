/*
 * Holds app-wide constants: server base addresses, endpoint name strings and user-facing messages.
 * It also has static helpers that write and read small private shared-preferences files: "slider"
 * for the intro-slider flag, "remember" for saved login emails and "location" for the home-screen
 * location and a pincode id. Writes use apply(), so new values are visible in memory at once and
 * reach disk asynchronously.
 */
package com.calvivan.bvcindia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalData {

    public static String BASE_URL ="http://backend.example/utils/";
    public static String IMAGE_BASE_URL ="http://backend.example/uploads/";
    public static String login = "login";
    public static String home = "home";
    public static String profile = "profile";
    public static String resetPassword = "resetPassword";
    public static String forgotPassword = "forgotPassword";
    public static String downloadStatus= "downloadStatus";
    public static String history = "history";
    public static final String SOMETHING_WENT_WRONG="OOPs!!! Something went wrong...";
    public static String PlacesTag= "Google Places Auto Complete";
    public static final String API_NOT_CONNECTED="Google API not connected";

    /**
     * Records under the key "slider" that the intro slider has been shown; code that checks this
     * flag looks for the value "showed".
     */
    public static void setSlideStatus(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("slider", Context.MODE_PRIVATE).edit();
        editor.putString("slider","showed");
        editor.apply();
    }

    /**
     * Saves the email and removes any stored "password" in the same edit, so the file remembers
     * only the address.
     */
    public static void saveLogin(Context context,String email)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("remember", Context.MODE_PRIVATE).edit();
        editor.putString("email",email);
        editor.remove("password");
        editor.apply();
    }

    /**
     * Uses separate "_ven" keys in the same "remember" file, so this email is stored alongside the
     * one from saveLogin without overwriting it.
     */
    public static void saveLoginVen(Context context,String email)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("remember", Context.MODE_PRIVATE).edit();
        editor.putString("email_ven",email);
        editor.remove("password_ven");
        editor.apply();
    }

    /**
     * All four strings are written in one edit, so they are stored together exactly as passed in,
     * with no parsing of lat or lan.
     */
    public static void saveHomeScreenLocation(Context context,String lat,String lan,String address,String pincode)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("location", Context.MODE_PRIVATE).edit();
        editor.putString("lat",lat);
        editor.putString("lan",lan);
        editor.putString("address",address);
        editor.putString("pincode",pincode);
        editor.apply();
    }

    /**
     * The id goes into the same "location" file as the coordinates, under its own key, so saving a
     * location leaves it in place.
     */
    public static void savePincodeId(Context context,String id)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("location", Context.MODE_PRIVATE).edit();
        editor.putString("id",id);
        editor.apply();
    }

    /**
     * Returns an empty string when no id has been saved.
     */
    public static String getPincodeId(Context context)
    {
        SharedPreferences shared = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        return shared.getString("id","");
    }
}
