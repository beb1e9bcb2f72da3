/*
 * Forwards a map from profile setting keys to lists of values as one "updateProfileSettings"
 * server command; nothing is cached locally and no broadcast is sent.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.List;
import java.util.Map;

public class UpdateProfileSettingsTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(UpdateProfileSettingsTask.class);

	private Map<String, List<String>> keyElements;

	public UpdateProfileSettingsTask(Context context, Map<String, List<String>> keyElements) {
		super(context);

		this.keyElements = keyElements;
	}

	@Override
	public void execute() {
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updateProfileSettings");
		// Each map key becomes a parameter name with its list as the value; an empty map queues a
		// command with no parameters.
		for (String key : keyElements.keySet()) {
			commandQueueItem.setParameter(key, keyElements.get(key));
		}
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
	}
}
