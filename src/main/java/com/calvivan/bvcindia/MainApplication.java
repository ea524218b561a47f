package com.calvivan.bvcindia;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.calvivan.bvcindia.utils.ApiService;
import com.calvivan.bvcindia.utils.GlobalData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the Retrofit client of the back end at GlobalData.BASE_URL, whose
 * answers are handed to the screens on the main thread.
 */
public class MainApplication extends Application {

    private ApiService client;

    /**
     * Built on the first call and reused after that. Callbacks run on the main executor, so reply
     * handlers can update views directly.
     */
    public ApiService getClient() {
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(GlobalData.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build()
                    .create(ApiService.class);
        }
        return client;
    }
}
