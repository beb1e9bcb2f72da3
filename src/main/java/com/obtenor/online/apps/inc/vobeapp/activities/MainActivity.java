/*
 * Runs the app's main screen: a two-page pager (polls page and contact list) under a header whose
 * toolbar switches between two view sets. The idle set is the title, scan, settings and one of new
 * vobe or search. The selection set is the count, new vobe for selection, back and, when enabled,
 * new group. setContentView wires every button, the Facebook login callback and the pager, then
 * queues background tasks. onAttachFragment hooks selection listeners onto the contact list
 * fragment, and those listeners call updateHeader on every selection change. Back presses unwind
 * state in order: search, then selection, then an app-rating prompt before leaving.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.MainFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragmentListener;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.StartFbFriendsConnectItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItemListener;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItemListener;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CleanUpNearbyPollsTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MatchFbUsersTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MatchMobileUsersTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.FragmentPagerAdapter;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.NonSwipeableViewPager;
import com.obtenor.online.apps.inc.vobeapp.view.SearchEditBox;
import com.obtenor.online.apps.inc.vobeapp.view.SlidingTabLayout;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import im.delight.apprater.AppRater;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The main menu. Displays a tab showing the user his current polls and his
 * contacts list.
 */
public class MainActivity extends BaseActivity {

    private static final Logger LOGGER = Logger.getLogger( MainActivity.class );

    /**
     * Created in setContentView and fed by onActivityResult; it is null before setContentView
     * runs, which is why onActivityResult checks it.
     */
    private CallbackManager callbackManager;

    //**********************************************************************************************
    // View content.
    //**********************************************************************************************

    private SlidingTabLayout slidingTabLayout;
    /**
     * Page 0 holds MainFragment and page 1 the contact list; the current page decides whether
     * newVobeButton or searchButton belongs in the idle header.
     */
    private NonSwipeableViewPager viewPager;

    //**********************************************************************************************
    // Header content.
    //**********************************************************************************************

    private View toolbar;
    /**
     * header and searchEditBox take each other's place through crossfades when search opens or
     * closes.
     */
    private View header;
    private TextView title;
    private SearchEditBox searchEditBox;

    /**
     * scanButton, settingsButton and one of newVobeButton or searchButton make up the idle header,
     * backButton belongs to the selection header, and updateHeader swaps the two sets.
     */
    private View backButton;
    private View newVobeButton;
    private View searchButton;
    private View scanButton;
    private View settingsButton;

    /**
     * Selection-mode views, faded in by updateHeader only while at least one contact or group is
     * selected.
     */
    private TextView selectionCount;
    private View newVobeForSelectionButton;
    private View newGroupButton;

    //**********************************************************************************************
    // Instance data.
    //**********************************************************************************************

    private ContactListFragment contactListFragment;
    /**
     * All three are assigned only when ContactListFragment attaches, so selectedItemCount and
     * selectedUids check them for null before use.
     */
    private UserRecordItemListener userRecordItemListener;
    private UserGroupRecordItemListener userGroupRecordItemListener;
    private ContactListFragmentListener contactListFragmentListener;

    /** True, if the user is currently searching. */
    private boolean searching = false;

