/*
 * Keeps a stack of ProfileImageView children in a FrameLayout, where the last child is drawn on
 * top and counts as the front. Children come in through addProfile or addImageView, and
 * bringToFront, updateBadge and clicks change their order. After each change, updateLayouts shifts
 * each child 2dp further right per step back and fades it. A click on a collapsed stack slides
 * every child out to its own 56dp slot, and a click on an expanded child moves that child to the
 * front and collapses the stack. Each child's activated flag records the expanded state, and the
 * optional Listener can veto either change.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

public class ProfileImageStackView extends FrameLayout {
	/**
	 * Cap on the number of children, checked before each add. It is 0 until setMaxProfiles is
	 * called, so set it before adding views.
	 */
	private int maxProfiles;
	/**
	 * Optional; while null, clicks always expand or collapse.
	 */
	private Listener listener;
	
	/**
	 * Called from a child's click handler before the stack changes.
	 */
	public interface Listener {
		/**
		 * @return True to perform normal event procedure, false to cancel event.
		 */
		boolean onExpand(View view);

		/**
		 * @return True to perform normal event procedure, false to cancel event.
		 */
		boolean onCollapse(View view);
	}
	
	public ProfileImageStackView(Context context) {
		super(context);
	}
	
	public ProfileImageStackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Group chat views carry a group chat id tag, and addImageView uses it to keep such a view in
	 * the bottom slot.
	 */
	private boolean isGroupChatView(View view) {
		return view.getTag(R.id.profile_image_view_tag_group_chat_id) != null;
	}
	
	public int getStackSize() {
		return getChildCount();
	}
	
	public ProfileImageView addProfile(String chatPartner, String chatContext) {
		return addProfile(chatPartner, chatContext, null);
	}
	
	/**
	 * Returns null and adds nothing when the cache has no record for chatPartner. Otherwise the
	 * view is tagged with partner and context so bringToFront, updateBadge and updateOnlineStatus
	 * can find it later. It starts with the unknown-avatar placeholder before the user's picture
	 * is loaded into it.
	 */
	public ProfileImageView addProfile(String chatPartner, String chatContext, Integer index) {
		Cache cache = Cache.getInstance();
		ProfileImageView view;
		UserRecord chatPartnerRecord = cache.getUser(chatPartner);
		
		if (chatPartnerRecord == null) {
			view = null;
		} else {
			view = addImageView(getResources().getDrawable(R.drawable.link_background), R.drawable.gui_avatar_unknown, index);
			view.setTag(R.id.profile_image_view_tag_one_on_one_chat_partner_name, chatPartner);
			view.setTag(R.id.profile_image_view_tag_one_on_one_chat_context_name, chatContext);
			int unreadMessageCount = 0;
			// The badge shows the sum of counts over the partner's one-on-one chat counters and
			// ignores other types. For example, matching counters of 2 and 3 give 5.
			for (CounterRecord counterRecord : cache.getCountersOfUser(chatPartner)) {
				if (counterRecord.getType() == CounterType.ONE_ON_ONE_CHAT.getDbValue()) {
					unreadMessageCount += counterRecord.getCount();
				}
			}
			view.registerBadge("message-count", unreadMessageCount, 10);
			
			ImageUtils.loadUserImageInto(getContext(), chatPartnerRecord, view.getImageView());
		}
		
		return view;
	}
		
	public ProfileImageView addImageView(Drawable background, int image, Integer index) {
		return addImageView(background, getResources().getDrawable(image), index);
	}
	
	/**
	 * index counts from the front: null or 0 puts the view on top, 1 puts it just behind the
	 * front, and so on. The position is measured after any removal made by the cap.
	 */
	public ProfileImageView addImageView(Drawable background, Drawable image, Integer index) {
		Context context = getContext();
		ProfileImageView imageView = new ProfileImageView(context);
		ViewUtils.setViewBackgroundDrawable(imageView, background);
		imageView.setImageDrawable(image);
		int padding = (int) ViewUtils.convertDpToPixels(0, context);
		imageView.setPadding(padding, padding, padding, padding);
		LayoutParams layoutParams = new LayoutParams((int) ViewUtils.convertDpToPixels(56, context),
				(int) ViewUtils.convertDpToPixels(56, context));
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Not activated means collapsed. expand and collapse flip this flag only when a slide
		// ends, so a click during the animation acts on the old state.
		imageView.setActivated(false);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GoogleAnalytics.trackButtonPress("switch_chat_partner");
				if (view.isActivated()) {
					// Stack is expanded, so bring clicked view to front
					if (listener == null || listener.onCollapse(view)) {
						// Removing and re-adding puts the view last, which is the front because
						// FrameLayout draws later children on top.
						removeView(view);
						addView(view);
						collapse();
					}
				} else {
					// Stack is collapsed, so expand it
					if (listener == null || listener.onExpand(view)) {
						expand();
					}
				}
			}
		});
		
		// If list of profiles have reached maximum, remove the bottom (the 0th index)
		if (getChildCount() >= maxProfiles) {
			if (!isGroupChatView(getChildAt(0))) {
				removeViewAt(0);
			} else {
				removeViewAt(1);
			}
		}
		
		if (index != null) {
			// With 3 children, index 1 inserts at position 2, directly behind the front child.
			addView(imageView, getChildCount() - index);
		} else {
			addView(imageView);
		}
		
		// Recomputes offsets, alpha and this view's width, which requires this view to already
		// have layout params.
		updateLayouts();
		
		return imageView;
	}
	
	/**
	 * Moves the first child whose partner and context tags both match to the front, and does
	 * nothing when no child matches. Both arguments must be non-null because equals is called on
	 * them.
	 */
	public void bringToFront(String chatPartner, String chatContext) {
		for (int index = 0; index < getChildCount(); index++) {
			View currentView = getChildAt(index);

			if (chatPartner.equals(currentView.getTag(R.id.profile_image_view_tag_one_on_one_chat_partner_name))
					&& chatContext.equals(currentView.getTag(R.id.profile_image_view_tag_one_on_one_chat_context_name))) {
				// bring to front
				removeView(currentView);
				addView(currentView);

				updateLayouts();
				break;
			}
		}
	}
	
	/**
	 * Finds the first child whose tag under profileTagId equals profileTagValue and updates its
	 * named badge. When index is given, it also moves that child to that position counted from the
	 * front. Returns whether any child matched; profileTagValue must be non-null.
	 */
	public boolean updateBadge(int profileTagId, String profileTagValue, String badgeName, int badgeValue, boolean absolute, Integer index) {
		boolean found = false;
		
		for (int idx = 0; idx < getChildCount(); idx++) {
			View currentView = getChildAt(idx);

			if (profileTagValue.equals(currentView.getTag(profileTagId))) {
				found = true;
				
				((ProfileImageView) currentView).updateBadge(badgeName, badgeValue, absolute);
				
				if (index != null && idx != (getChildCount() - (1 - index))) {
					// Move the view to the requested position in the stack
					removeView(currentView);
					addView(currentView, getChildCount() - index);
					updateLayouts();
				}
				
				break;
			}
		}
		
		return found;
	}
	
	private void updateLayouts() {
		Context context = getContext();
		
		for (int idx = 0; idx < getChildCount(); idx++) {
			View view = getChildAt(idx);
			
			// zOrder 0 is the front child. With three children, index 0 gets zOrder 2, a 4dp
			// offset and alpha 0.7; index 1 gets 2dp and 0.8; the front gets 0dp and 0.9. Alpha
			// never drops below 0.1.
			int zOrder = getChildCount() - 1 - idx;
			int offset = (int) ViewUtils.convertDpToPixels(2, context) * zOrder;
			view.setTranslationX(offset);
			view.setAlpha(Math.max(0.9f - (zOrder * 0.1f), 0.1f));
		}
				
		float width = ViewUtils.convertDpToPixels(56, context);
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// One 56dp slot per child, e.g. 168dp for three, so the expanded layout fits.
		layoutParams.width = (int) (getChildCount() * width);
		setLayoutParams(layoutParams);
	}
	
	/**
	 * Expands only the children whose tag matches profileTagValue, sliding each to its full slot
	 * and making it opaque. Other children keep their collapsed offset and alpha.
	 */
	public void expand(int profileTagId, String profileTagValue) {
		Context context = getContext();
		int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		float width = ViewUtils.convertDpToPixels(56, context);

		for (int idx = 0; idx < getChildCount(); idx++) {
			View view = getChildAt(idx);

			if (profileTagValue.equals(view.getTag(profileTagId))) {
				int nominal = getChildCount() - 1 - idx;
				ObjectAnimator horizontalAnimator = ObjectAnimator
						.ofFloat(view, "translationX", new float[] { nominal * width }).setDuration(animTime);
				horizontalAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setActivated(true);
					}
				});
				horizontalAnimator.start();
				ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0f }).setDuration(animTime).start();
			}
		}
	}
	
	public void expand() {
		Context context = getContext();
		int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		float width = ViewUtils.convertDpToPixels(56, context);

		for (int idx = 0; idx < getChildCount(); idx++) {
			View view = getChildAt(idx);

			// With three children, the front stays at 0, the next slides to 56dp and the back one
			// to 112dp, all fully opaque.
			int nominal = getChildCount() - 1 - idx;

			ObjectAnimator horizontalAnimator = ObjectAnimator
					.ofFloat(view, "translationX", new float[] { nominal * width }).setDuration(animTime);
			horizontalAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setActivated(true);
				}
			});
			horizontalAnimator.start();

			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0f }).setDuration(animTime).start();
		}
	}
	
	/**
	 * Returns every child to the 2dp-per-step offset and faded alpha used by updateLayouts, and
	 * clears activated as each slide ends. Here width is the 2dp step, not a slot width.
	 */
	public void collapse() {
		Context context = getContext();
		int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		float width = ViewUtils.convertDpToPixels(2, context);

		for (int i = 0; i < getChildCount(); i++) {
			final View view = getChildAt(i);

			int nominal = getChildCount() - 1 - i;

			ObjectAnimator horizontalAnimator = ObjectAnimator
					.ofFloat(view, "translationX", new float[] { nominal * width }).setDuration(animTime);
			horizontalAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setActivated(false);
				}
			});
			horizontalAnimator.start();

			ObjectAnimator.ofFloat(view, "alpha", new float[] { Math.max(0.9f - (nominal * 0.1f), 0.1f) })
					.setDuration(animTime).start();
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public void setMaxProfiles(int n) {
		maxProfiles = n;
	}
	
	/**
	 * Updates only children that carry a partner tag, casting each of them to ProfileImageView.
	 */
	public void updateOnlineStatus() {
		OnlineStatusManager onlineStatusManager = OnlineStatusManager.getInstance();

		for (int idx = 0; idx < getChildCount(); idx++) {
			View currentView = getChildAt(idx);
			String userTag = (String) currentView.getTag(R.id.profile_image_view_tag_one_on_one_chat_partner_name);
			
			if (userTag != null) {
				((ProfileImageView) currentView).setOnline(onlineStatusManager.isOnline(userTag));
			}
		}
	}
}
