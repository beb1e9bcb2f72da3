/*
 * Screen that confirms an invitation link, either to a poll (VOBE_IT) or to add a contact
 * (VOBE_ME). On the first resume it reads the link from a VIEW intent or a scanResult extra,
 * derives the code and link type with LinkUtils, sets the labels and queues a task to fetch the
 * code's metadata. The answer arrives as a local broadcast, and a matching one fills in the
 * inviter's name, image and title and enables OK. Accepting queues a contact-creation task or an
 * acceptInvitation command, and afterInvitationAccepted then opens the poll or restarts the main
 * screen.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.confirmation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.profile.ProfilePictureHelper;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.Poll;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateVobeMeContactTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.GetInvitationTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.GetVobeMeContactTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class ConfirmationFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(ConfirmationFragment.class);

    /**
     * Set once per fragment instance; while it is non-null, onResume does not parse or fetch
     * again.
     */
    private String link;
    private boolean linkFromScanResult;

    /**
     * Derived from the link and compared, together with linkType, against each metadata broadcast.
     */
    private String code;
    private TextView headline;
    private ImageView invitorImage;
    private LinkUtils.LinkType linkType;
    /**
     * Taken from the metadata response; invitedPoll is filled only for VOBE_IT links.
     */
    private User invitor;
    private Poll invitedPoll;
    private TextView pollTitle;
    private TextView invitorName;
    private ImageButton okButton;
    private TextView okButtonLabel;
    private ImageButton cancelButton;

    public ConfirmationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_confirmation, container, false);

        this.headline = (TextView) ViewUtils.findViewById(contentView, R.id.confirmation_fragment_headline);

        this.cancelButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.ic_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackFirstUserAction("parseInvitationLink_CancelInvitation_Button");
                // Cancelling closes the activity with the same slide-out used on every exit from
                // this screen.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        this.okButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackFirstUserAction("parseInvitationLink_AcceptInvitation_Button");
                acceptInvitation();
            }
        });
        this.okButtonLabel = (TextView) ViewUtils.findViewById(contentView, R.id.ok_button_label);
        // OK stays disabled until metadata arrives; within this class only a successful
        // onCodeMetadataReceived enables it, so acceptInvitation runs only after invitor, and for
        // VOBE_IT invitedPoll, are set.
        setOkButtonEnabled(false);

        this.pollTitle = (TextView) ViewUtils.findViewById(contentView, R.id.confirmation_poll_title);
        this.invitorName = (TextView) ViewUtils.findViewById(contentView, R.id.confirmation_invitor_name);
        this.invitorImage = (ImageView) ViewUtils.findViewById(contentView, R.id.confirmation_invitor_image);
        invitorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePictureHelper.showPictureOptionDialog(ConfirmationFragment.this);
            }
        });

        return contentView;
    }

    public void setOkButtonEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        // The disabled state is shown at half opacity on both the button and its label.
        float alpha = enabled ? 1.0f : 0.5f;
        okButton.setAlpha(alpha);
        okButtonLabel.setAlpha(alpha);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the link parsing and metadata fetch happen only on the first resume, while later
        // resumes keep the loaded state.
        if (this.link == null) {
            Intent startIntent = getActivity().getIntent();
            String action = startIntent.getAction();
            // A VIEW intent carries the link as its data URI; any other start is treated as a
            // scan, with the link in the scanResult extra.
            if (Intent.ACTION_VIEW.equals(action)) {
                this.link = startIntent.getDataString();
                linkFromScanResult = false;
            } else {
                this.link = startIntent.getStringExtra("scanResult");
                linkFromScanResult = true;
            }

            // Without a link there is nothing to confirm, so the screen closes at once.
            if (this.link == null) {
                LOGGER.e("activity was started without link");
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                return;
            }
            LOGGER.i("link='" + this.link + "', linkFromScanResult=" + linkFromScanResult);

            try {
                // LinkUtils signals an unusable link with IllegalArgumentException, which the
                // catch below turns into closing the screen.
                code = LinkUtils.splitCode(this.link);
                linkType = LinkUtils.getLinkType(this.link);

                String headlineString;
                String okButtonLabelString;
                // VOBE_ME links get the contact-adding labels; every other type, and a null type,
                // get the poll invitation labels.
                if (linkType != null) {
                    switch (linkType) {
                        case VOBE_ME:
                            headlineString = getResources().getString(R.string.label_vobeme_new_contact_title);
                            okButtonLabelString = getResources().getString(R.string.title_button_add_contact);
                            break;
                        default:
                            headlineString = getResources().getString(R.string.label_acceptInvitation);
                            okButtonLabelString = getResources().getString(R.string.label_acceptInvitationButton);
                            break; //defaults to Vôbeit
                    }
                } else {
                    headlineString = getResources().getString(R.string.label_acceptInvitation);
                    okButtonLabelString = getResources().getString(R.string.label_acceptInvitationButton);
                }
                if (linkFromScanResult) {
                }
                headline.setText(headlineString);
                okButtonLabel.setText(okButtonLabelString);

                fetchMetadata();
            } catch (IllegalArgumentException e) {
                LOGGER.e("Invitation link not valid", e);

                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        }

    }

    private void fetchMetadata() {
        // Only VOBE_ME and VOBE_IT queue a request; any other type leaves the screen waiting with
        // OK disabled.
        switch (linkType) {
            case VOBE_ME:
                GetVobeMeContactTask task = new GetVobeMeContactTask(getActivity(), code);
                TaskQueueManager.getInstance().addToQueue(task);
                break;
            case VOBE_IT:
                GetInvitationTask getInvitationTask = new GetInvitationTask(getActivity(), code);
                TaskQueueManager.getInstance().addToQueue(getInvitationTask);
                break;
            default:
        }
    }


    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        switch (action) {
            // A failure broadcast is shown without checking its code or type, unlike the success
            // broadcast.
            case "code_metadata_failed":
                onCodeMetadataFailed(null);
                break;
            case "code_metadata_received":
                String responseBody = intent.getStringExtra("responseBody");

                String linkTypeCandidate = intent.getStringExtra("linkType");
                String codeCandidate = intent.getStringExtra("code");

                // Answers for a different link type or code are dropped, so only the metadata for
                // this screen's link is shown.
                if (linkType.name().equals(linkTypeCandidate) && code.equals(codeCandidate)) {
                    onCodeMetadataReceived(responseBody);
                } else {
                    LOGGER.i("skipping broadcast, because link does not match");
                }
                break;
            case "vobeme_contact_created":
                // The inviter's name comes from the metadata that was loaded before OK was
                // enabled.
                String toast = getResources().getString(R.string.label_vobeme_contact_created, invitor.getName());
                ((BaseActivity) getActivity()).showToast(toast, true);
                afterInvitationAccepted();
                break;
        }
    }

    private void onCodeMetadataReceived(String responseBody) {
        ApiResponse response = null;
        try {
            // Parsing errors are logged and then handled like an unsuccessful response, because
            // response stays null.
            response = EndpointConnection.readValue(responseBody, ApiResponse.class);
        } catch (Exception e) {
            LOGGER.e("deserialization failed", e);
        }
        if (response == null || !response.getSuccess()) {
            LOGGER.e("could not get metadata for code " + code);
            onCodeMetadataFailed(response);
        } else {
            // Only the first user is taken as the inviter, and only the first poll for VOBE_IT.
            invitor = response.getUsers().get(0);
            if (linkType == LinkUtils.LinkType.VOBE_IT) {
                invitedPoll = response.getPolls().get(0);
            }

            invitorName.setText(invitor.getName());
            switch (linkType) {
                case VOBE_ME:
                    String titleText = getResources().getString(R.string.label_vobeme_generic_title);
                    pollTitle.setText(titleText);
                    break;
                case VOBE_IT:
                    titleText = VobeTextUtils.getPollTitleWithFallback(getResources(), invitedPoll);
                    pollTitle.setText(titleText);
                    break;
            }

            ImageUtils.loadUserImageByIidInto(getActivity(), invitor.getImage(), invitor.getName(), invitorImage);
            // OK is enabled last, after every field that acceptance reads has been set.
            setOkButtonEnabled(true);
        }
    }

    private void onCodeMetadataFailed(ApiResponse response) {
        // A null response, from a parse failure or a failure broadcast, shows the generic message;
        // otherwise the server's error text is shown. Either way it appears in red in the title
        // field.
        String message = response == null
                ? getResources().getString(R.string.dialog_message_generic_failure)
                : response.getErrorMessage();

        pollTitle.setText(message);
        pollTitle.setTextColor(Color.RED);
    }

    private void acceptInvitation() {
        // VOBE_ME waits for the vobeme_contact_created broadcast before moving on. VOBE_IT hands
        // the command to UpdateAndExecuteManager and moves on immediately, without waiting for a
        // result.
        switch (linkType) {
            case VOBE_ME:
                CreateVobeMeContactTask task = new CreateVobeMeContactTask(getActivity(), code, invitor);
                TaskQueueManager.getInstance().addToQueue(task);
                break;
            case VOBE_IT:
                CommandQueueItem commandQueueItem = new CommandQueueItem("acceptInvitation");
                commandQueueItem.setParameter("code", code);
                UpdateAndExecuteManager.getInstance().addToService(getActivity(), commandQueueItem);

                afterInvitationAccepted();
                break;
        }
    }

    private void afterInvitationAccepted() {
        // Opens the poll directly only when it is already cached and not flagged as new; otherwise
        // control falls through to the main screen.
        if (linkType == LinkUtils.LinkType.VOBE_IT) {
            PollRecord localPollCopy = Cache.getInstance().getPoll(invitedPoll.getPid());
            if (localPollCopy != null && !localPollCopy.isNewpoll()) {
                Intent intent = new Intent(getActivity(), PollActivity.class);
                intent.putExtra("pid", invitedPoll.getPid());

                // TaskStackBuilder places PollActivity's manifest parents beneath it, so Back
                // leads into the app rather than out of it.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                stackBuilder.addParentStack(intent.getComponent());
                stackBuilder.addNextIntent(intent);
                stackBuilder.startActivities();
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                return;
            }
        }

        Intent intent = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, leaving MainActivity as its only
        // activity so Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }


}
