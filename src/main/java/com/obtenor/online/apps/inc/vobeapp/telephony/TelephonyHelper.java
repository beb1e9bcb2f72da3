/*
 * Static helpers built on libphonenumber and Android telephony and contacts. The device country
 * comes from the SIM, or from the locale when the SIM gives none. That country is the default
 * region when parsing numbers that lack a leading +. getContactInfo ties these together. It reads
 * every phone row from the contacts provider and groups the rows by contact. It then normalizes
 * each number to E.164 and keys each contact by IdUtils.getChannelIDHash of that number.
 */
package com.obtenor.online.apps.inc.vobeapp.telephony;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelephonyHelper {

    private static final Logger LOGGER = Logger.getLogger(TelephonyHelper.class);

    /**
     * Splits libphonenumber's INTERNATIONAL output at the first whitespace. For example, "+49 30
     * 123456" gives group 1 "+49" and group 2 "30 123456".
     */
    private static final Pattern INTERNATIONAL_PHONE_NUMBER_PATTERN = Pattern.compile("(\\+[0-9]+)\\s+(.+)");

    public static String getSimCountryCode(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyMgr.getSimCountryIso();
        // A null or empty SIM ISO falls back to the configuration locale. The SIM value is
        // upper-cased to match the locale's form, so "de" becomes "DE".
        if (countryCode != null && countryCode.length() > 0) {
            countryCode = countryCode.toUpperCase();
            LOGGER.d("Country ISO code from SIM: " + countryCode);
        } else {
            Configuration config = context.getResources().getConfiguration();
            Locale locale = config.locale;
            countryCode = locale.getCountry();
            LOGGER.d("Country ISO code from Locale: " + countryCode);
        }
        return countryCode;
    }

    public static String getCountryCallingCode(String countryIso) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // libphonenumber returns 0 for a region it does not know, so an unknown or empty ISO
        // yields "0" rather than an error. "DE" yields "49".
        return Integer.toString(phoneUtil.getCountryCodeForRegion(countryIso));
    }

    public static Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumberString, Context context) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The region only matters for numbers written without a + prefix. The country is looked up
        // again on every call.
        String defaultCountryCode = TelephonyHelper.getSimCountryCode(context);
        return phoneUtil.parse(phoneNumberString, defaultCountryCode);
    }

    public static String getNormalizedPhoneNumber(Phonenumber.PhoneNumber phoneNumber) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // E.164 has no spaces or punctuation, for example "+4930123456", so the same number
        // written in different ways gives the same string.
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String[] getPhoneNumberWithSeparateCountryCode(Phonenumber.PhoneNumber phoneNumber) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String international = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        String[] ss;
        Matcher m = INTERNATIONAL_PHONE_NUMBER_PATTERN.matcher(international);
        if (m.matches()) {
            ss = new String[]{m.group(1), m.group(2)};
        } else {
            // When the pattern does not match, the country part is an empty string and the whole
            // formatted text becomes the second element. Callers therefore always get two
            // elements.
            LOGGER.e("could not split country code from phone number: " + international);
            ss = new String[]{"", international};
        }
        return ss;
    }

    public static Map<String, ContactInfo> getContactInfo(Context context) {
        Map<String, ContactInfo> contactIdContactInfoMap = new HashMap<String, ContactInfo>();

        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(Phone.CONTENT_URI, new String[]{
                Phone._ID,
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.NUMBER
        }, null, null, null);
        // Column indexes follow the projection: 1 is CONTACT_ID, 2 is DISPLAY_NAME and 3 is
        // NUMBER. The name comes from the first row seen for each contact, and later rows only add
        // numbers.
        while (pCur.moveToNext()) {
            String contactId = pCur.getString(1);
            ContactInfo contactInfo = contactIdContactInfoMap.get(contactId);
            if (contactInfo == null) {
                contactInfo = new ContactInfo(contactId, pCur.getString(2), new ArrayList<String>(1));
                contactIdContactInfoMap.put(contactId, contactInfo);
            }
            contactInfo.phoneNumbers.add(pCur.getString(3));
        }
        pCur.close();

        // This map is keyed per number, so a contact with several numbers appears under several
        // keys. If two contacts share a number, whichever one HashMap iteration reaches last wins.
        Map<String, ContactInfo> cidhContactInfoMap = new HashMap<String, ContactInfo>(contactIdContactInfoMap.size());

        for (ContactInfo contactInfo : contactIdContactInfoMap.values()) {
            for (String phoneNumberString : contactInfo.phoneNumbers) {
                try {
                    if (!TextUtils.isEmpty(phoneNumberString)) {
                        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(phoneNumberString, context);
                        String normalizedPhoneNumber = getNormalizedPhoneNumber(phoneNumber);
                        // The "m" prefix is part of the hashed input. Any code comparing against
                        // these keys must hash the same prefixed E.164 string.
                        String cidh = IdUtils.getChannelIDHash("m" + normalizedPhoneNumber);
                        cidhContactInfoMap.put(cidh, contactInfo);
                    }
                } catch (NumberParseException e) {
                    // numbers that cannot be parsed are skipped
                }
            }
        }

        return cidhContactInfoMap;
    }

    /**
     * Holds one contact's id, display name and raw phone numbers as read from the provider.
     */
    public static class ContactInfo {

        public final String id;
        public final String name;
        public final List<String> phoneNumbers;

        private ContactInfo(String id, String name, List<String> phoneNumbers) {
            this.id = id;
            this.name = name;
            this.phoneNumbers = phoneNumbers;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ContactInfo)) return false;

            ContactInfo that = (ContactInfo) o;

            return !(id != null ? !id.equals(that.id) : that.id != null)
                    && !(name != null ? !name.equals(that.name) : that.name != null)
                    && !(phoneNumbers != null ? !phoneNumbers.equals(that.phoneNumbers) : that.phoneNumbers != null);

        }

        @Override
        public int hashCode() {
            // The hash includes the phone list, which getContactInfo fills after construction, so
            // the hash changes while numbers are being added.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (phoneNumbers != null ? phoneNumbers.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ContactInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", phoneNumbers=" + phoneNumbers +
                    '}';
        }
    }

}
