/*
 * Builds a searchable list of device contacts from the Contacts provider's email and phone rows
 * and returns the picked contact's values as the activity result. onCreate merges rows into one
 * ContactItem per lower-cased display name, sorts the items, and flattens them into string maps
 * for a SimpleAdapter. A ContactPickerFilter holds that same list and rewrites it in place as the
 * search text changes. The search field's focus and the cancel button drive searchFor,
 * startCancelSearch and finishCancelSearch, which show or hide the cancel button and the keyboard.
 * Group or app changes end the picker with RESULT_CANCELED.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPicker extends SelreRoSlidingActivity
{
	/**
	 * One contact merged from any number of provider rows that share a display name, ignoring
	 * case.
	 */
	public static class ContactItem implements Comparable
	{
		private String name;
		private String photoURI;
		private String phoneticName;
		
		/**
		 * Each map goes from an address or number to its provider TYPE code, so a value seen twice
		 * keeps the type from the last row. HashMap order is undefined; getValues, getTypes and
		 * the single-value description all depend on it.
		 */
		private Map<String, Integer> emails = new HashMap<String, Integer>();
		private Map<String, Integer> phones = new HashMap<String, Integer>();

		public String getName()
		{
			return name;
		}

		public String getPhotoURI()
		{
			return photoURI;
		}

		public String getPhoneticName()
		{
			return phoneticName;
		}

		public ContactItem(String name)
		{
			this.name = name;
		}

		public void addPhoto(byte[] photo)
		{
		}

		public void addEmail(String email, int type)
		{
			emails.put(email, type);
		}

		public void addPhone(String phone, int type)
		{
			phones.put(phone, type);
		}

		public void addPhoneticName(String phoneticName)
		{
			// The first non-null phonetic name wins and later rows can't replace it, so an empty
			// string counts as set.
			if (this.phoneticName == null && phoneticName != null) this.phoneticName = phoneticName;
		}

		public void addPhotoURI(String photoURI)
		{
			// Keeps the first URI that Var.notEmpty accepts; later rows are ignored once one is
			// stored.
			if (Var.isEmpty(this.photoURI) && Var.notEmpty(photoURI)) this.photoURI = photoURI;
		}

		/**
		 * Two or more values give a count summary, such as 2 emails and 1 phone giving the
		 * formatted emails string with 2, then ", ", then the one-phone string. Exactly one value
		 * gives that address or formatted number, and none gives "".
		 */
		public String getDescription(Context context)
		{
			StringBuffer sb = new StringBuffer();
			int emailsSize = emails.size();
			int phonesSize = phones.size();
			
			if (emailsSize + phonesSize > 1)
			{
				if (emailsSize > 0)
				{
					if (emailsSize == 1) sb.append(context.getString(R.string.contactPickerOneEmail));
					else sb.append(String.format(context.getString(R.string.contactPickerEmails), emailsSize));
				}
				
				if (phonesSize > 0)
				{
					if (sb.length() > 0) sb.append(", ");
					if (phonesSize == 1) sb.append(context.getString(R.string.contactPickerOnePhone));
					else sb.append(String.format(context.getString(R.string.contactPickerPhones), phonesSize));
				}
			}
			else
			{
				// At most one of these two lines appends, since the total here is 0 or 1.
				if (emailsSize > 0) sb.append(emails.keySet().iterator().next());
				if (phonesSize > 0) sb.append(Utils.formatPhoneNumber(phones.keySet().iterator().next()));
			}

			return sb.toString();
		}

		/**
		 * Lists emails first, then phones. getTypes walks the same unchanged maps in the same
		 * order, so index i in both lists describes the same value.
		 */
		public ArrayList<String> getValues()
		{
			ArrayList<String> rv = new ArrayList<String>();
			for (String email : emails.keySet()) rv.add(email);
			for (String phone : phones.keySet()) rv.add(phone);
			return rv;
		}

		public ArrayList<String> getTypes()
		{
			ArrayList<String> rv = new ArrayList<String>();
			for (String email : emails.keySet()) rv.add(Integer.toString(emails.get(email)));
			for (String phone : phones.keySet()) rv.add(Integer.toString(phones.get(phone)));
			return rv;
		}

		@Override
		public String toString()
		{
			// Uses the global application context because toString takes no Context.
			return name + ": " + getDescription(SelreRoActivity.globalAppContext);
		}

		/**
		 * Sorts by phonetic name when one is set, otherwise by name with null as "", ignoring
		 * case. For example, "Zoe" with phonetic name "abe" sorts before "Bob".
		 */
		@Override
		public int compareTo(Object other)
		{
			ContactItem thatItem = (ContactItem)other;
			String thisName = Var.nullToEmpty(this.getName());
			String thatName = Var.nullToEmpty(thatItem.getName());
			
			if (this.getPhoneticName() != null) thisName = this.getPhoneticName();
			if (thatItem.getPhoneticName() != null) thatName = thatItem.getPhoneticName();
			
			return thisName.compareToIgnoreCase(thatName);
		}
	}

	/**
	 * A SimpleAdapter that hands out the injected filter, so ListView text filtering and searchFor
	 * both go through ContactPickerFilter.
	 */
	public class ContactPickerAdapter extends SimpleAdapter implements Filterable
	{
		private Filter filter;

		public ContactPickerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, Filter filter)
		{
			super(context, data, resource, from, to);
			this.filter = filter;
		}

		@Override
		public Filter getFilter()
		{
			return filter;
		}
	}

	/**
	 * currentData is the very list the adapter shows. originalData is a copy of its rows taken at
	 * construction, so each search starts again from the full set.
	 */
	private class ContactPickerFilter extends Filter
	{
		private ContactPickerAdapter owningAdapter;
		private List<Map<String, String>> currentData;
		private List<Map<String, String>> originalData;

		public ContactPickerFilter(List<Map<String, String>> data)
		{
			currentData = data;
			originalData = new ArrayList<Map<String, String>>();
			for (Map<String, String> originalRow : data)
			{
				originalData.add(originalRow);
			}
		}

		/**
		 * Must be called before any results are published, since publishResults notifies this
		 * adapter.
		 */
		void setAdapter(ContactPickerAdapter owningAdapter)
		{
			this.owningAdapter = owningAdapter;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			if (constraint == null || constraint.length() == 0)
			{
				results.values = originalData;
				results.count = originalData.size();
			}
			else
			{
				// A row matches when the lower-cased text occurs in its name, phonetic name or
				// comma-joined values. For example, "555" matches a contact holding "5551234".
				String searchLower = constraint.toString().toLowerCase();
				ArrayList<Map<String, String>> nList = new ArrayList<Map<String, String>>();
				for (Map<String, String> row : originalData)
				{
					if (Var.nullToEmpty(row.get("name")).toLowerCase().indexOf(searchLower) >= 0 ||
						Var.nullToEmpty(row.get("phoneticName")).toLowerCase().indexOf(searchLower) >= 0 ||
						Var.nullToEmpty(row.get("values")).toLowerCase().indexOf(searchLower) >= 0)
					{
						nList.add(row);
					}
				}
				results.values = nList;
				results.count = nList.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Clears and refills the shared list in place so the adapter, which holds the same
			// list object, shows the new rows. With an empty constraint, the rows come from
			// originalData, which is a separate list, so clearing first loses nothing.
			currentData.clear();
			List<Map<String, String>> resultValues = (List<Map<String, String>>)results.values;
			for (Map<String, String> row : resultValues)
			{
				currentData.add(row);
			}
			if (results.count == 0) owningAdapter.notifyDataSetInvalidated();
			else owningAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds only the icon view; returning false for other views lets SimpleAdapter set their text
	 * itself.
	 */
	public static class ContactPickerBinder implements SimpleAdapter.ViewBinder
	{
		private boolean canDoPhotos;

		public ContactPickerBinder(boolean canDoPhotos)
		{
			this.canDoPhotos = canDoPhotos;
		}

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			boolean handled = false;
			if (view.getId() == R.id.itemIcon)
			{
				ImageView iv = (ImageView)view;
				if (!canDoPhotos) iv.setVisibility(View.GONE);
				else
				{
					// A null URI means no contact row supplied a photo, so the default image is
					// shown.
					if (data != null) iv.setImageURI(Uri.parse(data.toString()));
					else iv.setImageResource(R.drawable.personal_image);
				}
				handled = true;
			}
			return handled;
		}
	}

	private ContactPickerAdapter adapter;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.contact_picker);

		// An email_v2 intent type gives emails only and phone_v2 gives phones only; any other or
		// missing type gives both.
		boolean includeEmails = true;
		boolean includeMobiles = true;
		
		Intent intent = getIntent();
		String intentType = intent.getType();
		if (intentType != null)
		{
			if (intentType.equals("vnd.android.cursor.dir/email_v2")) includeMobiles = false;
			else if (intentType.equals("vnd.android.cursor.dir/phone_v2")) includeEmails = false;
		}

		// Keyed by lower-cased display name, so "ann" and "Ann" merge into one item, which keeps
		// the casing of the first row seen.
		Map<String, ContactItem> contacts = new HashMap<String, ContactItem>();

		ContentResolver cr = getContentResolver();

		// PHOTO_THUMBNAIL_URI needs API 11. Below that, DATA1 fills its projection slot and
		// photoCol stays -1, so the photo column is never read.
		boolean canDoPhotos = android.os.Build.VERSION.SDK_INT >= 11;

		// Extract first emails
		if (includeEmails)
		{
			String[] projection = new String[] {
					Email._ID,
					Email.DISPLAY_NAME_PRIMARY,
					(canDoPhotos ? Email.PHOTO_THUMBNAIL_URI : Email.DATA1),
					Email.PHONETIC_NAME,
					Email.DATA9,
					Email.ADDRESS,
					Email.TYPE,
					Email.CONTACT_ID };
			// Leaves out rows whose address is the empty string.
			String filter = Email.ADDRESS + " NOT LIKE ''";
			Cursor c = cr.query(Email.CONTENT_URI, projection, filter, null, null);

			// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from
			// the result.
			final int nameCol = c.getColumnIndexOrThrow(Email.DISPLAY_NAME_PRIMARY);
			final int emailCol = c.getColumnIndexOrThrow(Email.ADDRESS);
			final int typeCol = c.getColumnIndexOrThrow(Email.TYPE);
			final int photoCol = (canDoPhotos ? c.getColumnIndexOrThrow(Email.PHOTO_THUMBNAIL_URI) : -1);
			final int phoneticNameCol = c.getColumnIndexOrThrow(Email.PHONETIC_NAME);
			while (c.moveToNext())
			{
				String name = c.getString(nameCol);
				String email = c.getString(emailCol);
				int type = c.getInt(typeCol);
				
				// The validated address replaces the raw one; rows where it or the name is null
				// are skipped.
				email = Utils.validateEmailAddress(email);

				if (name != null && email != null)
				{
					String photoURI = (canDoPhotos ? c.getString(photoCol) : null);
					String phoneticName = c.getString(phoneticNameCol);
					
					ContactItem contact = getOrCreateContact(contacts, name);
					contact.addEmail(email, type);
					contact.addPhotoURI(photoURI);
					contact.addPhoneticName(phoneticName);
				}
			}
			c.close();
		}

		// Extract first mobile phone numbers
		if (includeMobiles)
		{
			String[] projection = new String[] {
					Phone._ID,
					Phone.DISPLAY_NAME,
					(canDoPhotos ? Phone.PHOTO_THUMBNAIL_URI : Phone.DATA1),
					Phone.PHONETIC_NAME,
					Phone.NUMBER,
					Phone.TYPE,
					Phone.CONTACT_ID };

			Cursor phones = null;
			try
			{
				// This cursor is closed in the finally block even if reading a row throws.
				phones = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);

				final int nameCol = phones.getColumnIndex(Phone.DISPLAY_NAME);
				final int numberCol = phones.getColumnIndex(Phone.NUMBER);
				final int typeCol = phones.getColumnIndex(Phone.TYPE);
				final int photoCol = (canDoPhotos ? phones.getColumnIndexOrThrow(Phone.PHOTO_THUMBNAIL_URI) : -1);
				final int phoneticNameCol = phones.getColumnIndexOrThrow(Phone.PHONETIC_NAME);
				while (phones.moveToNext())
				{
					String name = phones.getString(nameCol);
					String phoneNumber = phones.getString(numberCol);
					int type = phones.getInt(typeCol);
					
					// Only numbers for which validateMobileNumber returns non-null are kept, and
					// the returned form is what gets stored.
					phoneNumber = Utils.validateMobileNumber(phoneNumber);

					if (name != null && phoneNumber != null)
					{
						String photoUri = (canDoPhotos ? phones.getString(photoCol) : null);
						String phoneticName = phones.getString(phoneticNameCol);
						
						ContactItem contact = getOrCreateContact(contacts, name);
						contact.addPhone(phoneNumber, type);
						contact.addPhotoURI(photoUri);
						contact.addPhoneticName(phoneticName);
					}
				}
			}
			finally
			{
				if (phones != null)
				{
					phones.close();
				}
			}
		}

		// Orders contacts through ContactItem.compareTo. Contacts that compare equal, such as ones
		// sharing a phonetic name, are all kept.
		List<ContactItem> items = new ArrayList<ContactItem>();
		for (String key : contacts.keySet())
		{
			items.add(contacts.get(key));
		}
		Collections.sort(items);

		final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (ContactItem item : items)
		{
			Map<String, String> dataItem = new HashMap<String, String>();
			String description = item.getDescription(this);
			String name = item.getName();
			if (description.equals(item.getName())) description = ""; // No point putting in the description if it's an exact duplicate of the name
			dataItem.put("name", name);
			dataItem.put("phoneticName", Var.nullToEmpty(item.getPhoneticName()));
			dataItem.put("description", description);
			// The joined values are never displayed; they exist so the filter can match on
			// addresses and numbers.
			dataItem.put("values", Var.join(item.getValues(), ","));
			dataItem.put("photoURI", item.getPhotoURI());
			data.add(dataItem);
		}

		// "values" has no target view, and photoURI goes to the icon through ContactPickerBinder.
		String[] from = new String[] { "name", "phoneticName", "description", "photoURI" };
		int[] to = new int[] { R.id.itemName, R.id.itemPhoneticName, R.id.itemEmail, R.id.itemIcon };

		// The filter is built on data first, then the adapter on the same list; setAdapter must
		// follow, because the filter notifies the adapter after each search.
		ContactPickerFilter pickerFilter = new ContactPickerFilter(data);
		adapter = new ContactPickerAdapter(this, data, R.layout.contact_picker_item, from, to, pickerFilter);
		pickerFilter.setAdapter(adapter);
		adapter.setViewBinder(new ContactPickerBinder(canDoPhotos));

		// Configure the list view
		ListView lv = (ListView)findViewById(R.id.contactListView);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
		final Map<String, ContactItem> contacts2 = contacts;
		lv.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// data is the filtered list the adapter shows, so pos indexes the visible row. The
				// name is then lower-cased to find the merged item.
				String name = data.get(pos).get("name");
				ContactItem contact = contacts2.get(name.toLowerCase());
				
				Intent outData = new Intent();
				outData.putExtra("name", name);
				// values and types are parallel lists, emails first and then phones.
				outData.putStringArrayListExtra("values", contact.getValues());
				outData.putStringArrayListExtra("types", contact.getTypes());
		        setResult(Activity.RESULT_OK, outData);
		        finish();
			}
		});

		// Hook up filter actions on the search text field
		TextView tv = (TextView)findViewById(R.id.contactPickerSearchText);
		tv.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				/* Left empty to fulfill interface */
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				/* Left empty to fulfill interface */
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke starts a new asynchronous filter pass.
				searchFor(s);
			}
		});
		
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus runs an empty search, which shows all rows and the cancel button;
				// losing focus hides the keyboard and the button.
				if (hasFocus) searchFor("");
				else finishCancelSearch();
			}
		});

		// Hook up the cancel button which goes with the search text field
		Button cancel = (Button)findViewById(R.id.contactPickerSearchCancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startCancelSearch();
			}
		});
	}

	private ContactItem getOrCreateContact(Map<String, ContactItem> contacts, String name)
	{
		String nameLowerCase = name.toLowerCase();
		ContactItem contact = contacts.get(nameLowerCase);
		if (contact == null)
		{
			contact = new ContactItem(name);
			contacts.put(nameLowerCase, contact);
		}
		return contact;
	}

	public void searchFor(CharSequence s)
	{
		// Filter.filter runs performFiltering off the UI thread and publishResults on it, so the
		// list updates after this returns.
		adapter.getFilter().filter(s);
		
		Button cancel = (Button)findViewById(R.id.contactPickerSearchCancel);
		if (cancel.getVisibility() == View.GONE) cancel.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing the text fires onTextChanged, so searchFor shows the cancel button again. Hiding it
	 * must come after, either through clearFocus and the focus listener or by calling
	 * finishCancelSearch directly.
	 */
	public void startCancelSearch()
	{
		TextView tv = (TextView)findViewById(R.id.contactPickerSearchText);
		tv.setText("");
		if (tv.hasFocus()) tv.clearFocus();
		else finishCancelSearch();
	}
	
	public void finishCancelSearch()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		TextView tv = (TextView)findViewById(R.id.contactPickerSearchText);
		imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);

		Button cancel = (Button)findViewById(R.id.contactPickerSearchCancel);
		cancel.setVisibility(View.GONE);
	}

	/**
	 * Ends the picker with RESULT_CANCELED and an empty intent.
	 */
	private void cancel()
	{
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
	}
	
	/**
	 * Overrides a SelreRoSlidingActivity hook; a group change closes the picker as cancelled.
	 */
	@Override
	protected void handleGroupChanged()
	{
		cancel();
	}

	/**
	 * An app change also closes the picker as cancelled.
	 */
	@Override
	protected void handleAppChanged()
	{
		cancel();
	}
}
