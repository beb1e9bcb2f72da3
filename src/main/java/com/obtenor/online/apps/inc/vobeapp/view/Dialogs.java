/*
 * Builds and shows AlertDialogs using the context given at construction. They are a picker of
 * privacy-policy links, a plain message, an OK/cancel prompt that reports the choice through
 * OkCancelListener, and a picker that sends an invitation by SMS or e-mail to one of a contact's
 * numbers or addresses. Each method makes a new builder and shows its dialog at once. The context
 * is also used to start the browser, SMS or mail activity, so it must be able to host dialogs and
 * start activities.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.AddressBookContact;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AppUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;

public class Dialogs {
    
    private final Context context;
    
    public Dialogs(Context context) {
        this.context = context;
    }
    
    /**
     * Callback for showOkCancelDialog. Each button press calls exactly one of the two methods;
     * closing the dialog with back calls neither, since no cancel listener is set.
     */
    public interface OkCancelListener {
        void onOk();
        void onCancel();
    }
    
    public void showPrivacyPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.privacy_policy_dialog_title);
        builder.setItems(R.array.privacy_policy_links_buttons, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int linkStringResourceId = 0;
                // Maps the tapped row to a URL resource: row 0 is the first link, row 1 the
                // second, following the order of the array resource.
                switch (which) {
                    case 0:
                        linkStringResourceId = R.string.privacy_policy_springbox_url;
                        break;
                    case 1:
                        linkStringResourceId = R.string.privacy_policy_vobe_url;
                        break;
                    default:
                        break;
                }
                // The picker is dismissed before the link opens in a viewing app.
                dialog.dismiss();
                String url = context.getResources().getString(linkStringResourceId);
                if (url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            }
        });
        builder.create().show();
    }

    public void showInfoDialog(int messageId) {
    	// Resolves the string resource, then shows it through the String overload.
    	showInfoDialog(context.getResources().getString(messageId));
    }


    public void showInfoDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {           
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); 
            }
        });                        
        builder.create().show();
    }

    
    /**
     * AlertDialog buttons dismiss the dialog by themselves, so the listener only acts on the
     * choice. The listener must not be null.
     */
    public void showOkCancelDialog(String message, final OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);                        
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {           
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {                
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.create().show();
    }
    
    public void showInviteAddressBookContact(final AddressBookContact addressBookContact, final PollRecord pollRecord) {
    	
    	final int phonesSize = addressBookContact.phones.size();
    	
    	// When no app can handle mail, e-mail addresses are left out completely and every row is a
    	// phone number.
    	final int emailsSize = ( AppUtils.isMailIntentAvailable(context) ? addressBookContact.emails.size() : 0 );

		// Phones come first, then e-mails. Example: 2 phones and 1 e-mail give 3 rows; rows 0 and
		// 1 send SMS and row 2 sends mail.
		final CharSequence[] items = new CharSequence[phonesSize+emailsSize];
		for (int i=0 ; i<phonesSize ; i++) {
			items[i] = addressBookContact.phones.get(i);
		}
    	for (int i=0 ; i<emailsSize ; i++) {
    		items[i+phonesSize] = addressBookContact.emails.get(i);
    	}
    	
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final Resources resources = context.getResources();
		
        builder.setTitle( resources.getString(R.string.send_invitation_to_dialog_title, addressBookContact.name) )
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            	
                final Resources resources = context.getResources();
                dialog.dismiss();

            	if (which < phonesSize) {

            		final Intent intent = new Intent(Intent.ACTION_VIEW);            		
                    // Builds an sms: URI for the chosen number; the message text goes in the
                    // sms_body extra.
                    final Uri data = Uri.parse("sms:" + items[which]);
                    intent.setData(data);
                    
            		// With a poll, the text invites to that poll, with the SMS form chosen by the
            		// true flag. Without one, it is a general invitation that carries the user's
            		// link from Settings.
            		if (pollRecord != null) {
            			intent.putExtra("sms_body", VobeTextUtils.getInvitationText(resources, pollRecord, true));
            		}
            		else {
            			final String vobeMeLink = Settings.getInstance().getVobeMeLink(context);
                    	intent.putExtra("sms_body", resources.getString(R.string.user_invitation_sms_text, vobeMeLink));
            		}
            		
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device can send the message.
                    }
                    
            	}  
            	else {
            		
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Builds a mailto: URI for the chosen address; the subject and body go in the
                    // standard extras.
                    final Uri data = Uri.parse("mailto:" + items[which]);
                    intent.setData(data);
                    
            		if (pollRecord != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, VobeTextUtils.getPollTitleWithFallback(resources, pollRecord));
                		intent.putExtra(Intent.EXTRA_TEXT, VobeTextUtils.getInvitationText(resources, pollRecord, false));
            		}
            		else {
            			final String vobeMeLink = Settings.getInstance().getVobeMeLink(context);
                        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.user_invitation_email_subject));
                    	intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.user_invitation_email_text, vobeMeLink));            		
            		}
            		
                    context.startActivity(intent);
                    
            	}  
            	
            }
        });
        
        final AlertDialog alert = builder.create();
        alert.show();

    }
}
