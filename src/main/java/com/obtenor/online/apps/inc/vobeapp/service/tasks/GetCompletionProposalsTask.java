/*
 * Fetches completion proposals for the device's last known location from
 * "/api/getCompletionProposals" and hands them to a list adapter. execute makes the network call
 * on the calling thread, then posts the adapter update through the supplied Handler, so the
 * adapter is only touched on that handler's thread. With no last known location, no request is
 * made and the adapter is left as it was.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.obtenor.online.apps.inc.vobeapp.fragment.polloptions.TemplateListRecordAdapter;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetCompletionProposalsRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetCompletionProposalsResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class GetCompletionProposalsTask extends Task {
    private static final Logger LOGGER = Logger.getLogger(GetCompletionProposalsTask.class);

    private final LocationManager locationManager;
    private Handler handler;
    private TemplateListRecordAdapter adapter;

    public GetCompletionProposalsTask(Context context, Handler handler, TemplateListRecordAdapter adapter) {
        super(context);
        this.handler = handler;
        this.adapter = adapter;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void execute() {
        Location currentLocation;
        // Providers are tried in the order GPS, network, passive, and the first non-null fix wins.
        // For example, with no GPS fix but a network fix, the network coordinates are sent. These
        // calls read cached fixes only and do not start location updates.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (currentLocation == null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        if(currentLocation != null) {
            GetCompletionProposalsRequest request = new GetCompletionProposalsRequest();
            request.setActor(Settings.getInstance().getUid());
            request.setAuthtoken(Settings.getInstance().getAuthtoken());
            request.setLongitude(currentLocation.getLongitude());
            request.setLatitude(currentLocation.getLatitude());

            try {
                EndpointConnection connection = new EndpointConnection();
                final GetCompletionProposalsResponse response = connection.postRequest("/api/getCompletionProposals", request, GetCompletionProposalsResponse.class);
                // A null or unsuccessful response is dropped without logging; only exceptions
                // reach the log.
                if (response != null && response.isSuccess()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addProposals(response.getCompletionProposals());

                        }
                    });
                }
            }
            catch (Exception e) {
                // On failure the adapter keeps whatever proposals it already had.
                LOGGER.e("get template data request failed", e);
            }
        }
    }
}
