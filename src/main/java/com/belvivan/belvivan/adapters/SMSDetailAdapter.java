/*
 * Binds a conversation's messages to list rows, drawing each as an incoming or outgoing bubble
 * with a day divider, a time or send status, lock and star icons, and a delete checkbox when the
 * hosting SMSDetailScreen is in delete mode. getView reuses rows through a ViewHolder and installs
 * its click and check listeners again on each bind, so a recycled row acts on the message it now
 * shows. Tapping the contact image opens an action menu: add to a responder's linked group or to
 * any group, star the contact, delete, opt out, or edit. Tapping an incoming message's unhandled
 * marker lets the user ignore it or attach it to an auto reply. Star state is cached in a
 * SparseBooleanArray filled in the constructor and kept in step with SMSUtil.setStar, while
 * deletions, edits and reply assignments go through the service's main database followed by
 * notifyDataSetChanged or a full service update.
 */
package com.belvivan.belvivan.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.constraint.ConstraintLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSDetailScreen;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.PhraseList;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.DetailsDialog;
import com.belvivan.framework.ListPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * ArrayAdapter whose backing list is the same ArrayList held in itemsSMSList, so items removed
 * directly from that list disappear on the next notifyDataSetChanged.
 */
public class SMSDetailAdapter extends ArrayAdapter<Msg> {

    /**
     * The hosting screen serves both as the Context and as the owner of delete-mode state, through
     * deleteMessages, markedForDeletion, addToDeleteList and removeFromDeleteList.
     */
    private final SMSDetailScreen context;
    private static Animation fadeAnim;
    private ArrayList<Msg> itemsSMSList;
    /**
     * Called with the message id when a failed outgoing message's fail button is tapped; when it
     * is null, those taps do nothing.
     */
    private FailListener failListener;
    private DetailsDialog detailsDialog;
    /**
     * Assigned when showUnhandledDialog shows its dialog, so that the dialog's own buttons can
     * dismiss it.
     */
    private BizDialog unhandledDialog;
    private ImageView imageTV;

    private CoreService mService;

    /**
     * Starred flag per message id, seeded in the constructor and changed by the star icons; get
     * returns false for an id that was never put, so such a message shows as unstarred.
     */
    private SparseBooleanArray mStarredArray = new SparseBooleanArray();

