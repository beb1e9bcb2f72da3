/*
 * Binds checkbox rows to bits of an integer flag word: each row owns a bit mask, clicking a row
 * toggles its enabled state and refreshes its checkbox and caption, and getFlags rebuilds the word
 * from the enabled rows plus the bits no row manages. create must run before setFlags or getFlags,
 * since it registers the rows in the map both of them walk, and it ends with setFlags(0) so every
 * row starts in a known state. A Listener, when one is set, is told after every row refresh.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.polloptions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Vobe lock settings logic
 */
public class VobeSettingsLogic {
    private static final Logger LOGGER = Logger.getLogger(VobeSettingsLogic.class);

    private final View contentView;
    private Listener listener;
    /**
     * Keyed by each row's mask, so a second row with the same mask would replace the first one in
     * the map.
     */
    private final Map<Integer, LockSetting> flagLockSettingMap = new HashMap<>();
    /** flags not handled by the lock settings. */
    private int flags;

    public VobeSettingsLogic(View contentView) {
        this.contentView = contentView;
    }

    public void create() {
        initButton(
                R.id.controls_image,
                R.id.controls_image_title,
                R.string.vobe_settings_image_locked,
                R.string.vobe_settings_image_unlocked,
                1
        );

        initButton(
                R.id.controls_text,
                R.id.controls_text_title,
                R.string.vobe_settings_text_locked,
                R.string.vobe_settings_text_unlocked,
                6
        );

        initButton(
                R.id.config_vobe_owner_lock,
                R.id.config_vobe_owner_lock_title,
                R.string.user_join_slot_title_closed,
                R.string.user_join_slot_title_open,
                32
        );

        // When multi-vote is off the 64 row is never registered, so neither getFlags nor setFlags
        // sees it, and setFlags still strips bit 64 through its 0x67 mask.
        if (FeatureConfig.multiVote()) {
            initButton(
                    R.id.config_vobe_single_vote_lock,
                    R.id.config_vobe_single_vote_lock_title,
                    R.string.vobe_settings_single_vote_locked,
                    R.string.vobe_settings_single_vote_unlocked,
                    64,
                    true
            );
        } else {
            //hide single vote option
            ViewUtils.findViewById(contentView, R.id.vobe_settings_single_vote_row)
                    .setVisibility(View.GONE);
        }

        setFlags(0);
    }

    public interface Listener {
        void onUpdateFlags();
    }

    private void initButton(final int buttonId, final int descriptionId, final int lockedResId, final int unlockedResId, final int flags) {
        initButton(buttonId, descriptionId, lockedResId, unlockedResId, flags, false);
    }

    /**
     * With invert set, the checkbox and caption read the opposite way for the same enabled state;
     * only the 64 row passes true here.
     */
    private void initButton(final int buttonId, final int descriptionId, final int lockedResId, final int unlockedResId, final int flags, boolean invert) {
        final TextView description = ViewUtils.findViewById(contentView, descriptionId);
        final CheckBox checkBox = ViewUtils.findViewById(contentView, buttonId);
        final LockSetting lockSetting = new LockSetting(checkBox, description, lockedResId, unlockedResId, flags, invert);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockSetting.enabled = !lockSetting.enabled;
                updateLockSetting(lockSetting);
            }
        };
        ((ViewGroup) checkBox.getParent()).setOnClickListener(onClickListener);
        // Both the row and the checkbox toggle the setting, and the refresh then sets the checkbox
        // from enabled, overriding the checkbox's own toggle.
        checkBox.setOnClickListener(onClickListener);

        flagLockSettingMap.put(flags, lockSetting);
    }

    private void updateLockSetting(LockSetting lockSetting) {
        // Passes invert != enabled: an enabled plain row yields true, which unchecks the box and
        // shows the locked caption, while an enabled inverted row yields false, so its box is
        // checked and the unlocked caption shows.
        updateLockSetting(
                lockSetting.button,
                lockSetting.description,
                lockSetting.lockedResId,
                lockSetting.unlockedResId,
                lockSetting.invert != lockSetting.enabled
        );
    }

    private void updateLockSetting(final CheckBox button, final TextView description, int lockedResId, int unlockedResId, boolean enabled) {
        button.setChecked(!enabled);
        description.setText(!enabled ? unlockedResId : lockedResId);
        if (listener != null) {
            listener.onUpdateFlags();
        }
    }

    /**
     * Example: with the image and text rows enabled and 8 kept in flags, the result is 1 | 6 | 8 =
     * 15.
     */
    public int getFlags() {
        int result = 0;
        for (LockSetting lockSetting : flagLockSettingMap.values()) {
            if (lockSetting.enabled) {
                result |= lockSetting.flags;
            }
        }
        return result | flags;
    }

    public void setFlags(Integer flags) {
        if (flags == null) {
            flags = 0;
        }
        // strip the flags managed by the lock settings (1 | 6 | 32 | 64)
        this.flags = flags  & ~0x67;
        // Mask 6 spans two bits, so the text row is enabled only when both are set: setFlags(15)
        // keeps 15 & ~0x67 = 8 in flags and enables the image and text rows, while setFlags(2)
        // leaves the text row off. The listener fires once per row in this loop.
        for (LockSetting lockSetting : flagLockSettingMap.values()) {
            lockSetting.enabled = (flags & lockSetting.flags) == lockSetting.flags;
            updateLockSetting(lockSetting);
        }
    }

    private static final class LockSetting {
        private final CheckBox button;
        private final TextView description;
        private final int lockedResId;
        private final int unlockedResId;
        private final int flags;
        private final boolean invert;
        /**
         * Holds the flag state, not the checkbox state; the two match only for inverted rows.
         */
        private boolean enabled;

        private LockSetting(CheckBox button, TextView description, int lockedResId, int unlockedResId, int flags, boolean invert) {
            this.button = button;
            this.description = description;
            this.lockedResId = lockedResId;
            this.unlockedResId = unlockedResId;
            this.flags = flags;
            this.invert = invert;
        }
    }
}
