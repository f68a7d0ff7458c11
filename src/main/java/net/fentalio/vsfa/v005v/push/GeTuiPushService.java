/*
 * Empty subclass of Getui's PushService that adds no behavior of its own.
 */
package net.fentalio.vsfa.v005v.push;

import com.igexin.sdk.PushService;

public class GeTuiPushService extends PushService {
}
