package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.SendMessageItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Saves an outgoing chat message locally and queues the "sendMessage" command. A group message
 * carries its pid; a one-on-one message carries the recipient's uid and, inside a poll, the poll's
 * pid as context. The server's fed time comes back through SendMessageItem.onProcessed.
 */
public class SendMessageTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(SendMessageTask.class);
    private final MessageRecord messageRecord;

    public SendMessageTask(Context context, MessageRecord messageRecord) {
        super(context);
        this.messageRecord = messageRecord;
    }

    @Override
    public void execute() {
        LOGGER.i("SendMessageTask: mid=" + messageRecord.getMid());
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                MessageCache.getInstance().saveMessage(messageRecord);
            }
        });

        boolean groupChat = !TextUtils.isEmpty(messageRecord.getPid());
        CommandQueueItem commandQueueItem = new SendMessageItem(messageRecord.getMid());
        commandQueueItem.setParameter("pid", groupChat ? messageRecord.getPid() : null);
        commandQueueItem.setParameter("context", groupChat ? null : messageRecord.getContext());
        commandQueueItem.setParameter("uid", groupChat ? null : messageRecord.getPartner());
        commandQueueItem.setParameter("msg", messageRecord.getMsg());
        commandQueueItem.setParameter("sent", messageRecord.getSent());
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }
}
