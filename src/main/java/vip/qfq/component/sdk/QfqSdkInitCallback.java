/*
 * A single-method interface, so callers can pass it as a lambda.
 */
package vip.qfq.component.sdk;

/**
 * 千帆圈sdk初始化结果监听
 */
public interface QfqSdkInitCallback {

    void onResult(boolean success);
}
