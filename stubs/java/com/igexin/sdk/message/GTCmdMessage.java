// Stand-in for the GeTui push SDK (com.igexin.sdk.message): the result of an SDK command.
package com.igexin.sdk.message;

public class GTCmdMessage {
    private int action;

    public int getAction() {
        return action;
    }
}
