/*
 * Creates Contact objects; the one-name overload passes an empty first name and the given string
 * as the second argument.
 */
package com.belvivan.belvivan.util;

import com.belvivan.belvivan.data.Contact;

public class ContactFactory {

  public Contact getNewContact(String contact, long ingroup) {
    return new Contact("", contact, ingroup);
  }
  
  public Contact getNewContact(String contactFirst, String contactLast, long ingroup
      ) {
    return new Contact(contactFirst, contactLast, ingroup);
  }  

}
