/*
 * Shows LockRequest options as single-choice rows labelled with their package names. The checked
 * state is kept in each option's locked flag. Tapping a row sets locked on that option only and
 * redraws. getSelectedIndex reads the choice back from those same flags.
 */
package app.lock.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import app.data.LockRequest;

import com.dalsafen.applocker.R;

import java.util.ArrayList;

public class SingleChoiceAdapter extends BaseAdapter {

    private ArrayList<LockRequest> options;

    public SingleChoiceAdapter(ArrayList<LockRequest> options, int currentSelectedIndex) {
        this.options = options;
    }

    /**
     * Runs for both new and recycled rows, so the text, check state and listener always match the
     * current position.
     */
    private void bindView(final SingleChoiceViewHolder holder, final int position) {
        holder.text.setText(options.get(position).packageName);
        holder.text.setChecked(options.get(position).locked);
        holder.text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears every other flag, so after a tap exactly one option is locked.
                for(int i=0;i<options.size();i++)
                {
                    if(i==position)
                    {
                        options.get(i).locked = true;
                    }
                    else{
                        options.get(i).locked = false;
                    }
                }
                notifyDataSetChanged();
            }
        });
    }
    /**
     * Returns the first locked index. Flags false, true, true give 1. With none locked it returns
     * 0, the same as when the first option is chosen.
     */
    public int getSelectedIndex()
    {
        for(int i=0;i<options.size();i++)
        {
            if(options.get(i).locked)
                return i;
        }
        return 0;
    }

    @Override
    public LockRequest getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_single_choice, parent, false);
            SingleChoiceViewHolder holder = new SingleChoiceViewHolder(convertView);
            bindView(holder,position);
            convertView.setTag(holder);
        } else {
            SingleChoiceViewHolder holder = (SingleChoiceViewHolder) convertView.getTag();
            bindView(holder,position);
        }
        return convertView;
    }

    private class SingleChoiceViewHolder {
        private CheckedTextView text;

        public SingleChoiceViewHolder(View view) {
            this.text = view.findViewById(R.id.text1);
        }
    }

}
