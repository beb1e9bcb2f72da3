/*
 * Runs a background loop that, once the device is registered and confirmed, drains up to 30 queued
 * commands and posts them to "/api/execute". When the queue is empty and some activity is started,
 * it instead requests an update at the configured interval. A response is merged into the model
 * through ModelUpdate unless one of its polls has a pid that a pending poll-changing command also
 * touches. Between passes the loop waits on the shared Settings monitor, which wakeUp notifies,
 * and waits six times longer when no activity is started. Server error messages go to a single
 * tracked dialog fragment, and each request reports connection status through the task queue.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.ExecuteRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.OSType;
import com.obtenor.online.apps.inc.vobeapp.service.json.Poll;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SetConnectionStatusTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Opróżnia kolejkę z żądaniami i wysyła żądania zawierające zmiany, a gdy kolejka jest pusta, pobiera aktualizację.
 */
class UpdateAndExecuteThread extends Thread {

    /**
     * Komendy zmieniające ankietę; jeżeli czekają w kolejce, aktualizacja tej ankiety z serwera jest odrzucana.
     */
    private static final Set<String> POLL_UPDATE_COMMANDS = new HashSet<String>();

    static {
        // UpdatedPollPidCollector gathers the "pid" parameter of queued commands with these names,
        // and a server response carrying a poll with any such pid is dropped whole.
        POLL_UPDATE_COMMANDS.add("updatePoll");
        POLL_UPDATE_COMMANDS.add("updateParticipant");
        POLL_UPDATE_COMMANDS.add("deleteParticipant");
        POLL_UPDATE_COMMANDS.add("updateBubble");
        POLL_UPDATE_COMMANDS.add("deleteBubble");
        POLL_UPDATE_COMMANDS.add("vote");
        POLL_UPDATE_COMMANDS.add("publishNearbyPoll");
        POLL_UPDATE_COMMANDS.add("unpublishNearbyPoll");
    }

    private static final Logger LOGGER = Logger.getLogger(UpdateAndExecuteThread.class);

    /**
     * The Settings instance is also the monitor for the timed wait in runInternal and the notify
     * in wakeUp, so both must lock this same object.
     */
    private final Settings settings = Settings.getInstance();

    /**
     * Read from FeatureConfig at the start of run; while false, simulateNetworkError and
     * simulateSlowConnection do nothing.
     */
    private boolean simulateSlowConnection ;

    /**
     * Bound passed to Random.nextInt, and a simulated error fires when the draw equals 1, so with
     * 10 about one request in ten fails.
     */
    private int simulatedNetworkErrorOccurency = 10;

    /**
     * Exclusive bound, in whole seconds, for the simulated extra delay after each request.
     */
    private int simulatedNetworkDelay = 5;

    private final Random random = new Random();

    /**
     * czas ostatniego pobrania aktualizacji
     */
    private long lastUpdateRetrieved;

    /**
     * Fragment currently showing a server error, or null; checkApiResponse shows a new one only
     * while this is null, and the fragment's dismiss listener clears it.
     */
    private DialogFragment alertDialog;

    public UpdateAndExecuteThread() {
        super("UpdateAndExecuteThread");
    }

    @Override
    public void run() {
        // Properties are read once per run; a missing key uses the given default, and a parse
        // failure keeps the field initializers' values.
        simulateSlowConnection = FeatureConfig.simulateSlowConnection();
        if (simulateSlowConnection) {
            try {
                simulatedNetworkErrorOccurency =
                        Integer.parseInt(BubblesApp.getInstance().getServerProperties().getProperty("simulated_network_error_occurency", "10"));
                simulatedNetworkDelay =
                        Integer.parseInt(BubblesApp.getInstance().getServerProperties().getProperty("simulated_network_delay", "5"));
            } catch (Exception e) {
                LOGGER.e("unable to read properties", e);
            }
        }

        // Any exception escaping runInternal is only logged, and run then returns, which ends the
        // thread.
        try {
            runInternal();
        } catch (Exception e) {
            LOGGER.e("error running update and execute thread", e);
        }
    }

