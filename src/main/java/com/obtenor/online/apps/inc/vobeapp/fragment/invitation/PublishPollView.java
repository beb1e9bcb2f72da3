/*
 * Lets the user publish a poll as a nearby poll at the device's current location, withdraw it, and
 * change its visibility and confirmation options. The host drives it through onResume,
 * setPollRecord and onPause: updateUI does nothing until onResume sets the resumed flag, and
 * onPause clears that flag together with the cached location. While an unpublished, unterminated
 * poll has no cached location, updateUI starts FollowMyLocation. Its first fix stops tracking and
 * posts back to the UI thread, which stores the fix and reruns updateUI. Button presses only
 * enqueue publish or unpublish tasks on TaskQueueManager, and the progress label stays up until
 * updateUI runs again, which setPollRecord triggers.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.invitation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.dialog.EnableLocationServices;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.PublishNearbyPollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UnpublishNearbyPoll;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.FollowMyLocation;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.Objects;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public class PublishPollView extends FrameLayout
{
	private static final Logger		LOGGER					= Logger.getLogger(PublishPollView.class);
	
	private FollowMyLocation		followMyLocation;
	/**
	 * Last location fix, kept as a copy; null means a fix is still needed before publishing, and
	 * onPause and unpublishing reset it so that a fresh fix is taken.
	 */
	private Location				myLocation;
	/**
	 * Record last passed to setPollRecord; updateUI and toggleNearbyPoll read it without a null
	 * check, so it must be set before the view is resumed or the button is pressed.
	 */
	private PollRecord				pollRecord;
	
	private TextView				determingCurrentLocation;
	/**
	 * Pulses the location label while a fix is pending; updateUI cancels it as soon as it no
	 * longer waits for a location.
	 */
	private ObjectAnimator			determingCurrentLocationAnim;
	
	private ViewGroup				publishingVobe;
	private TextView				publishingVobeText;
	/**
	 * Pulses the progress label while a publish or unpublish task is queued;
	 * updateToggleNearbyPollButton ends it.
	 */
	private ObjectAnimator			publishingVobeTextAnim;
	
	private ViewGroup				actions;
	private ImageView				visibility;
	private ImageView				confirmation;
	private TextView				visibilityText;
	private TextView				privacyText;
	
	private TextView				toggleNearbyPoll;
	
	/**
	 * Crossfade last started between the action views and the status label, kept so that
	 * cancelCrossfading can stop it before a new one starts.
	 */
	private Animator				crossfading;
	/**
	 * True between onResume and onPause; it gates updateUI, so no location tracking or crossfading
	 * starts while the view is paused.
	 */
	private boolean								resumed;
	private TooltipManager.OnTooltipAttachedStateChange	onTooltipAttachedStateChange;
	
	
	public PublishPollView(final Context context)
	{
		super(context);
		init(context);
	}
	
	public PublishPollView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context);
	}
	
	public PublishPollView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		init(context);
	}
	
	private void init(final Context context)
	{
		final View contentView = inflate(context, R.layout.view_publish_poll, this);
		
		toggleNearbyPoll = ViewUtils.findViewById(contentView, R.id.toggle_nearby_poll);
		toggleNearbyPoll.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					GoogleAnalytics.trackButtonPress("toggle_nearby_poll");
					toggleNearbyPoll();
				}
			});
		
		actions = ViewUtils.findViewById(contentView, R.id.actions);
		publishingVobe = ViewUtils.findViewById(contentView, R.id.publishing_vobe);
		publishingVobeText = ViewUtils.findViewById(contentView, R.id.publishing_vobe_text);
		// Alpha from 0 to 1 over one second, reversing with infinite repeats, gives a fade in and
		// out pulse that lasts until it is cancelled or ended.
		publishingVobeTextAnim = ObjectAnimator.ofFloat(publishingVobeText, "alpha", 0.0F, 1.0F);
		publishingVobeTextAnim.setDuration(1000);
		publishingVobeTextAnim.setRepeatMode(ObjectAnimator.REVERSE);
		publishingVobeTextAnim.setRepeatCount(ObjectAnimator.INFINITE);
		// Hidden until a toggle press queues a task.
		publishingVobe.setVisibility(GONE);
		
		
		visibility = ViewUtils.findViewById(contentView, R.id.visibility);
		visibility.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Logs the state the press switches to: 1 when turning the option on, 0 when
					// turning it off.
					GoogleAnalytics.trackButtonPress("visibility", !visibility.isSelected() ? 1 : 0);
					// Flips the option locally and refreshes the labels; updatePublishPoll then
					// enqueues an update only if the poll is already published.
					visibility.setSelected(!visibility.isSelected());
					updateStateText();
					updatePublishPoll();
				}
			});
		
		confirmation = ViewUtils.findViewById(contentView, R.id.confirmation);
		confirmation.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					GoogleAnalytics.trackButtonPress("confirmation", !confirmation.isSelected() ? 1 : 0);
					confirmation.setSelected(!confirmation.isSelected());
					updateStateText();
					updatePublishPoll();
				}
			});
		
		visibilityText = ViewUtils.findViewById(contentView, R.id.visibility_text);
		privacyText = ViewUtils.findViewById(contentView, R.id.privacy_text);
		
		
		determingCurrentLocation = ViewUtils.findViewById(contentView, R.id.determing_current_location);
		determingCurrentLocationAnim = ObjectAnimator.ofFloat(determingCurrentLocation, "alpha", 0.0F, 1.0F);
		determingCurrentLocationAnim.setDuration(1000);
		determingCurrentLocationAnim.setRepeatMode(ObjectAnimator.REVERSE);
		determingCurrentLocationAnim.setRepeatCount(ObjectAnimator.INFINITE);
		
		followMyLocation = new FollowMyLocation(getContext(), 3000, 50)
			{
				@Override
				public void onLocationChanged(final Location location)
				{
					LOGGER.i("onLcoationChanged: location=" + location.getLatitude() + ", " + location.getLongitude());
					
					// Tracking stops at the first fix, and a new fix is requested only when
					// updateUI finds myLocation null again.
					followMyLocation.deactivate();
					
					// Posting runs the state change and view updates on the UI thread, whichever
					// thread delivered the fix.
					PublishPollView.this.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Keeps the existing object when the coordinates match and
								// otherwise stores a copy, so later changes to the passed Location
								// do not reach myLocation.
								if(myLocation == null || myLocation.getLatitude() != location.getLatitude() || myLocation.getLongitude() != location.getLongitude())
								{
									myLocation = new Location(location);
								}

								updateUI();
							}
						});
				}
			};
		followMyLocation.setProviders(EnumSet.of(FollowMyLocation.Provider.GPS, FollowMyLocation.Provider.NETWORK, FollowMyLocation.Provider.PASSIVE));
		followMyLocation.setUseLastKnownLocation(false);
		
		onTooltipAttachedStateChange = new TooltipManager.OnTooltipAttachedStateChange()
			{
				@Override
				public void onTooltipDetached(final int id)
				{
					//back button
					((Activity)getContext()).onBackPressed();
				}
				
				@Override
				public void onTooltipAttached(final int id)
				{
				}
			};
		
		// Fills the labels from the toggles' initial states before any record is set.
		updateStateText();
	}
	
	/**
	 * Shows a hint only when replacing an earlier record: a published hint when the new record has
	 * a published value that differs from the old one, and an unpublished hint when the new
	 * record's value is null but the old one's was not. For example, old null and new set gives
	 * the published hint, and equal values give none. The first call never shows a hint. The
	 * method then stores the record and refreshes.
	 */
	public void setPollRecord(final PollRecord pollRecord)
	{
		LOGGER.i("setPollRecord");

		if(this.pollRecord != null)
		{
			if(pollRecord.getPublished() != null && !Objects.equals(pollRecord.getPublished(), this.pollRecord.getPublished()))
			{
				showPublishedHint(pollRecord, getResources());
			}
			else if(pollRecord.getPublished() == null && this.pollRecord.getPublished() != null)
			{
				showUnpublishedHint(pollRecord);
			}
		}

		this.pollRecord = pollRecord;
		
		updateUI();
	}
	
	/**
	 * Does nothing while paused. A terminated poll puts the terminated text in the location label
	 * and crossfades it against the actions and the toggle button. Otherwise the button and labels
	 * are refreshed; an unpublished poll without a cached location starts the location lookup,
	 * while a published poll, or one that has a fix, gets the actions. Finally the toggles are set
	 * from the record.
	 */
	private void updateUI()
	{
		if(resumed)
		{
			if(pollRecord.isTerminated())
			{
				LOGGER.i("updateUI: poll is terminated");
				determingCurrentLocationAnim.cancel();
				determingCurrentLocation.setText(R.string.publish_poll_terminated);
				cancelCrossfading();
				crossfading = AnimatorUtils.crossfade(new View[] {actions, toggleNearbyPoll}, new View[] {determingCurrentLocation}, false);
			}
			else
			{
				updateToggleNearbyPollButton(pollRecord);
				updateStateText();
				
				// Published polls skip the location lookup, because unpublishing needs only the
				// pid.
				if(!pollRecord.isPublished() && myLocation == null)
				{
					LOGGER.i("updateUI(" + Thread.currentThread().getName() + "): determing current location");
					determineCurrentLocation();
				}
				else
				{
					determingCurrentLocationAnim.cancel();
					LOGGER.i("updateUI(" + Thread.currentThread().getName() + "): having current location");
					cancelCrossfading();
					crossfading = AnimatorUtils.crossfade(new View[] {determingCurrentLocation}, new View[] {actions, toggleNearbyPoll}, false);
				}
			}
			
			// Record values replace any local toggle flips made since the last refresh; visibility
			// counts as selected when a restriction exists.
			visibility.setSelected(pollRecord.getRestriction() != null);
			confirmation.setSelected(pollRecord.isWithConfirm());
			updateStateText();
		}
	}
	
	/**
	 * Cancels and drops the running crossfade, if any, so that only one crossfade animator is held
	 * at a time.
	 */
	private void cancelCrossfading()
	{
		if(crossfading != null)
		{
			crossfading.cancel();
			crossfading = null;
		}
	}
	
	
	/**
	 * Registers the tooltip listener and refreshes; the context is cast to Activity, so this view
	 * must be created with an Activity context.
	 */
	public void onResume()
	{
		resumed = true;
		
		LOGGER.i("onResume");
		
		TooltipManager tooltipManager = TooltipManager.getInstance((Activity)getContext());
		tooltipManager.addOnTooltipAttachedStateChange(onTooltipAttachedStateChange);
		
		updateUI();
	}
	
	
	/**
	 * When GPS is off, a dialog asks the user to enable location services, but tracking still
	 * starts, since the network and passive providers are also requested.
	 */
	private void determineCurrentLocation()
	{
		LocationManager manager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		
		if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			EnableLocationServices.create(getContext()).show();
		}
		
		cancelCrossfading();
		crossfading = AnimatorUtils.crossfade(new View[] {actions, toggleNearbyPoll}, new View[] {determingCurrentLocation}, false);
		determingCurrentLocationAnim.start();
		
		followMyLocation.activate();
	}
	
	
	/**
	 * Undoes onResume and also clears the fix, so after each resume an unpublished poll waits for
	 * a new location before it can be published.
	 */
	public void onPause()
	{
		TooltipManager tooltipManager = TooltipManager.getInstance((Activity)getContext());
		tooltipManager.removeOnTooltipAttachedStateChange(onTooltipAttachedStateChange);
		
		followMyLocation.deactivate();
		
		myLocation = null;
		resumed = false;
	}
	
	
	/**
	 * A published poll gets an unpublish task. An unpublished one is published at myLocation with
	 * the current option toggles, provided GPS is on and a fix exists; otherwise a dialog is shown
	 * and nothing is sent.
	 */
	private void toggleNearbyPoll()
	{
		if(pollRecord.isPublished())
		{
			publishingVobe.setVisibility(VISIBLE);
			publishingVobeText.setText(R.string.unpublish_poll_info);
			publishingVobeTextAnim.start();
			
			TaskQueueManager.getInstance().addToQueue(new UnpublishNearbyPoll(getContext(), pollRecord.getPid()));
			
			// Clears the fix so that, once the record comes back unpublished, updateUI looks up a
			// fresh location.
			myLocation = null;
		}
		else
		{
			LocationManager locations = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
			if(!locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				EnableLocationServices.create(getContext()).show();
			}
			else
			if(myLocation == null)
			{
				EnableLocationServices.create(getContext(), R.string.publish_poll_locaton_not_available, R.string.error_unable_get_location).show();
			}
			else
			{
				
				publishingVobe.setVisibility(VISIBLE);
				publishingVobeText.setText(R.string.publish_poll_update_info);
				publishingVobeTextAnim.start();
				
				// Longitude is passed before latitude, and visibility maps to the restriction
				// "contacts", or to null for everybody.
				Task task = new PublishNearbyPollTask(
					getContext(),
					pollRecord.getPid(),
					myLocation.getLongitude(),
					myLocation.getLatitude(),
					confirmation.isSelected(),
					visibility.isSelected() ? "contacts" : null);
				
				TaskQueueManager.getInstance().addToQueue(task);
			}
		}
	}
	
	
	/**
	 * Tints the button from the record's color schema, hides the progress label and ends its
	 * pulse, then labels the button unpublish for a published or null record and publish
	 * otherwise.
	 */
	private void updateToggleNearbyPollButton(final PollRecord pollRecord)
	{
		Resources resources = getResources();

		if(pollRecord != null)
		{
			ColorSchema colors = ColorSchemaManager.getInstance().getSchema(pollRecord);
			toggleNearbyPoll.setBackgroundColor(colors.getBubblesColor());
		}

		publishingVobe.setVisibility(GONE);
		publishingVobeTextAnim.end();
		
		if(pollRecord == null || pollRecord.isPublished())
		{
			toggleNearbyPoll.setText(resources.getString(R.string.roll_in_this_context_unpublish));
		}
		else
		{
			toggleNearbyPoll.setText(resources.getString(R.string.roll_in_this_context_publish));
		}
	}
	
	
	/**
	 * Uses the deadline text when a deadline exists and the no-deadline text otherwise. Only the
	 * day of year is compared with now: a deadline on today's day number gets the today string and
	 * any other day gets tomorrow, so now on day 120 with a deadline on day 121 yields tomorrow.
	 */
	private void showPublishedHint(final PollRecord pollRecord, final Resources resources)
	{
		if(pollRecord != null)
		{
			Date enddate = pollRecord.getDeadline();
			String text;
			
			if(enddate != null)
			{
				Calendar now = Calendar.getInstance();
				Calendar cal = Calendar.getInstance();
				cal.setTime(enddate);
				String when = cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? resources.getString(R.string.today) : resources.getString(R.string.tomorrow);
				text = resources.getString(R.string.publish_published_text, enddate, when);
			}
			else
			{
				text = resources.getString(R.string.publish_published_text_no_deadline);
			}
			
			TooltipManager tooltipManager = TooltipManager.getInstance((Activity)getContext());
			// The tooltip is anchored at this view's center; if it detaches while the listener is
			// registered, the activity's back action runs.
			tooltipManager
				.create(0)
				.title(R.string.tooltip_published_title)
				.text(text)
				.closePolicy(TooltipManager.ClosePolicy.TouchOutsideExclusive, 5000)
				.anchor(this, TooltipManager.Gravity.CENTER)
				.show();
		}
	}
	
	
	private void showUnpublishedHint(final PollRecord pollRecord)
	{
		if(pollRecord != null)
		{
			TooltipManager tooltipManager = TooltipManager.getInstance((Activity) getContext());
			tooltipManager
				.create(0)
				.title(R.string.tooltip_unpublished_title)
				.text(R.string.tooltip_unpublished_text)
				.closePolicy(TooltipManager.ClosePolicy.TouchOutsideExclusive, 5000)
				.anchor(this, TooltipManager.Gravity.CENTER)
				.show();
		}
	}
	
	
	/**
	 * Visibility picks the audience label. With confirmation selected, the privacy label shows the
	 * same confirm text either way; without it, the text depends on visibility.
	 */
	private void updateStateText()
	{
		visibilityText.setText(visibility.isSelected() ? R.string.invitation_dialog_friends_of_friends_only : R.string.invitation_dialog_everybody);

		if(visibility.isSelected())
		{
			privacyText.setText(confirmation.isSelected() ? R.string.publish_poll_option_vobe_confirm : R.string.publish_poll_option_vobe_without_confirm);
		}
		else
		{
			privacyText.setText(confirmation.isSelected() ? R.string.publish_poll_option_vobe_confirm : R.string.publish_poll_option_vobe_everybody_without_confirm);
		}
	}
	
	
	/**
	 * Sends option changes only for an already published poll, with null coordinates because no
	 * new location is taken here; an unpublished poll keeps the options locally until
	 * toggleNearbyPoll publishes them.
	 */
	private void updatePublishPoll()
	{
		if(pollRecord != null && pollRecord.isPublished())
		{
			
			Task task = new PublishNearbyPollTask(
				getContext(),
				pollRecord.getPid(),
				null,
				null,
				confirmation.isSelected(),
				visibility.isSelected() ? "contacts" : null);
			
			TaskQueueManager.getInstance().addToQueue(task);
		}
	}
}
