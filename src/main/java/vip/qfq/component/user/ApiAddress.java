/*
 * Reads the data API root from a JVM system property, giving null when the property is unset.
 */
package vip.qfq.component.user;

public class ApiAddress {

    /**
     * 数据接口的根地址，以 / 结尾，由系统属性 qfq.data.api 给出
     */
    public static String getQfqDataApi() {
        return System.getProperty("qfq.data.api");
    }
}
