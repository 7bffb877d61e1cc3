/*
 * Holds the process-wide state for starting QfqAdSdk: init stores the config, resolves the channel
 * and builds one callback, then initSdk, or reloadSdk once storage permission is granted, starts
 * QfqAdSdk with that callback. On success the callback starts Umeng, logs the user in either
 * anonymously or with a saved WeChat openid, and registers the WeChat mini-program launcher. Each
 * outcome is passed to listeners through notifySdkInitResult. initSuccess, currStep and
 * permissionFlag are shared by these paths, so init must run before initSdk, reloadSdk or
 * getWechatAppId. A static LiveData separately tracks whether the whole app is in the foreground.
 */
package vip.qfq.component.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bytedance.hume.readapk.HumeSDK;
import com.kit.sdk.tool.QfqAdSdk;
import com.kit.sdk.tool.QfqConfig;
import com.kit.sdk.tool.QfqInitializeCallback;
import com.kit.sdk.tool.QfqUserManager;
import com.kit.sdk.tool.inner.QfqInnerEventUtil;
import com.kit.sdk.tool.inner.QfqSdkInnerApi;
import com.kit.sdk.tool.inner.QfqSensorsUtil;
import com.kit.sdk.tool.model.QfqTemplate;
import com.kit.sdk.tool.model.QfqUserInfo;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vip.qfq.common.a;
import vip.qfq.component.R;
import vip.qfq.component.loader.QfqStatisticsLoaderImpl;
import vip.qfq.component.navigation.QfqModuleManager;
import vip.qfq.component.scheme.QfqSchemeCallback;
import vip.qfq.component.user.ApiAddress;
import vip.qfq.component.util.QfqHttpUtil;
import vip.qfq.component.util.QfqPreferencesUtil;
import vip.qfq.component.util.QfqSystemUtil;

/**
 * 千帆圈sdk管理类
 */
public class QfqManager {

    private static final String TAG = "QfqManager";
    private static final QfqManager INSTANCE = new QfqManager();
    /**
     * Static so isAppForeground works before init; it stays null, read as background, until the
     * first lifecycle event reaches the observer.
     */
    private static final MutableLiveData<Boolean> isForeground = new MutableLiveData<>();

    /**
     * Listeners waiting for an init result; they are kept across failures so they hear the next
     * attempt, and cleared only after success.
     */
    private final List<QfqSdkInitCallback> callbackList = new ArrayList<>();
    /**
     * Tri-state: null while no result is known or a new attempt is running, then true or false.
     */
    private Boolean initSuccess = null;
    private QfqInitializeCallback mCallback;
    private QfqSdkConfig mConfig;
    /**
     * Login progress: 0 after SDK init fails, 1 when no WeChat openid is stored, 3 after
     * wechatLoginError, 4 once a login request is sent; any other value comes only through
     * setCurrStep.
     */
    private byte currStep = 0;
    /**
     * Passed to QfqAdSdk.init; false means the SDK was started without storage permission, which
     * lets reloadSdk restart it.
     */
    private boolean permissionFlag;
    private int retryBindWechatCount = 0;
    private QfqSchemeCallback qfqSchemeCallback;

    private QfqManager() {
    }

