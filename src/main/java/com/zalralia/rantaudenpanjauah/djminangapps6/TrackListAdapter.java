/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read through the playlist held at
 * the moment, which may be null and then gives an empty list; setPlaylist swaps it and redraws
 * every row. Each row is inflated from the layout id given to the constructor, and its holder
 * forwards taps and context-menu creation to the two listeners.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's row activated. A tap on a
 * row and a long press for its context menu go to the listeners with the row's track index.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int itemIndex);
	}

	public interface OnTrackContextListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public AudioItem getItem(int position)
	{
		// A null playlist gives null for every position, which onBindViewHolder turns into an
		// empty title.
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole set is redrawn because any row's title or activated state may differ in the
		// new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		// Reached only for positions below getItemCount, which is zero when playlist is null, so
		// playlist is non-null here.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;

		TrackViewHolder(View row)
		{
			super(row);
			titleView = row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// The position is read when the tap happens, not kept from binding, so a recycled row
			// reports the track it shows now.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