    public void runInternal() {
        LOGGER.i("UpdateAndExecuteThread running");
        // Also the threshold for the full-batch test that decides whether the loop waits.
        final int MAX_COMMANDS_PER_REQUEST = 30;

        // Reused across passes and cleared before each drain; only its first batchCount entries
        // belong to the current pass.
        List<CommandQueueItem> batch = new ArrayList<CommandQueueItem>(MAX_COMMANDS_PER_REQUEST);
        while (true) {
            final long loopStartMs = System.currentTimeMillis();
            int batchCount = 0;

            // When not registered or not confirmed, batchCount stays 0 and the pass only waits.
            if (settings.isRegistered() && settings.isRegConfirmed()) {
                batch.clear();
                batchCount = UpdateAndExecuteManager.getInstance().drainQueue(batch, MAX_COMMANDS_PER_REQUEST);

                // Captured before any request so ModelUpdate receives the timestamp the request
                // was based on.
                Date previousLastUpdate = settings.getLastupdate();
                ApiResponse apiResponse = null;
                if (batchCount > 0) {
                    apiResponse = sendCommands(batch, batchCount);
                } else {
                    // aktualizację pobieramy tylko, gdy działa GUI
                    if (ActivityManager.getInstance().countStartedActivities() != 0
                            && (loopStartMs - lastUpdateRetrieved >= settings.getUpdateInterval())) {
                        // Set before the request, so a failed fetch also waits a full interval
                        // before the next attempt; since the field starts at 0, the first eligible
                        // pass fetches at once.
                        lastUpdateRetrieved = loopStartMs;
                        apiResponse = getUpdate(previousLastUpdate);
                    }
                }
                // Responses to sent commands go through the same conflict check as plain updates.
                if (apiResponse != null && !discardApiResponse(apiResponse)) {
                    ModelUpdate modelUpdate = new ModelUpdate();
                    modelUpdate.integrateUpdatesFromApiResponse(previousLastUpdate, apiResponse);
                }
            }
            // Example: draining exactly 30 commands skips the wait and loops at once, since more
            // may be queued; 29 or fewer leads to the wait.
            if (batchCount < MAX_COMMANDS_PER_REQUEST) {
                // Pełna paczka oznacza, że w kolejce mogą czekać kolejne komendy - wtedy nie czekamy.
                long loopExecTime = System.currentTimeMillis() - loopStartMs;
                // 200 ms with a started activity, 1200 ms without; if the pass already took that
                // long, no wait happens.
                long delayAfterQueueDraining = getSleepTimeDynamic(200);  // short poll (fast)
                if (loopExecTime < delayAfterQueueDraining) {
                    synchronized(settings) {
                        try {
                            // The wait ends early when wakeUp notifies; an interrupt is only
                            // logged and the loop goes on.
                            settings.wait(delayAfterQueueDraining - loopExecTime);
                        } catch (InterruptedException e) {
                            LOGGER.i("interrupted");
                        }
                    }
                }
            }
        }
    }

    /**
     * Wybudza thread z oczekiwania.
     */
    public void wakeUp() {
        synchronized(settings) {
            // Releases the timed wait in runInternal so newly queued commands are sent without
            // sitting out the rest of the delay.
            settings.notify();
        }
    }

    /**
     * Posts an execute request with no commands, carrying the last update time so the server can
     * answer with changes since then. Returns null on any failure; a connection-status task is
     * queued either way, marked successful only when a response arrived, with the elapsed
     * milliseconds.
     */
    private ApiResponse getUpdate(Date previousLastUpdate) {
        ApiResponse apiResponse = null;
        ExecuteRequest request = new ExecuteRequest();
        request.setActor(settings.getUid());
        request.setAuthtoken(settings.getAuthtoken());
        request.setLastUpdate(previousLastUpdate.getTime());
        request.setCurrentPid(OnlineStatusManager.getInstance().getCurrentPid());
        request.setVersion(BubblesApp.getAppVersion());
        request.setOsType(OSType.ANDROID);

        EndpointConnection endpointRequest = new EndpointConnection();

        long requestStart = System.currentTimeMillis();
        try {
            simulateNetworkError();

            apiResponse = endpointRequest.postRequest("/api/execute", request, ApiResponse.class);
            simulateSlowConnection();

            // An error message only triggers the dialog; the response is still returned and may
            // still be merged.
            checkApiResponse(apiResponse);
        } catch (Exception e){
            // IOException is logged at info level without a stack trace, as an ordinary network
            // failure.
            if (e instanceof IOException){
                LOGGER.i("failed to get update: " + e.toString());
            }else{
                LOGGER.e("failed to get update", e);
            }
        }
        SetConnectionStatusTask setConnectionStatusTask = new SetConnectionStatusTask(BubblesApp.getContext(), apiResponse != null, System.currentTimeMillis() - requestStart);
        TaskQueueManager.getInstance().addToQueue(setConnectionStatusTask);

        return apiResponse;
    }

