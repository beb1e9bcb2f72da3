package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Type of proposal
 *
 */
public enum ProposalType {
    /**
     * cinemaxx
     */
    CINEMAXX
}
