/*
 * Lets the user pick phone contacts and attach them to invite events. On each start READ_CONTACTS
 * is requested; the permission callback then posts loadContacts to a private HandlerThread, and
 * the UI thread swaps the result into contacts and allContacts under lock. Tapping a row flips the
 * Phone's verified flag and adds or removes it in selectedContacts, keyed by national number; the
 * horizontal strip shows that map, and tapping an entry there removes it. The search box drives
 * ContactFilter, which always filters from allContacts, and buttonClick hands the selection to one
 * template or to all of them before finishing.
 */
package com.garderia.invitekaro.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.SimpleArrayMap;

import com.garderia.invitekaro.ImageUtil;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Phone;
import com.garderia.invitekaro.permission.PermissionRequester;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactSelector2 extends AppCompatActivity {
  /**
   * The list the contact adapter currently shows; it is only ever replaced as a whole, by a load
   * or by a published filter result.
   */
  private List<Phone> contacts;
  /**
   * Unfiltered master list that every query starts from; it is written on the UI thread and copied
   * on the filter's background thread, both under lock.
   */
  private List<Phone> allContacts;
  private ContactAdapter contactAdapter;
  private SelectedContactAdapter selectedAdapter;
  private LayoutInflater inflater;
  /**
   * Circular thumbnails keyed by contact id; loadContacts fills it on the worker thread and both
   * holders read it when binding.
   */
  private androidx.collection.LongSparseArray<Bitmap> photoCache = new androidx.collection.LongSparseArray<>();
  /**
   * Keyed by national number, so two selected rows with the same national number occupy one slot;
   * onCreate replaces it with the map the template returns.
   */
  private SimpleArrayMap<String, Phone> selectedContacts = new SimpleArrayMap<>();
  private ProgressBar progressBar;
  private PermissionRequester permissionHelper;
  /**
   * Shows the progress bar and posts one load for the first granted READ_CONTACTS entry; the break
   * stops a second load for a repeated entry. The else branch runs the same load.
   */
  private PermissionRequester.PermissionCallback permissionCallback = (requested, permissions, granted) -> {
    if (permissions != null || granted != null) {
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        if (!granted[i]) continue;
        if (permission.equals(Manifest.permission.READ_CONTACTS)) {
          progressBar.setVisibility(View.VISIBLE);
          this.workerHandler.post(
              () -> {
                List<Phone> loaded = loadContacts();
                // The adapter reads contacts while laying out, so the new list is assigned and
                // announced on the UI thread, not on the worker.
                runOnUiThread(
                    () -> {
                      synchronized (this.lock) {
                        contacts = loaded;
                        // allContacts gets its own copy, so a later filter result assigned to
                        // contacts leaves the master list intact.
                        allContacts = new ArrayList<>(loaded);
                      }
                      contactAdapter.notifyDataSetChanged();
                      progressBar.setVisibility(View.GONE);
                    });
              });
          break;
        }
      }
    } else {
      progressBar.setVisibility(View.VISIBLE);
      this.workerHandler.post(
          () -> {
            List<Phone> loaded = loadContacts();
            runOnUiThread(
                () -> {
                  synchronized (this.lock) {
                    contacts = loaded;
                    allContacts = new ArrayList<>(loaded);
                  }
                  contactAdapter.notifyDataSetChanged();
                  progressBar.setVisibility(View.GONE);
                });
          });
    }
  };
  private final Object lock = new Object();
  private RecyclerView contactsRecycler;
  private RecyclerView selectionRecycler;
  private int thumbnailSize;
  /**
   * Defaults to 2 when the intent has no extra; 2 means edit only the current template, and any
   * other value applies the selection to every template.
   */
  private int remType;
  private HandlerThread workerThread;
  private Handler workerHandler;

  /**
   * Blocking provider queries, so this runs only on workerHandler. One query lists contacts with
   * HAS_PHONE_NUMBER = 1, then a second query per contact fetches its number rows by lookup key.
   * Only numbers that libphonenumber parses and validates become Phone entries.
   */
  private List<Phone> loadContacts() {
    List<Phone> contacts = new ArrayList<>();
    String[] projections = new String[] {Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts._ID};
    String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
    String[] selectionArgs = new String[] {"1"};
    String[] NUMBER_PROJECTION = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
    // One-element array reused for every contact; it is overwritten with the current lookup key
    // before each number query.
    String[] selectionArgs2 = new String[1];
    ContentResolver cr = getContentResolver();

    Cursor c =
        cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            projections,
            selection,
            selectionArgs,
            null);
    // National number to Phone, used only to drop duplicates during this load.
    SimpleArrayMap<String, Phone> contactData = new SimpleArrayMap<>();
    TelephonyManager teleMgr =
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    // The region used to parse numbers written without a country code is the SIM country, or the
    // locale country when there is no TelephonyManager or no SIM country. It is upper-cased because
    // the phone-number library expects uppercase region codes.
    String simCountry = teleMgr != null ? teleMgr.getSimCountryIso() : null;
    // Example: SIM country "gb" becomes "GB". An empty SIM value falls back to the locale country
    // instead.
    String defaultCountry =
        (simCountry != null && !simCountry.isEmpty() ? simCountry : Locale.getDefault().getCountry())
            .toUpperCase(Locale.US);
    if (c != null) {
      long contactId;
      String name;
      while (c.moveToNext()) {

        contactId = c.getLong(c.getColumnIndex(Contacts._ID));
        name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
        selectionArgs2[0] = c.getString(c.getColumnIndex(Contacts.LOOKUP_KEY));
        Cursor phones =
            cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                NUMBER_PROJECTION,
                Contacts.LOOKUP_KEY + " = ?",
                selectionArgs2,
                null);
        String numberToParse = null;
        if (phones != null) {
          while (phones.moveToNext()) {
            try {
              numberToParse =
                  phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
              Log.e(
                  "NumberLog",
                  "Number to parse : "
                      + numberToParse
                      + " defaultCountry : "
                      + defaultCountry);
              // A number written with a leading + carries its own country code; defaultCountry
              // only decides how national-format numbers are read. Text that cannot be parsed
              // throws and lands in the catch.
              PhoneNumber phoneNumber =
                  phoneUtil.parse(numberToParse, defaultCountry);
              if (phoneUtil.isValidNumber(phoneNumber)) {

                Phone contact = new com.garderia.invitekaro.model.Phone(contactId);
                contact.parseNumber(phoneNumber);
                contact.setLabel(name);
                // The first number to claim a national number wins, across all contacts. A contact
                // with two different valid numbers yields two entries that share one contact id
                // and one photo.
                if (!contactData.containsKey(contact.getNationalNumber())) {
                  // Checked by id, so the photo is decoded and rounded once per contact even when
                  // it has several numbers.
                  if (photoCache.get(contactId) == null) {
                    Bitmap photo = loadContactPhoto(contactId);
                    if (photo != null) {
                      photoCache.put(contactId, ImageUtil.getCircularBitmap(photo, thumbnailSize));
                    }
                  }
                  contacts.add(contact);
                  contactData.put(contact.getNationalNumber(), contact);
                }
              }
            } catch (NumberParseException e) {
              // A row that fails to parse adds no entry; the loop continues with the next number
              // row.
              if (numberToParse != null && numberToParse.length() > 2) {
                numberToParse = numberToParse.substring(1, numberToParse.length());
              }
            }
          }
          // Closed per contact, since one number cursor is opened for every contact row.
          phones.close();
        }
      }
      c.close();
    }
    return contacts;
  }

  /**
   * Reads the photo blob from the contact's photo subdirectory. Null comes back when the query
   * gives no cursor, no row or no blob, or when decodeByteArray cannot decode the bytes; finally
   * closes the cursor on every path.
   */
  public Bitmap loadContactPhoto(long contactId) {
    Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
    Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);

    String[] projection = new String[] {Contacts.Photo.PHOTO};

    Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);

    if (cursor == null) {

      return null;
    }

    try {

      if (cursor.moveToFirst()) {
        byte[] data = cursor.getBlob(cursor.getColumnIndex(Contacts.Photo.PHOTO));

        if (data != null) {
          return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
      }

    } finally {

      cursor.close();
    }

    return null;
  }

  /**
   * With remType 2 the current template must exist and the selection be non-empty, and the result
   * intent carries remType back. Otherwise nothing happens when there are no templates, a toast
   * shows for an empty selection, and each non-null template is given the same map object.
   */
  public void buttonClick(View view) {

    if (remType == 2) {
      InviteEvent template = CardActivity.getCurrentTemplate();
      if (template == null || selectedContacts.isEmpty()) {
        Toast.makeText(this, R.string.empty_contacts, Toast.LENGTH_SHORT).show();
        return;
      }
      template.setContacts(selectedContacts);
      Intent intentResult = new Intent();
      intentResult.putExtra("remType", remType);
      setResult(RESULT_OK, intentResult);
      finish();
    } else {
      List<InviteEvent> events = CardActivity.getTemplates();
      if (events == null || events.isEmpty()) return;
      if (selectedContacts.isEmpty()) {
        Toast.makeText(this, R.string.empty_contacts, Toast.LENGTH_SHORT).show();
        return;
      }
      for (InviteEvent e : events) {
        if (e == null) continue;
        e.setContacts(selectedContacts);
      }
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inflater = LayoutInflater.from(this);
    remType = getIntent().getIntExtra("remType", 2);
    // Preloads the earlier picks so they appear selected. For remType other than 2 they come only
    // from the first template.
    if (remType == 2) {
      InviteEvent template = CardActivity.getCurrentTemplate();
      if (template != null) selectedContacts = template.getContacts();
    } else {
      List<InviteEvent> events = CardActivity.getTemplates();
      if (events != null && !events.isEmpty()) {
        InviteEvent e = events.get(0);
        if (e != null) {
          selectedContacts = e.getContacts();
        }
      }
    }
    // Converts 56 dp to pixels with rounding: density 3.0 gives 56 * 3 + 0.5 = 168.5, truncated to
    // 168.
    thumbnailSize = (int) (56 * getResources().getDisplayMetrics().density + 0.5);

    setContentView(R.layout.contact_selector2);
    permissionHelper = new PermissionRequester(this);
    permissionHelper.setCallback(permissionCallback);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    progressBar = findViewById(R.id.progress);
    contactsRecycler = findViewById(R.id.contacts);
    contactsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    contactAdapter = new ContactAdapter();
    contactsRecycler.setAdapter(contactAdapter);
    selectionRecycler = findViewById(R.id.selection);
    selectionRecycler.setLayoutManager(
        new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    selectedAdapter = new SelectedContactAdapter();
    selectionRecycler.setAdapter(selectedAdapter);
    // Created here so it exists before onStart's permission request can lead to the callback
    // posting a load.
    workerThread = new HandlerThread("CQThread");
    workerThread.start();
    Looper workerThreadLooper = workerThread.getLooper();
    workerHandler = new Handler(workerThreadLooper);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.contacts_menu, menu);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

    searchView.setOnQueryTextListener(
        new androidx.appcompat.widget.SearchView.OnQueryTextListener() {

          @Override
          public boolean onQueryTextChange(String newText) {
            if (contactAdapter != null) {
              contactAdapter.getFilter().filter(newText);
            }
            return true;
          }

          @Override
          public boolean onQueryTextSubmit(String newText) {
            // Returning false leaves submit to the SearchView's default handling.
            return false;
          }
        });
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops queued loads before quitting the looper.
    workerHandler.removeCallbacksAndMessages(null);
    workerThread.quit();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the result to the helper, which reports it through permissionCallback.
    permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Called on every start; the callback it leads to triggers the contact load.
    permissionHelper.requestPermissions(
        new String[] {Manifest.permission.READ_CONTACTS});
  }

  /**
   * Reads the outer contacts field directly, so positions index whichever list was last loaded or
   * published.
   */
  class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements Filterable {
    private ContactFilter filter;

    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
      Phone contact = contacts.get(position);
      holder.bind(contact);
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new ContactHolder(inflater.inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public int getItemCount() {
      // Before the first load contacts is null, so the list shows no rows.
      return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Filter getFilter() {
      // Created lazily and reused, so every query goes through one ContactFilter.
      if (filter == null) {
        filter = new ContactFilter();
      }
      return filter;
    }
  }

  class SelectedContactAdapter extends RecyclerView.Adapter<SelectedContactHolder> {

    @Override
    public void onBindViewHolder(@NonNull SelectedContactHolder holder, int position) {
      // Positions follow the map's own index order, which need not match the order of taps.
      Phone contact = selectedContacts.valueAt(position);
      holder.bind(contact);
    }

    @NonNull
    @Override
    public SelectedContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new SelectedContactHolder(
          inflater.inflate(R.layout.selected_contact_item, parent, false));
    }

    @Override
    public int getItemCount() {
      // Guards against a null map coming from the template in onCreate.
      return selectedContacts != null ? selectedContacts.size() : 0;
    }
  }

  class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Phone contact;
    private ImageView photoView;
    private TextView nameView;
    private TextView numberView;
    private ImageView checkView;

    public ContactHolder(@NonNull View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      nameView = itemView.findViewById(R.id.name);
      numberView = itemView.findViewById(R.id.number);
      photoView = itemView.findViewById(R.id.image);
      checkView = itemView.findViewById(R.id.check);
    }

    public void bind(Phone contact) {
      this.contact = contact;
      nameView.setText(contact.getLabel());
      numberView.setText(contact.getFullNumber());
      Bitmap photo = photoCache.get(contact.getLocalId());
      if (photo != null) {
        Log.e(
            "ImgLog",
            "photo not null : w : " + photo.getWidth() + " h : " + photo.getHeight());
        photoView.setImageBitmap(photo);
      } else {
        Log.e("ImgLog", "photo is null");
        photoView.setImageResource(R.drawable.contact_ph_24dp);
      }

      // The verified flag doubles as the selected mark for this row.
      checkView.setVisibility(contact.isVerified() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
      // Flips the flag, then mirrors it in the map. Example: tapping an unselected row puts it
      // under its national number and shows the strip; tapping it again removes it, and the strip
      // hides once the map is empty.
      contact.setVerified(!contact.isVerified());
      if (contact.isVerified()) {
        selectedContacts.put(contact.getNationalNumber(), contact);

      } else {
        selectedContacts.remove(contact.getNationalNumber());
      }
      selectedAdapter.notifyDataSetChanged();
      selectionRecycler.setVisibility(selectedContacts.size() > 0 ? View.VISIBLE : View.GONE);
      // Only this row is redrawn, refreshing its check mark.
      contactAdapter.notifyItemChanged(getAdapterPosition());
    }
  }

  class SelectedContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Phone contact;
    private ImageView photoView;
    private TextView nameView;

    public SelectedContactHolder(@NonNull View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      nameView = itemView.findViewById(R.id.name);
      photoView = itemView.findViewById(R.id.image);
    }

    public void bind(Phone contact) {
      this.contact = contact;
      nameView.setText(contact.getLabel());
      Bitmap photo = photoCache.get(contact.getLocalId());
      if (photo != null) {
        photoView.setImageBitmap(photo);
      } else {
        photoView.setImageResource(R.drawable.contact_ph_24dp);
      }
    }

    @Override
    public void onClick(View v) {
      // Removes by national number and clears the flag on the same Phone object, so the main list
      // loses its check mark. That row's position is not known here, so the whole list is
      // refreshed.
      selectedContacts.remove(contact.getNationalNumber());
      selectedAdapter.notifyItemRemoved(getAdapterPosition());
      contact.setVerified(false);
      contactAdapter.notifyDataSetChanged();
      if (selectedContacts.size() <= 0) {
        selectionRecycler.setVisibility(View.GONE);
      }
    }
  }

  class ContactFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      // Keep a copy of the unfiltered list for later queries
      if (allContacts == null) {
        synchronized (lock) {
          allContacts = new ArrayList<>(contacts);
        }
      }
      // An empty query republishes a fresh copy of the full list.
      if ((constraint == null) || (constraint.length() == 0)) {
        List<Phone> list;
        synchronized (lock) {
          list = new ArrayList<>(allContacts);
        }
        results.values = list;
        results.count = list.size();
      } else {
        // Lower-cased like each name and number, so matching ignores case.
        String filterString = constraint.toString().toLowerCase();
        List<Phone> contacts;
        synchronized (lock) {
          contacts = new ArrayList<>(allContacts);
        }
        int count = contacts.size();
        Phone contact;
        String contactName;
        String number;
        String[] terms;
        List<Phone> filteredList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          contact = contacts.get(i);
          if (contact == null) continue;
          contactName = contact.getLabel().toLowerCase();
          // A contact matches when its name starts with the query, any space-separated word starts
          // with it, or its full number contains it. Example: "jo" matches "John Smith" and "Mary
          // Jones". Each contact is added at most once.
          boolean isVerified = contactName.startsWith(filterString);
          if (!isVerified) {
            // Splits on single spaces only, so words separated by other characters are not checked
            // separately.
            terms = contactName.split(" ");
            boolean isFound = false;
            for (String term : terms) {
              if (term.startsWith(filterString)) {
                filteredList.add(contact);
                isFound = true;
                break;
              }
            }

            if (!isFound) {
              number = contact.getFullNumber().toLowerCase();
              if (number.contains(filterString)) {
                filteredList.add(contact);
              }
            }
          } else {
            filteredList.add(contact);
          }
        }
        results.values = filteredList;
        results.count = filteredList.size();
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
      // Each result is a new list, so the adapter never shares a list with the filter thread or
      // with allContacts.
      contacts = (List<Phone>) results.values;
      contactAdapter.notifyDataSetChanged();
    }
  }
}