    private void checkApiResponse(ApiResponse apiResponse) {
        // Only a non-empty message shows a dialog; with no started activity the error is not shown
        // and nothing is tracked.
        if (apiResponse.getErrorMessage() != null && apiResponse.getErrorMessage().length() > 0) {
            // At most one error dialog is tracked; its dismissal (also after a cancel) clears the
            // field so a later error can show a new one.
            if (alertDialog == null) {
                BaseActivity activity = ActivityManager.getInstance().getAnyStartedActivity();
                if (activity != null) {
                    ApiAlertDialogFragment dialogFragment = new ApiAlertDialogFragment();
                    dialogFragment.setApiResponse(apiResponse);
                    // The fragment's dialog exists only once it is shown, so the fragment passes its
                    // dismissal on.
                    alertDialog = dialogFragment;
                    dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
                    try {
                        dialogFragment.show(activity.getFragmentManager(), "apiAlertDialog");
                    } catch (Exception e) {
                        // Clearing the field when show throws lets a later error try again.
                        alertDialog = null;
                        LOGGER.e("unable to show error dialog", e);
                    }
                }
            }
        }
    }

    /**
     * @param batch kolejki komend
     * @param batchCount zawsze> 0
     */
    private ApiResponse sendCommands(List<CommandQueueItem> batch, int batchCount) {
        // Resends the unacknowledged tail of the batch until the server has accepted every
        // command: posIdx marks the first unaccepted one, and the response's processed count
        // advances it. Failures sleep and retry, so this call can block for long. Returns the most
        // recently assigned response, which may be null.
        ApiResponse apiResponse = null;
        List<Map<String, Object>> commands = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < batchCount; i++) {
            CommandQueueItem queueItem = batch.get(i);
            commands.add(queueItem.getParameters());
        }

        int size = commands.size();
        int posIdx = 0;
        while (posIdx < size) {
            // Re-evaluated on each round, and the flag is set on the request only when true.
            boolean inBackground = ActivityManager.getInstance().countStartedActivities() == 0;

            // Both are subList views starting at posIdx, so index i in items matches index i in
            // currentCommands.
            List<Map<String, Object>> currentCommands = commands.subList(posIdx, size);
            List<CommandQueueItem> items = batch.subList(posIdx, size);

            ExecuteRequest executeRequest = new ExecuteRequest();
            executeRequest.setActor(settings.getUid());
            executeRequest.setAuthtoken(settings.getAuthtoken());
            // Read fresh on each round, unlike the timestamp runInternal captured before the call.
            executeRequest.setLastUpdate(settings.getLastupdate().getTime());
            executeRequest.setCurrentPid(OnlineStatusManager.getInstance().getCurrentPid());
            if (inBackground) {
                executeRequest.setInBackground(inBackground);
            }
            executeRequest.setCommands(currentCommands);
            executeRequest.setVersion(BubblesApp.getAppVersion());
            executeRequest.setOsType(OSType.ANDROID);

            EndpointConnection endpointRequest = new EndpointConnection();

            try {
                simulateNetworkError();

                apiResponse = endpointRequest.postRequest("/api/execute", executeRequest, ApiResponse.class);
                simulateSlowConnection();

                checkApiResponse(apiResponse);

                // A missing processed count counts as 0, so nothing is acknowledged and the same
                // slice is retried after the pause. Example: 12 commands and processed 5 run
                // callbacks for the first 5, set posIdx to 5, and the next round sends the
                // remaining 7.
                int processed = apiResponse != null && apiResponse.getProcessed() != null ? apiResponse.getProcessed() : 0;

                // Callback do "processed"
                for (int i = 0; i < processed; i++) {
                    CommandQueueItem queueItem;
                    queueItem = items.get(i);
                    try {
                        // Each callback failure is logged separately, so one failing item does not
                        // block the other callbacks or stopService.
                        queueItem.onProcessed(apiResponse);
                    } catch (Exception e) {
                        LOGGER.e("exception during call of onProcessed()", e);
                    }
                }

                // Zatrzymujemy komendy
                for (int i = 0; i < processed; i++) {
                    items.get(i).stopService();
                }

                posIdx += processed;

                // Reports success once any command in this call was acknowledged, with the age of
                // the batch's last command as the duration.
                SetConnectionStatusTask setConnectionStatusTask = new SetConnectionStatusTask(BubblesApp.getContext(), posIdx > 0, batch.get(batchCount - 1).getAgeMs());
                TaskQueueManager.getInstance().addToQueue(setConnectionStatusTask);

                if (processed < currentCommands.size()) {
                    // serwer nie przetworzył wszystkich komend - czekamy przed ponowieniem
                    sleepDynamic(3000);  // short poll (fast)
                }
            } catch (Exception e) {
                if (e instanceof IOException){
                    LOGGER.e("execute request failed: " + e.toString());
                }else{
                    LOGGER.e("execute request failed", e);
                }

                // The status here reflects progress from earlier rounds of the same call.
                SetConnectionStatusTask setConnectionStatusTask = new SetConnectionStatusTask(BubblesApp.getContext(), posIdx > 0, batch.get(batchCount - 1).getAgeMs());
                TaskQueueManager.getInstance().addToQueue(setConnectionStatusTask);

                // 5 s in the foreground or 30 s in the background before the same slice is
                // retried.
                sleepDynamic(5000);  // short poll (fast)
            }
        }

