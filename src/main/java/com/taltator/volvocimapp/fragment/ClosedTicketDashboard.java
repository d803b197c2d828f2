/*
 * Shows the closed-tickets dashboard. Each of its three cards opens a
 * ClosedTicketListFilteredFragment for one closure kind, passed as its FILTER argument. The new
 * fragment is put in Home's static closedTicketListFilteredFragment field and
 * closedTicketListFragment is cleared, so Home holds only one current closed-ticket list.
 */
package com.taltator.volvocimapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;

public class ClosedTicketDashboard extends Fragment {

    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.closed_ticket_dashboard, container, false);
        try {
            // Home.mToolbar is static, and getActivity() can be null once the fragment is
            // detached. Any failure here leaves the old title in place.
            Home.mToolbar.setTitle(getActivity().getResources().getString(R.string.closedtickets));
        } catch (Exception e) {
        }
        showOnClick(R.id.closed, "CLOSED");
        showOnClick(R.id.closedbydealer, "CLOSED BY DEALER");
        showOnClick(R.id.closedbyvolvo, "CLOSED BY VOLVO");
        return view;
    }

    // a card opens the closed tickets of its kind; the kind is also their cache key
    private void showOnClick(int card, final String filter) {
        view.findViewById(card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosedTicketListFilteredFragment closedTicketListFilteredFragment = new ClosedTicketListFilteredFragment();
                Bundle args = new Bundle();
                args.putString("FILTER", filter);
                closedTicketListFilteredFragment.setArguments(args);
                Home.closedTicketListFilteredFragment = closedTicketListFilteredFragment;
                Home.closedTicketListFragment = null;
                FragmentTransaction fragmentTransaction = Home.getInstance().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // The filter string is both the fragment tag and the back-stack name. So a list
                // such as "CLOSED BY DEALER" can be found by its tag, and Back returns to this
                // dashboard.
                fragmentTransaction.replace(R.id.frame, closedTicketListFilteredFragment, filter).addToBackStack(filter);
                // Unlike commit(), this doesn't throw when the click lands after the activity has
                // saved its state. In that case the transaction can be lost when the activity is
                // restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }
}
