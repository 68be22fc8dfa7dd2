/*
 * Fills a list view with a fixed four-entry share menu and slides that menu open or shut. Building
 * the adapter is enough to wire everything up, because the constructor adds the items and then
 * attaches itself to the given list. Clicking a row's image first toggles the menu, then passes
 * the item's share type to the hosting activity. That activity must also be a CalEventView, or the
 * cast in the click handler throws ClassCastException. isOpen is the only record of whether the
 * menu is shown.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareListAdapter extends ArrayAdapter<ShareListAdapter.ShareItem> {
	/**
	 * Starts false, so the first toggle opens the menu; only toggleShareMenuState changes it.
	 */
	private boolean isOpen=false;
	boolean isPersonal = false;
	private SelreRoSlidingActivity context;
	private AbsListView sharesList;

	public ShareListAdapter(SelreRoSlidingActivity context, AbsListView sl,
			boolean isPersonal) {
		super(context, R.layout.shares);
		// Must be set before setShareItems runs, because each ShareItem constructor resolves its
		// label string through this outer context.
		this.context = context;
		this.sharesList = sl;
		this.isPersonal = isPersonal;
		setShareItems();
		sl.setAdapter(this);
	}
	
	
	public boolean getIsMenuOpen(){
		return this.isOpen;		
	}
	
	private void setShareItems() {
		 ShareItem Share_Post = new ShareItem( R.string.Share_S_POST_TO_STREAM,
				 R.drawable.home_menu, 0);
		 ShareItem Share_G_Cal = new ShareItem( R.string.Share_S_GROUPS, R.drawable.group_image,
				 1);
		 ShareItem Share_Email = new ShareItem(R.string.Share_S_EMAIL,
		 android.R.drawable.ic_menu_send, 2);
		 ShareItem Share_Message = new ShareItem(R.string.Share_S_MESSAGE,
		 android.R.drawable.ic_menu_send, 3);		 
		 // Rows appear in this order, while each item keeps its own share code; for example, the
		 // groups row sits at position 3 but still reports code 1 when clicked.
		 ShareItem[] shareItems = new ShareItem[] {Share_Post, Share_Email,
		 Share_Message, Share_G_Cal};
		
		 for (int i = 0; i < shareItems.length; i++) {
			 add(shareItems[i]);
		 }
	}

	public void toggleShareMenuState() {
		View menu = context.findViewById(R.id.shares);
		// The soft keyboard is hidden only on the opening path, using the menu view's window
		// token.
		if (!isOpen) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(SelreRoSlidingActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(menu.getWindowToken(), 0);
		}
		isOpen = !isOpen;
		if (isOpen) {
			menu.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context,
					R.anim.slide_down);
			menu.startAnimation(anim);
		} else {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
			menu.startAnimation(anim);
			menu.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// inflate shares cell
			convertView = inflater.inflate(R.layout.fragment_share_cell, null);
		}
		convertView.setClickable(true);
		// Captured as final so the click listener reports this row's item even after the recycled
		// view is later rebound to another position.
		final ShareItem shareItem = getItem(position);
		final ShareListAdapter adapter = this;
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is toggled before the share action runs, so an open menu is already
				// closing when the activity handles the code.
				adapter.toggleShareMenuState();
				CalEventView calEventView = (CalEventView) context;
				int share_code = shareItem.getShareType();
				calEventView.shareAction(share_code);
			}
		};
		ImageView shareImage = (ImageView) convertView
				.findViewById(R.id.shareImage);
		TextView shareName = (TextView) convertView.findViewById(R.id.shareName);
		Resources res = context.getResources();
		shareImage.setImageBitmap(shareItem.getMenuIcon(context));
		shareName.setTextColor(res.getColor(R.color.darkGrayA));
		shareName.setText(shareItem.getLabel());
		// Only the image gets the listener, so taps on the label text do not start a share.
		shareImage.setOnClickListener(onClick);
		return convertView;
	}

	/**
	 * Non-static inner class, so it can only be created through an adapter instance whose context
	 * is already set.
	 */
	class ShareItem {
		private Bitmap menuIcon;
		int resId;
		String label;
		int shareType; 

		public ShareItem(int label, int resId, int shareType) {
			this.resId = resId;
			this.label = context.getString(label);
			this.shareType = shareType;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String n) {
			label = n;
		}

		public int getIconId() {
			return resId;
		}

		public void setIconId(int iconId) {
			resId = iconId;
		}
		
		public int getShareType() {
			return shareType;
		}
		
		public void setShareTYpe(int type) {
			shareType = type;
		}

		/**
		 * Decodes the bitmap on the first call only and caches it, so later getView calls for the
		 * same item reuse one decoded bitmap.
		 */
		public Bitmap getMenuIcon(Activity context) {
			if (menuIcon == null) {
				Resources res = context.getResources();
				menuIcon = BitmapFactory.decodeResource(res, resId);
			}
			return menuIcon;
		}

		public boolean isAvailable() {
			return true;
		}
	}
	

}