        return apiResponse;
    }

    /**
     * Example: a base of 3000 ms becomes 18000 ms when no activity is started.
     */
    private long getSleepTimeDynamic(long baseTime) {
        long time = baseTime;
        if (ActivityManager.getInstance().countStartedActivities() == 0) {
            time *= 6;  // zwiększamy czas, gdy nie działa GUI
        }
        return time;
    }

    private void sleepDynamic(long baseTime) {
        try {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(getSleepTimeDynamic(baseTime));
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Odrzuca ApiResponse, jeżeli aktualizacja koliduje z komendami czekającymi w kolejce.
     */
    private boolean discardApiResponse(ApiResponse apiResponse) {
        // jeżeli któraś ankieta z apiResponse jest związana z jakimś elementem kolejki,
        // pomijamy wszystko
        boolean discard = false;
        // A response without polls is never discarded; with a conflict, the whole response is
        // dropped, not just the matching poll.
        List<Poll> polls = apiResponse.getPolls();
        if (polls != null && !polls.isEmpty()) {
            UpdatedPollPidCollector collector = new UpdatedPollPidCollector();
            // The collector is called for every queued item through the manager.
            UpdateAndExecuteManager.getInstance().applyToAllQueueItems(collector);

            Set<String> affectedPollPids =  collector.getPidSet();
            for (Poll poll : polls) {
                if (affectedPollPids.contains(poll.getPid())) {
                    discard = true;
                    LOGGER.i("discarding apiResponse, because updated pid " + poll.getPid() + " is also affected by pending CommandQueueItem");
                    break;
                }
            }
        }
        return discard;
    }

    private static class UpdatedPollPidCollector implements UpdateAndExecuteManager.ItemConsumer {
        private Set<String> pidSet = new HashSet<String>();

        UpdatedPollPidCollector() {
        }

        Set<String> getPidSet() {
            return pidSet;
        }

        public void consume(CommandQueueItem item) {
            if (item != null) {
                String cmd = item.getCommandName();
                if (POLL_UPDATE_COMMANDS.contains(cmd)) {
                    Object pid = item.getParameter("pid");
                    if (pid != null) {
                        // Stored as toString so non-string pid values still match the strings from
                        // Poll.getPid.
                        pidSet.add(pid.toString());
                    }
                }
            }
        }
    }

    private void simulateNetworkError() throws IOException {
        if (simulateSlowConnection && random.nextInt(simulatedNetworkErrorOccurency) == 1) {
            throw new IOException("simulated network error");
        }
    }

    private void simulateSlowConnection() throws InterruptedException {
        if (simulateSlowConnection) {
            // Example: with a delay setting of 5, this sleeps between 0 and 4999 ms.
            Thread.sleep(random.nextInt(simulatedNetworkDelay) * 1000 + random.nextInt(1000));
        }
    }

    /**
     * Shows one server error message and keeps its text across fragment recreation through saved
     * instance state.
     */
    public static class ApiAlertDialogFragment extends DialogFragment {

        private ApiResponse apiResponse;
        private DialogInterface.OnDismissListener onDismissListener;
        private String errorMessage;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved under the key "apiResponse"; after recreation apiResponse is null, so the
            // errorMessage set in onCreateDialog is saved instead.
            outState.putString("apiResponse", apiResponse != null ? apiResponse.getErrorMessage() : errorMessage);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alert_error);
            // Not cancelable, so only the OK button closes it.
            builder.setCancelable(false);
            // After recreation the message comes from the saved bundle, falling back to an empty
            // string.
            errorMessage = apiResponse != null ? apiResponse.getErrorMessage() : savedInstanceState.getString("apiResponse", "");
            builder.setMessage(errorMessage);
            builder.setNeutralButton(R.string.ok, null);

            Dialog alertDialog = builder.create();
            alertDialog.show();
            return alertDialog;
        }

        public void setApiResponse(ApiResponse apiResponse) {
            this.apiResponse = apiResponse;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (onDismissListener != null) {
                // Passes the dismissal to the registered listener, which is how the owning thread
                // clears its tracked fragment.
                onDismissListener.onDismiss(dialog);
            }
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
        }

    }
}
