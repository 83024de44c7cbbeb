// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Base data control: base data are shared to every org here, so the filter of what an org may use matches all. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", QFilter.equals, 1L);
    }

    /** The rate of the "exrate_<from>_<to>" parameter of the settings, if set; else no rate. */
    public static java.util.Map<String, Object> getExchangeRateMap(Long currencyId, Long baseCurrencyId, Long tableId, java.util.Date date) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        // Ignores tableId and date, on which the platform's rate depends.
        Object rate = kd.bos.host.Settings.parameter("exrate_" + currencyId + "_" + baseCurrencyId);
        if (rate != null) {
            map.put("exchangeRate", new java.math.BigDecimal(rate.toString()));
            map.put("quotation", 0);
        }
        return map;
    }
}
