package com.belvivan.belvivan2;

import android.app.Application;

import com.belvivan.belvivan.SMSHomeScreen;

/**
 * The application. It keeps itself for getInstance, so screens can reach it from their field
 * initializers.
 */
public class Btapp extends Application
{

    private static Btapp instance;

    /**
     * The inbox screen while one is open; HomeScreen clears it.
     */
    public SMSHomeScreen smsHomeScreen;

    public static Btapp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
