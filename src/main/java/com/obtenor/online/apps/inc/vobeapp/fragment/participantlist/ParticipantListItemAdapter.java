/*
 * Feeds the participant RecyclerView from a loader Result in one of three modes. A_TO_Z shows the
 * alphabetical list. DISTRIBUTION shows participants without their section rows and supplies those
 * sections as sticky headers. BUBBLE shows the section and voters of the bubble given to
 * setBubble. setParticipantListItems stores the result, precomputes the distribution list, the
 * section list and the position-to-section map, and then reapplies the current mode. The view type
 * follows each item's class, and each item binds its own holder.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParticipantListItemAdapter
        extends ListItemAdapter<ParticipantListItem, RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
  private static final Logger LOGGER = Logger.getLogger(ParticipantListItemAdapter.class);

  /**
   * View type codes returned by getItemViewType; onCreateViewHolder maps each code to the matching
   * item class's holder factory.
   */
  private static final int TYPE_PARTICIPANT = 1;
  private static final int TYPE_BUBBLE = 2;
  private static final int TYPE_NEW_VOTE = 3;

  /**
   * The default matches the A-to-Z tab that the fragment selects initially.
   */
  private ParticipantListItemLoader.Mode mode = ParticipantListItemLoader.Mode.A_TO_Z;

  private ParticipantListItemLoader.Result data;
  private BubbleRecord bubble;

  /**
   * Maps a position in distributionItems to the index in sectionItems of the nearest preceding
   * section, or -1 when no section precedes it.
   */
  private Map<Integer, Integer> positionHeaderIdMap = new HashMap<>();
  private List<ParticipantListSectionItem> sectionItems = new ArrayList<>();
  private List<ParticipantListItem> distributionItems = new ArrayList<>();

  public ParticipantListItemAdapter() {
    super();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
    RecyclerView.ViewHolder viewHolder;
    switch (type) {
      case TYPE_BUBBLE:
        viewHolder = ParticipantListSectionItem.createViewHolder(viewGroup);
        break;
      case TYPE_PARTICIPANT:
        viewHolder = ParticipantListUserItem.createViewHolder(viewGroup);
        break;
      case TYPE_NEW_VOTE:
        viewHolder = ParticipantListNewVobeItem.createViewHolder(viewGroup);
        break;
      default:
        viewHolder = null;
        break;
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder forReuse, final int position) {
    // Each item class binds the holder made by its own createViewHolder, since the view type is
    // chosen from the same item.
    getItem(position).bindViewHolder(forReuse);
  }

  @Override
  public int getItemViewType(final int position) {
    // Any item that is neither a user nor a new-vote item, such as a section item, gets the bubble
    // type.
    return getItem(position) instanceof ParticipantListUserItem
            ? TYPE_PARTICIPANT
            : getItem(position) instanceof ParticipantListNewVobeItem
            ? TYPE_NEW_VOTE
            : TYPE_BUBBLE;
  }

  /**
   * byDistribution is copied; section items are removed from the copy only, so the result keeps
   * its sections.
   */
  public void setParticipantListItems(final ParticipantListItemLoader.Result participantListItems) {
    this.data = participantListItems;
    positionHeaderIdMap.clear();
    sectionItems.clear();

    // section items are pulled out of the distribution list and used as sticky headers
    int position = 0;
    // Section items stay in byDistribution, where BUBBLE mode looks for them.
    // Example: [S0, U1, U2, S1, U3] leaves [U1, U2, U3], sections [S0, S1] and map
    // {0:0, 1:0, 2:1}.
    distributionItems = new ArrayList<>(participantListItems.byDistribution);
    for (Iterator<ParticipantListItem> iterator = distributionItems.iterator(); iterator.hasNext(); ) {
      ParticipantListItem item = iterator.next();
      if (item instanceof ParticipantListSectionItem) {
        iterator.remove();
        sectionItems.add((ParticipantListSectionItem) item);
      } else {
        // sectionItems.size() - 1 is the index of the last section seen so far.
        positionHeaderIdMap.put(position++, sectionItems.size() - 1);
      }
    }

    // Forces the current mode onto the new data.
    setMode(mode, true);
  }

  /**
   * Records the mode even when no data has arrived yet, so a later setParticipantListItems applies
   * it.
   */
  public void setMode(final ParticipantListItemLoader.Mode mode, boolean force) {
    this.mode = mode;
    switch (mode) {
      case A_TO_Z:
        if (data != null) {
          setItems(data.alphabetically, force);
        }
        break;
      case DISTRIBUTION:
        if (data != null) {
          setItems(distributionItems, force);
        }
        break;
      case BUBBLE:
        if (data != null) {

          List<ParticipantListItem> itemsOfBubble = new ArrayList<>();
          List<String> uids = new ArrayList<>();
          // Walks the original byDistribution, because distributionItems no longer contains the
          // section items.
          for (ParticipantListItem item : data.byDistribution) {
            if (item instanceof ParticipantListSectionItem) {
              ParticipantListSectionItem sectionItem = (ParticipantListSectionItem) item;
              String bid = sectionItem.getBid();
              if (bubble.getBid().equals(bid)) {
                // The matching section row is kept, but its title is hidden.
                sectionItem.hideTitle();
                itemsOfBubble.add(sectionItem);
              }
            }
            if (item instanceof ParticipantListUserItem) {
              List<BubbleRecord> votes = ((ParticipantListUserItem) item).getVotes();
              for (BubbleRecord vote : votes) {
                if (vote.getBid().equals(bubble.getBid())) {
                  itemsOfBubble.add(item);

                  ParticipantRecord participantRecord = ((ParticipantListUserItem) item).getParticipantRecord();
                  if (!PollUtils.isCurrentUser(participantRecord) && !participantRecord.hasLeft()) {
                    uids.add(participantRecord.getUid());
                  }

                  // Stopping at the first matching vote adds a user only once, even if several of
                  // their votes share this bid.
                  break;
                }
              }
            }
          }

          // A new-vote row is appended only for two or more collected participants; a single other
          // voter adds none.
          if (uids.size() > 1) {
            itemsOfBubble.add(new ParticipantListNewVobeItem(bubble.getBid(), uids));
          }
          setItems(itemsOfBubble, force);

        }
        break;
    }
  }

  @Override
  public long getHeaderId(final int position) {
    // -1 marks a row that has no header, which covers every row in A_TO_Z and BUBBLE.
    long headerId = -1;
    switch (mode) {
      case DISTRIBUTION:
        if (getItem(position) instanceof ParticipantListUserItem) {
          // Positions line up with the map because DISTRIBUTION shows distributionItems, the same
          // list the map was built from.
          Integer value = positionHeaderIdMap.get(position);
          if (value == null) {
            LOGGER.e("häh?");
          }
          headerId = value != null ? value : -1;
        } else {
          LOGGER.e("häh?");
        }

        break;
      case A_TO_Z:
        headerId = -1;
        break;
      case BUBBLE:
        headerId = -1;
        break;
    }
    return headerId;
  }

  @Override
  public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent, final long headerId) {
    // Every header uses the section item layout, whatever its id.
    return ParticipantListSectionItem.createViewHolder(parent);
  }

  @Override
  public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewholder, final int position) {
    ParticipantListItem itemAtPosition = getItem(position);
    if (itemAtPosition instanceof ParticipantListUserItem) {
      Integer headerId = positionHeaderIdMap.get(position);
      if (headerId != null) {
        // The map value indexes sectionItems, and that section binds itself into the header
        // holder.
        ParticipantListSectionItem sectionItem = sectionItems.get(headerId);
        sectionItem.bindViewHolder(viewholder);
      }
    }
  }

  /**
   * Must be set before BUBBLE mode is applied, since setMode reads this bubble's bid.
   */
  public void setBubble(final BubbleRecord currentBubble) {
    this.bubble = currentBubble;
  }
}