    public SMSDetailAdapter(final SMSDetailScreen context, CoreService service, final ArrayList<Msg> itemsSMSList, long k, FailListener fl) {
        super(context, R.layout.sms_inbox_detail_item, itemsSMSList);
        this.context = context;
        this.itemsSMSList = itemsSMSList;
        this.failListener = fl;
        this.mService = service;
        fadeAnim = AnimationUtils.loadAnimation(context, R.anim.repeat_slow_fade);

        // Each id becomes an int key by way of its decimal string; an id outside the int range
        // makes Integer.parseInt throw NumberFormatException, here and wherever getView looks up
        // the cache.
        for(Msg msg : itemsSMSList) {
            mStarredArray.put(Integer.parseInt(String.valueOf(msg.getId())), msg.isStarred());
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView;
        final ViewHolder viewHolder;
        final Msg sms = itemsSMSList.get(position);
        final long id = sms.getId();
        if (convertView == null) {
            // Inflated with parent but not attached, as ListView expects; the row itself is made
            // non-clickable so that taps reach the child views' own handlers.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sms_inbox_detail_item, parent, false);
            rowView.setClickable(false);
            viewHolder = new ViewHolder();
            viewHolder.inMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_in);
            viewHolder.outMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_out);
            viewHolder.inTimeTV = (TextView) rowView.findViewById(R.id.timeView_in);
            viewHolder.outTimeTV = (TextView) rowView.findViewById(R.id.timeView_out);
            viewHolder.inRL = (ConstraintLayout) rowView.findViewById(R.id.rl_sms_detail_message_in);
            viewHolder.outRL = (ConstraintLayout) rowView.findViewById(R.id.rl_sms_detail_message_out);
            viewHolder.inIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv_in);
            viewHolder.outIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
            viewHolder.dateBarTV = (TextView) rowView.findViewById(R.id.bar_date);
            viewHolder.inCB = (CheckBox) rowView.findViewById(R.id.delete_in);
            viewHolder.outCB = (CheckBox) rowView.findViewById(R.id.delete_out);
            viewHolder.spinner = (ProgressBar) rowView.findViewById(R.id.prog_out);
            viewHolder.fail = (ImageButton) rowView.findViewById(R.id.fail_out);
            viewHolder.inLockImage = (ImageView) rowView.findViewById(R.id.in_lock_img);
            viewHolder.outLockImage = (ImageView) rowView.findViewById(R.id.out_lock_img);
            viewHolder.unhandled = (ImageButton) rowView.findViewById(R.id.unhandled_in);
            viewHolder.inStarBlack = (ImageView) rowView.findViewById(R.id.inbox_item_image_star_black_in);
            viewHolder.outStarBlack = (ImageView) rowView.findViewById(R.id.inbox_item_image_star_black_out);
            viewHolder.inStarYellow = (ImageView) rowView.findViewById(R.id.inbox_item_image_star_yellow_in);
            viewHolder.outStarYellow = (ImageView) rowView.findViewById(R.id.inbox_item_image_star_yellow_out);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Final alias so the anonymous listeners below can reach the holder.
        final ViewHolder views = viewHolder;
        if(views.inIV != null)
        {
            // These listeners capture sms and position from this bind; setting them again on every
            // call keeps a recycled row from opening the menu for the message it showed before.
            views.inIV.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvMenuAction(sms, sms.getId(), position);
                }
            });
        }
        if(views.outIV != null)
        {
            views.outIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvMenuAction(sms, sms.getId(), position);
                }
            });
        }

        // The fail button reports the message id captured at this bind, not the id of the row's
        // earlier message.
        views.fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send failed
                if (failListener != null) {
                    failListener.failClicked(id);
                }
            }
        });

        // Read once at bind time; the checkbox listeners pass this lock flag along with the id.
        final boolean incomingMessage = sms.isIncomingMessage();
        final boolean islock = sms.isLocked();

        // The listeners are installed before setChecked runs below, so restoring a recycled
        // checkbox's state triggers the callback for this row's id rather than for the previous
        // message.
        views.inCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    context.addToDeleteList(id, islock);
                else
                    context.removeFromDeleteList(id);

            }
        });

        views.outCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    context.addToDeleteList(id, islock);
                else
                    context.removeFromDeleteList(id);

            }
        });

        // Cleared first so a recycled row does not keep another contact's photo when this message
        // has no contact or is outgoing.
        views.inIV.setImageDrawable(null);
        if(incomingMessage && sms.getContactId() != -1)
        {
            //call setImage to show contact image, if available
            setImage(sms.getContactId(), views.inIV);
        }
        if(incomingMessage)
        {
            //behavior tree indicator; type 0 means no reply handled this message
            int replyType = sms.getBTType();
            // Type 0 shows the pulsing marker together with its dialog; any other type removes the
            // listener and the animation, so a recycled row stops pulsing.
            if(replyType == 0) {
                ViewUtil.showView(views.unhandled);
                views.unhandled.startAnimation(AnimationUtils.loadAnimation(context, R.anim.repeat_slow_fade));
                views.unhandled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUnhandledDialog(sms.getMessage(), sms.getId(), position);
                    }
                });
            }
            else
            {
                views.unhandled.setOnClickListener(null);
                views.unhandled.clearAnimation();
                ViewUtil.hideView(views.unhandled);
            }
            //sms date and lock settings.
            if( (position != 0) && (sameDay(itemsSMSList.get(position - 1).getDate(), sms.getDateReceived())) )
                views.dateBarTV.setVisibility(View.GONE);
            else {
                // Reached for the first row, or when sameDay puts the previous row's getDate on a
                // different calendar day than this message's received date. For example, a
                // previous message at 23:50 and this one at 00:10 the next day give a divider in
                // MMM d form.
                setDateDivider(sms.getDateReceived());
                views.dateBarTV.setVisibility(View.VISIBLE);
                views.dateBarTV.setText(setDateDivider(sms.getDateReceived()));
            }
            if(sms.isLocked()){
                // The system idle-lock drawable marks locked messages; unlocked ones get no
                // drawable, clearing any icon a recycled row had.
                views.inLockImage.setImageResource(android.R.drawable.ic_lock_idle_lock);
            } else {
                views.inLockImage.setImageDrawable(null);
            }
            // Exactly one of the two star icons is visible, chosen from the cache rather than from
            // the Msg object.
            if(mStarredArray.get(Integer.parseInt(String.valueOf(sms.getId()))))
            {
                views.inStarYellow.setVisibility(View.VISIBLE);
                views.inStarBlack.setVisibility(View.GONE);
            }
            else
            {
                views.inStarYellow.setVisibility(View.GONE);
                views.inStarBlack.setVisibility(View.VISIBLE);
            }
            // Tapping a star writes the new flag through SMSUtil.setStar, updates the cache and
            // swaps the two icons directly, without a notifyDataSetChanged.
            views.inStarBlack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SMSUtil.getInstance().setStar(mService,sms.getId(),true);
                    mStarredArray.put(Integer.parseInt(String.valueOf(sms.getId())), true);
                    views.inStarYellow.setVisibility(View.VISIBLE);
                    views.inStarBlack.setVisibility(View.GONE);
                }
            });
            views.inStarYellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SMSUtil.getInstance().setStar(mService,sms.getId(),false);
                    mStarredArray.put(Integer.parseInt(String.valueOf(sms.getId())), false);
                    views.inStarBlack.setVisibility(View.VISIBLE);
                    views.inStarYellow.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            //show fail button
            if(sms.getStatus() == 64) {
                // Status 64 is the failed status, as the switch below also treats it; the fail
                // button pulses with the repeating fade.
                ViewUtil.showView(views.fail);
                views.fail.startAnimation(AnimationUtils.loadAnimation(context, R.anim.repeat_slow_fade));
            } else {
                views.fail.clearAnimation();
                ViewUtil.hideView(views.fail);
            }
            // Outgoing rows use the sent date for the divider test, with the same first-row and
            // calendar-day rule as incoming rows.
            if ((position != 0) && (sameDay(itemsSMSList.get(position - 1).getDate(), sms.getDateSent())))
                views.dateBarTV.setVisibility(View.GONE);
            else {
                setDateDivider(sms.getDateSent());
                views.dateBarTV.setVisibility(View.VISIBLE);
                views.dateBarTV.setText(setDateDivider(sms.getDateSent()));
            }
            if(sms.isLocked()){
                // Same lock icon rule as on the incoming side, applied to the outgoing bubble.
                views.outLockImage.setImageResource(android.R.drawable.ic_lock_idle_lock);
            } else {
                views.outLockImage.setImageDrawable(null);
            }
            if(mStarredArray.get(Integer.parseInt(String.valueOf(sms.getId()))))
            {
                views.outStarYellow.setVisibility(View.VISIBLE);
                views.outStarBlack.setVisibility(View.GONE);
            }
            else
            {
                views.outStarYellow.setVisibility(View.GONE);
                views.outStarBlack.setVisibility(View.VISIBLE);
            }
            views.outStarBlack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SMSUtil.getInstance().setStar(mService,sms.getId(),true);
                    mStarredArray.put(Integer.parseInt(String.valueOf(sms.getId())), true);
                    views.outStarYellow.setVisibility(View.VISIBLE);
                    views.outStarBlack.setVisibility(View.GONE);
                }
            });
            views.outStarYellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SMSUtil.getInstance().setStar(mService,sms.getId(),false);
                    mStarredArray.put(Integer.parseInt(String.valueOf(sms.getId())), false);
                    views.outStarBlack.setVisibility(View.VISIBLE);
                    views.outStarYellow.setVisibility(View.GONE);
                }
            });
        }

        boolean incoming = itemsSMSList.get(position).isIncomingMessage();

        // In delete mode only the checkbox on the message's own side is shown, checked from the
        // screen's marked set; outside delete mode both checkboxes are hidden.
        if(context.deleteMessages()){
            if (incoming){
                views.inCB.setVisibility(View.VISIBLE);
                views.inCB.setChecked(context.markedForDeletion(id));
                views.outCB.setVisibility(View.GONE);
            }
            else{
                views.outCB.setVisibility(View.VISIBLE);
                views.outCB.setChecked(context.markedForDeletion(id));
                views.inCB.setVisibility(View.GONE);
            }
        } else {
            views.inCB.setVisibility(View.GONE);
            views.outCB.setVisibility(View.GONE);
        }

        // Set message data
        populateMessage(incoming, sms.getMessage(), views, position, id);

        if(incoming && sms.getContactId() != -1)
        {
            //call setImage to show contact image, if available
            setImage(sms.getContactId(), views.inIV);
        }

        // Incoming rows always show the received time. Outgoing rows pick the time, the spinner or
        // the fail button from the status, and a status other than -1, 0, 64 and 32 leaves these
        // views as the recycled row had them.
        if(incoming){
            views.inTimeTV.setText(getLastTextTime(sms.getDateReceived()));
        } else {
            // Sent and none show the sent time, failed shows only the pulsing fail button, and
            // sending shows only the spinner; the fail animation is cleared in every other case.
            switch(sms.getStatus()) {
                case -1: // none
                case 0: // sent
                    ViewUtil.showView(views.outTimeTV);
                    views.outTimeTV.setText(getLastTextTime(sms.getDateSent()));
                    ViewUtil.hideView(views.spinner);
                    ViewUtil.hideView(views.fail);
                    views.fail.clearAnimation();
                    break;
                case 64: // failed
                    ViewUtil.hideView(views.outTimeTV);
                    ViewUtil.hideView(views.spinner);
                    ViewUtil.showView(views.fail);
                    views.fail.startAnimation(AnimationUtils.loadAnimation(context, R.anim.repeat_slow_fade));
                    break;
                case 32: // sending
                    ViewUtil.hideView(views.outTimeTV);
                    ViewUtil.hideView(views.fail);
                    ViewUtil.showView(views.spinner);
                    views.fail.clearAnimation();
            }
        }
        return rowView;
    }

    /**
     * Shows the action menu for the message's sender. Each button dismisses the menu. The contact
     * actions look up the Contact by the message address in the main database and report by toast
     * or alert when none is found.
     */
    private void showAdvMenuAction(final Msg sms, final long smsId, final int position)
    {
        BizDialog.Builder dialog = new BizDialog.Builder(context);
        dialog.setCancelable(true);
        dialog.setTitle("Select Action");
        View v = context.inflateLayout(R.layout.inbox_adv_menu);
        dialog.setContentView(v);
        final BizDialog advDialog = dialog.show();

        v.findViewById(R.id.addContactReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every auto reply by name. Picking one adds the contact to that reply's
                // linked group when the linked group id is above zero, then saves the contact and
                // forces a full service update.
                final Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(), sms.getAddress());
                if(contact != null)
                {
                    final ListPicker group = new ListPicker(context);
                    ArrayList<String> list = new ArrayList<>();
                    final List<AutoReply> cgs = ReplyUtil.getInstance().getAllAutoReplies(mService.getMainDb());
                    for(AutoReply reply : cgs)
                    {
                        list.add(reply.getName());
                    }
                    group.Elements(list);
                    group.setPickingListener(new ListPicker.PickingListener() {
                        public void beforeItemPicking() {
                        }

                        public void itemPicked() {
                            int index = group.SelectionIndex();
                            // The picker's selection index is reduced by one to index cgs, so a
                            // selection index of 1 picks the first reply.
                            AutoReply reply = cgs.get(index - 1);
                            if (reply.getLinkedGroupId() > 0L) {
                                contact.addGroup(reply.getLinkedGroupId());
                                contact.update(mService.getMainDb());
                                mService.ForceFullUpdateNoThread();

                                Toast.makeText(context, "Contact added to responder's linked group successfully!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "No linked group found for the selected responder!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // The picker opens before the menu is dismissed below; its selection is
                    // handled later, in itemPicked.
                    group.Open();

                }else{

                    Toast.makeText(context, "No contact found in database!", Toast.LENGTH_LONG).show();

                }
                advDialog.dismiss();
            }
        });
        v.findViewById(R.id.addContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(),sms.getAddress());
                if(contact != null)
                {
                    final ListPicker group = new ListPicker(context);
                    ArrayList<String> list = new ArrayList<String>();
                    // Lists every contact group by name, in the order returned, which is the order
                    // the index arithmetic in itemPicked relies on.
                    final List<ContactGroup> cgs = GroupUtil.getInstance().getAllContactGroups(context, mService.getMainDb());
                    for(ContactGroup contactGroup : cgs)
                    {
                        list.add(contactGroup.getName());
                    }
                    group.Elements(list);
                    group.setPickingListener(new ListPicker.PickingListener() {
                        public void beforeItemPicking() {
                        }

                        public void itemPicked() {
                            int index = group.SelectionIndex();
                            ContactGroup selectedGroup = cgs.get(index - 1);
                            // The contact is saved only when it is not yet a member of the chosen
                            // group; otherwise the existing-member toast is shown and nothing is
                            // written.
                            if(selectedGroup != null && !contact.getGroups().contains(selectedGroup.getId()))
                            {
                                contact.addGroup(selectedGroup.getId());
                                contact.update(mService.getMainDb());
                                mService.ForceFullUpdateNoThread();
                                Toast.makeText(context, "Contact added successfully!", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(context, "Contact exist in the selected group!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    group.Open();
                }else{
                    Toast.makeText(context, "No contact found in database!", Toast.LENGTH_LONG).show();
                }
                advDialog.dismiss();
            }
        });

        v.findViewById(R.id.starContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(), sms.getAddress());
                if(contact != null)
                {
                    // Starring the contact saves it without a full service update and does not
                    // touch the per-message star icons.
                    contact.setStarred(true);
                    contact.update(mService.getMainDb());
                }else{
                    Toast.makeText(context, "No contact found in database!", Toast.LENGTH_LONG).show();
                }
                advDialog.dismiss();
            }
        });

        v.findViewById(R.id.deleteMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advDialog.dismiss();
                // The message is removed from the store by thread and id, then from the backing
                // list at the position captured when the row was bound, and the list is redrawn.
                SMSUtil.deleteMessage(mService, sms.getThreadId(), smsId);
                itemsSMSList.remove(position);
                notifyDataSetChanged();
            }
        });

        v.findViewById(R.id.optOutContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advDialog.dismiss();
                BizDialog.Builder dialog = new BizDialog.Builder(v.getContext());
                dialog.setTitle("Are you sure?");
                dialog.setMessage("This user will be placed in the Opt Out Group and will no longer be able to receive messages from you");
                dialog.setNegativeButton("Cancel", null);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A confirmed opt-out removes the sender by address through the service,
                        // clears them from the timed follow-up tables when that handler exists,
                        // refreshes the service, and then closes the conversation screen.
                        mService.RemoveCustomer(sms.getAddress() , null, -1L, true);

                        if(mService.getTimedFollowupHandler() != null)
                            mService.getTimedFollowupHandler().removeFromAllTables(sms.getAddress());

                        mService.ForceFullUpdateNoThread();

                        dialog.dismiss();
                        context.finish();
                    }
                });
                dialog.show();
            }
        });

        v.findViewById(R.id.editContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advDialog.dismiss();
                final Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(), sms.getAddress());
                // When no contact matches, the alert is shown and no edit dialog is built.
                if (contact == null) {
                    BizNote.ShowAlert(v.getContext(), "Contact not found!");
                    return;
                }
                BizDialog.Builder dialog = new BizDialog.Builder(v.getContext());
                dialog.setTitle("Edit Contact");
                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
                final View layout = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_contact, null);
                ((TextView) layout.findViewById(R.id.name)).setText(contact.getName());
                final String phone = contact.getPhone();
                ((TextView) layout.findViewById(R.id.number)).setText(phone);
                // Group names are joined with ", ", skipping missing groups and the all-contacts
                // group, and the trailing separator is cut off. For example, groups A and B give
                // "A, B, " and then "A, B".
                Set<Long> groupIds = contact.getGroups();
                String belongTo = "";
                for (Long id : groupIds) {
                    ContactGroup group = GroupUtil.getInstance().getContactGroup(mService.getMainDb(), id);
                    if (group != null && group.getId() != DBConst.ALL_CONTACTS_GROUP_ID)
                        belongTo += group.getName() + ", ";
                }
                if (belongTo.length() > 2)
                    belongTo = belongTo.substring(0, belongTo.length() - 2);
                // The created date shows only when the contact has a creation time and no
                // first-text time; a first-text time shows the opted-in row instead, so at most
                // one of the two is visible.
                if (contact.getCreateDate() > 0 && contact.getFirstText() <= 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d  h:mm aa");
                    ((TextView) layout.findViewById(R.id.textViewCreatedDate)).setText(formatter.format(new Date(contact.getCreateDate())));
                    ViewUtil.showView(layout.findViewById(R.id.linearLayoutCreatedDate));
                } else
                    ViewUtil.hideView(layout.findViewById(R.id.linearLayoutCreatedDate));

                // This dialog never shows the opted-out date or the contact edit section.
                ViewUtil.hideView(layout.findViewById(R.id.layoutDateOptedOut));

                if (contact.getFirstText() > 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d  h:mm aa");
                    ((TextView) layout.findViewById(R.id.textViewDateOptedIn)).setText(formatter.format(new Date(contact.getFirstText())));
                    ViewUtil.showView(layout.findViewById(R.id.layoutDateOptedIn));
                } else
                    ViewUtil.hideView(layout.findViewById(R.id.layoutDateOptedIn));
                ViewUtil.hideView(layout.findViewById(R.id.linearEditContact));

                // A joined string of two characters or fewer hides the belongs-to row.
                if (belongTo.length() > 2) {
                    ViewUtil.showView(layout.findViewById(R.id.layoutBelongto));
                    ((TextView) layout.findViewById(R.id.textViewBelongTo)).setText(belongTo);
                    ((TextView) layout.findViewById(R.id.textViewBelongToLabel)).setText("Belongs to: ");
                } else
                    ViewUtil.hideView(layout.findViewById(R.id.layoutBelongto));
                ((EditText) layout.findViewById(R.id.number)).setEnabled(false);
                ((EditText) layout.findViewById(R.id.number)).setBackgroundColor(Color.GRAY);
                dialog.setContentView(layout);
                dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name splits at the first space: "first middle last" gives fName
                        // "first" and lName " middle last", which is trimmed to "middle last". A
                        // single word becomes the whole first name, and an empty field leaves both
                        // parts empty.
                        String name = ((TextView) layout.findViewById(R.id.name)).getText().toString().trim(), fName = "", lName = "";
                        if (!Util.isEmpty(name)) {
                            if (name.contains(" ")) {
                                String[] array = name.split(" ");
                                fName = array[0];
                                lName = name.substring(name.indexOf(" "));
                            } else
                                fName = name;
                        }
                        if (!Util.isEmpty(fName))
                            contact.setFirstName(fName.trim());

                        if (!Util.isEmpty(lName))
                            contact.setLastName(lName.trim());

                        // These setters run unconditionally after the guarded ones, so an empty
                        // name field saves both names as empty strings.
                        contact.setFirstName(fName.trim());
                        contact.setLastName(lName.trim());
                        contact.update(mService.getMainDb());
                        mService.ForceFullUpdateNoThread();
                        dialog.dismiss();

                        // When the saved contact has a non-empty name, the screen's header text
                        // and title are updated to it.
                        if(contact.getName().length() > 0)
                        {
                            ((TextView) context.findViewById(R.id.sms_detail_message_top)).setText(contact.getName());
                            context.setTitle(contact.getName());
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Offers two choices for an incoming message that no reply handled: ignore it, or pick an auto
     * reply and learn the message as one of its trigger phrases. unhandledDialog is assigned from
     * show at the end, which happens before any of the buttons can be tapped.
     */
    private void showUnhandledDialog(final String msg, final long smsId, final int position)
    {
        BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Assign Auto Reply?");
        View view = context.inflateLayout(R.layout.unhandled_dialog);
        view.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unhandledDialog.dismiss();
                // 13 marks the message as ignored
                SMSUtil.updateSMSGroupAndType(mService, smsId, "", 13);
                // The cached Msg is updated as well, so the redraw sees a non-zero type and hides
                // the unhandled marker.
                itemsSMSList.get(position).setBTType(13);
                notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.assignAutoReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unhandledDialog.dismiss();
                BizDialog.Builder b = new BizDialog.Builder(context);
                b.setTitle("Select Auto Reply");
                b.setCancelable(true);
                // Reply names are turned into an array so that the chosen index, which, maps
                // straight back to a name.
                final String[] reps = ReplyUtil.getInstance().getAllAutoReplyNames(mService.getMainDb()).toArray(new String[0]);
                b.setSingleChoiceItems(reps, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sanitized text is added to the phrase list under the reply name. The
                        // message's group and type are set from getReplyType, and the raw,
                        // unsanitized text is appended to the reply's keywords and saved.
                        PhraseList.getPhraseObj().addNew(reps[which], Util.sanitizeIncomingMessage(msg));
                        String reply = reps[which];
                        SMSUtil.updateSMSGroupAndType(mService, smsId, reply, getReplyType(reply));
                        itemsSMSList.get(position).setBTType(getReplyType(reply));
                        AutoReply replyNode = ReplyUtil.getInstance().getAutoReply(mService.getMainDb(), reply);
                        ArrayList<String> toAddKeywords = replyNode.getKeywords();
                        toAddKeywords.add(msg);
                        replyNode.setKeywords(toAddKeywords);
                        replyNode.update(mService.getMainDb());
                        dialog.dismiss();
                        notifyDataSetChanged();
                        BizNote.ShowAlert(context, "Message added to " + reply + "'s list of trigger phrases.");
                    }
                });
                b.show();
            }
        });
        builder.setContentView(view);
        unhandledDialog = builder.show();

    }

    /**
     * Maps a reply name to a type. A name in the standard_titles array gives 10 for "Opt Outs" and
     * 2 otherwise; a name among the auto replies fetched with argument 2 gives 3; anything else
     * gives 1. For example, a custom reply in neither set yields 1.
     */
    private int getReplyType(String title) {
        Set<String> titles = new HashSet<>();
        titles.addAll(Arrays.asList(context.getResources().
                getStringArray(R.array.standard_titles)));
        if (titles.contains(title)) {
            if (title.equals("Opt Outs"))
                return 10;
            return 2;
        }
        //look at auto replies of the standard type
        titles.clear();
        titles.addAll(ReplyUtil.getInstance().getAutoReplyNames(mService.getMainDb(), 2));
        if (titles.contains(title))
            return 3;
        else
            return 1;
    }

    /**
     * Loads a contact photo into imageView. Before Honeycomb, the legacy People API loads it, with
     * equii_text_circle passed as the placeholder resource. Later versions query the contact's
     * photo row instead, and a missing row or a null blob leaves the view as it was, which getView
     * has already cleared.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setImage(long contactId, ImageView imageView) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            //call deprecated functions from files in old package
            Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
            imageView.setImageBitmap(Contacts.People.loadContactPhoto(context, contactUri, R.drawable.equii_text_circle, null));
        }
        else
        {
            //on API 11 or later, use current contact content URI and load the photo
            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
            Uri contactPhotoUri = ContentUris.withAppendedId(contactUri, contactId);
            contactPhotoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = getContext().getContentResolver().query(contactPhotoUri,
                    new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }

                }
                // The cursor is closed whether or not a row or blob was found.
                cursor.close();
            }
        }
    }

    /**
     * Fills the bubble on the message's side, hides the other side, and disables the bubble
     * container and removes its click handler. The text view's id is replaced by the row position,
     * and that view is what longPressListener hands to DetailsDialog along with the message list.
     */
    private void populateMessage(boolean incomingMessage, String message,
                                 ViewHolder views, int position, long adId) {
        if(incomingMessage) {
            views.inMsgTV.setText(message);

            views.inMsgTV.setOnLongClickListener(new longPressListener());
            views.inMsgTV.setId(position);

            views.inRL.setVisibility(View.VISIBLE);
            views.outRL.setVisibility(View.GONE);
            views.inRL.setEnabled(false);
            views.inRL.setOnClickListener(null);

        } else {
            views.outMsgTV.setText(message);

            views.outMsgTV.setOnLongClickListener(new longPressListener());
            views.outMsgTV.setId(position);

            views.outRL.setVisibility(View.VISIBLE);
            views.inRL.setVisibility(View.GONE);
            views.outRL.setEnabled(false);
            views.outRL.setOnClickListener(null);
        }

    }

    /**
     * Returns the thread's recipients string unless its trimmed contact ids are something other
     * than "-1". In that case, the DISPLAY_NAME of the row found under Contacts.CONTENT_URI at
     * those ids replaces it, if a row exists.
     */
    private String getContactName(final Context context, final SMSThread thread){
        String contactName = thread.getRecipients();
        if(!thread.getContactsIds().trim().equals("-1"))
        {
            String columWanted = ContactsContract.Contacts.DISPLAY_NAME;
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    Uri.encode(thread.getContactsIds().trim()));
            Cursor c = context.getContentResolver().query(
                    contactUri,
                    new String[]{columWanted},
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    contactName = c.getString(c.getColumnIndex(columWanted));
                }
                c.close();
            }
        }
        return contactName;
    }

    /**
     * Compares two millisecond times by their yyyyMMdd text in the default time zone, so 23:59 and
     * 00:00 of the next day differ, while any two times within one day match.
     */
    private static boolean sameDay(long lastDate, long currentDate){
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd");
        return (simpledateformat.format(lastDate)).equals(simpledateformat.format(currentDate));
    }

    /**
     * Time label for a row; processLastTime decides "today" with the US-locale "MMM d yyyy" form.
     */
    private CharSequence getLastTextTime(final long date) {
        return processLastTime(new SimpleDateFormat("MMM d yyyy", Locale.US), date);
    }

    /**
     * Messages from today show only "h:mm a", and others show "MMM d-h:mm a". The day test
     * includes the year, so the same month and day in another year gets the dated form, even
     * though that form itself omits the year.
     */
    private static CharSequence processLastTime(SimpleDateFormat simpledateformat, long date) {
        String thisDay = simpledateformat.format(Calendar.getInstance().getTime());
        String mDay = simpledateformat.format(date);

        if (thisDay.equals(mDay)){
            simpledateformat = new SimpleDateFormat("h:mm a", Locale.US);
            return simpledateformat.format(date);
        } else {
            simpledateformat = new SimpleDateFormat("MMM d-h:mm a", Locale.US);
            return simpledateformat.format(date);
        }
    }

    /**
     * Divider text in "MMM d" form with US month names and no year; sameDay decides whether it
     * appears.
     */
    private static CharSequence setDateDivider(long date) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("MMM d", Locale.US);
        return simpledateformat.format(date);
    }

    /**
     * Opens a fresh DetailsDialog for the long-pressed text view, replacing detailsDialog, and its
     * item callback does nothing. Returning false leaves the long click unconsumed.
     */
    class longPressListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            detailsDialog = new DetailsDialog(context);

            DetailsDialog.OnDialogClickListener listener = new DetailsDialog.OnDialogClickListener(){
                public void onDialogClick(int item){

                }
            };

            detailsDialog.setOnDialogClickListener(listener, v, itemsSMSList, mService, context);

            detailsDialog.show();

            return(false);
        }
    }

    /**
     * Checkbox listener holding an id and a position; unlike the inline listeners in getView, it
     * reads the lock flag from the list at the moment of checking.
     */
    private class DeleteListener implements CompoundButton.OnCheckedChangeListener {
        private final long id;
        int position;

        public DeleteListener(final long id, final int position) {
            this.id = id;
            this.position = position;
        }

        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked){
                final boolean isLock = itemsSMSList.get(position).isLocked();
                context.addToDeleteList(id, isLock);
            }
            else {
                context.removeFromDeleteList(id);
            }
        }
    }

    /**
     * Child views found once at inflation. Each in and out pair belongs to the incoming or
     * outgoing bubble, and populateMessage leaves only one side visible per row.
     */
    private static class ViewHolder {
        TextView inMsgTV, outMsgTV, inTimeTV, outTimeTV;
        TextView dateBarTV;
        ConstraintLayout inRL, outRL;
        ImageView inIV, outIV;
        CheckBox inCB, outCB;
        ProgressBar spinner;
        ImageButton fail;
        ImageView inLockImage, outLockImage;
        ImageButton unhandled;
        ImageView inStarBlack, outStarBlack, inStarYellow, outStarYellow;
    }
}
