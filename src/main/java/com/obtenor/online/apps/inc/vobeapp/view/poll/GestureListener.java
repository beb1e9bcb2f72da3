/*
 * Turns touch gestures on the poll screen into PollActivity actions, choosing each action by the
 * activity's current mode. Android's GestureDetector calls the listener methods, and onActionUp is
 * a separate public entry for finger-up that takes a handled flag and returns it, possibly raised
 * to true. Most handlers first convert the raw event into poll coordinates in the shared eventPos
 * field, while onLongPress and the delayed bubble long-press reuse whatever that field last held.
 * Bubble and participant hit tests read the poll's lists from Cache, and the isOnDown and
 * ignoreLongpress flags carry state from one callback to the next.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.content.Intent;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DeleteBubbleTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.List;

public class GestureListener
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private static final Logger LOGGER = Logger.getLogger( GestureListener.class );

    private PollActivity pollActivity;
    /**
     * Last translated touch position, shared by all handlers. It is overwritten on each translated
     * event, so deferred code sees the newest position rather than the one at scheduling time.
     */
    private final Vec2 eventPos = new Vec2();
    /**
     * Scratch vector used by findBubble and the icon hit tests. These methods overwrite it on
     * every call, so none of them may be running while another uses it.
     */
    private final Vec2 tmp = new Vec2();
    /**
     * True from onDown until onSingleTapUp or onActionUp. The delayed long-press runnable reads it
     * to tell whether the finger is still down.
     */
    private boolean isOnDown;
    /**
     * Set when a down event closes the more menu, so that the long press that same touch may
     * produce is swallowed once and then reset.
     */
    private boolean ignoreLongpress;


    public GestureListener( PollActivity pollActivity ) {
        this.pollActivity = pollActivity;
    }


    private void translateEventPosition( MotionEvent event ) {
        translateEventPosition( pollActivity, event, eventPos );
    }

    /**
     * Copies the event's view coordinates and subtracts the mode animator's current vertical
     * offset. For example, a touch at y=500 while the offset is 120 maps to y=380, so hit tests
     * work against the content as it is currently shifted.
     */
    public static void translateEventPosition( PollActivity pollActivity, MotionEvent event, Vec2 eventPos ) {
        eventPos.set( event.getX(), event.getY() );
        float yOffset = pollActivity.getPollRenderer().getModeAnimator().getCurrentYOffset();
        eventPos.sub( 0, yOffset );
    }

    @Override
    public boolean onDown( MotionEvent event ) {
        // Set before anything else so that the long-press runnable scheduled below sees the finger
        // as down.
        isOnDown = true;

        translateEventPosition( event );
        // In the default mode, touching your own participant starts a drag, and touching a bubble
        // schedules a delayed zoom. With no accessible poll, a down during a running swipe
        // animation restarts the swipe with zero distance.
        if( pollActivity.getMode() == PollActivity.Mode.DEFAULT ) {
            PollRecord poll = pollActivity.getAccessiblePoll( true );
            if( poll != null ) {
                ParticipantBallRef participant =
                        findParticipant( poll, eventPos, false );

                if( participant != null ) {
                    // Only the current user's own ball can be dragged. Touching another
                    // participant does nothing here, and the tap or long-press handlers decide
                    // what happens.
                    if( PollUtils.isCurrentUser( participant.getRecord() ) ) {
                        // The drag position is set before beginDragUser, so the drag starts at the
                        // finger and not at a stale position.
                        setDragPosition( eventPos, poll );
                        pollActivity.beginDragUser( participant );
                    }

                } else {
                    BubbleRecord bubble = findBubble( poll, eventPos );
                    if( bubble != null ) {
                        // This only schedules a check. The zoom happens only if the finger is
                        // still down when the delay ends.
                        onBubbleLongPress( poll, bubble );
                    }
                }

            } else {
                if( SwipeState.getInstance().isAnimationRunning() &&
                        pollActivity.getMode() == PollActivity.Mode.DEFAULT ) {
                    pollActivity.beginSwipe( 0, event.getEventTime() );
                }
            }

        } else if( pollActivity.getMode() == PollActivity.Mode.MORE_MENU ) {
            // Any touch outside the menu closes it. Returning false reports the down as unhandled,
            // and ignoreLongpress stops a held finger from also triggering onLongPress.
            pollActivity.endMoreMenu();
            ignoreLongpress = true;
            return false;
        }

        return true;
    }


    @Override
    public void onShowPress( MotionEvent e ) {
        // Ignore
    }


    @Override
    public boolean onSingleTapUp( MotionEvent event ) {
        isOnDown = false;
        boolean handled = true;

        translateEventPosition( event );
        // A tap anywhere while the title is being edited only ends the editing.
        if( pollActivity.getMode() == PollActivity.Mode.EDIT_TITLE ) {
            pollActivity.endEditTitle();

        } else {
            PollRecord poll = pollActivity.getAccessiblePoll( true );
            // A tap on empty space inside the bubble area in default mode starts a new text bubble
            // there. prepareNewBubble runs only if the activity accepted the mode change.
            if( pollActivity.getMode() == PollActivity.Mode.DEFAULT && poll != null &&
                    isFreeSpaceForNewBubble( poll, eventPos ) ) {
                if( pollActivity.beginNewBubble() ) {
                    poll.getState().getStateInitializer().prepareNewBubble( eventPos, false );
                }

            } else {
                // The icon and participant checks run in these three modes. Each match returns
                // early, so later checks never see a tap already consumed.
                if( ( pollActivity.getMode() == PollActivity.Mode.DEFAULT ||
                        pollActivity.getMode() == PollActivity.Mode.DRAG_USER ||
                        pollActivity.getMode() == PollActivity.Mode.UNCOLLAPSE_BENCH ) &&
                        poll != null ) {

                    // Only one participant-list icon is active, chosen by the feature flag: either
                    // the collapsed-participants icon or the icon in the bench slot.
                    if( !FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH &&
                            isOnCollapsedParticipantsIcon( poll, eventPos ) ) {
                        pollActivity.showParticipantList();
                        return true;

                    } else if( FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH &&
                            isOnParticipantListIcon( poll, eventPos ) ) {
                        pollActivity.showParticipantList();
                        return true;

                    } else if( isOnInviteUsersIcon( poll, eventPos ) ) {
                        pollActivity.inviteUsers();
                        return true;

                    } else {
                        // While the bench is uncollapsed, only participants sitting on the bench
                        // can be picked, not balls placed on bubbles.
                        boolean sittingOnBenchOnly = pollActivity.getMode() == PollActivity.Mode.UNCOLLAPSE_BENCH;
                        ParticipantBallRef participant =
                                findParticipant( poll, eventPos, sittingOnBenchOnly );
                        if( participant != null ) {
                            if( PollUtils.isCurrentUser( participant.getRecord() ) ) {
                                // Tapping your own ball during a drag cancels it. In the other
                                // modes, tapping yourself does nothing but still consumes the tap.
                                if( pollActivity.getMode() == PollActivity.Mode.DRAG_USER ) {
                                    pollActivity.cancelDragUser( eventPos );
                                }
                            } else if( !TextUtils.isEmpty( participant.getRecord().getUid() ) ) {
                                // A second tap on a focused, non-virtual participant opens the
                                // chat with that user if a chat message is available, and their
                                // profile otherwise. A first tap only focuses them.
                                if( participant.getState().isFocused() && !participant.getState().isVirtual() ) {
                                    participant.getState().cancelFocus();
                                    if( participant.getState().isChatMsgAvailable() ) {
                                        Intent intent = new Intent( pollActivity, ChatActivity.class );
                                        intent.putExtra( "chatPartner", participant.getRecord().getUid() );
                                        intent.putExtra( "chatContext", poll.getPid() );
                                        pollActivity.startActivity( intent );
                                    } else {
                                        pollActivity.beginUserProfile( participant.getRecord() );
                                    }
                                } else {
                                    // Focus goes to one participant at a time, so all others are
                                    // cleared first.
                                    cancelParticipantFocus( poll );
                                    participant.getState().startFocus();
                                    if( pollActivity.getMode() == PollActivity.Mode.UNCOLLAPSE_BENCH ) {
                                        BenchState benchState = poll.getState().getBenchState();
                                        // Focusing someone on the uncollapsed bench restarts its
                                        // timeout, keeping the bench open while the user interacts
                                        // with it.
                                        benchState.initUncollapseTimeout();
                                    }
                                }
                            }
                            return true;

                        } else {
                            // A tap that misses every participant while the bench is uncollapsed
                            // closes the bench. The same tap can still focus a bubble below.
                            if( pollActivity.getMode() == PollActivity.Mode.UNCOLLAPSE_BENCH ) {
                                cancelParticipantFocus( poll );
                                pollActivity.endUncollapseBench();
                            }
                            BubbleRecord bubble = findBubble( poll, eventPos );
                            if( bubble != null ) {
                                cancelParticipantFocus( poll );
                                BubbleState state = bubble.getState();
                                // A second tap on a bubble that already has an image or ellipsis
                                // focus zooms it. A twitch focus does not count, so it leads to
                                // refocusing instead.
                                if( state.isFocused() && state.getFocusType() != BubbleFocusType.TWITCH ) {
                                    pollActivity.beginBubbleZoom( bubble.getBid() );
                                    cancelBubbleFocus( poll );
                                    return true;
                                } else {
                                    // The kind of first-tap focus depends on the content: an image
                                    // zoom if the bubble has an image, an ellipsis zoom if its
                                    // text is cut off, and otherwise only a twitch.
                                    if( bubble.hasImage() ) {
                                        state.startFocus( BubbleFocusType.IMAGE_ZOOM );
                                    } else if( bubble.getState().isEllipsised() ) {
                                        state.startFocus( BubbleFocusType.ELLIPSIS_ZOOM );
                                    } else {
                                        state.startFocus( BubbleFocusType.TWITCH );
                                    }
                                }
                            }
                        }
                    }
                }

                // Any tap that did not return early while a new bubble is open finishes that
                // bubble. In the other modes the tap is reported as unhandled.
                if( pollActivity.getMode() == PollActivity.Mode.NEW_BUBBLE ) {
                    pollActivity.finishNewBubble( false );
                } else {
                    handled = false;
                }
            }
        }

        return handled;
    }


    /**
     * Waits 555 ms after the down, then zooms the bubble if the finger is still down, the bubble
     * is still unfocused and the mode is still default. The runnable runs later on the decor
     * view's message queue, so all state is re-read at that time.
     */
    private void onBubbleLongPress( final PollRecord poll, final BubbleRecord bubble ) {
        pollActivity.getWindow().getDecorView().postDelayed( new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     if( isOnDown &&
                                                                             !bubble.getState().isFocused() &&
                                                                             pollActivity.getMode() == PollActivity.Mode.DEFAULT ) {
                                                                         PollRecord currentPoll = pollActivity.getAccessiblePoll( false );
                                                                         if( currentPoll != null ) {
                                                                             // Nothing happens if the user switched to another
                                                                             // poll during the delay.
                                                                             if( currentPoll.getPid() != poll.getPid() ) {
                                                                                 return;
                                                                             }
                                                                             // eventPos now holds the latest translated position,
                                                                             // which scrolling may have moved. The zoom is
                                                                             // dropped only if the finger now rests on a
                                                                             // different bubble. If the finger is on no bubble,
                                                                             // the zoom still happens.
                                                                             BubbleRecord currentBubble =
                                                                                     findBubble( currentPoll, eventPos );
                                                                             if( currentBubble != null && !currentBubble.getBid().equals( bubble.getBid() ) ) {
                                                                                 return;
                                                                             }
                                                                         }

                                                                         cancelBubbleFocus( poll );
                                                                         pollActivity.beginBubbleZoom( bubble.getBid() );
                                                                     }
                                                                 }
                                                             }, 555
        );
    }


    /**
     * Clears focus on every state of every participant in the poll. With a null poll it uses the
     * accessible poll, and with none it does nothing.
     */
    private void cancelParticipantFocus( PollRecord poll ) {
        if( poll == null ) {
            poll = pollActivity.getAccessiblePoll( true );
        }
        if( poll != null ) {
            List<ParticipantRecord> participantsList
                    = Cache.getInstance().getParticipantsOfPoll( poll.getPid() );
            for( ParticipantRecord participant : participantsList ) {
                for( ParticipantState state : participant.getStates() ) {
                    state.cancelFocus();
                }
            }
        }
    }


    /**
     * Clears focus on every undeleted bubble that has a state. With a null poll it falls back to
     * the accessible poll.
     */
    void cancelBubbleFocus( PollRecord poll ) {
        if( poll == null ) {
            poll = pollActivity.getAccessiblePoll( true );
        }
        if( poll != null ) {
            List<BubbleRecord> bubblesList = Cache.getInstance().getUndeletedBubblesOfPoll( poll.getPid() );
            for( BubbleRecord bubble : bubblesList ) {
                if( bubble.getState() != null )
                    bubble.getState().cancelFocus();
            }
        }
    }


    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent event2, float distanceX, float distanceY ) {
        boolean handled = true;

        translateEventPosition( event2 );

        // During a drag, a scroll only moves the dragged ball. If there is no accessible poll, it
        // falls through, and because the mode is not default or swipe, the scroll is reported as
        // unhandled.
        if( pollActivity.getMode() == PollActivity.Mode.DRAG_USER ) {
            PollRecord poll = pollActivity.getAccessiblePoll( true );
            if( poll != null ) {
                setDragPosition( eventPos, poll );
                return true;
            }
        }

        if( pollActivity.getMode() == PollActivity.Mode.DEFAULT ) {
            // Starting a swipe clears all focus first. Later scroll events then arrive in swipe
            // mode and continue the swipe through onSwipe.
            cancelParticipantFocus( null );
            cancelBubbleFocus( null );
            pollActivity.beginSwipe( distanceX, event2.getEventTime() );
        } else if( pollActivity.getMode() == PollActivity.Mode.SWIPE ) {
            pollActivity.onSwipe( distanceX, event2.getEventTime() );
        } else {
            handled = false;
        }

        return handled;
    }


    private void setDragPosition( Vec2 pos, PollRecord poll ) {
        PollState pollState = poll.getState();
        // The ball is drawn one participant radius above the finger so the finger does not cover
        // it. For example, a radius of 30 and a touch at y=400 give a drag position at y=370.
        final float yOffset = StateInitializer.getParticipantRadius( true );
        // Locking the shared drag-position object means code that locks the same object sees x and
        // y updated together.
        synchronized( pollState.getDragPosition() ) {
            pollState.getDragPosition().set( pos.x, pos.y - yOffset );
        }

        if( pollActivity.getMode() == PollActivity.Mode.DRAG_USER ) {
            pollActivity.dragUser();
        }
    }


    @Override
    public void onLongPress( MotionEvent event ) {
        // Swallows exactly one long press after the more menu was closed by a down, then resets
        // the flag.
        if( ignoreLongpress ) {
            ignoreLongpress = false;

        } else {
            // eventPos is not translated here, so the position stored by the preceding onDown is
            // used.
            PollRecord poll = pollActivity.getAccessiblePoll( true );

            if( poll != null ) {
                ParticipantBallRef participant =
                        findParticipant( poll, eventPos, false );
                if( participant != null ) {
                    // A long press on another user who has a uid opens their profile. Your own
                    // ball and uid-less entries are ignored.
                    if( !PollUtils.isCurrentUser( participant.getRecord() ) &&
                            !TextUtils.isEmpty( participant.getRecord().getUid() ) ) {
                        pollActivity.beginUserProfile( participant.getRecord() );
                    }
                }

                // This test does not depend on the participant branch, because a spot without
                // bubbles can still hold a participant ball. So both actions can fire on one long
                // press.
                if( isFreeSpaceForNewBubble( poll, eventPos ) ) {
                    if( pollActivity.beginNewBubbleWithImage() ) {
                        poll.getState().getStateInitializer().prepareNewBubble( eventPos, true );
                    }
                }
            }
        }
    }


    @Override
    public boolean onFling( MotionEvent motionEvent, MotionEvent motionEvent2,
                            float v, float v2 ) {
        // Ignore
        return false;
    }


    /**
     * Free space means inside the bubbles area and not covered by any bubble's current radius.
     */
    private boolean isFreeSpaceForNewBubble( PollRecord poll, Vec2 eventPos ) {
        return poll.getState().isInsideBubblesArea( eventPos ) &&
                findBubble( poll, eventPos ) == null;
    }


    /**
     * Returns the first undeleted bubble, in cache order, whose circle contains the point. It is
     * not the nearest one. Squared distances are compared, so no square root is needed. For
     * example, a bubble at (100,100) with radius 40 and a touch at (120,130) give 400+900=1300 ≤
     * 1600, which is a hit.
     */
    private BubbleRecord findBubble( PollRecord poll, Vec2 eventPos ) {
        BubbleRecord minBubble = null;

        List<BubbleRecord> bubblesList = Cache.getInstance().getUndeletedBubblesOfPoll( poll.getPid() );
        for( BubbleRecord bubble : bubblesList ) {
            BubbleState state = bubble.getState();
            // Bubbles without a state are skipped.
            if( state == null ) {
                continue;
            }

            float r = state.getCurrentRadius();
            tmp.set( state.getPos() );
            tmp.sub( eventPos );
            if( tmp.length2() <= r * r ) {
                minBubble = bubble;
                break;
            }
        }

        return minBubble;
    }


    private ParticipantBallRef findParticipant( PollRecord poll,
                                                Vec2 eventPos, boolean sittingOnBenchOnly ) {
        // The pick tolerance is 10 dp converted to pixels. For example, at 320 dpi it is
        // 10*320/160 = 20 px.
        float maxDistance = 10.0f * PollGeometry.getInstance().getDpi() / 160.0f;

        ParticipantBallRef minParticipant = null;

        // The bench-only search goes through the bench state. The general search takes the nearest
        // ball within tolerance among all participants of the poll.
        if( sittingOnBenchOnly ) {
            minParticipant = poll.getState().getBenchState().findNearestParticipantOnBench( eventPos, maxDistance );
        } else {
            List<ParticipantRecord> participantsList = Cache.getInstance().getParticipantsOfPoll( poll.getPid() );
            minParticipant = (ParticipantBallRef) PollUtils.findNearestBall(
                    eventPos, maxDistance, PollUtils.getParticipantBallRefList( participantsList ) );
        }

        return minParticipant;
    }


    /**
     * Called on finger-up with the detector's handled result. It resets isOnDown and ends the
     * mode-specific actions that need a release.
     */
    public boolean onActionUp( MotionEvent event, boolean handled ) {
        isOnDown = false;

        translateEventPosition( event );

        // In decide mode, releasing over a bubble completes the decision with that bubble.
        // Releasing elsewhere leaves the handled flag unchanged.
        if( pollActivity.getMode() == PollActivity.Mode.DECIDE ) {
            PollRecord poll = pollActivity.getAccessiblePoll( true );
            if( poll != null ) {
                BubbleRecord bubble = findBubble( poll, eventPos );
                if( bubble != null ) {
                    pollActivity.finishDecideVobe( poll.getState(), bubble );
                    handled = true;
                }
            }

        } else if( pollActivity.getMode() == PollActivity.Mode.DRAG_USER ) {
            PollRecord poll = pollActivity.getAccessiblePoll( true );

            if( poll != null ) {
                // The drop target is found from the detached ball's own position, which sits above
                // the finger because of setDragPosition, and not from eventPos.
                ParticipantBallRef participant = poll.getState().getDetachedParticipant();
                if( participant != null ) {
                    Vec2 pos = participant.getState().getPos();
                    BubbleRecord bubble = findBubble( poll, pos );
                    if( bubble != null ) {
                        // Dropping on a bubble other than the current vote completes the drag with
                        // that bubble. Dropping in empty space with an existing vote completes it
                        // with no bubble. Dropping on the same bubble, or in empty space without a
                        // vote, falls through to a cancel.
                        if( !bubble.getBid().equals( participant.getState().getVote() ) ) {
                            pollActivity.finishDragUser( participant, bubble, eventPos );
                            return true;
                        }
                    } else if( participant.getState().getVote() != null ) {
                        pollActivity.finishDragUser( participant, null, eventPos );
                        return true;
                    }
                }
            }

            pollActivity.cancelDragUser( eventPos );
            handled = true;

        } else if( pollActivity.getMode() == PollActivity.Mode.SWIPE ) {
            // Releasing always ends an active swipe.
            pollActivity.finishSwipe();
            handled = true;
        }

        return handled;
    }


    @Override
    public boolean onDoubleTap( MotionEvent event ) {
        translateEventPosition( event );
        if( pollActivity.getMode() == PollActivity.Mode.DEFAULT ) {
            PollRecord poll = pollActivity.getAccessiblePoll( true );
            if( poll != null ) {
                BubbleRecord bubble = findBubble( poll, eventPos );
                // A double tap deletes only a bubble whose focus has run for at most 0.2. The
                // first tap of the double tap has just focused the bubble in onSingleTapUp, so a
                // longer-focused bubble is left alone.
                if( bubble != null && bubble.getState().getPassedFocusTime() <= 0.2f ) {
                    if( pollActivity.deleteBubble() ) {
                        List<ParticipantRecord> participantsList
                                = Cache.getInstance().getParticipantsOfPoll( poll.getPid() );
                        // Deletion is blocked if any participant votes for the bubble. In
                        // multi-select polls this means a vote record that exists and has no
                        // delete time. In single-select polls it means the participant's single
                        // vote equals this bid.
                        boolean canDelete = true;
                        String bid = bubble.getBid();
                        for( ParticipantRecord participant : participantsList ) {
                            if( poll.isMultiSelect() ) {
                                VoteRecord voteRecord = Cache.getInstance().getVote(
                                        poll.getPid(), participant.getAid(), bubble.getBid() );
                                if( voteRecord == null || voteRecord.getDeletetime() != null ) {
                                    continue;
                                }

                            } else {
                                if( !bid.equals( participant.getVote() ) ) {
                                    continue;
                                }
                            }

                            canDelete = false;
                            break;
                        }

                        if( canDelete ) {
                            // Deletion goes through the task queue. The method returns true only
                            // when a task was queued, and false in every other case.
                            DeleteBubbleTask task =
                                    new DeleteBubbleTask( pollActivity, bubble.getPid(), bubble.getBid() );
                            TaskQueueManager.getInstance().addToQueue( task );

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    @Override
    public boolean onSingleTapConfirmed( MotionEvent motionEvent ) {
        // Ignoring
        return false;
    }


    @Override
    public boolean onDoubleTapEvent( MotionEvent motionEvent ) {
        // Ignoring
        return false;
    }


    /**
     * The hit radius for the icon is the participant radius without the drag variant. The icon can
     * only be hit while it is shown.
     */
    private boolean isOnCollapsedParticipantsIcon( PollRecord poll, Vec2 eventPos ) {
        boolean onIcon = false;

        BenchState benchState = poll.getState().getBenchState();
        if( benchState.isCollapsedParticipantsIconShown() ) {
            tmp.set( benchState.getCollapsedIconPosition() );
            tmp.sub( eventPos );
            float d = tmp.length2();
            float r = StateInitializer.getParticipantRadius( false );
            if( d <= r * r ) {
                onIcon = true;
            }
        }
        return onIcon;
    }


    private boolean isOnParticipantListIcon( PollRecord poll, Vec2 eventPos ) {
        boolean onIcon = false;

        if( FeatureConfig.PARTICIPANT_LIST_ICON_ON_BENCH ) {
            BenchState benchState = poll.getState().getBenchState();
            // The icon sits in the bench slot after the last seated participant, with the index
            // capped at lastBenchPosition + 1. For example, 3 on the bench with a last position of
            // 5 gives slot 3, and 8 on the bench gives slot 6.
            benchState.getBenchPositionWithoutCollapsing(
                    Math.min( benchState.getParticipantsOnBench().size(),
                            benchState.getLastBenchPosition() + 1 ), tmp );
            tmp.sub( eventPos );
            float d = tmp.length2();
            float r = StateInitializer.getParticipantRadius( false );
            if( d <= r * r ) {
                onIcon = true;
            }
        }
        return onIcon;
    }


    private boolean isOnInviteUsersIcon( PollRecord poll, Vec2 eventPos ) {
        boolean onIcon = false;

        BenchState benchState = poll.getState().getBenchState();
        // The invite icon is hit-tested only when invites are not locked, the bench is not
        // collapsed, and the participant count fits within the last bench position. It uses the
        // same slot as the participant-list icon.
        if( !PollUtils.isInviteLocked( poll ) &&
                !benchState.isCollapsedParticipantsIconShown() &&
                poll.getState().getParticipantsList().size() <= benchState.getLastBenchPosition() ) {
            benchState.getBenchPositionWithoutCollapsing(
                    Math.min( benchState.getParticipantsOnBench().size(),
                            benchState.getLastBenchPosition() + 1 ), tmp );
            tmp.sub( eventPos );
            float d = tmp.length2();
            float r = StateInitializer.getParticipantRadius( false );
            if( d <= r * r ) {
                onIcon = true;
            }
        }
        return onIcon;
    }
}
