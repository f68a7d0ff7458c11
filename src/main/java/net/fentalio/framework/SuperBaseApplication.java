/*
 * Declares an empty abstract Application base with no behaviour of its own.
 */
package net.fentalio.framework;

import android.app.Application;

public abstract class SuperBaseApplication extends Application
{
}
