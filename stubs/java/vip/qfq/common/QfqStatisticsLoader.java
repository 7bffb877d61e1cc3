// Stand-in for the loader type of the maker's common statistics library, which is not served.
package vip.qfq.common;

import java.util.Map;

/**
 * Receives each report that a.d() sends.
 */
public interface QfqStatisticsLoader {

    void statistics(String event, Map<String, String> properties);
}
