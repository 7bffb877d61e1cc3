/*
 * Turns each event's property map into a JSON object string and passes it, with the event name, to
 * the ad SDK's event reporter.
 */
package vip.qfq.component.loader;

import com.kit.sdk.tool.inner.QfqInnerEventUtil;

import org.json.JSONObject;

import java.util.Map;

import vip.qfq.common.QfqStatisticsLoader;

/**
 * 把公共统计库的每条上报交给广告 SDK 的统计
 */
public class QfqStatisticsLoaderImpl implements QfqStatisticsLoader {

    @Override
    public void statistics(String event, Map<String, String> properties) {
        QfqInnerEventUtil.eventStatistics(event, new JSONObject(properties).toString());
    }
}
