/*
 * A sell fragment fixed to the slave domain, using the slave-aware state manager instead of the
 * base one.
 */
package net.fentalio.vsfa.v137v.jml;

import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;

public class SellFragment_Slave extends SellFragment_MPU {
    @Override
    public SellManager_TwoModeWithSlave getStateManager() {
        return super.getStateManager(SellManager_TwoModeWithSlave.class);
    }

    @Override
    public boolean isSlaveDomain() {
        return true;
    }
}