    private void attachToLifecycle() {
        // ON_STOP and ON_START of the process owner reflect the whole app going to or returning
        // from the background, not a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onBackground() {
                isForeground.setValue(false);
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onForeground() {
                isForeground.setValue(true);
            }
        });
    }

    private static boolean checkPermission(Context context) {
        // On API 23 and later both read and write external storage must be granted; older versions
        // grant them at install, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private static String getChannelID(Context context) {
        // The manifest channel is kept unless it is "0", in which case a non-empty HumeSDK channel
        // replaces it; an empty Hume channel leaves "0".
        String channelID = getUmengChannelID(context);
        if ("0".equals(channelID)) {
            String channel = HumeSDK.getChannel(context);
            if (!TextUtils.isEmpty(channel)) {
                channelID = channel;
            }
        }
        return channelID;
    }

    public static QfqManager getInstance() {
        return INSTANCE;
    }

    /**
     * 获取友盟渠道
     *
     * @return String
     */
    private static String getUmengChannelID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key becomes the string "null" through String.valueOf, while a missing
            // meta-data bundle throws and the catch returns null.
            Object appChannel = info.metaData.get("UMENG_CHANNEL");
            return String.valueOf(appChannel);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean initPermissionFlag(Context context) {
        // Once a granted state is stored, later calls return true without checking; a false result
        // is stored but checked again on the next call.
        boolean hasRequestPermission = QfqPreferencesUtil.getBoolean(context, "hasRequestPermission", false);
        if (hasRequestPermission) {
            return true;
        }
        boolean permissionFlag = checkPermission(context);
        QfqPreferencesUtil.putBoolean(context, "hasRequestPermission", permissionFlag);
        return permissionFlag;
    }

    private static void initUmengSdk(Context context, QfqSdkConfig config) {
        String secret = config.getUmengSecret();
        // Umeng is skipped entirely when no secret is configured.
        if (TextUtils.isEmpty(secret)) {
            return;
        }
        UMConfigure.setLogEnabled(config.isDebug());
        UMConfigure.init(context, null, config.getAppChannel(), UMConfigure.DEVICE_TYPE_PHONE, secret);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    private static void initWeChat(Context context) {
        QfqUserManager userManager = QfqAdSdk.getUserManager();
        String wechatAppId = getInstance().getWechatAppId(context);
        if (!TextUtils.isEmpty(wechatAppId)) {
            // The handler opens the requested mini-program in its release build through the WeChat
            // API; nothing is registered when neither the config nor the template gives an app id.
            userManager.setWxBindListener((userName, path) -> {
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, wechatAppId);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = userName; // 填小游戏原始id
                req.path = path;   //拉起小程序页面的可带参路径，不填默认拉起小游戏首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                iwxapi.sendReq(req);
            });
        }
    }

    /**
     * 返回当前 APP 状态
     *
     * @return true-前台
     */
    public static boolean isAppForeground() {
        Boolean value = isForeground.getValue();
        return value != null && value;
    }

    /**
     * App 生命周期前后台切换监听
     *
     * @return LiveData
     */
    public static LiveData<Boolean> isForeground() {
        return isForeground;
    }

    /**
     * The result is recorded before listeners run, so addCallback calls made from inside a
     * listener see it. Only success empties the list.
     */
    private void notifySdkInitResult(boolean result) {
        initSuccess = result;
        for (QfqSdkInitCallback callback : callbackList) {
            callback.onResult(result);
        }
        if (result) {
            callbackList.clear();
        }
    }

    /**
     * 添加一个千帆初始化监听，如果已经初始化则立即回调
     *
     * @param callback 回调
     */
    public void addCallback(QfqSdkInitCallback callback) {
        // A known result is replayed at once. After success the listener is finished; after a
        // failure it is also queued, so it hears the failure now and the outcome of a retry later.
        // Duplicates are dropped by equals.
        if (initSuccess != null) {
            callback.onResult(initSuccess);
            if (initSuccess) {
                return;
            }
        }
        if (!callbackList.contains(callback)) {
            callbackList.add(callback);
        }
    }

    /**
     * Posts the stored WeChat profile JSON to the bind endpoint unless an earlier bind succeeded;
     * missing or unparsable JSON ends the call without a request.
     */
    public void bindWechatInfo(Context context) {
        if (QfqPreferencesUtil.getBoolean(context, "login_wx_info_detail_bind_success", false)) {
            return;
        }
        String json = QfqPreferencesUtil.getString(context, "login_wx_info_detail");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return;
        }
        QfqHttpUtil.post(ApiAddress.getQfqDataApi(), "share/bindwechat")
                .params("wechatId", getWechatAppId(context))
                .params("openId", jsonObject.optString("openid"))
                .params("unionId", jsonObject.optString("unionid"))
                .params("nickname", jsonObject.optString("nickname"))
                .params("sex", jsonObject.optInt("sex"))
                .params("province", jsonObject.optString("province"))
                .params("city", jsonObject.optString("city"))
                .params("headImgUrl", jsonObject.optString("headimgurl"))
                .params("country", jsonObject.optString("country"))
                .params("language", jsonObject.optString("language"))
                .send(new QfqHttpUtil.QfqHttpCallback<JSONObject>(JSONObject.class) {

                    @Override
                    public void onError(String msg) {
                        super.onError(msg);
                        // The server's already-bound message is treated like success, so the bind
                        // is not attempted again.
                        if ("该微信号已绑定，无需重复绑定".equals(msg)) {
                            QfqPreferencesUtil.putBoolean(context, "login_wx_info_detail_bind_success", true);
                        } else {
                            // Any other error retries once; this counter is not reset here, so at
                            // most one retry happens for the manager's lifetime.
                            if (retryBindWechatCount == 0) {
                                retryBindWechatCount++;
                                bindWechatInfo(context);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        super.onSuccess(object);
                        QfqPreferencesUtil.putBoolean(context, "login_wx_info_detail_bind_success", true);
                    }
                });
    }

    public QfqSdkConfig getConfig() {
        return mConfig;
    }

    public byte getCurrStep() {
        return currStep;
    }

    /**
     * 获取wechat id
     *
     * @param context context
     * @return wechat id
     */
    public String getWechatAppId(Context context) {
        // The config value wins; otherwise the template's id is copied into the config so later
        // calls skip the template lookup. Requires init to have set mConfig, and can return null
        // or empty when neither source has an id.
        String wechatId = mConfig.getWechatId();
        if (TextUtils.isEmpty(wechatId)) {
            QfqTemplate qfqTemplate = QfqModuleManager.getInstance().getTemplate(context);
            if (qfqTemplate != null) {
                wechatId = qfqTemplate.getWeChatAppID();
                mConfig.setWechatId(wechatId);
            }
        }
        return wechatId;
    }

    public void init(Application context, QfqSdkConfig config) {
        a.b(new QfqStatisticsLoaderImpl());
        // Other processes return here, before the null check, so a null config throws only in the
        // main process.
        if (!QfqSystemUtil.isMainProcess(context)) {
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException();
        }
        a report = a.a("app_init_w");
        report.c("init_state_w", "主进程初始化");
        report.d();
        attachToLifecycle();
        mConfig = config;
        if (TextUtils.isEmpty(config.getAppName())) {
            // Falls back to the app's own app_name resource.
            mConfig.setAppName(context.getString(R.string.app_name));
        }
        mConfig.setAppChannel(getChannelID(context));
        // Shared by initSdk and reloadSdk, so both start paths end in the same login handling.
        mCallback = new QfqInitializeCallback() {
            @Override
            public void onQfqInitFailed(String reason) {
                currStep = 0;
                notifySdkInitResult(false);
            }

            @Override
            public void onQfqInitSucceed() {
                QfqInnerEventUtil.eventStatistics("AppInit", "sdk_success");
                initUmengSdk(context, config);
                // WeChat mode needs a saved openid; otherwise the user manager performs a login
                // without one.
                if (mConfig.isWechatLogin()) {
                    wechatLoginAndBind(context);
                } else {
                    currStep = 4;
                    QfqAdSdk.getUserManager().login(new QfqUserManager.UserListener() {
                        @Override
                        public void loginFailed(String errorMsg) {
                            notifySdkInitResult(false);
                        }

                        @Override
                        public void loginSucceed(QfqUserInfo qfqUserInfo) {
                            QfqSensorsUtil.profileSetOnce(false);
                            QfqInnerEventUtil.eventStatistics("AppInit", "login_success");
                            notifySdkInitResult(true);
                        }
                    });
                }
                // Runs once the login request is sent, not after it completes.
                initWeChat(context);
            }
        };
        // Install tracking is sent only when the permission is or was granted; otherwise reloadSdk
        // sends it later.
        permissionFlag = initPermissionFlag(context);
        if (permissionFlag) {
            QfqSensorsUtil.trackAppInstall();
        }
    }

    public void initSdk(Application application) {
        if (!QfqSystemUtil.isMainProcess(application)) {
            return;
        }
        // A finished success makes this call do nothing; a failed or pending result lets it start
        // again.
        if (initSuccess != null && initSuccess) {
            return;
        }
        // Requires init to have run in this process.
        if (mConfig == null || mCallback == null) {
            throw new IllegalArgumentException();
        }
        QfqConfig sdkConfig = new QfqConfig.Builder()
                .appId(mConfig.getAppId())
                .appName(mConfig.getAppName())
                .appChannel(mConfig.getAppChannel())
                .componentVersion("2.2.2")
                .appPackage(application.getPackageName())
                .secret(mConfig.getMd5())
                .isDebug(mConfig.isDebug())
                .build();
        // Cleared so addCallback queues listeners instead of replaying the previous failure.
        initSuccess = null;
        // reloadSdk later upgrades a start made with permissionFlag false.
        QfqAdSdk.init(application, sdkConfig, permissionFlag, mCallback);
    }

    public boolean isSdkInitSuccess() {
        return initSuccess != null && initSuccess;
    }

    public boolean isWechatLoginingStep() {
        // Steps 1 to 3 mean WeChat login is still pending; 4 means a login request is out and 0
        // means SDK init failed.
        return currStep == 1 || currStep == 2 || currStep == 3;
    }

    /**
     * Restarts the SDK with permission after a start without it. It skips when already started
     * with permission or when the SDK reports ready, then persists the flag so initPermissionFlag
     * returns true on later starts.
     */
    public void reloadSdk(Context context) {
        if (!QfqSystemUtil.isMainProcess(context)) {
            return;
        }
        if (permissionFlag) {
            return;
        }
        if (mCallback == null) {
            throw new IllegalArgumentException();
        }
        if (QfqSdkInnerApi.getApiManager().isSdkReady()) {
            return;
        }
        permissionFlag = true;
        QfqPreferencesUtil.putBoolean(context, "hasRequestPermission", true);
        initSuccess = null;
        QfqAdSdk.reloadSdk(true, mCallback);
        QfqSensorsUtil.trackAppInstall();
    }

    public void setCurrStep(byte step) {
        currStep = step;
    }

    public QfqSchemeCallback getQfqSchemeCallback() {
        return qfqSchemeCallback;
    }

    public void setQfqSchemeCallback(QfqSchemeCallback qfqSchemeCallback) {
        this.qfqSchemeCallback = qfqSchemeCallback;
    }

    public void wechatLoginAndBind(Context context) {
        // Without a stored openid, step 1 is set and failure is reported, leaving listeners queued
        // for a later call once the openid is saved.
        String openId = QfqPreferencesUtil.getString(context, "login_wx_openid", "");
        if (TextUtils.isEmpty(openId)) {
            currStep = 1;
            notifySdkInitResult(false);
            return;
        }
        currStep = 4;
        QfqAdSdk.getUserManager().login(openId, new QfqUserManager.UserListener() {
            @Override
            public void loginFailed(String errorMsg) {
                notifySdkInitResult(false);
            }

            @Override
            public void loginSucceed(QfqUserInfo qfqUserInfo) {
                // The bind request runs after login and its outcome does not change the init
                // result.
                bindWechatInfo(context);
                QfqSensorsUtil.profileSetOnce(false);
                QfqInnerEventUtil.eventStatistics("AppInit", "login_success");
                notifySdkInitResult(true);
            }
        });
    }

    /**
     * Sets step 3 and reports failure; queued listeners stay for a later attempt.
     */
    public void wechatLoginError() {
        currStep = 3;
        notifySdkInitResult(false);
    }


}
