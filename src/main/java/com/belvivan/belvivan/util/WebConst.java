package com.belvivan.belvivan.util;

import com.belvivan.belvivan.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by a web contact import.
 */
public class WebConst {

    public static List<Contact> contactsList = new ArrayList<Contact>();
    public static int duplicatesInGrp = 0;

    private WebConst() {
    }
}
