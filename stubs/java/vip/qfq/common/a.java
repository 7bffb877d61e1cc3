// Stand-in for the maker's common statistics library (vip.qfq.common), which is not served: a small
// working replacement of the members that the component calls.
package vip.qfq.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statistics report: a(event) starts one, c adds a property, d hands both to the loader that
 * b set for the whole process.
 */
public class a {

    private static volatile QfqStatisticsLoader loader;
    private final String event;
    private final Map<String, String> properties = new LinkedHashMap<>();

    private a(String event) {
        this.event = event;
    }

    public static void b(QfqStatisticsLoader statisticsLoader) {
        loader = statisticsLoader;
    }

    public static a a(String event) {
        return new a(event);
    }

    public a c(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public void d() {
        QfqStatisticsLoader current = loader;
        if (current != null) {
            current.statistics(event, properties);
        }
    }
}
