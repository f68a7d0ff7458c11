/*
 * Plain field holder for a push command: its id, its command name and untyped arguments.
 * Notification arguments nest further click commands.
 */
package net.fentalio.vsfa.v005v.push;

import java.util.List;

class PushMessage {
    String SendMessageID;
    String Command;
    Object Args;
    static class ShowNotificationArgs {
        String Title;
        String Msg;
        String Sound;
        //点击通知栏时执行的命令列表
        List<PushMessage> OnClickCommands;
    }
}
