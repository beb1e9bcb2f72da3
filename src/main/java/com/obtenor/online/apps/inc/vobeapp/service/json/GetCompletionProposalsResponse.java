/*
 * Data holder for the reply. success is a primitive boolean, so a reply without it reads false,
 * while completionProposals stays null when it is missing.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * Answer of a completion proposals request.
 */
public class GetCompletionProposalsResponse {

    private boolean success;

    private List<CompletionProposal> completionProposals;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public List<CompletionProposal> getCompletionProposals() {
        return completionProposals;
    }

    public void setCompletionProposals( List<CompletionProposal> completionProposals ) {
        this.completionProposals = completionProposals;
    }
}
