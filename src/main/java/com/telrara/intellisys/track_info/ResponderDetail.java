/*
 * Keeps the latest prediction detail in one shared instance and persists entries through DBEntry.
 * It also offers keyword checks over AutoReply lists and a locale-aware lower-casing helper.
 * setPredictDetail fills the fields that the getters return, while setDetail writes to the
 * database only.
 */
package com.telrara.intellisys.track_info;

import android.content.Context;

import com.telrara.intellisys.sqliteform.DBEntry;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.util.SBTConstants;

import java.util.ArrayList;

public class ResponderDetail {
	
	
	/**
	 * These fields are package-private. Apart from messagID and responder_active, they hold the
	 * arguments of the last setPredictDetail call.
	 */
	String userID;
	String sample_value;
	String responseMsg;
	String Stage;
	String phonenumber;
	String indu;
	String incommingMessage;
	String messagID;
	boolean responder_active;
	int score;
	Context context;
	String catg_lab;
	
	
	/**
	 * Shared instance returned by getInstance, so every caller reads the same last-stored detail.
	 */
	public static ResponderDetail obj= new ResponderDetail();
	/**
	 * Writes straight to sqlite through DBEntry and leaves this object's fields untouched.
	 * criteria is only used here.
	 */
	public void setDetail(Context context, String userID, String sample_value, String responseMsg, String stage, String phonenumber, String indu, String incommingMessage, String catg_lab, int score,String criteria)
	{
	//Write detail in sqlite
	
		
	DBEntry.getInstance().addEntry(context, userID, sample_value, responseMsg, stage, phonenumber, indu, incommingMessage, catg_lab, score, criteria);
		
	}
	
	public static ResponderDetail getInstance()
	{
		return obj;
	}

	/**
	 * Fills the fields and writes the detail to sqlite through DBEntry, as setDetail does. Neither
	 * this method nor setDetail assigns messagID or responder_active.
	 */
	public void setPredictDetail(Context context, String userID, String sample_value, String responseMsg, String stage, String phonenumber, String indu, String incommingMessage, String catg_lab, int score)
	{
	this.context=context;
	this.userID=userID;
	this.sample_value=sample_value;
	this.responseMsg=responseMsg;
	this.Stage=stage;
	this.phonenumber=phonenumber;
	this.indu=indu;
	this.incommingMessage=incommingMessage;
	this.catg_lab=catg_lab;
	this.score=score;
	// An empty string is passed as the criteria, unlike setDetail, which forwards its own
	// argument.
	DBEntry.getInstance().addEntry(context, userID, sample_value, responseMsg, stage, phonenumber, indu, incommingMessage, catg_lab, score, "");
	}
	
	public boolean isResponder_active() {
		return responder_active;
	}

	public String getMessagID() {
		return messagID;
	}

	public String getUserID() {
		return userID;
	}

	
	public String getSample_value() {
		return sample_value;
	}

	
	public String getResponseMsg() {
		return responseMsg;
	}

	
	public String getStage() {
		return Stage;
	}

	
	public String getPhonenumber() {
		return phonenumber;
	}

	public String getIndu() {
		return indu;
	}

	public String getIncommingMessage() {
		return incommingMessage;
	}

	public String getCatg_lab() {
		return catg_lab;
	}

	public int getScore() {
		return score;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns the first trimmed custom keyword that equals a trimmed incoming keyword, taken from
	 * any AutoReply whose name differs from incommingMessage, or "" when none matches. For
	 * example, with incoming [" hi"], an AutoReply named "Greet" with keywords ["hi "] and message
	 * "Greet", nothing matches. With message "x", it returns "hi". The outer loop runs over
	 * incoming keywords, so their order decides which match is found first.
	 */
	public String checkDuplicateCustom(ArrayList<AutoReply> customKeywordsList,ArrayList<String> incommingkeywords, String incommingMessage)
	{
	String duplicate="";
	
	for(int i=0;i<incommingkeywords.size();i++)
	{
		//at in comming msg
		String inCommingKeyword=incommingkeywords.get(i).trim();
		
		for(int j=0;j<customKeywordsList.size();j++)
		{
			ArrayList<String> fetchedWordList=customKeywordsList.get(j).getKeywords();
			
			String catg=customKeywordsList.get(j).getName();
			
			for (String fetchedWord : fetchedWordList) {
				String word=fetchedWord.trim();
				
				if(fetchedWordList.size()>0)
				{
				if(!incommingMessage.equals(catg) && word.equals(inCommingKeyword))
				{
					duplicate=word;
					System.out.println("Matched" + duplicate);
					System.out.println("catg" + catg);
					return duplicate;
				}
					
				}
				}
			
		}
	}
		
		return duplicate;
	}

	/**
	 * The result is false on every path. The loop only prints each entry's keyword list and
	 * message once for every keyword that differs from keywrod.
	 */
	public boolean checkDuplicateKeywordsCustom(ArrayList<AutoReply> customKeywordsList, String keywrod,ArrayList<String> checkDupkeywordsList)
{
			
			for(int i=0;i<customKeywordsList.size();i++)
			{
				ArrayList<String> fetchedWordList=customKeywordsList.get(i).getKeywords();
				for (String word : fetchedWordList) {
			
				if(!word.equals(keywrod))
				{
					AutoReply obj=customKeywordsList.get(i);
					
					obj.getName();
					System.out.println(fetchedWordList);
					System.out.println(obj.getMessage());
				}
				}
			}
			return false;
			
	}

/**
 * Lower-cases with SBTConstants.CURRENT_LOCALE rather than the default locale, then trims. A null
 * msg throws NullPointerException.
 */
public  String lowerCasse(String msg)
{
	
	msg=msg.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
	
	return msg;
}
}
