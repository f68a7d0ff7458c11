/*
 * Reply envelope for a payment confirmation, whose Data payload carries only a SerialNumber
 * string.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class ConfirmPayResponse extends AsyncBaseEntity<ConfirmPayResponse.ConfirmPayDate> {

    public static class ConfirmPayDate {

        private String SerialNumber;

        public String getSerialNumber() {
            return SerialNumber;
        }

        public void setSerialNumber(String SerialNumber) {
            this.SerialNumber = SerialNumber;
        }
    }
}
