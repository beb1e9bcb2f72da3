/*
 * Shows one user's profile: a tappable image that opens a full-size overlay, the name, a
 * description text and blacklist, chat and new-vobe buttons. The profile comes either from a user
 * record or from a participant record of a poll, and the setters store the record and then refresh
 * the views. The views may not exist yet, so each update method returns early while contentView is
 * null, and onCreateView replays all three updates once the views are built. When a participant is
 * set, updateParticipant reloads userRecord from the cache and writes the description itself. In
 * that case updateUserRecord is told to leave the description alone. The blacklist state lives in
 * the button's tag, and onBackPressed closes the overlay before it lets the screen close.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.ContactManager;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateContactTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.util.glide.LocalFileGlideModel;
import com.obtenor.online.apps.inc.vobeapp.util.glide.LocalFileGlideModelLoader;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserProfileFragment extends BaseFragment {

  private static final Logger LOGGER = Logger.getLogger(UserProfileFragment.class);

  /**
   * Also serves as the flag for whether views exist: it is set in onCreateView, cleared in
   * onDestroyView, and checked by every update method before it touches a view.
   */
  private View contentView;
  private ImageView userImage;
  private ImageView userImageZoomed;
  private View userImageZoomedContainer;
  private TextView userName;
  private TextView description;
  private TextView addToBlacklist;
  private View chatButton;
  private View newVobeButton;

  /**
   * Either passed in through setUserRecord or replaced by updateParticipant with a cache lookup,
   * so it can become null again after a participant is set.
   */
  private UserRecord userRecord;
  private ParticipantRecord participantRecord;

  private ColorSchema colorSchema;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOGGER.i("onCreateView");

    contentView = inflater.inflate(R.layout.fragment_user_profile, container, false);

    userImage = (ImageView) ViewUtils.findViewById(contentView, R.id.user_image);
    userImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap before any user record is known does nothing.
        if (userRecord != null) {
          String ownUid = Settings.getInstance().getUid();
          // for the own user, only zoom if the local self image exists
          if (ownUid.equals(userRecord.getUid())) {
            if (ImageUtils.selfImageExists(getActivity())) {
              AnimatorUtils.fadeIn(userImageZoomedContainer);
            }
          } else if (!TextUtils.isEmpty(userRecord.getImage())){
            AnimatorUtils.fadeIn(userImageZoomedContainer);
          }
        }
      }
    });
    userImageZoomed = (ImageView) ViewUtils.findViewById(contentView, R.id.user_image_zoomed);
    userImageZoomedContainer = ViewUtils.findViewById(contentView, R.id.user_image_zoomed_container);
    // Tapping anywhere on the overlay closes it again.
    userImageZoomedContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimatorUtils.fadeOut(userImageZoomedContainer);
      }
    });
    userName = (TextView) ViewUtils.findViewById(contentView, R.id.user_name);
    description = (TextView) ViewUtils.findViewById(contentView, R.id.description);
    addToBlacklist = (TextView) ViewUtils.findViewById(contentView, R.id.blacklist);
    addToBlacklist.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag holds UserType.BLACKLIST while the user is blacklisted and null otherwise. The
        // enum constant can be compared by reference. Removing the block sets the contact type to
        // MET. The label and tag change at once, before the queued task has run.
        if (addToBlacklist.getTag() == UserType.BLACKLIST) {
          TaskQueueManager.getInstance().addToQueue(new UpdateContactTask(getActivity(), userRecord.getUid(), UserType.MET));
          addToBlacklist.setText(R.string.blacklist);
          addToBlacklist.setTag(null);
        } else {
          TaskQueueManager.getInstance().addToQueue(new UpdateContactTask(getActivity(), userRecord.getUid(), UserType.BLACKLIST));
          addToBlacklist.setText(R.string.blacklist_remove);
          addToBlacklist.setTag(UserType.BLACKLIST);
        }
      }
    });
    chatButton = ViewUtils.findViewById(contentView, R.id.chat_button);
    chatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // With a participant, the poll id goes along as chat context and the participant is the
        // partner. Otherwise only the user's uid is passed, and with neither record the intent
        // carries no extras.
        if (participantRecord != null) {
          intent.putExtra("chatContext", participantRecord.getPid());
          intent.putExtra("chatPartner", participantRecord.getUid());
        } else if (userRecord != null) {
          intent.putExtra("chatPartner", userRecord.getUid());
        }
        startActivity(intent);
        // The transition override has to follow startActivity so that it applies to the activity
        // just launched.
        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
      }
    });

    newVobeButton = ViewUtils.findViewById(contentView, R.id.new_vobe_button);
    newVobeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The user record's uid is preferred, and the participant's uid is the fallback.
        CreateVobeActivity.startActivity(getActivity(), userRecord != null ? userRecord.getUid() : participantRecord.getUid());
      }
    });

    // The colour schema is applied first. The description is drawn from the user record only when
    // no participant is set, because updateParticipant, which runs next, writes its own
    // description.
    updateColorSchema();
    updateUserRecord(participantRecord == null);
    updateParticipant();
    return contentView;
  }

  @Override
  public void onDestroyView() {
    // With contentView null, setter calls made while the view is gone only store state, and
    // onCreateView draws it later.
    contentView = null;
    super.onDestroyView();
  }

  public void setUserRecord(UserRecord userRecord) {
    // Passing the same instance again is ignored. A different record triggers a redraw and, if its
    // seen flag is not yet set, a database update.
    if (this.userRecord != userRecord) {
      this.userRecord = userRecord;
      updateUserRecord(participantRecord == null);
      if (!userRecord.isFlags(UserRecord.FLAG_NEW_FLAG_SEEN)) {
        final String uid = userRecord.getUid();
        LOGGER.i("setting FLAG_NEW_FLAG_SEEN for uid #" + uid);
        // Inside the transaction the record is read again for update by uid instead of using the
        // passed object. The flag is then saved, and a "user_updated" local broadcast carrying the
        // uid tells other screens.
        DbUtils.doInTransaction(new Runnable() {
          @Override
          public void run() {
            UserRecord userRecord = Cache.getInstance().getUserForUpdate(uid);
            userRecord.setFlags(UserRecord.FLAG_NEW_FLAG_SEEN, true);
            Cache.getInstance().saveUser(userRecord);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BubblesApp.getContext());
            broadcastManager.sendBroadcast(Task.createLocalBroadcast("user_updated").putExtra("uid", userRecord.getUid()));
          }
        });
      }
    }
  }

  /**
   * updateDescription is false when a participant is shown, so that text built by
   * updateParticipant is not overwritten. Image, name and blacklist label are always refreshed.
   */
  private void updateUserRecord(boolean updateDescription) {
    if (contentView == null || userRecord == null) {
      return;
    }

    String ownUid = Settings.getInstance().getUid();

    // The small image is loaded by uid for everyone. The zoomed image comes from the local
    // self-image file for the own user, if that file exists, and from the image URL with full disk
    // caching for anyone else.
    ImageUtils.loadUserImageByUidInto(getActivity(), userRecord.getUid(), userImage);
    if (ownUid.equals(userRecord.getUid())) {
      LocalFileGlideModel localFileGlideModel = ImageUtils.getGlideModelForSelfImage(getActivity());
      if (new File(localFileGlideModel.getFilename()).exists()) {
        Glide.with(getActivity()).using(new LocalFileGlideModelLoader()).load(localFileGlideModel).asBitmap().into(userImageZoomed);
      }
    } else {
      Glide.with(getActivity())
          .load(ImageUtils.getImageURLForIid(userRecord.getImage()))
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .into(userImageZoomed);
    }


    // The name from the matched phone contact, when there is one, is shown under the profile name.
    String name = null;
    if (userRecord.getMatchedContactId() != null) {
      name = ContactManager.getInstance().getDisplayName(userRecord.getMatchedContactId(), getActivity());
    }

    // Example: profile name "Sam" and contact name "Samuel" give "Sam\nSamuel", with the second
    // line at 75% size and in a darkened colour. An empty contact name, or one equal to the
    // profile name, shows just the profile name.
    if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, userRecord.getName())) {
      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
      spannableStringBuilder.append(userRecord.getName());
      spannableStringBuilder.append("\n");
      int spanStart = spannableStringBuilder.length();
      spannableStringBuilder.append(name);
      spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), spanStart, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Without a schema, white darkened by 0.5 is used, which is the same fallback as the
      // description headers.
      int col = colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE;
      spannableStringBuilder.setSpan(new ForegroundColorSpan(ColorUtils.darken(col, 0.5f)), spanStart, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      userName.setText(spannableStringBuilder);
    } else {
      userName.setText(userRecord.getName());
    }
    // Keeps the button label and tag matching the stored contact type, so the click handler
    // toggles in the right direction.
    if (UserType.valueOfType(userRecord.getType()) == UserType.BLACKLIST) {
      addToBlacklist.setText(R.string.blacklist_remove);
      addToBlacklist.setTag(UserType.BLACKLIST);
    } else {
      addToBlacklist.setText(R.string.blacklist);
      addToBlacklist.setTag(null);
    }

    if (updateDescription) {

      SpannableStringBuilder sb = new SpannableStringBuilder();
      int headerColor = ColorUtils.darken(colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE, 0.5f);
      int textColor = Color.WHITE;
      Resources resources = getResources();

      // For the own profile the action buttons are hidden and the description is set to the empty
      // builder.
      if (!ownUid.equals(userRecord.getUid())) {
        // show common polls
        List<PollRecord> commonPolls = PollUtils.pollsOfUid(userRecord.getUid());
        StringBuilder sb2 = new StringBuilder();

        // At most three common polls are listed, one per line, with each title cut to 30
        // characters. Example: with 5 common polls, three lines are written and then the plural
        // "more" string with a count of 2.
        for (int i = 0; i < Math.min(commonPolls.size(), 3); i++) {
          PollRecord poll = commonPolls.get(i);
          String titleAbbrev = VobeTextUtils.abbreviate(poll.getTitle(), 30, "…");
          sb2.append(resources.getString(R.string.common_vobe, titleAbbrev)).append("\n");
        }

        if (commonPolls.size() > 3) {
          int d = commonPolls.size() - 3;
          sb2.append(resources.getQuantityString(R.plurals.vobes_more, d, d));
        }

        // The header appears only if at least one common poll exists. Otherwise the description
        // stays empty.
        if (!commonPolls.isEmpty()) {
          appendDescription(resources.getString(R.string.common_vobe_header), sb2.toString(), headerColor, textColor, sb);
        }

        addToBlacklist.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.VISIBLE);
        newVobeButton.setVisibility(View.VISIBLE);
      } else {
        addToBlacklist.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        newVobeButton.setVisibility(View.GONE);
      }
      description.setText(sb);
    }
    
  }

  /**
   * Only the background is recoloured right away. The header and contact-name colours use the new
   * schema on the next user or participant update.
   */
  public void setColorSchema(ColorSchema colorSchema) {
    this.colorSchema = colorSchema;
    updateColorSchema();
  }

  private void updateColorSchema() {
    if (colorSchema != null && contentView != null) {
      contentView.setBackgroundColor(colorSchema.getBubblesColorWithAlpha());
    }
  }

  /**
   * Same instance is a no-op. A new participant redraws if views exist, or waits for onCreateView.
   */
  public void setParticipant(ParticipantRecord participantRecord) {
    if (this.participantRecord != participantRecord) {
      this.participantRecord = participantRecord;
      updateParticipant();
    }
  }

  private void updateParticipant() {
    if (participantRecord == null || contentView == null) {
      return;
    }

    String ownUid = Settings.getInstance().getUid();

    Cache cache = Cache.getInstance();
    // Overwrites userRecord with a fresh lookup, which may be null when the user is not cached.
    userRecord = cache.getUserUncached(participantRecord.getUid());
    // For the own participant, or one without a cached user, the image is loaded by the
    // participant's uid and the zoom comes from the local self-image file. The name shown is the
    // one from Settings, and all actions are hidden.
    if (ownUid.equals(participantRecord.getUid()) || userRecord == null) {
      ImageUtils.loadUserImageByUidInto(getActivity(), participantRecord.getUid(), userImage);
      LocalFileGlideModel localFileGlideModel = ImageUtils.getGlideModelForSelfImage(getActivity());
      if (new File(localFileGlideModel.getFilename()).exists()) {
        Glide.with(getActivity()).using(new LocalFileGlideModelLoader()).load(localFileGlideModel).asBitmap().into(userImageZoomed);
      }
      userName.setText(Settings.getInstance().getName());
      addToBlacklist.setVisibility(View.GONE);
      chatButton.setVisibility(View.GONE);
      newVobeButton.setVisibility(View.GONE);
    } else {
      // Passes false so that updateUserRecord keeps its hands off the description, which is built
      // below.
      updateUserRecord(false);
      addToBlacklist.setVisibility(View.VISIBLE);
      chatButton.setVisibility(View.VISIBLE);
      newVobeButton.setVisibility(View.VISIBLE);
    }

    // Sections are added in fixed order: inviter, created bubbles, vote, and then the left note.
    // Each section is added only when its data exists, so the text can end up empty.
    SpannableStringBuilder sb = new SpannableStringBuilder();
    int headerColor = ColorUtils.darken(colorSchema != null ? colorSchema.getBubblesColor() : Color.WHITE, 0.5f);
    int textColor = Color.WHITE;
    Resources resources = getResources();

    BubbleRecord bubbleRecord;

    // show inviter;
    if (participantRecord.getInviteraid() != null) {
      // The inviter is found by poll id and inviter aid. The "invited by you" string replaces the
      // name when the inviter is the own user.
      ParticipantRecord inviter = cache.getParticipantUncached(participantRecord.getPid(), participantRecord.getInviteraid());
      if (inviter != null) {
        appendDescription(
            resources.getString(R.string.invited_by_header),
            ownUid.equals(inviter.getUid()) ? resources.getString(R.string.invited_by_you) : inviter.getName(),
            headerColor,
            textColor,
            sb
        );
      }
    }

    // show vobes created;
    List<String> vobesCreated = new ArrayList<>();
    // Collects the undeleted bubbles of this poll whose creator aid matches the participant's aid,
    // each wrapped in the bubble_name format and joined with ", ".
    for (BubbleRecord record : cache.getUndeletedBubblesOfPollUncached(participantRecord.getPid())) {
      if (record.getCreatoraid().equals(participantRecord.getAid())) {
        vobesCreated.add(resources.getString(R.string.bubble_name, record.getTitle()));
      }
    }
    if (!vobesCreated.isEmpty()) {
      appendDescription(
          resources.getString(R.string.vobe_created_header),
          TextUtils.join(", ", vobesCreated),
          headerColor,
          textColor,
          sb
      );
    }

    // show vote for what;
    if (participantRecord.getVote() != null) {
      // The vote holds a bubble id within the same poll. A bubble missing from the cache leaves
      // this section out.
      bubbleRecord = cache.getBubbleUncached(participantRecord.getPid(), participantRecord.getVote());
      if (bubbleRecord != null) {
        appendDescription(
            resources.getString(R.string.vote_header),
            bubbleRecord.getTitle(),
            headerColor,
            textColor,
            sb
        );
      }
    }

    // if user quit the vobe
    if (participantRecord.hasLeft()) {
      // A null header makes appendDescription write only the value line.
      appendDescription(null, resources.getString(R.string.left), headerColor, textColor, sb);
    }

    description.setText(sb);
  }

  /**
   * Sections after the first are split by a blank line. The header's own trailing newline falls
   * inside its colour span. Example: on an empty builder, ("Voted for", "Pizza") gives "Voted
   * for\nPizza", and the next call first adds "\n\n". A null header or value is skipped.
   */
  private void appendDescription(String header, String value, int headerColor, int valueColor, SpannableStringBuilder sb) {
    if (sb.length() > 0) {
      sb.append("\n\n");
    }
    if (header != null) {
      int start = sb.length();
      sb.append(header).append("\n");
      sb.setSpan(new ForegroundColorSpan(headerColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (value != null) {
      int start = sb.length();
      sb.append(value);
      sb.setSpan(new ForegroundColorSpan(valueColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Returns false when the zoom overlay was showing, after starting its fade-out, so the caller
   * keeps the screen open. Returns true when nothing needed closing. isShown is true only if the
   * overlay and all its ancestors are visible.
   */
  public boolean onBackPressed() {
    boolean close;
    if (userImageZoomedContainer.isShown()) {
      close = false;
      AnimatorUtils.fadeOut(userImageZoomedContainer);
    } else {
      close = true;
    }
    return close;
  }

}
