/*
 * Application class for this book; its startup is the shared QBookApplication startup.
 */
package com.welbebex.android.qbook.TAN0006a;

import com.welbebex.android.qbook.QBookApplication;

public class QBookAppApplication extends QBookApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