    //**********************************************************************************************
    // Activity life cycle.
    //**********************************************************************************************

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
    }

    //**********************************************************************************************
    // Scene initialization.
    //**********************************************************************************************

    @Override
    public void setContentView( final View contentView ) {
        // All view lookups and listener wiring happen in this overload, so every step below runs
        // each time a content view is set.
        super.setContentView( contentView );

        toolbar = contentView.findViewById( R.id.toolbar );
        header = ViewUtils.findViewById( contentView, R.id.header );
        title = ViewUtils.findViewById( contentView, R.id.title );
        selectionCount = ViewUtils.findViewById( contentView, R.id.selection_count );

        backButton = contentView.findViewById( R.id.back_button );
        // Hidden until a selection exists; updateHeader fades it in with the other selection
        // views, and its click goes through onBackPressed, which clears the selection.
        backButton.setVisibility( View.GONE );
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                MainActivity.this.onBackPressed();
            }
        } );

        newVobeButton = contentView.findViewById( R.id.new_vobe_button );
        newVobeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                GoogleAnalytics.trackButtonPress( "new_vobe" );

                GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Button");

                /* Increment the tooltip counter, if we are below 3. */
                int clicks = Integer.parseInt( Settings.getInstance().getCoachmark( "new_vobe_long_press_tooltip", "0" ) ) + 1;

                // Counter example: the first three taps store 1, 2 and 3; at 3
                // showNewVobeLongPressTooltip shows the tooltip and stores 4; a later tap computes
                // 5, fails this test and leaves 4 in place, so this path cannot bring the tooltip
                // back.
                if ( clicks <= 3 ) {
                    Settings.getInstance().saveCoachmark( "new_vobe_long_press_tooltip", Integer.toString( clicks ) );
                }

                final Intent intent = new Intent( MainActivity.this, CreateVobeActivity.class );
                MainActivity.this.startActivity( intent );
                MainActivity.this.overridePendingTransition( R.anim.fade_in, R.anim.no_animation );
            }
        } );
        newVobeButton.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( final View view ) {
                GoogleAnalytics.trackLongButtonPress( "new_vobe_button" );

                GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Button");

                /* Set the tooltip counter to 4. */
                Settings.getInstance().saveCoachmark( "new_vobe_long_press_tooltip", Integer.toString( 4 ) );

                // Because the counter was just set to 4, a user who finds the long press before
                // the third tap never reaches the value 3 that triggers the tooltip.
                PollUtils.startNewQuickVobe( view.getContext() );

                return true;
            }
        } );

        newVobeForSelectionButton = contentView.findViewById( R.id.new_vobe_for_selection_button );
        newVobeForSelectionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // Selected groups are expanded to their member uids, so this set can differ in
                // size from the count shown in the header.
                final Set<String> uidSet = selectedUids();

                GoogleAnalytics.trackButtonPress("new_vobe_for_selection", uidSet.size() );

                GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Button");

                // An empty set skips the create screen, but the selection is still cleared below
                // either way.
                if ( !uidSet.isEmpty() ) {

                    CreateVobeActivity.startActivity( MainActivity.this, uidSet );
                }

                clearSelection();
            }
        } );
        newVobeForSelectionButton.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( final View view ) {
                final Set<String> uidSet = selectedUids();

                GoogleAnalytics.trackLongButtonPress( "new_vobe_for_selection", uidSet.size() );

                GoogleAnalytics.trackFirstUserAction("mainMenu_CreatePoll_Button");

                if ( !uidSet.isEmpty() ) {

                    // Same flow as the plain click, except the uids go to a quick vobe instead of
                    // the create screen.
                    PollUtils.startNewQuickVobe( view.getContext(), uidSet );
                }

                clearSelection();

                return true;
            }
        } );

        newGroupButton = contentView.findViewById( R.id.new_group_button );

        // When the feature is off, the button gets no click handler, and updateHeader also leaves
        // it out of the selection views.
        if ( FeatureConfig.USER_GROUPS ) {
            newGroupButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( final View view ) {
                    final Set<String> uidSet = selectedUids();

                    GoogleAnalytics.trackButtonPress( "new_group", uidSet.size() );

                    if ( !uidSet.isEmpty() ) {

                        UserGroupActivity.startActivity( MainActivity.this, uidSet );
                    }

                    clearSelection();
                }
            } );
        }

        // The manager must exist before a login starts, because the result comes back through
        // onActivityResult, which forwards it here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback( callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess( final LoginResult loginResult ) {
                LOGGER.i( "Facebook login attempt succeeded." );
                // Only success does real work, handing the access token to a queued
                // MatchFbUsersTask; cancel and error are just logged.
                TaskQueueManager.getInstance().addToQueue( new MatchFbUsersTask( MainActivity.this, loginResult.getAccessToken() ) );
            }

            @Override
            public void onCancel() {
                LOGGER.i( "Facebook login attempt canceled." );
            }

            @Override
            public void onError( final FacebookException exception ) {
                LOGGER.e( "Facebook login attempt failed." );
            }
        } );

        searchButton = contentView.findViewById( R.id.search_button );
        searchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                GoogleAnalytics.trackButtonPress("search");

                showSearch();
            }
        } );

        searchEditBox = ViewUtils.findViewById( contentView, R.id.search_edit_box );
        // Stays hidden until showSearch crossfades it in place of the header.
        searchEditBox.setVisibility( View.GONE );

        initSearchEditBox( searchEditBox );

        viewPager = ViewUtils.findViewById( contentView,  R.id.view_pager );
        viewPager.setSwipeable( FeatureConfig.TABS_SWIPE_IN_MAIN_ACTIVITY );
        // Fragments are created per position: 0 gives the polls page and 1 the contact list, whose
        // attachment then triggers onAttachFragment.
        viewPager.setAdapter( new FragmentPagerAdapter( getFragmentManager() ) {

            @Override
            public Fragment getItem( final int position ) {
                final BaseFragment fragment;

                switch ( position ) {
                    case 0:
                        fragment =  new MainFragment();
                        break;
                    case 1:
                        fragment =  new ContactListFragment();
                        break;
                    default:
                        fragment =  null;
                        break;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                // With a fixed count of two, the pager only asks for positions 0 and 1, so the
                // default branches above are not reached through it.
                return 2;
            }

            @Override
            public CharSequence getPageTitle( final int position ) {
                final CharSequence title;

                switch ( position ) {
                    case 0:
                        title = getResources().getString( R.string.main_fragment_pager_title_vobe );
                        break;
                    case 1:
                        title = getResources().getString( R.string.main_fragment_pager_title_contacts );
                        break;
                    default:
                        title = super.getPageTitle( position );
                        break;
                }

                return title;
            }
        } );
        // Returning to page 0 drops any selection and search, since both only apply to the contact
        // list, then refreshes the header; moving to page 1 only swaps the new vobe button for the
        // search button.
        viewPager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected( final int position ) {

                //update button imageviews based on the page
                switch ( position ) {
                    case 0:
                        AnimatorUtils.crossfade( searchButton, newVobeButton );
                        clearSelection();

                        if ( isSearching() ) {
                            closeSearch();
                        }

                        updateHeader();
                        break;
                    case 1:
                        AnimatorUtils.crossfade( newVobeButton, searchButton );
                        break;
                }
            }
        } );

        // The tabs are spread evenly, use the custom tab layout with its title view, and are bound
        // to viewPager so that tapping a tab switches page.
        slidingTabLayout = ViewUtils.findViewById( contentView, R.id.sliding_tab_layout );
        slidingTabLayout.setDistributeEvenly( true );
        slidingTabLayout.setCustomTabView( R.layout.view_tab, R.id.title );
        slidingTabLayout.setSelectedIndicatorColors( 0xffffffff );
        slidingTabLayout.setDividerColors( 0x80ffffff );
        slidingTabLayout.setViewPager( viewPager );

        scanButton = contentView.findViewById( R.id.scan_button );
        scanButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                GoogleAnalytics.trackButtonPress("scan_qr_code");

                final Intent intent = new Intent( MainActivity.this, ScanActivity.class );
                MainActivity.this.startActivity( intent );
                MainActivity.this.overridePendingTransition( R.anim.fade_in, R.anim.no_animation );
            }
        } );

        settingsButton = contentView.findViewById( R.id.settings_button );
        settingsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                GoogleAnalytics.trackButtonPress("settings");
                final Intent intent = new Intent( MainActivity.this, ProfileActivity.class );
                MainActivity.this.startActivity( intent );
                MainActivity.this.overridePendingTransition( R.anim.fade_in, R.anim.no_animation );
            }
        } );

        // Startup work: wake the update manager, queue matching of phone contacts and cleanup of
        // nearby polls, passing the application context rather than the activity to both tasks.
        UpdateAndExecuteManager.getInstance().wakeUp();

        TaskQueueManager.getInstance().addToQueue( new MatchMobileUsersTask( getApplicationContext() ) );

        TaskQueueManager.getInstance().addToQueue( new CleanUpNearbyPollsTask( getApplicationContext() ) );

        Settings.getInstance().getVobeMeLink( this );

        // Also called from onResume, so the counter check runs both at setup and on every return
        // to this screen.
        showNewVobeLongPressTooltip();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        if ( callbackManager != null ) {
            // Forwarding lets the Facebook SDK deliver the login started from the contact list to
            // the callback registered in setContentView.
            callbackManager.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onAttachFragment( final Fragment fragment ) {
        super.onAttachFragment( fragment );

        // Only the contact list fragment gets listeners; MainFragment attaching falls straight
        // through.
        if ( fragment instanceof ContactListFragment ) {
            contactListFragment = (ContactListFragment) fragment;

            // A long press on a user opens a bottom sheet titled with the user's name, whose chat
            // and new vobe entries route to startChat and newVobe.
            userRecordItemListener = new UserRecordItemListener( this ) {
                @Override
                protected void onLongClick( final UserRecordItem item ) {
                    final BottomSheet bottomSheet = new BottomSheet.Builder( MainActivity.this ).title( item.getUserName() ).sheet( R.menu.menu_contact ).listener( new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( final DialogInterface dialog, final int which ) {
                            switch ( which ) {
                                case R.id.item_chat:
                                    startChat( item );
                                    break;
                                case R.id.item_new_vobe:
                                    newVobe( item );
                                    break;
                            }
                        }
                    } ).build();

                    Cache.getInstance().getParticipantsByUidUncached( item.getUid() ).isEmpty();

                    // The item at index 2 of the contact menu is hidden and disabled before the
                    // sheet is shown, so it cannot be picked.
                    final MenuItem menuItem = bottomSheet.getMenu().getItem( 2 );
                    menuItem.setVisible( false );
                    menuItem.setEnabled( false );

                    bottomSheet.show();
                }

                @Override
                protected void onSelectionChanged( final Set<String> uidSelectionMap ) {
                    // Every change in the user selection re-evaluates the header mode and count.
                    updateHeader();
                }
            };
            contactListFragment.setUserRecordItemListener( userRecordItemListener );

            userGroupRecordItemListener = new UserGroupRecordItemListener( this ) {
                @Override
                protected void onLongClick( final UserGroupRecordItem item ) {
                    // A long press on a group opens the group dialog rather than a bottom sheet.
                    newVobeWithUserGroup( item );
                }

                @Override
                protected void onSelectionChanged( final Set<String> selectedGids ) {
                    updateHeader();
                }
            };
            contactListFragment.setUserGroupRecordItemListener( userGroupRecordItemListener );

            // Combining both listeners lets clearSelection reset user and group selections in one
            // call.
            contactListFragmentListener = new ContactListFragmentListener( userRecordItemListener, userGroupRecordItemListener );
            contactListFragment.setListener( contactListFragmentListener  );

            contactListFragment.setStartFbFriendsConnectItemListener( new StartFbFriendsConnectItem.Listener() {
                @Override
                public void onClick() {
                    GoogleAnalytics.trackButtonPress( "start_fb_friends_connect" );

                    // The login result arrives through onActivityResult and callbackManager; a
                    // successful login leads to MatchFbUsersTask.
                    LoginManager.getInstance().logInWithReadPermissions( MainActivity.this, Arrays.asList( "public_profile", "user_friends" ) );
                }
            } );
        }
    }

    /**
     * Shows a dialog for one group with two actions: delete the group, or start a vobe addressed
     * to all its members.
     */
    private void newVobeWithUserGroup( final UserGroupRecordItem userGroupRecordItem ) {
        final LayoutInflater inflater = MainActivity.this.getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
        final View view = inflater.inflate( R.layout.dialog_edit_contact_record, null );
        builder.setView( view );

        final AlertDialog dialog = builder.create();

        view.findViewById( R.id.delete_user_group_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                dialog.dismiss();

                // The stored record is deleted first, then the matching row is removed from the
                // list so the list reflects what is stored.
                userGroupRecordItem.getUserGroupRecord().delete();
                contactListFragment.deleteItem( userGroupRecordItem );
            }
        } );

        view.findViewById( R.id.item_new_vobe ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                dialog.dismiss();

                // Group membership is resolved through UserGroupCache at click time, so members
                // added since the list was built are included.
                CreateVobeActivity.startActivity( MainActivity.this, UserGroupCache.getInstance().getAllMemberUidsOfGroup( userGroupRecordItem.getUserGroupRecord().getGid() ) );
            }
        } );

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one layer: an open search first, then a selection, and only with
        // neither does the activity start to close.
        if ( isSearching() ) {
            closeSearch();
        } else if ( selectedItemCount() != 0 ) {
            clearSelection();
            updateHeader();
        } else {

            // The rater reads and writes its counters under these preference keys in the file
            // named by the first one.
            final AppRater appRater = new AppRater( this );
            appRater.setPreferenceKeys( "vobe_app_rating", "dont_show", "launch_count", "first_launch_time" );

            // In non-production builds, the stored rating state is wiped and both thresholds are
            // zero, so the prompt's conditions start fresh on every exit attempt.
            if ( !Constants.IS_PRODUCTION_RELEASE ) {
                appRater.setDaysBeforePrompt( 0 );
                appRater.setLaunchesBeforePrompt( 0 );

                final SharedPreferences prefs = getSharedPreferences( "vobe_app_rating", Context.MODE_PRIVATE );
                prefs.edit().clear().apply();
            }

            appRater.setPhrases( R.string.app_rater_title, R.string.app_rater_message, R.string.app_rater_no, R.string.app_rater_rate, R.string.app_rater_later );

            final AlertDialog dialog = appRater.show();

            // A null dialog means the rater chose not to prompt, so the activity closes at once;
            // otherwise closing waits until the dialog is dismissed, whichever button was used.
            if ( dialog == null ) {
                super.onBackPressed();
            } else {

                dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( final DialogInterface dialog ) {
                        MainActivity.super.onBackPressed();
                    }
                } );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on resume keeps the header mode in line with a selection that may have
        // changed while another screen was open.
        updateHeader();

        showNewVobeLongPressTooltip();
    }

    //**********************************************************************************************
    // Tooltip for new_vobe long press.
    //**********************************************************************************************

    private void showNewVobeLongPressTooltip() {
        /* The tooltip must be displayed after the 3rd click. */
        if ( Integer.parseInt( Settings.getInstance().getCoachmark( "new_vobe_long_press_tooltip", "0" ) ) == 3 ) {
            /* Set the tooltip counter to 4. */
            Settings.getInstance().saveCoachmark( "new_vobe_long_press_tooltip", Integer.toString( 4 ) );

            /* Show the tooltip after a delay of 500 ms. */
            newVobeButton.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // Anchors the long-press hint below the new vobe button, closing on an outside
                    // touch.
                    TooltipManager.getInstance( MainActivity.this ).create( 0 )
                            .anchor( MainActivity.this.newVobeButton, TooltipManager.Gravity.BOTTOM )
                            .closePolicy( TooltipManager.ClosePolicy.TouchOutsideExclusive, 10000 )
                            .title( R.string.long_press_new_vobe_title )
                            .text( R.string.long_press_new_vobe_text )
                            .show();
                }
            }, 500 );
        }
    }

    //**********************************************************************************************
    // Search.
    //**********************************************************************************************

    private void initSearchEditBox( final SearchEditBox searchEditBox ) {
        searchEditBox.addTextChangedListener( new TextWatcherAdapter() {

            @Override
            public void afterTextChanged( final Editable s ) {
                final String searchTerm = s.toString();
                // Every edit re-filters the contact list with the full current text; this relies
                // on contactListFragment having attached.
                contactListFragment.searchContactList( searchTerm );
            }
        } );
    }

    private void showSearch() {
        searchEditBox.setSearchHint( R.string.search_hint_contacts );
        AnimatorUtils.crossfade( header, searchEditBox );
        searchEditBox.showSearch();
        // This flag is the only search state read by onBackPressed and by the page-change
        // listener.
        searching = true;
    }

    private void closeSearch() {
        // Resets the term before hiding the box, then restores the header and clears the flag
        // last.
        searchEditBox.setSearchTerm( "" );
        searchEditBox.closeSearch();
        AnimatorUtils.crossfade( searchEditBox, header );

        updateHeader();

        searching = false;
    }

    /**
     * Decides the header mode from selectedItemCount. Zero shows the idle views, and any other
     * count shows the selection views and the count. The crossfade and the toolbar color animation
     * run only when the mode actually changes, while the count text is rewritten on every call.
     */
    private void updateHeader() {
        final View[] selectionViews;

        if ( FeatureConfig.USER_GROUPS ) {
            // The new group button joins the selection set only when user groups are enabled,
            // matching whether it got a click handler.
            selectionViews = new View[ ] { selectionCount, newVobeForSelectionButton, backButton, newGroupButton };
        } else {
            selectionViews = new View[ ] { selectionCount, newVobeForSelectionButton, backButton };
        }
        final int selectedItemCount = selectedItemCount();

        if ( selectedItemCount == 0 ) {

            // title.isShown tells whether the idle set is already visible; if so, nothing needs
            // animating.
            if ( !title.isShown() ) {

                // The toolbar fades from the pressed color to 0; ArgbEvaluator interpolates each
                // color channel, so the change is a smooth fade rather than a walk through raw int
                // values.
                final ObjectAnimator anim = ObjectAnimator.ofInt( toolbar, "backgroundColor", getResources().getColor( R.color.header_main_background_color_persed ), 0 );
                anim.setEvaluator( new ArgbEvaluator() );
                anim.start();

                // Restores whichever of newVobeButton and searchButton matches the page currently
                // shown.
                final View view = ( viewPager.getCurrentItem() == 0 ) ? newVobeButton : searchButton;

                AnimatorUtils.crossfade( selectionViews, new View[] { title, scanButton, view, settingsButton }, false );
            }

        } else {

            if ( !selectionCount.isShown() ) {

                // With a single value, the animator starts from the toolbar's current background
                // color and ends at the pressed color.
                final ObjectAnimator anim = ObjectAnimator.ofInt( toolbar, "backgroundColor", getResources().getColor( R.color.header_main_background_color_persed ) );
                anim.setEvaluator( new ArgbEvaluator() );
                anim.start();

                AnimatorUtils.crossfade( new View[] { title, scanButton, settingsButton, ( viewPager.getCurrentItem() == 0 ) ? newVobeButton : searchButton }, selectionViews, false );
            }

            // Users and groups are counted alike, so two users and one group show 3, however many
            // members the group has.
            selectionCount.setText( Integer.toString( selectedItemCount ) );

            // The group coachmark needs at least two selected items and shows only while its
            // stored flag is false; the flag is saved right after showing.
            if ( FeatureConfig.USER_GROUPS && selectedItemCount > 1 ) {
                final boolean newGroupCoachmarkShownAlready = Boolean.valueOf( Settings.getInstance().getCoachmark( "new_group_coachmark", Boolean.FALSE.toString() ) );

                if ( !newGroupCoachmarkShownAlready ) {
                    TooltipManager.getInstance( this ).create( 0 )
                            .anchor( newGroupButton, TooltipManager.Gravity.BOTTOM )
                            .title( R.string.long_press_new_vobe_title )
                            .text( R.string.tooltip_user_group_coachmark )
                            .closePolicy( TooltipManager.ClosePolicy.TouchOutsideExclusive, 10000 )
                            .show();

                    Settings.getInstance().saveCoachmark( "new_group_coachmark", Boolean.TRUE.toString() );
                }
            }
        }
    }

    /**
     * Counts selected uids plus selected gids without expanding groups, e.g. users a and b plus
     * one group of five gives 3.
     */
    private int selectedItemCount() {
        int count = 0;

        if ( userRecordItemListener != null ) {
            count += userRecordItemListener.getSelectedUids().size();
        }

        if ( userGroupRecordItemListener != null ) {
            count += userGroupRecordItemListener.getSelectedGids().size();
        }

        return count;
    }

    /**
     * Merges selected users with every member of each selected group; the HashSet removes
     * duplicates, so user a plus a group {a, b} yields {a, b}.
     */
    private Set<String> selectedUids() {
        final Set<String> selectedUids = new HashSet<>();

        if ( userRecordItemListener != null ) {
            selectedUids.addAll( userRecordItemListener.getSelectedUids() );
        }

        if ( userGroupRecordItemListener != null ) {
            final UserGroupCache userGroupCache = UserGroupCache.getInstance();

            for ( final String gid : userGroupRecordItemListener.getSelectedGids() ) {
                selectedUids.addAll( userGroupCache.getAllMemberUidsOfGroup( gid ) );
            }
        }

        return selectedUids;
    }

    private void clearSelection() {
        // Depends on contactListFragmentListener, which is assigned when ContactListFragment
        // attaches.
        contactListFragmentListener.clearSelection();
    }

    private boolean isSearching() {
        return searching;
    }

    //**********************************************************************************************
    // Context menu actions.
    //**********************************************************************************************

    private void newVobe( final UserRecordItem userRecordItem ) {
        // Items without a user record are ignored, so the context menu action does nothing for
        // them.
        if ( userRecordItem.getUserRecord() != null ) {
            CreateVobeActivity.startActivity( this, userRecordItem.getUserRecord().getUid() );
        }
    }

    private void startChat( final UserRecordItem userRecordItem ) {
        if ( userRecordItem.getUserRecord() != null ) {
            final Intent intent = new Intent( this, ChatActivity.class );
            // The partner's uid is passed to ChatActivity under the "chatPartner" extra key.
            intent.putExtra( "chatPartner", userRecordItem.getUserRecord().getUid() );
            startActivity( intent );
            overridePendingTransition( R.anim.fade_in, R.anim.no_animation );
        }
    }
}
