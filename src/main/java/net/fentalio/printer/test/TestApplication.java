package net.fentalio.printer.test;

import net.fentalio.framework.BaseApplication;

/**
 * No members of its own; all behaviour comes from BaseApplication.
 */
public class TestApplication extends BaseApplication {
}
