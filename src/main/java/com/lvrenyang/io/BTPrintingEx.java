/*
 * Overrides Lock and Unlock from BTPrinting; each only calls the superclass method.
 */
package com.lvrenyang.io;

public class BTPrintingEx extends com.lvrenyang.io.BTPrinting
{
    @Override
    public void Lock()
    {
        super.Lock();
    }

    @Override
    public void Unlock()
    {
        super.Unlock();
    }
}
