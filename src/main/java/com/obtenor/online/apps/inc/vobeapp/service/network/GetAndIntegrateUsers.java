/*
 * Fetches the user records for a list of uids from the server, stores them through ModelUpdate,
 * and returns them as read back from Cache. The request carries the current uid and auth token
 * from Settings; network errors propagate as IOException.
 */
package com.obtenor.online.apps.inc.vobeapp.service.network;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetUsersRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetAndIntegrateUsers {
	
	private final List<String> uids;
	
	public GetAndIntegrateUsers(List<String> uids) {
		this.uids = uids;
	}
	
	public List<UserRecord> execute() throws IOException {
		
		// Load users from the server
		Settings settings = Settings.getInstance();
		
		GetUsersRequest request = new GetUsersRequest();
		request.setActor(settings.getUid());
		request.setAuthtoken(settings.getAuthtoken());
		request.setUids(uids);
		
		EndpointConnection endpointConnection = new EndpointConnection();
		ApiResponse response = endpointConnection.postRequest("/api/getUsers", request, ApiResponse.class);
		List<UserRecord> users;
		
		// if we got the user list, integrate into DB
		if (response != null && response.getUsers() != null) {
			new ModelUpdate().integrateUsers(response);
			
			// return the stored records of the received users
			Cache cache = Cache.getInstance();
			users = new ArrayList<UserRecord>(response.getUsers().size());
			for (User user : response.getUsers()) {
				// Reads each record with getUserUncached after integration; null records are
				// skipped, so the result can be shorter than the response list and keeps its
				// order.
				UserRecord record = cache.getUserUncached(user.getUid());
				if (record != null) {
					users.add(record);
				}
			}
		} else {
			users = Collections.emptyList();
		}
		
		return users;
	}
}
