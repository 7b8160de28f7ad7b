/*
 * List adapter for clients, where each row shows a name, an optional distance from the user
 * followed by the address, an avatar and, when asked for, a section header. Rows alternate between
 * two backgrounds by position. The user's position is taken once in the constructor, from the
 * application's last known location, so distances keep that reference until a new adapter is made.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.model.Position;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;

public class ClientAdapter extends ModelListAdapter<Client> {
	protected final int avatarBackgroundColorOdd;
	protected final int avatarBackgroundColorEven;
	private TeamUpApplication application;
	private Position userPosition;
	
	public ClientAdapter(Context context, SortOption<Client> sortOption) {
		super(context, sortOption);

		application = (TeamUpApplication)context.getApplicationContext();
		userPosition = new Position(application.getLastKnownLocation());
		avatarBackgroundColorOdd  = context.getResources().getColor(R.color.tu_bridal_heath);
		avatarBackgroundColorEven = context.getResources().getColor(R.color.white);
	}
	
	@Override
	public View newView(int position, LayoutInflater inflater,
			ViewGroup parent) {

		View view = inflater.inflate(R.layout.client_list_entry, parent, false);
		view.setTag(new ViewHolder(view));
		
		return view;
	}

	@Override
	public void bindView(int position, Client client, boolean showHeader, View view) {

		ViewHolder holder = (ViewHolder)view.getTag();

		// Odd positions use the bridal-heath-first drawable with a bridal heath avatar background,
		// even ones the reverse with white; position 3, for example, is odd.
		if (position % 2 == 1) {
			view.setBackgroundResource(R.drawable.user_list_entry_bridal_heath_white);
			holder.avatar.setBackgroundColor(avatarBackgroundColorOdd);
		} else {
			view.setBackgroundResource(R.drawable.user_list_entry_white_bridal_heath);
			holder.avatar.setBackgroundColor(avatarBackgroundColorEven);
		}

		// A null client gets blank text and no avatar request, but its background and header
		// handling still run.
		if (client == null) {
			// Backup
			L.w("Client is null at position {0}! Using default values.", position);
			holder.txtName.setText("");
			holder.txtDistanceAddress.setText("");
		} else {
			holder.txtName.setText(client.getFullName());

			String clientDistance = "";
			Position clientPosition = client.getPosition();
			L.v("clientPosition={0}", clientPosition == null ? "null" : clientPosition);
			L.v("userPosition={0}", userPosition);

			if (userPosition != null && clientPosition != null) {
				Double distance = userPosition.distance(clientPosition);
				L.v("distance={0}", distance);

				// Distance is treated as kilometres: below 1 it is shown in metres rounded down to
				// tens, so 0.347 becomes 34, then 340 m; otherwise it is shown in km with one
				// decimal, so 12.34 shows as 12.3 km in the default locale's format.
				if (distance != null && !Double.isNaN(distance)) {
					if (distance < 1) {
						final int roundedDistance = (int) (distance * 100) * 10;
						clientDistance = String.valueOf(roundedDistance) + " m: ";
					} else {
						clientDistance = String.format("%.1f", distance) + " km: ";
					}
				}
			} else {
				// Reached when either position is null, and the row then shows only the address.
				L.d("Position between user and client not calculated. Both are null.");
			}

			// The address follows the distance prefix; with neither address nor distance the line
			// stays empty.
			if (client.getAddress() != null) {
				clientDistance = clientDistance + client.getAddress().toFormattedString(getContext().getResources());
			}
			holder.txtDistanceAddress.setText(clientDistance);
		}

		if (client != null) {
			application.getSmallAvatar(client.getUuid(), false, holder.avatar);
		}

		if (showHeader) {
			holder.headerContainer.setVisibility(View.VISIBLE);
			holder.headerText.setText(getHeaderFactory().produce(getContext(), client).getLabel());
		} else {
			holder.headerContainer.setVisibility(View.GONE);
		}
	}

	static class ViewHolder {
		final LinearLayout headerContainer;
		final TextView headerText;
		final TeamUpAvatarView avatar;
		final TextView txtName;
		final TextView txtDistanceAddress;

		ViewHolder(View view) {

			headerContainer = view.findViewById(R.id.header_container);
			headerText      = view.findViewById(R.id.header_text);
			avatar          = view.findViewById(R.id.img_avatar);
			txtName           = view.findViewById(R.id.txt_name);
			txtDistanceAddress = view.findViewById(R.id.txt_distance_address);
		}
	}
}
