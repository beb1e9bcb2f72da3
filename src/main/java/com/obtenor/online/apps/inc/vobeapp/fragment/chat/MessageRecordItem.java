/*
 * Shared base for chat rows that wrap one message record and a colour schema, which may be null.
 * It sorts messages by their fed date, falling back to the sent date, and leaves the uid to
 * subclasses.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.Date;

public abstract class MessageRecordItem extends ChatItem {

    protected final MessageRecord messageRecord;
    protected final ColorSchema colorSchema;


    public MessageRecordItem(final MessageRecord messageRecord, final ColorSchema colorSchema) {
        this.messageRecord = messageRecord;
        this.colorSchema = colorSchema;
    }


    public MessageRecord getMessageRecord() {
        return messageRecord;
    }


    @Override
    public int getViewType() {
        // Both subclasses here override this, with 3 for incoming and 4 for outgoing.
        return 0;
    }


    @Override
    public Date getSortDate() {
        return messageRecord.getFed() != null ? messageRecord.getFed() : messageRecord.getSent();
    }


    /**
     * Incoming items return the sender's uid or the partner, and outgoing items return the current
     * user's uid.
     */
    public abstract String getUid();
}
