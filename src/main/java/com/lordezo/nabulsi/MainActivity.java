/*
 * Start screen listing the collections in a two-column grid. Two array resources run side by side:
 * collection_classes gives the activity class names to open and collection_titles the labels,
 * matched by index. The adapter binds a title per position, and a tap starts the activity named at
 * the holder's current position.
 */
package com.lordezo.nabulsi;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid of the collections; a tap opens that collection's screen.
 */
public class MainActivity extends AndromoActivity {

    private String[] classNames;
    private String[] titles;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.collection_classes);
        // A TypedArray is read here so each title is returned as a string; it must be recycled
        // once the titles are copied out.
        TypedArray titleIds = getResources().obtainTypedArray(R.array.collection_titles);
        titles = new String[titleIds.length()];
        for (int i = 0; i < titles.length; i++) titles[i] = titleIds.getString(i);
        titleIds.recycle();

        RecyclerView grid = (RecyclerView) findViewById(R.id.collections);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The ViewHolder is an anonymous subclass because the class is abstract; it holds
                // nothing beyond itemView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.collection_cell, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.collection_title)).setText(titles[position]);
                // The listener is set on every bind, replacing the one from the holder's previous
                // position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at tap time, not captured at bind, so the tap
                        // follows the holder after it is rebound; it is -1 while no position is
                        // known.
                        openCollection(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from classNames, so titles must have at least as many entries or
                // binding reads past its end.
                return classNames.length;
            }
        });
    }

    private void openCollection(int position) {
        // The guard drops taps made while the position is -1; setClassName with this context
        // resolves the class within this app's package.
        if (position >= 0) startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
