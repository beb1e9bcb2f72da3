package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request fetches the server settings changed since lastUpdate.
 */
public class GetSettingsRequest extends ApiRequest {
}
