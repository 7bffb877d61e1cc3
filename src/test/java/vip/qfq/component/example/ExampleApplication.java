/*
 * Starts the component in the order a host app uses: build the config, call init with it, register
 * a result callback, then call initSdk.
 */
package vip.qfq.component.example;

import android.app.Application;

import vip.qfq.component.sdk.QfqManager;
import vip.qfq.component.sdk.QfqSdkConfig;

/**
 * The host app's Application, as an app that uses the component writes it.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        QfqSdkConfig config = new QfqSdkConfig.Builder()
                .setAppId("example-app")
                .setMd5("example-secret")
                .setUmengSecret("example-umeng-key")
                .setDebug(true)
                .build();
        // initSdk throws IllegalArgumentException unless init has stored a config first.
        QfqManager.getInstance().init(this, config);
        QfqManager.getInstance().addCallback(success -> System.out.println("init result: " + success));
        QfqManager.getInstance().initSdk(this);
    }
}
