/*
 * Shows a list of contacts as rows with a name, a role and a call button, with backgrounds
 * alternating between two drawables. newView inflates the row and stores a ViewHolder as its tag,
 * and bindView reads that tag back, so every view passed to bindView must have been made by
 * newView. A tap on the call button first checks for a dial handler and then for a phone number.
 * If either is missing it posts a warning CroutonEvent on the bus; otherwise it starts a
 * CallPhoneTask.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.task.CallPhoneTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.model.Contact;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

public class ContactAdapter extends ModelListAdapter<Contact> {

    public ContactAdapter(Context context, SortOption<Contact> currentSortOption) {
        super(context, currentSortOption);
    }

    @Override
    public View newView(final int position, LayoutInflater inflater, ViewGroup parent) {
        // With attachToRoot false the row gets the parent's layout params but is not added to it,
        // since the list adds the returned view itself.
        final View view = inflater.inflate(R.layout.contact_list_entry, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The holder keeps the three child views, so binding a recycled row needs no further
        // findViewById lookups.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(int position, Contact contact, boolean newHeader, View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Even positions (0, 2, 4) get the bridal-heath-white drawable and odd positions (1, 3)
        // get the reverse, which gives striped rows.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.user_list_entry_bridal_heath_white);
        } else {
            view.setBackgroundResource(R.drawable.user_list_entry_white_bridal_heath);
        }

        final String phone;
        // A null contact blanks both texts, so a recycled row keeps nothing from its previous
        // contact, and a null phone makes a tap show the no-number warning.
        if (contact == null) {
            holder.txtName.setText("");
            holder.txtRole.setText("");
            phone = null;
        } else {
            holder.txtName.setText(contact.getFullName());
            holder.txtRole.setText(contact.getFunction());
            phone = contact.getPhone();
        }
        // The listener is replaced on every bind and captures this bind's phone, so a recycled row
        // never dials the number of an earlier contact.
        holder.btnCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialer check runs first, so a device without a dial handler shows only the
                // no-dialer warning, even when the number is also empty.
                if (!Utils.isIntentAvailable(getContext(), Intent.ACTION_DIAL)) {
                    BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_dialer));
                    return;
                }
                if (phone == null || phone.length() == 0) {
                    BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_phone_number));
                    return;
                }
                new CallPhoneTask(getContext(), phone).executeThreaded();
            }
        });
    }

    static class ViewHolder {
        final TextView txtName, txtRole;
        final Button btnCall;

        ViewHolder(View v) {
            txtName = v.findViewById(R.id.txt_name);
            txtRole = v.findViewById(R.id.txt_role);
            btnCall = v.findViewById(R.id.btn_call);
        }
    }
}
