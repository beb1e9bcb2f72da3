/*
 * Records the latest server reachability and response time in app-wide state through AppUtils,
 * then announces the change with a "set_connection_status" local broadcast.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.util.AppUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class SetConnectionStatusTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(SetConnectionStatusTask.class);

	private final boolean connectionStatus;
	private final long serverResponseTime;

	public SetConnectionStatusTask(Context context,
			boolean connectionStatus, long serverResponseTime) {
		super(context);

		this.connectionStatus = connectionStatus;
		this.serverResponseTime = serverResponseTime;
	}

	@Override
	public void execute() {
        AppUtils.setServerResponse(connectionStatus);
        AppUtils.setServerResponseTime(serverResponseTime);
		// The broadcast carries no extras and is sent only after both values are stored, so a
		// receiver that reads them back gets the status and the time together.
		sendLocalBroadcast(createLocalBroadcast("set_connection_status"));
	}
}
