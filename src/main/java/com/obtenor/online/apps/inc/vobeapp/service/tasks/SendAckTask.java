package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.logic.EventUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;

import java.util.Date;

/**
 * Queues the "ack" command: the messages of a chat fed up to last (in a group chat from first on)
 * have been read. The server hands it to the senders as "ack" feed items. With resetCounters the
 * chat's news counters are reset locally too.
 */
public class SendAckTask extends Task {

    private final Date first;
    private final Date last;
    private final String chatPartner;
    private final String chatPid;
    private final boolean resetCounters;

    public SendAckTask(Context context, Date first, Date last, String chatPartner, String chatPid, boolean resetCounters) {
        super(context);
        this.first = first;
        this.last = last;
        this.chatPartner = chatPartner;
        this.chatPid = chatPid;
        this.resetCounters = resetCounters;
    }

    @Override
    public void execute() {
        boolean groupChat = !TextUtils.isEmpty(chatPid);
        CommandQueueItem commandQueueItem = new CommandQueueItem("ack");
        commandQueueItem.setParameter("first", first);
        commandQueueItem.setParameter("last", last);
        commandQueueItem.setParameter("uid", groupChat ? null : chatPartner);
        commandQueueItem.setParameter("pid", groupChat ? chatPid : null);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

        if (resetCounters) {
            EventUpdate eventUpdate = new EventUpdate();
            if (groupChat) {
                eventUpdate.resetCounterForPoll(chatPid, CounterType.GROUP_CHAT);
            } else {
                eventUpdate.resetCountersForChatPartner(chatPartner);
            }
            eventUpdate.sendBroadcasts();
        }
    }
}
