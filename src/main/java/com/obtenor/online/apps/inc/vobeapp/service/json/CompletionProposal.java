/*
 * JSON data holder for one proposal: an id, its type and the proposed text. Each of them is null
 * when the reply leaves it out.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * A poll title proposed by the server.
 */
public class CompletionProposal {

    private String id;

    private ProposalType type;

    private String proposal;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public ProposalType getType() {
        return type;
    }

    public void setType( ProposalType type ) {
        this.type = type;
    }

    public String getProposal() {
        return proposal;
    }

    public void setProposal( String proposal ) {
        this.proposal = proposal;
    }
}
