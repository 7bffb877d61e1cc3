/*
 * Tests QfqManager's start sequence under Robolectric: config checks, name and channel filling,
 * step numbers, result callbacks, reload, WeChat login, binding, app id lookup and the Umeng
 * start. setUp gives each test fresh singletons by copying default field values into QfqManager
 * and QfqModuleManager, and it clears the ad SDK's start record. Tests therefore don't depend on
 * their run order. Helpers build and start a config, set the manifest channel and wait for work
 * done on other threads.
 */
package vip.qfq.component.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.kit.sdk.tool.QfqAdSdk;
import com.kit.sdk.tool.QfqUserManager;
import com.kit.sdk.tool.inner.QfqSdkInnerApi;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipOutputStream;

import vip.qfq.component.R;
import vip.qfq.component.navigation.QfqModuleManager;

@RunWith(RobolectricTestRunner.class)
public class QfqManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared instance lives in a static field, so reset restores its fields in place instead
     * of replacing it.
     */
    private final QfqManager manager = QfqManager.getInstance();

    @Before
    public void setUp() throws Exception {
        reset();
        // Clears any start the ad SDK recorded during an earlier test.
        QfqSdkInnerApi.getApiManager().started(null, false);
    }

    /**
     * Creates a fresh instance through the private constructor and copies each instance field into
     * the live one. Static fields, such as QfqModuleManager's INSTANCE and TAG, are left alone.
     */
    private void reset() throws Exception {
        for (Object singleton : new Object[]{manager, QfqModuleManager.getInstance()}) {
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        }
    }

    /**
     * Starts with app id "app". A null md5 makes the start fail, as initSdkStartsOnceAfterInit
     * shows, and wechatLogin adds the login step.
     */
    private QfqSdkConfig start(String md5, boolean wechatLogin) {
        QfqSdkConfig config = new QfqSdkConfig.Builder().setAppId("app").setMd5(md5).setWechatLogin(wechatLogin).build();
        manager.init(app, config);
        manager.initSdk(app);
        return config;
    }

    private void setManifestChannel(String channel) {
        Bundle metaData = new Bundle();
        metaData.putString("UMENG_CHANNEL", channel);
        // init reads the channel from the UMENG_CHANNEL meta-data, so the value is written
        // straight into the package info Robolectric serves.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Polls up to 200 times with 10 ms sleeps, about 2 s in all, and idles the main looper each
     * round so results posted from QfqHttpUtil's thread run. A timeout returns quietly and leaves
     * the verdict to the assertions after it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * After a start, the config reports the started app id and channel, and later setters don't
     * change what the getters return. For example, after setAppId("stored") the getter still reads
     * "app".
     */
    @Test
    public void startedSdkValuesWinOverStoredOnes() {
        setManifestChannel("huawei");
        QfqSdkConfig config = start("md5", false);
        config.setAppId("stored");
        config.setAppChannel("stored");
        assertEquals("app", config.getAppId());
        assertEquals("huawei", config.getAppChannel());
    }

    @Test
    public void initFillsNameAndChannelAndReports() throws Exception {
        // An empty APK whose zip comment "hume-7" becomes the channel read from the package.
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.setComment("hume-7");
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // With manifest channel "0", init takes the APK channel; with "00" below, the manifest
        // value is kept. So "0" counts as no channel, but "00" does not.
        setManifestChannel("0");
        QfqSdkConfig config = new QfqSdkConfig.Builder().build();
        manager.init(app, config);
        // An empty config gets its name from the app_name string resource.
        assertEquals(app.getString(R.string.app_name), config.getAppName());
        assertEquals("hume-7", config.getAppChannel());
        // The first event reported through QfqInnerEventUtil has a name starting with app_init_w.
        assertTrue(ShadowLog.getLogsForTag("QfqInnerEventUtil").get(0).msg.startsWith("app_init_w"));
        setManifestChannel("00");
        manager.init(app, config);
        assertEquals("00", config.getAppChannel());
    }

    @Test
    public void onlyTheMainProcessInitsAndNeedsAConfig() {
        // In the main process, a null config is rejected.
        assertThrows(IllegalArgumentException.class, () -> manager.init(app, null));
        // Registers this pid under the name package:push, so the process no longer counts as the
        // main one.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Outside the main process, both calls return without throwing and no config is stored.
        manager.init(app, null);
        manager.initSdk(app);
        assertNull(manager.getConfig());
    }

    @Test
    public void initSdkStartsOnceAfterInit() {
        // Calling initSdk before init throws.
        assertThrows(IllegalArgumentException.class, () -> manager.initSdk(app));
        // A leftover step 3 is replaced: the failed start ends at step 0 without success.
        manager.setCurrStep((byte) 3);
        QfqSdkConfig config = start(null, false);
        assertEquals(0, manager.getCurrStep());
        assertFalse(manager.isSdkInitSuccess());
        // Supplying the secret lets a second initSdk succeed and reach step 4.
        config.setMd5("md5");
        manager.initSdk(app);
        assertEquals(4, manager.getCurrStep());
        assertTrue(manager.isSdkInitSuccess());
        // Once started, a later initSdk keeps its success even without a secret.
        config.setMd5(null);
        manager.initSdk(app);
        assertTrue(manager.isSdkInitSuccess());
    }

    @Test
    public void callbacksHearEachAttemptUntilSuccess() {
        // early is registered before the first attempt and late after it. Both end as [false,
        // true], so a late callback is also handed the earlier failure, and wechatLoginError after
        // success adds no entry.
        List<Boolean> early = new ArrayList<>();
        List<Boolean> late = new ArrayList<>();
        manager.addCallback(early::add);
        QfqSdkConfig config = start(null, false);
        manager.addCallback(late::add);
        config.setMd5("md5");
        manager.initSdk(app);
        manager.wechatLoginError();
        assertEquals(List.of(false, true), early);
        assertEquals(List.of(false, true), late);
    }

    @Test
    public void reloadSdkUpgradesAStartWithoutPermission() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("qfq_component", 0);
        QfqSdkConfig config = start("md5", false);
        // After a successful start, reloadSdk restarts the ad SDK in full mode. The SDK then
        // reports ready, and hasRequestPermission is stored as true.
        manager.reloadSdk(app);
        assertTrue(QfqSdkInnerApi.getApiManager().isSdkReady());
        assertTrue(manager.isSdkInitSuccess());
        assertTrue(preferences.getBoolean("hasRequestPermission", false));
        // With fresh state and only init called, reloadSdk stores hasRequestPermission as false.
        // The default of true in the read proves the key was written.
        reset();
        preferences.edit().clear().commit();
        manager.init(app, config);
        manager.reloadSdk(app);
        assertFalse(preferences.getBoolean("hasRequestPermission", true));
        reset();
        // Here the flag is already true and the ad SDK's start record is cleared. Over the whole
        // test, trackAppInstall is logged twice.
        preferences.edit().putBoolean("hasRequestPermission", true).commit();
        QfqSdkInnerApi.getApiManager().started(null, false);
        manager.init(app, config);
        manager.reloadSdk(app);
        assertEquals(2, ShadowLog.getLogsForTag("QfqSensorsUtil").stream().filter(log -> log.msg.equals("trackAppInstall")).count());
    }

    @Test
    public void wechatLoginWaitsForAStoredOpenId() {
        // With WeChat login on, a start stops at step 1 in the login step and does not yet report
        // success.
        start("md5", true);
        assertEquals(1, manager.getCurrStep());
        assertTrue(manager.isWechatLoginingStep());
        assertFalse(manager.isSdkInitSuccess());
        // A stored openid lets wechatLoginAndBind finish the start at step 4.
        app.getSharedPreferences("qfq_component", 0).edit().putString("login_wx_openid", "o1").commit();
        manager.wechatLoginAndBind(app);
        assertEquals(4, manager.getCurrStep());
        assertFalse(manager.isWechatLoginingStep());
        assertTrue(manager.isSdkInitSuccess());
        // A later login error moves the manager to step 3 and back into the login step.
        manager.wechatLoginError();
        assertEquals(3, manager.getCurrStep());
        assertTrue(manager.isWechatLoginingStep());
    }

    @Test
    public void bindWechatInfoStopsOnSuccessOrAlreadyBound() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String[] reply = new String[2];
        // A loopback server on a free port answers share/bindwechat with reply[0] and keeps the
        // last request body in reply[1]. hits counts every request.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/share/bindwechat", exchange -> {
            hits.incrementAndGet();
            reply[1] = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] body = reply[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The trailing slash matters, since QfqHttpUtil joins the root and the path without adding
        // one.
        System.setProperty("qfq.data.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        start("md5", false).setWechatId("wx1");
        SharedPreferences preferences = app.getSharedPreferences("qfq_component", 0);
        BooleanSupplier bound = () -> preferences.getBoolean("login_wx_info_detail_bind_success", false);
        // First there is no stored detail, then detail that isn't JSON; neither sends a request.
        manager.bindWechatInfo(app);
        preferences.edit().putString("login_wx_info_detail", "not json").commit();
        manager.bindWechatInfo(app);
        assertEquals(0, hits.get());

        // With valid detail, the form starts wechatId=wx1 and openId=o1, then sends unionId and
        // nickname empty because they are absent, then sex=1. Code 0 sets the bound flag.
        preferences.edit().putString("login_wx_info_detail", "{\"openid\":\"o1\",\"sex\":1}").commit();
        reply[0] = "{\"code\":0,\"msg\":\"ok\",\"data\":{}}";
        manager.bindWechatInfo(app);
        await(bound);
        assertTrue(reply[1].startsWith("wechatId=wx1&openId=o1&unionId=&nickname=&sex=1&"));

        preferences.edit().putBoolean("login_wx_info_detail_bind_success", false).commit();
        // Code 1 with the already-bound message also sets the flag.
        reply[0] = "{\"code\":1,\"msg\":\"该微信号已绑定，无需重复绑定\"}";
        manager.bindWechatInfo(app);
        await(bound);
        assertTrue(bound.getAsBoolean());

        preferences.edit().putBoolean("login_wx_info_detail_bind_success", false).commit();
        // Any other failure leaves the flag false. hits includes the two earlier requests, so
        // these two calls send three requests in all, and the wait for a sixth times out after
        // about 2 s.
        reply[0] = "{\"code\":1,\"msg\":\"busy\"}";
        manager.bindWechatInfo(app);
        manager.bindWechatInfo(app);
        await(() -> hits.get() > 5);
        server.stop(0);
        assertEquals(5, hits.get());
        assertFalse(bound.getAsBoolean());
    }

    @Test
    public void wechatAppIdFallsBackToTheTemplate() throws Exception {
        QfqSdkConfig config = new QfqSdkConfig.Builder().build();
        manager.init(app, config);
        // A WeChat id in the config is returned as is.
        config.setWechatId("wx_config");
        assertEquals("wx_config", manager.getWechatAppId(app));
        config.setWechatId(null);
        // Without one, the id comes from the template asset, read through the context's
        // AssetManager, and is written back into the config.
        AssetManager assets = mock(AssetManager.class);
        when(assets.open("qfq_template.json")).thenReturn(new ByteArrayInputStream("{\"weChatAppID\":\"wx_tpl\"}".getBytes(UTF_8)));
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        assertEquals("wx_tpl", manager.getWechatAppId(context));
        assertEquals("wx_tpl", config.getWechatId());
    }

    @Test
    public void miniProgramListenerNeedsAWechatAppId() throws Exception {
        // The user manager is static in the ad SDK and survives reset, so its listener is cleared
        // by hand.
        QfqUserManager userManager = QfqAdSdk.getUserManager();
        userManager.setWxBindListener(null);
        start("md5", false);
        // Without a WeChat id, no mini program listener is installed.
        assertNull(userManager.getWxBindListener());
        reset();
        QfqSdkConfig config = new QfqSdkConfig.Builder().setAppId("app").setMd5("md5").build();
        config.setWechatId("wx1");
        manager.init(app, config);
        manager.initSdk(app);
        IWXAPI api = mock(IWXAPI.class);
        // The static mock of createWXAPI lasts only for this block. The listener therefore gets
        // the mocked api, created for app with id wx1.
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), any())).thenReturn(api);
            userManager.getWxBindListener().onWxBind("gh_1", "pages/index");
            factory.verify(() -> WXAPIFactory.createWXAPI(app, "wx1"));
        }
        // The listener sends exactly one request, which opens the release build of the given mini
        // program path.
        ArgumentCaptor<BaseReq> sent = ArgumentCaptor.forClass(BaseReq.class);
        verify(api).sendReq(sent.capture());
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.getValue();
        assertEquals("gh_1", req.userName);
        assertEquals("pages/index", req.path);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, req.miniprogramType);
    }

    @Test
    public void umengStartsAfterSuccessOnlyWithASecret() throws Exception {
        // Debug is on but there is no Umeng secret, so Umeng debug logging stays off even after a
        // successful start.
        QfqSdkConfig config = new QfqSdkConfig.Builder().setAppId("app").setMd5("md5").setDebug(true).build();
        manager.init(app, config);
        manager.initSdk(app);
        assertFalse(UMConfigure.isDebugLog());
        reset();
        // With a secret but a failed start, debug logging is still off; it turns on once the start
        // succeeds.
        config.setMd5(null);
        config.setUmengSecret("umeng-key");
        manager.init(app, config);
        manager.initSdk(app);
        assertFalse(UMConfigure.isDebugLog());
        config.setMd5("md5");
        manager.initSdk(app);
        assertTrue(UMConfigure.isDebugLog());
    }
}
