/*
 * Carries a service command as a parameter map that travels inside an Intent. writeToIntent stores
 * the map as JSON under "cmdParams" and, for subclasses, the class name under "cmdClassName". On
 * the service side, isCommandQueueItem detects such intents and createFromIntent rebuilds the item
 * reflectively. It binds the item to the service and start id, then reloads the parameters. Once
 * the command has run, onProcessed is the subclass hook and stopService ends that particular start
 * of the service.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Intent;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.HashMap;
import java.util.Map;

/***
 * A command queue item represents a command that is passed to UpdateAndExecuteService via an intent.
 * Each command has a map of key-value arguments from which it can get parameters by calling #getParameter()
 */
public class CommandQueueItem {
    private static final Logger LOGGER = Logger.getLogger(CommandQueueItem.class);

    /**
     * Set in the constructor, so an item rebuilt from an intent measures its age from the rebuild,
     * not from when the command was first created.
     */
    private long created;

    private Map<String, Object> parameters = new HashMap<String, Object>();
    private int startId;
    private UpdateAndExecuteService service;

    public static boolean isCommandQueueItem(Intent intent) {
        return intent != null && intent.hasExtra("cmdParams");
    }

    public static CommandQueueItem createFromIntent(Intent intent, UpdateAndExecuteService service, int startId) {

        String className = intent.getStringExtra("cmdClassName");
        CommandQueueItem item;
        if (!TextUtils.isEmpty(className)) {
            try {
                // The named class needs an accessible no-argument constructor and must be a
                // CommandQueueItem. If it cannot be found or instantiated, a plain
                // CommandQueueItem is used and its subclass behavior is lost.
                item = (CommandQueueItem) Class.forName(className).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.e("unable to create new instance for item with class " + className);
                item = new CommandQueueItem();
            }
        } else {
            item = new CommandQueueItem();
        }
        // init runs before readFromIntent, so subclasses that override readFromIntent already have
        // the service and start id.
        item.init(service, startId);
        item.readFromIntent(intent);
        return item;
    }

    public CommandQueueItem() {
        super();
        this.created = System.currentTimeMillis();
    }

    public CommandQueueItem(String commandName) {
        this();
        // The command name is stored under "cmd" in the parameters, so it travels in the
        // serialized map.
        parameters.put("cmd", commandName);
    }

    private void init(UpdateAndExecuteService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    /**
     * Returns this so calls can be chained.
     */
    public CommandQueueItem setParameter(String key, Object value) {
        this.parameters.put(key, value);
        return this;
    }

    public void onProcessed(ApiResponse response) {
    }

    /**
     * stopSelf with the start id stops the service only if no later start request has arrived
     * since.
     */
    public void stopService() {
        if (service != null) {
            service.stopSelf(startId);
        }
        else {
            LOGGER.e("stopService() was called, but service is null");
        }
    }

    public String getCommandName() {
        return (String) parameters.get("cmd");
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void writeToIntent(Intent intent) {
        String paramString = DbUtils.writeToJson(parameters);
        intent.putExtra("cmdParams", paramString);
        // Only subclasses record their class name. An intent without it is rebuilt as the base
        // class.
        if (!getClass().getName().equals(CommandQueueItem.class.getName())) {
            intent.putExtra("cmdClassName", getClass().getName());
        }
    }

    public void readFromIntent(Intent intent) {
        String paramString = intent.getStringExtra("cmdParams");
        // Replaces the whole parameter map, including "cmd", so values set before this call are
        // discarded.
        parameters = DbUtils.readFromJson(paramString, Map.class);
    }

    public long getAgeMs() {
        return System.currentTimeMillis() - created;
    }
}
