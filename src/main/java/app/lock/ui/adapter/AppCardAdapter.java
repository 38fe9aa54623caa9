/*
 * Shows a list of Setting entries as rows with a title and checkbox, where tapping a checkbox
 * makes that entry the only enabled one. The adapter keeps the caller's list and writes enabled
 * flags straight into it. Each bind tags the checkbox with its position. The click handler reads
 * that tag back, clears every entry, enables the tapped one and redraws all rows.
 */
package app.lock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Setting;

import com.dalsafen.applocker.R;

import java.util.ArrayList;

public class AppCardAdapter extends RecyclerView.Adapter<AppCardAdapter.CardViewHolder> {
    private ArrayList<Setting> cards;

    public AppCardAdapter(ArrayList<Setting> cards) {
        this.cards = cards;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview, parent, false);

        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, final int position) {
        holder.title.setText(cards.get(position).getLabel());
        // The position is read back from the tag at click time, so the listener always acts on the
        // row the view is currently bound to.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(cards.get(position).isEnabled()?true:false);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 int index = (Integer) v.getTag();
                 boolean check =  !cards.get(index).isEnabled();
                // Every flag is cleared before the tapped one is set, so exactly one entry is
                // enabled after any click.
                for(int i=0;i<cards.size();i++)
                {
                   cards.get(i).setEnabled(false);
                }
                holder.checkBox.setChecked(check);
                cards.get(index).setEnabled(true);
                // Rebinds every row so the checkboxes of the entries just cleared show unchecked.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private TextView title;

        CardViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.rd1);
            title = view.findViewById(R.id.txt1);


        }
    }

}
