/*
 * Integer codes for the ambient light state, which the preview frame listener turns into UI status
 * messages.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

public interface ILightSensorStatus
{
    static final int LIGHT_SENSOR_STATUS_CORRECT = 0;
    static final int LIGHT_SENSOR_STATUS_TOO_DARK = 1;
    static final int LIGHT_SENSOR_STATUS_TOO_BRIGHT = 2;
}
