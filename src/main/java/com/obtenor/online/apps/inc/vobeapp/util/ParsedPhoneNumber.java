/*
 * Holds a phone number split into a calling code and a national number, both without formatting
 * characters. The static parse method builds one from a full number string or, when the string is
 * empty, from the SIM's country. normalizePhoneNumber joins the two parts again and returns the
 * normalized form that TelephonyHelper produces.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obtenor.online.apps.inc.vobeapp.telephony.PhoneNumberException;
import com.obtenor.online.apps.inc.vobeapp.telephony.TelephonyHelper;

public class ParsedPhoneNumber {

	/**
	 * Calling code without a leading "+"; parse stores it stripped, and normalizePhoneNumber adds
	 * the "+" back.
	 */
	private String countryCode;
	private String phoneNumber;

	public ParsedPhoneNumber(String countryCode, String phoneNumber) {
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Gets the countryCode.
	 * @return Returns the countryCode.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Gets the phoneNumber.
	 * @return Returns the phoneNumber.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Sets the countryCode.
	 * @param countryCode The countryCode to set.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Sets the phoneNumber.
	 * @param phoneNumber The phoneNumber to set.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String normalizePhoneNumber(Context context) throws PhoneNumberException {
		String editedCountryCode = countryCode;
		String editedPhoneNumber = phoneNumber;
		// The number is rebuilt in international form so that parsing does not depend on a default
		// region.
		String editedNumber = "+" + editedCountryCode + editedPhoneNumber;
		try {
			Phonenumber.PhoneNumber parsedPhoneNumber = TelephonyHelper.parsePhoneNumber(editedNumber, context);
			return TelephonyHelper.getNormalizedPhoneNumber(parsedPhoneNumber);
		} catch (NumberParseException e) {
			// The library's parse exception is wrapped so that callers only deal with the app's
			// PhoneNumberException.
			throw new PhoneNumberException("could not parse phone number: " + editedNumber, e);
		}
	}

	/**
	 * Returns null when the input is empty and no SIM country code is available.
	 */
	public static ParsedPhoneNumber parse(final String mobile, Context context) throws NumberParseException {
		ParsedPhoneNumber parsedMobile = null;
		if (!TextUtils.isEmpty(mobile)) {
			Phonenumber.PhoneNumber phoneNumber = TelephonyHelper.parsePhoneNumber(mobile, context);
			String[] mobileSplitted = TelephonyHelper.getPhoneNumberWithSeparateCountryCode(phoneNumber);
			// For example, a country part "+49" becomes "49", and spaces are removed from the
			// national part.
			parsedMobile = new ParsedPhoneNumber(mobileSplitted[0].replace("+", ""), mobileSplitted[1].replace(" ", ""));
		} else {
			String countryCode = TelephonyHelper.getSimCountryCode(context);
			if (countryCode != null) {
				String phoneCode = TelephonyHelper.getCountryCallingCode(countryCode);
				// The national number stays null, so only the calling code is prefilled.
				parsedMobile = new ParsedPhoneNumber(phoneCode, null);
			}
		}
		return parsedMobile;
	}
}
