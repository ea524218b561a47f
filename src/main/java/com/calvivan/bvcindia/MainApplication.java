package com.calvivan.bvcindia;

import android.app.Application;

import com.calvivan.bvcindia.utils.ApiService;
import com.calvivan.bvcindia.utils.GlobalData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the Retrofit client of the back end at GlobalData.BASE_URL.
 */
public class MainApplication extends Application {

    private ApiService client;

    public ApiService getClient() {
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(GlobalData.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return client;
    }
}
