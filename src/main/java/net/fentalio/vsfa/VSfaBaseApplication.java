/*
 * Empty abstract application base that adds nothing to BaseApplication.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.BaseApplication;

public abstract class VSfaBaseApplication extends BaseApplication {
}
