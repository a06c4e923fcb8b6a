/*
 * Sends each action's params as the second map with an empty third map, and reads the URL event
 * config from GlobalConfigManager.
 */
package egnc.moh.base.utils.eventlog.manager

import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.WebURLEvent

class WebReportLog : IReportLog {

    override fun report(action: String, params: Map<String, Any>) {
        LogReportUtils.getInstance().addDefaultLog(action, params, LinkedHashMap())
    }

    /**
     * This is read again on every access, so config changes take effect on the next URL load.
     */
    override val webUrlEvent: WebURLEvent?
        get() {
            return GlobalConfigManager.getInstance().webURLEventConfig.config
        }

}
