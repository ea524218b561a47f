/*
 * Stores the push messaging registration token in a private shared-preferences file.
 * setRegistrationId writes it, and getRegistrationId reads it back, returning an empty string when
 * nothing has been stored yet.
 */
package com.calvivan.bvcindia.services;

import android.content.Context;
import android.content.SharedPreferences;

public class FCMPreference {
    private static final String PROPERTY_REG_ID = "FCMregId";
    private static final String PREFERENCE_NAME = "com.bvcindia";

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME,
        Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        return registrationId; }

    public static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(
        PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // commit() writes synchronously, so a getRegistrationId call made right after this returns
        // the new token.
        editor.commit(); }
}
