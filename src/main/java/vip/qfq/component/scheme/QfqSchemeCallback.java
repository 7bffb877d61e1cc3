package vip.qfq.component.scheme;

/**
 * 应用交给千帆圈的 scheme 回调，由 QfqManager 保存
 */
public interface QfqSchemeCallback {
}
