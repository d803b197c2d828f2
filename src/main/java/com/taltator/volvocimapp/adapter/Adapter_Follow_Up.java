/*
 * Shows follow-up entries from a JSONArray as a list, with one followupcard view per array
 * element. The row at position 0 is drawn as a table header with fixed labels and white text on a
 * dark card. Every later row shows its position as the serial number, the response date formatted
 * by IssueDetailFragment's date helper followed by the response time, and the response status.
 */
package com.taltator.volvocimapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.fragment.IssueDetailFragment;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_Follow_Up extends RecyclerView.Adapter<Adapter_Follow_Up.ViewHolder> {
    JSONArray jsonArray;
    Context context;
    SharedPref sp;

    public Adapter_Follow_Up(Activity context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        System.out.println("menu" + jsonArray);
        sp = new SharedPref(context);
    }

    @Override
    public Adapter_Follow_Up.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.followupcard, parent, false);
        ViewHolder vh = new ViewHolder(v);
        v.setTag(vh);

        return vh;
    }

    @Override
    public void onBindViewHolder(Adapter_Follow_Up.ViewHolder holder, final int position) {
        // optJSONObject returns null for a missing or non-object entry; the optString call that
        // follows then throws, and the catch below leaves the row only partly bound.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        // The else branch never resets the colours, so a reused header holder would keep the dark
        // card and white text on a data row; turning off recycling for each holder prevents that.
        holder.setIsRecyclable(false);
        try {

            // The first row acts as the table header
            if (position == 0) {
                holder.srno.setText("SrNo");
                holder.card.setCardBackgroundColor(Color.parseColor("#182770"));
                holder.srno.setTextColor(Color.parseColor("#ffffff"));
                holder.date.setTextColor(Color.parseColor("#ffffff"));
                holder.status.setTextColor(Color.parseColor("#ffffff"));
                holder.date.setText("Time");
            } else {
                // Position doubles as the serial number, so element 3 shows "3"; element 0 is used
                // for the header, so numbering starts at 1.
                holder.srno.setText(position + "");
                holder.date.setText(new IssueDetailFragment().date(jsonObject.optString("response_date"), 2) + " " +
                        jsonObject.optString("response_time"));
            }
            // This line also runs for the header, so the header's status cell shows element 0's
            // response_status.
            holder.status.setText(jsonObject.optString("response_status"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public int getItemCount() {
        int count = 0;
        try {
            // With a null array this throws, the count stays 0, and the list shows nothing instead
            // of crashing.
            count = jsonArray.length();
        } catch (NullPointerException e) {

        }
        return count;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Font srno, date, status;
        CardView card;

        public ViewHolder(View convertView) {
            super(convertView);
            srno = convertView.findViewById(R.id.srno);
            date = convertView.findViewById(R.id.date);
            status = convertView.findViewById(R.id.status);
            card = convertView.findViewById(R.id.menu_card);


        }
    }
}
