package com.obtenor.online.apps.inc.vobeapp.onboarding;

import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;

import org.robolectric.RuntimeEnvironment;

/** The onboarding screens as a new user goes through them, shared by the onboarding jobs' tests. */
class Onboarding {

    /** The country code comes prefilled from the device (en_US: 1); the user types the rest. */
    static final String NATIONAL = "2025550147";
    static final String MOBILE = "+1" + NATIONAL;

    /** From the start to the first step of the phone sign-in. */
    static void signInWithPhone(Device device) {
        device.launch();
        device.waitForActivity(OnboardingActivity.class);
        device.waitFor("the login buttons", () -> device.view(R.id.button_register_with_phone).hasOnClickListeners());
        device.click(R.id.button_register_with_phone);
    }

    /** Name, no picture, phone number: lands on the SMS code step. */
    static void upToSmsCode(Device device, String name) {
        signInWithPhone(device);
        device.type(R.id.name_edit_text, name);
        device.click(R.id.name_continue);
        device.click(R.id.skip_button);
        enterNumber(device);
    }

    /** Name, no picture, number, code, the matched contacts: waits on the last step until this button shows. */
    static void upToLastStep(Device device, String name, int buttonId) {
        upToSmsCode(device, name);
        enterCode(device);
        device.waitFor("the matched contacts", () -> showsStep(device, R.id.next));
        device.click(R.id.next);
        device.waitFor("the last step", () -> showsStep(device, buttonId));
    }

    /** On the phone number step: the number, then OK; lands on the SMS code step. */
    static void enterNumber(Device device) {
        dial(device, NATIONAL);
        device.click(R.id.ok_button);
        device.waitFor("the SMS code step", () -> showsStep(device, R.id.smscode_message_info));
    }

    /** On the SMS code step: the code the backend's gateway sent, then OK. */
    static void enterCode(Device device) {
        dial(device, device.server().lastSmsCode(MOBILE));
        device.click(R.id.ok_button);
    }

    /** Taps the digits on the number pad shown. */
    static void dial(Device device, String digits) {
        for (char digit : digits.toCharArray()) {
            device.click(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("number_" + digit, "id", RuntimeEnvironment.getApplication().getPackageName()));
        }
    }

    static boolean showsStep(Device device, int viewId) {
        View view = device.current().findViewById(viewId);
        return view != null && view.isShown();
    }
}
