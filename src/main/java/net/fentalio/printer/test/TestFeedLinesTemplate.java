/*
 * A print template whose print method sends no commands to the printer it is given.
 */
package net.fentalio.printer.test;

import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;

public class TestFeedLinesTemplate extends BaseTemplate {
    @Override
    public void print(IPrinter printer) throws Exception {
    }
}
