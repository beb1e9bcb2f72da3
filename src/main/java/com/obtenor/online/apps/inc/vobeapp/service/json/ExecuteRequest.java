package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;
import java.util.Map;

/**
 * Request of /api/execute: the queued commands, or none for a plain update poll.
 */
public class ExecuteRequest extends ApiRequest {

    private List<Map<String, Object>> commands;

    public List<Map<String, Object>> getCommands() {
        return commands;
    }

    public void setCommands( List<Map<String, Object>> commands ) {
        this.commands = commands;
    }
}
