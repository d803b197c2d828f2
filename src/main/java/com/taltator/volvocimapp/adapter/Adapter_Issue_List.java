/*
 * Lists issue tickets from a JSONArray as cards with ticket number, customer name, model, branch,
 * serial number and creation date. A tap opens a detail screen chosen by the role stored in
 * SharedPref under USER: the technician screen when that role equals Technician, ignoring case,
 * and the general issue screen otherwise. Either fragment receives the row's JSON string as DATA
 * and the constructor's type string as TYPE. The fragment is kept in a static field of Home and
 * replaces the content of Home's frame container, with the transaction added to the back stack.
 */
package com.taltator.volvocimapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.activity.Home;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.fragment.IssueDetailFragmentTechnician;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_Issue_List extends RecyclerView.Adapter<Adapter_Issue_List.ViewHolder> {
    JSONArray jsonArray;
    Context context;
    SharedPref sp;
    /**
     * This adapter never reads the value; it only forwards it as the TYPE argument to whichever
     * detail fragment opens.
     */
    String type;

    public Adapter_Issue_List(Activity context, JSONArray jsonArray, String type) {
        this.context = context;
        this.jsonArray = jsonArray;
        System.out.println("menu" + jsonArray);
        sp = new SharedPref(context);
        this.type = type;
    }

    @Override
    public Adapter_Issue_List.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.issue_list_card_user, parent, false);
        ViewHolder vh = new ViewHolder(v);
        v.setTag(vh);

        return vh;
    }

    @Override
    public void onBindViewHolder(Adapter_Issue_List.ViewHolder holder, int position) {
        // A null entry makes the first setText throw, so the card keeps its layout defaults and a
        // tap on it opens nothing.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        holder.setIsRecyclable(false);
        try {
            holder.subject.setText(jsonObject.optString("ticketnumber"));
            holder.cust_name.setText(jsonObject.optString("customername"));
            holder.model.setText(jsonObject.optString("model"));
            holder.branch.setText(jsonObject.optString("branch"));
            holder.serialno.setText(jsonObject.optString("serialnumber"));
            // The creation date is shown as the raw string from cretedate, without formatting.
            holder.created.setText(jsonObject.optString("cretedate"));

        } catch (Exception e) {

        }

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Technicians get their own detail screen
                    if (sp.readString("USER").equalsIgnoreCase("Technician")) {
                        Home.issueDetailFragmenttech = new IssueDetailFragmentTechnician();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", jsonObject.toString());
                        // TYPE carries the string this adapter was built with, so both detail
                        // screens can tell which list opened them.
                        bundle.putString("TYPE", type);
                        Home.issueDetailFragmenttech.setArguments(bundle);
                        FragmentManager fragmentManager = Home.getInstance().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                        // Both branches use the tag "Home" and the back-stack name "home", so
                        // either screen is popped the same way.
                        fragmentTransaction.replace(R.id.frame, Home.issueDetailFragmenttech, "Home");
                        fragmentTransaction.addToBackStack("home");
                        // commitAllowingStateLoss avoids an exception if Home's state is already
                        // saved, but the transaction may then be lost on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    } else {
                        // Any role other than Technician, compared without regard to case, opens
                        // the general issue screen here.
                        Home.issueDetailFragment = new IssueDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", jsonObject.toString());
                        bundle.putString("TYPE", type);
                        Home.issueDetailFragment.setArguments(bundle);
                        FragmentManager fragmentManager = Home.getInstance().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                        fragmentTransaction.replace(R.id.frame, Home.issueDetailFragment, "Home");
                        fragmentTransaction.addToBackStack("home");
                        fragmentTransaction.commitAllowingStateLoss();
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                } catch (Exception e) {

                }
            }
        });

    }


    @Override
    public int getItemCount() {
        int count = 0;
        try {
            count = jsonArray.length();
        } catch (NullPointerException e) {
            // A null array shows the norecord toast and returns 0 items.
            Toast.makeText(context, context.getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();

        }
        return count;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Font subject;
        Font cust_name;
        Font branch;
        Font model;
        Font serialno;
        Font created;

        CardView card;

        public ViewHolder(View convertView) {
            super(convertView);
            subject = convertView.findViewById(R.id.sub);

            cust_name = convertView.findViewById(R.id.cust_name);
            cust_name.setTypeface(Home.volvo_sans);

            branch = convertView.findViewById(R.id.branch);
            branch.setTypeface(Home.volvo_sans);

            model = convertView.findViewById(R.id.model);
            model.setTypeface(Home.volvo_sans);

            serialno = convertView.findViewById(R.id.serialno);
            serialno.setTypeface(Home.volvo_sans);

            created = convertView.findViewById(R.id.created);
            // Like the other text fields except subject, the created view uses Home's static
            // volvo_sans typeface.
            created.setTypeface(Home.volvo_sans);


            card = convertView.findViewById(R.id.menu_card);


        }
    }
}
