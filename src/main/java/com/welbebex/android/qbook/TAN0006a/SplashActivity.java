/*
 * Splash screen for this book: it reuses the shared splash activity and supplies MainActivity as
 * the class returned from getMainActivityClass.
 */
package com.welbebex.android.qbook.TAN0006a;

import android.os.Bundle;

public class SplashActivity extends com.welbebex.android.qbook.activities.SplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected Class<?> getMainActivityClass(){
        return MainActivity.class;
    }
}
