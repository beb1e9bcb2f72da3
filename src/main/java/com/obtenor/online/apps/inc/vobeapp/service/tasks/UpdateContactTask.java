/*
 * Changes the type of a known user. The user record's type is set from the UserType inside a
 * transaction, and then an "updateContact" command carries the same uid and type value to the
 * server.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class UpdateContactTask extends Task {

	private final String uid;
	private final UserType userType;

	public UpdateContactTask(Context context, String uid, UserType userType) {
		super(context);

		this.uid = uid;
		this.userType = userType;
	}

	@Override
	public void execute() {
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				Cache cache = Cache.getInstance();
				// The user must already be cached, because the record is used without a null
				// check.
				UserRecord userRecord =
						cache.getUserForUpdate(uid);
				userRecord.setType(userType.getType());
				cache.saveUser(userRecord);
			}
		});

		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updateContact");
		// The server parameter is named "contact" but holds the uid; both stores get
		// userType.getType(), so they hold the same value.
		commandQueueItem.setParameter("contact", uid);
		commandQueueItem.setParameter("type", userType.getType());
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
	}
}
