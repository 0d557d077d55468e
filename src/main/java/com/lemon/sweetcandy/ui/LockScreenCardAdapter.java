package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.notification.card.CardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The lock screen's cards, one per key (getType(), getData()): a card with the key of one in the list
 * takes its place. A card with its own view (the ad card) shows that view; the others show their
 * icon, title and text, and a tap calls their onClick. After each layout of the list that changes its
 * content height, the height listener hears the new height in px.
 */
public class LockScreenCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int VIEW_TEXT = 0;
	private static final int VIEW_OWN = 1;

	public interface HeightListener {
		void onHeightChanged(int height);
	}

	private final Context context;
	private final List<CardItem> cards = new ArrayList<CardItem>();
	private HeightListener heightListener;
	private RecyclerView recyclerView;
	private int height;

	private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			int newHeight = recyclerView.computeVerticalScrollRange();
			if (newHeight != height) {
				height = newHeight;
				if (heightListener != null)
					heightListener.onHeightChanged(height);
			}
		}
	};

	public LockScreenCardAdapter(Context context) {
		this.context = context;
	}

	public void setHeightListener(HeightListener listener) {
		heightListener = listener;
	}

	/**
	 * Adds the card at the end, or in the place of the card with its key. Returns false for a card
	 * that is already in the list.
	 */
	public boolean addCard(CardItem card) {
		return putCard(card, cards.size());
	}

	/**
	 * As addCard, at the front.
	 */
	public boolean prependCard(CardItem card) {
		return putCard(card, 0);
	}

	private boolean putCard(CardItem card, int position) {
		if (cards.contains(card))
			return false;
		int index = indexOf(card.getType(), card.getData());
		if (index < 0) {
			cards.add(position, card);
			notifyItemInserted(position);
		} else {
			drop(cards.set(index, card));
			notifyItemChanged(index);
		}
		return true;
	}

	private int indexOf(int type, Object data) {
		for (int i = 0; i < cards.size(); i++) {
			CardItem card = cards.get(i);
			if (card.getType() == type && Objects.equals(data, card.getData()))
				return i;
		}
		return -1;
	}

	private static void drop(CardItem card) {
		card.onHide();
		card.onDestroy();
	}

	private void remove(int index) {
		drop(cards.remove(index));
		notifyItemRemoved(index);
	}

	public void removeCardByKey(int type, Object data) {
		int index = indexOf(type, data);
		if (index >= 0)
			remove(index);
	}

	public void removeCardsOfType(int type) {
		for (int i = cards.size() - 1; i >= 0; i--) {
			if (cards.get(i).getType() == type)
				remove(i);
		}
	}

	/**
	 * Showing starts: the cards are bound again, so what changed while the panel was hidden shows.
	 */
	public void onShow() {
		notifyDataSetChanged();
	}

	public void release() {
		for (CardItem card : cards)
			card.onDestroy();
		cards.clear();
		if (recyclerView != null)
			recyclerView.removeOnLayoutChangeListener(layoutListener);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnLayoutChangeListener(layoutListener);
	}

	@Override
	public int getItemCount() {
		return cards.size();
	}

	@Override
	public int getItemViewType(int position) {
		return cards.get(position).getView() != null ? VIEW_OWN : VIEW_TEXT;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == VIEW_OWN) {
			view = new FrameLayout(context);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.lock_screen_card_item, parent, false);
		}
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CardItem card = cards.get(position);
		View own = card.getView();
		if (own != null) {
			FrameLayout container = (FrameLayout) holder.itemView;
			if (own.getParent() != container) {
				container.removeAllViews();
				if (own.getParent() != null)
					((ViewGroup) own.getParent()).removeView(own);
				container.addView(own);
			}
			return;
		}
		((ImageView) holder.itemView.findViewById(R.id.lock_screen_card_icon)).setImageDrawable(card.getIcon());
		((TextView) holder.itemView.findViewById(R.id.lock_screen_card_title)).setText(card.getTitle());
		((TextView) holder.itemView.findViewById(R.id.lock_screen_card_text)).setText(card.getText());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				card.onClick();
			}
		});
	}
}
