/*
 * Marks a stored message as pinned, then queues a "pinNote" command with that message's sent
 * value, pid and text. The message is reread by its mid inside a database transaction, so the pin
 * is applied to the current stored copy. The command is queued only when that lookup found a row,
 * and it uses the copy read there.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class PinNoteTask extends Task {

    static final Logger LOGGER = Logger.getLogger(PinNoteTask.class);
    private String mid;
    private MessageRecord messageRecord;

    /**
     * The given record is used only for its mid, so it must not be null; the field itself is
     * filled later by execute.
     */
    public PinNoteTask(Context context, MessageRecord messageRecord) {
        super(context);
        this.mid = messageRecord.getMid();
    }

    @Override
    public void execute() {
        LOGGER.i("PinNoteTask: mid="+mid);

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                MessageCache messageCache = MessageCache.getInstance();
                // Assigned to the field rather than a local so the code after the transaction can
                // tell whether a row was found.
                messageRecord = messageCache.findForUpdateByMid(mid);
                if (messageRecord != null) {
                    messageRecord.setPinned(true);
                    messageCache.saveMessage(messageRecord);
                }
            }
        });

        if (messageRecord != null) {
            CommandQueueItem commandQueueItem = new CommandQueueItem("pinNote");
            commandQueueItem.setParameter("sent", messageRecord.getSent());
            commandQueueItem.setParameter("pid", messageRecord.getPid());
            commandQueueItem.setParameter("msg", messageRecord.getMsg());
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }

    }

}
