/*
 * Service started by a timed trigger; each start command only logs, starts the location service,
 * then defers to the base class for the return value.
 */
package net.fentalio.vsfa.v050v.timinglocate;

import android.content.Intent;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.exception.LogEx;

public class TimingLocateTriggerService extends BaseService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogEx.i(TimingLocateTriggerService.class.getSimpleName(), "ALARM_SERVICE", "定时触发服务被启动");
        TimingLocateService.start(TimingLocateTriggerService.this);
        return super.onStartCommand(intent, flags, startId);
    }

}
