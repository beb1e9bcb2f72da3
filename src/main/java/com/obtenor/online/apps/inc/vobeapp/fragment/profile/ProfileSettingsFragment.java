/*
 * Builds the profile settings screen: it shows the stored name and picture and wires each row to a
 * browser page, another activity, a developer options fragment or a Facebook logout. The name is
 * edited in place. Tapping the name layout calls startUserNameEdit, which crossfades the label and
 * back button out and the edit field and the close and OK buttons in. finishUserNameEdit or
 * endUserNameEdit reverse the crossfade, and the userNameEditMode flag keeps these three methods
 * from running twice. Picture changes come back through onActivityResult as queued save tasks, and
 * the picture is reloaded when the local broadcast "user_image_saved" arrives.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BlacklistActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PushNotificationSettingsActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.StartActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.VobeMeLinkActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SaveProfilePictureTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateUserNameTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipId;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import java.io.File;

public class ProfileSettingsFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(ProfileSettingsFragment.class);
    /**
     * True only between startUserNameEdit and endUserNameEdit. Every edit method and the name and
     * close click handlers check it, so extra taps while editing, or while not editing, do
     * nothing.
     */
    private boolean userNameEditMode;
    private View userNameLayout;
    private TextView nameTextView;
    private EditText nameEditText;
    private ImageView profilePicture;
    private ImageButton backButton;
    /**
     * Starts INVISIBLE and is only crossfaded in during name editing. The text watcher dims it and
     * turns off clicks while the typed name is invalid.
     */
    private ImageButton okButton;
    private ImageButton closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_profile_settings, container, false);

        backButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called right after finish so that the exit uses
                // these animations instead of the default ones.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left);
            }
        });

        closeButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.closeButton);
        // Hidden until editing starts. A tap while not editing is ignored by the guard below.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userNameEditMode) {
                    endUserNameEdit();
                }
            }
        });

        okButton = (ImageButton) ViewUtils.findViewById(contentView, R.id.okButton);
        okButton.setVisibility(View.INVISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUserNameEdit();
            }
        });

        userNameLayout = ViewUtils.findViewById(contentView, R.id.name);
        userNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userNameEditMode) {
                    startUserNameEdit();
                }
            }
        });
        nameTextView = (TextView) ViewUtils.findViewById(contentView, R.id.nameTextView);
        // Filled once from Settings when the view is created. Later it changes only through a
        // successful finishUserNameEdit.
        nameTextView.setText(Settings.getInstance().getName());

        nameEditText = (EditText) ViewUtils.findViewById(contentView, R.id.editTextName);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning done tells the framework whether the action was consumed. Actions
                // other than DONE or Enter go on to default handling.
                boolean done = false;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        done = true;
                        break;
                    default:
                        // event is null when triggered by an IME action other than DONE
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            done = true;
                        }
                        break;
                }
                if (done) {
                    finishUserNameEdit();
                }
                return done;
            }
        });
        nameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is checked here, while finishUserNameEdit checks the trimmed text.
                // For example "  Ann " is judged with its spaces here and saved as "Ann" there.
                boolean validName = VobeTextUtils.isValidUserName(s.toString());
                okButton.setAlpha(!validName ? 0.5f : 1.0f);
                okButton.setClickable(validName);
            }
        });
        // Hidden until startUserNameEdit crossfades it in alongside the close and OK buttons.
        nameEditText.setVisibility(View.INVISIBLE);

        profilePicture = (ImageView) ViewUtils.findViewById(contentView, R.id.profilePicture);
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePictureHelper.showPictureOptionDialog(ProfileSettingsFragment.this);
            }
        });
        // The picture is loaded by the stored user id. onLocalBroadcastReceived repeats this call
        // to show a newly saved picture.
        ImageUtils.loadUserImageByUidInto(getActivity(), Settings.getInstance().getUid(), profilePicture);

        ViewUtils.findViewById(contentView, R.id.settingsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClick(R.string.url_settings);
            }
        });
        ViewUtils.findViewById(contentView, R.id.faqLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClick(R.string.url_faq);
            }
        });
        ViewUtils.findViewById(contentView, R.id.clipsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClick(R.string.url_clips);
            }
        });
        ViewUtils.findViewById(contentView, R.id.addSiblingLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClick(R.string.url_add_sibling);
            }
        });

        ViewUtils.findViewById(contentView, R.id.rateAppLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market URI for this app's own package name opens its store details page.
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                startActivity(intent);
            }
        });

        ViewUtils.findViewById(contentView, R.id.blockedProfilesLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BlacklistActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
        });

        // Production builds remove the debug row. Other builds get a handler that clears the
        // tooltip state and then shows a test tooltip anchored at the center of the whole screen.
        if (Constants.IS_PRODUCTION_RELEASE) {
            ViewUtils.findViewById(contentView, R.id.debugLink).setVisibility(View.GONE);
        } else {
            ViewUtils.findViewById(contentView, R.id.debugLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TooltipManager.resetTooltips();
                    TooltipManager.getInstance(getActivity())
                            .create(TooltipId.TOAST)
                            .text(R.string.user_tooltip_follow_button)
                            .anchor(contentView, TooltipManager.Gravity.CENTER)
                            .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000L)
                            .show();
                }
            });
        }
        ViewUtils.findViewById(contentView, R.id.notificationSettingsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PushNotificationSettingsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
        });

        View vobeMeLinkTextView = ViewUtils.findViewById(contentView, R.id.vobeMeLink);
        // A null link means the user has no such link, so the row is removed and has no click
        // handler.
        String vobeMeLink = Settings.getInstance().getVobeMeLink(getActivity());
        if (vobeMeLink != null) {
            vobeMeLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VobeMeLinkActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
                }
            });
        } else {
            vobeMeLinkTextView.setVisibility(View.GONE);
        }

        LoginButton logoutButton = (LoginButton) ViewUtils.findViewById(contentView, R.id.facebook_logout_button);
        // The logout button is shown only for Facebook users. Otherwise it is GONE and gets no
        // listener.
        if (Settings.getInstance().isFacebookUser()) {
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button fades out first, then Settings handles the logout, then
                    // StartActivity opens on top. This fragment's activity is not finished here.
                    AnimatorUtils.fadeOut(logoutButton);
                    Settings.getInstance().onFbLogoutRequest();
                    Intent intent = new Intent(getActivity(), StartActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
                }
            });
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        View developerOptions = ViewUtils.findViewById(contentView, R.id.developer_options_link);
        // The row starts GONE, so its listener runs only after something else makes the row
        // visible. The listener then puts DeveloperOptionsFragment in frameContent and adds it to
        // the back stack, so Back returns to this screen.
        developerOptions.setVisibility(View.GONE);
        developerOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                DeveloperOptionsFragment fragment = new DeveloperOptionsFragment();
                fragmentTransaction.replace(R.id.frameContent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        try {
            // Flags 0 ask only for the basic package info, which includes versionName. If the
            // package lookup fails, the error is logged and the version view keeps its layout
            // text.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ViewUtils.findViewById(contentView, R.id.version, TextView.class).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.e("unable to get version name", e);
        }

        return contentView;
    }

    /**
     * The argument is a string resource id, not a URL. It is resolved to the URL text and opened
     * with ACTION_VIEW through the hosting activity.
     */
    public void onInfoClick(int url) {
        String urlString = getResources().getString(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        getActivity().startActivity(intent);
    }

    private void startUserNameEdit() {
        if (!userNameEditMode) {
            // Clearing first makes the stored name replace text left from an earlier, cancelled
            // edit instead of being added to it.
            nameEditText.setText("");
            nameEditText.append(Settings.getInstance().getName());
            AnimatorUtils.crossfade(new View[]{nameTextView, backButton}, new View[]{closeButton, nameEditText, okButton});
            // The flag is set before the keyboard is requested, so a quick second tap on the name
            // is already ignored.
            userNameEditMode = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEditText, 0);
        }
    }

    private void finishUserNameEdit() {
        if (userNameEditMode) {
            // Surrounding whitespace is trimmed before the check. If the trimmed name is invalid,
            // nothing is saved and the label keeps the old name, but editing still ends below.
            String newName = nameEditText.getText().toString().trim();
            if (VobeTextUtils.isValidUserName(newName)) {
                // The label is updated at once, while the server-side change runs later as an
                // UpdateUserNameTask on the shared task queue.
                nameTextView.setText(newName);
                UpdateUserNameTask task = new UpdateUserNameTask(getActivity(), newName);
                TaskQueueManager.getInstance().addToQueue(task);
            }
            endUserNameEdit();
        }
    }

    /**
     * Also serves as the cancel path from the close button, so it discards the typed text without
     * saving. The keyboard is hidden through the edit field's window token.
     */
    private void endUserNameEdit() {
        if (userNameEditMode) {
            AnimatorUtils.crossfade(new View[]{closeButton, nameEditText, okButton}, new View[]{nameTextView, backButton});
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            userNameEditMode = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code selects one step of the picture flow. A null data Intent is ignored,
        // so nothing is saved or cropped for that result.
        switch (requestCode) {
            // picture selected from the gallery
            case 1:
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // A gallery pick is not saved directly. It is first sent to cropping, and that
                    // result comes back here as request code 3.
                    ProfilePictureHelper.cropSelectedGalleryImage(this, selectedImage);
                }
                break;
            // picture taken with the camera
            case 2:
                if (data != null) {
                    String picturePath = data.getStringExtra("imagepath");
                    Uri uri = Uri.fromFile(new File(picturePath));
                    // The camera result arrives as a file path extra, which is wrapped in a file
                    // URI and queued for saving with fixed numeric arguments.
                    SaveProfilePictureTask task = new SaveProfilePictureTask(getActivity(), uri, 0, 0, 512);
                    TaskQueueManager.getInstance().addToQueue(task);
                }
                break;
            // picture cropped
            case 3:
                if (data != null) {
                    Uri imageUri = data.getParcelableExtra("imageUri");
                    RectF cropRectRelative = data.getParcelableExtra("cropRectRelative");
                    // The crop rectangle is read from the result as relative coordinates and
                    // passed with the image URI to the save task.
                    SaveProfilePictureTask task = new SaveProfilePictureTask(getActivity(), imageUri, 512, cropRectRelative);
                    TaskQueueManager.getInstance().addToQueue(task);
                }
                break;
        }
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent data) {
        // Only this action is handled. Reloading by uid lets a newly stored picture replace the
        // one loaded in onCreateView.
        if ("user_image_saved".equals(action)) {
            ImageUtils.loadUserImageByUidInto(getActivity(), Settings.getInstance().getUid(), profilePicture);
        }
    }
}
