/*
 * Parsed response_data of a WaiQin submit reply, carrying only the business ID.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

public class WaiQinOcrRequestResultData {
    public String bizId;//业务ID
    public WaiQinOcrRequestResultData() {
        super();
    }

    public WaiQinOcrRequestResultData(String bizId) {
        super();
        this.bizId = bizId;//业务ID
    }
}
