/*
 * Enqueues a "consumeNotification" command for the server through the update-and-execute manager.
 * It carries the event name, the consumption time and, when present, a campaign id and a lifecycle
 * cause.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;

import java.util.Date;

public class ConsumeNotificationTask extends Task {

    private String event;
    private String mpnCampaignId;
    private String ulcCause;
    private Date consumed;

    public ConsumeNotificationTask(Context context, String event, String mpnCampaignId, String userLifeCycleCause) {
        super(context);
        this.event = event;
        this.mpnCampaignId = mpnCampaignId;
        this.ulcCause = userLifeCycleCause;
        // The timestamp is taken when the task is built, so it records construction time rather
        // than the moment execute runs.
        consumed = new Date();
    }

    @Override
    public void execute() {
        CommandQueueItem commandQueueItem = new CommandQueueItem("consumeNotification");
        commandQueueItem.setParameter("event", event);
        commandQueueItem.setParameter("consumed", consumed);
        // Null optional values are left out of the command instead of being sent as parameters.
        if (mpnCampaignId != null) {
            commandQueueItem.setParameter("mpncid", mpnCampaignId);
        }
        if (ulcCause != null) {
            commandQueueItem.setParameter("ulc_cause", ulcCause);
        }
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
