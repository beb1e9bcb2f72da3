/*
 * Base class for a participant list row that binds its own view holder.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.support.v7.widget.RecyclerView;

public abstract class ParticipantListItem {
  public abstract void bindViewHolder(RecyclerView.ViewHolder forRecycle);
}
