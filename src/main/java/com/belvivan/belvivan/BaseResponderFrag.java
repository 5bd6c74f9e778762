/*
 * Base for the auto-reply fragments, with helpers they share. These cover placeholder replacement
 * in reply messages, text filtering of reply lists, a dialog that lists which profile fields a
 * reply still needs, and a web sync of a reply's active flag. processReplacing pairs placeholders
 * with profile values by index; AdvancedRepliesFrag.replaceWords and checkResponsesForKeywordsNew
 * both feed it. sendWebSyncActive posts only after the device has been web-synced, and clearing
 * forceSync skips exactly one post. Subclasses implement refreshAfterImport to reload their data
 * after an import.
 */
package com.belvivan.belvivan;

import android.content.Intent;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponderFrag extends BTFragment {

	/**
	 * When false, the next sendWebSyncActive call posts nothing and resets it to true, so clearing
	 * it skips exactly one sync.
	 */
	protected boolean forceSync = true;

    /**
     * Replaces every literal occurrence of x; no regular expression matching is involved.
     */
    public static String replace(String message,String x,String y){
        return message.replace(x, y);
    }
    public static String checkForReplacements(String message,String[] replacements) {

        // Values are paired by index with SBTConstants.REPLACE_WORDS, so replacements needs at
        // least that many entries, in the same order.
        message = processReplacing(SBTConstants.REPLACE_WORDS, replacements, message);

        return message;
    }

	public BaseResponderFrag() {

	}
	public BTForm getParentBTForm() {
	    // Casts the host activity, so the host must be a BTForm.
	    return (BTForm) getActivity();
	}
	
    public void doSearch(String filter) {
        // Does nothing here, placeholder for derivatives
    }

    /**
     * Removes in place every reply whose name, keywords, message, block keywords and block
     * patterns all lack the query. The query is lowercased and trimmed first, and an empty query
     * keeps every reply.
     */
    public void refineResponders(List<AutoReply> responders, String query) {
        query = query.toLowerCase().trim();
        // Walks from the end so that removing an item does not shift items still to be checked.
        for (int i = responders.size()-1; i >= 0; i--) {
            if (!responders.get(i).getName().toLowerCase().contains(query) &&
                    !responders.get(i).getKeywords().toString().toLowerCase().contains(query) &&
                    !responders.get(i).getMessage().toLowerCase().contains(query) &&
                    !responders.get(i).getBlockKeywords().toString().toLowerCase().contains(query) &&
                    !responders.get(i).getBlockPatterns().toString().toLowerCase().contains(query)) {
                responders.remove(i);
            }
        }
    }
    
    /**
     * replacements may be longer than placeholders but not shorter. An empty value leaves its
     * placeholder in the message, and any other value is trimmed before use.
     */
    public static String processReplacing(String[] placeholders, String[] replacements, String message) {
    	for (int i = 0; i < placeholders.length; i++) {
    		// For example, a value of " " trims to "" and removes the placeholder, while "" leaves
    		// the placeholder in place.
    		if(!replacements[i].equals(""))
    			message = replace(message, placeholders[i], replacements[i].trim());
        }
    	return message;
    }

    public abstract void refreshAfterImport();

    protected void sendWebSyncActive(String chatName, boolean active) {
        if (!forceSync) {
            forceSync = true;
            return;
        }
        DataStore storage = new DataStore(getParentBTForm());
        // Nothing is posted until the stored "HasWebSynced" flag is true.
        if (storage.getBoolean("HasWebSynced", false)) {
            AltWeb webSync = new AltWeb((BTForm) getActivity());
            webSync.Url("https://mobile.textapp.example/auto_replies_update");
            webSync.SSL(true);
            webSync.addHeader("api_key", "YOUR_API_KEY");

            // The body holds the stored user name, the device id, the reply name and its active
            // flag.
            JSONObject object = new JSONObject();
            try {
                object.put("username", storage.getString("WordPressUserName"));
                object.put("device_id", Util.getDeviceId((BTForm) getActivity()));
                object.put("name", chatName);
                object.put("active", active);
                // The response and any error are both ignored, so a failed sync is neither retried
                // nor reported.
                webSync.Post(object, new AltWeb.ResponseListener() {
                    @Override
                    public void Response(String response) {
                    }

                    @Override
                    public void GotError(String Message, String ErrorID) {
                    }
                }, false);
            } catch (JSONException e) {
                // Eat exception, nothing we can do here
            }
        }
    }

    /**
     * Builds the list in a fixed order, no matter where placeholders appear. For example, a
     * message with {ZIP}, {PHONE} and {BUSINESS_PHONE} gives "Update your business phone and/or
     * cell phone, zip code to activate this response."; with no known placeholder the list part is
     * empty.
     */
    private static String getNeededResponseUpdate(String message) {
        StringBuilder neededList = new StringBuilder();
        boolean found = false;
        if (message.contains("{ADDRESS}")) {
            neededList.append("address");
            found = true;
        }
        if (message.contains("{BUSINESS_NAME}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("business name");
            found = true;
        }
        if (message.contains("{BUSINESS_PHONE}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("business phone");
            found = true;
        }
        if (message.contains("{PHONE}")) {
            // Cell phone is joined to an immediately preceding business phone entry instead of
            // becoming a separate comma item.
            if (neededList.toString().endsWith("business phone")) {
                neededList.append(" and/or cell phone");
            } else {
                if (found) {
                    neededList.append(", ");
                }
                neededList.append("cell phone");
                found = true;
            }
        }
        if (message.contains("{FIRST_NAME}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("first name");
            found = true;
        }
        if (message.contains("{HOURS}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("hours of operation");
            found = true;
        }
        if (message.contains("{LAST_NAME}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("last name");
            found = true;
        }
        if (message.contains("{CITY}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("city");
            found = true;
        }
        if (message.contains("{STATE}")) {
            if (found) {
                neededList.append(", ");
            }
            neededList.append("state");
            found = true;
        }
        // found is not set here because no item follows.
        if(message.contains("{ZIP}")){
            if(found)
                neededList.append(", ");
            neededList.append("zip code");

        }
        
        
        return "Update your " + neededList + " to activate this response.";  
    }

    /**
     * Offers OK or Update Profile. Update Profile sets SETTINGS_OPENED and opens Settings scrolled
     * to the city key's category, with request code 77.
     */
    public void showNeedsConfigurationDialog(String message, int index) {
        String neededUpdate = getNeededResponseUpdate(message);
        String msg = "You need to customize this response before activating it. \n\n" + neededUpdate;
        BizNote.NoteButtonListener listener = new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String btnText) {
                if (btnText.equals("Update Profile")) {
                	SBTConstants.SETTINGS_OPENED = true;
                    Intent intent = new Intent(getActivity(), Settings.class);
                    intent.putExtra("ScrollToMainCategory", getString(R.string.key_bus_city));
                    startActivityForResult(intent, 77);
                }
            }
        };
        BizNote note = new BizNote(getActivity());
        note.ShowDialog(msg, "Update Profile?", listener, new String[]{"OK", "Update Profile"});
    }
    
    /**
     * Fills placeholders in every reply from the stored profile and writes back only replies whose
     * text changed. Returns true if any changed, and false for an empty list.
     */
    public static boolean checkResponsesForKeywordsNew(CoreService service, BTForm form, ArrayList<AutoReply> replies)
    {
        boolean updated = false;
        if (replies.size() > 0) {
        	DataStore storage = new DataStore(form);
        	String fName = storage.getString("FirstName");
        	String lName = storage.getString("LastName");
        	String operHours = storage.getString(form.getString(R.string.key_ind_hours));
        	String cellPhone = storage.getString(form.getString(R.string.key_cell_phone));
        	String busPhone  = storage.getString(form.getString(R.string.key_bus_phone));
    		// A business phone blanks the cell phone to one space, which trims to empty and so
    		// removes the cell phone placeholder instead of keeping it.
    		if (!busPhone.equals(""))
    			cellPhone = " ";
        	String busName = storage.getString(form.getString(R.string.key_bus_name));
        	String busAdd1 = storage.getString(form.getString(R.string.key_bus_add1));
        	String busAdd2 = storage.getString(form.getString(R.string.key_bus_add2));

			if (!busAdd2.equals(""))
				busAdd1 += "\n" + busAdd2 + "\n\n";

        	String city = storage.getString(form.getString(R.string.key_bus_city));
        	String state = storage.getString(form.getString(R.string.key_bus_state));
        	String zip = storage.getString(form.getString(R.string.key_bus_zip));

        	// This order differs from replaceWords; it must match SBTConstants.REPLACE_WORDS,
        	// which processReplacing pairs with it by index.
        	String[] replace = {fName,lName,cellPhone,busName,busPhone,busAdd1,city,state,zip, operHours};


        	for (int i = 0, n = replies.size(); i < n; i++) {
        		String message = replies.get(i).getMessage();
        		String updatedMessage = checkForReplacements(message, replace);
        		// Only replies whose text actually changed are saved, so an unchanged reply causes
        		// no database write.
        		if (!message.equals(updatedMessage)) {
	                replies.get(i).setMessage(updatedMessage);
	                replies.get(i).update(service.getMainDb());
	                updated = true;
        		}
    		}
	    }
	    return updated;
    }

}
