/*
 * Shows a ListFragment with two fixed rows, and also drives an item edit form whose views are
 * looked up by id in the host activity. updateView stores an Item and fills four spinners
 * (category, vendor, event, currency) from tables read through MainActivity's DbHelper. It
 * preselects the item's current ids and copies its text fields into the form. From then on, the
 * spinner listeners write choices into that same item, and uiToEntity copies the text fields into
 * it. onClick uses the item for the new, barcode, save and image actions. The item must be set
 * through updateView or setItem before any of these run, because they dereference it.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Category;
import com.ixrovel.cutpaper.entity.Currency;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.entity.Vendor;
import com.ixrovel.cutpaper.schema.CategorySchema;
import com.ixrovel.cutpaper.schema.CurrencySchema;
import com.ixrovel.cutpaper.schema.EventSchema;
import com.ixrovel.cutpaper.schema.VendorSchema;
import com.ixrovel.cutpaper.util.BitmapUtils;

import java.util.List;

public class SeriesItemsFragment extends ListFragment implements View.OnClickListener {
  private static final String TAG = SeriesItemsFragment.class.getSimpleName();
  /**
   * Shared state: updateView and setItem set it, and the spinner listeners and onClick change it
   * or replace it.
   */
  private Item item;

  private Spinner vendorSpinner;
  private Spinner categorySpinner;
  private Spinner eventSpinner;
  private Spinner currencySpinner;
  private boolean isViewInited = false;

  @Override
  public void onAttach(Activity activity) {
    Log.d(TAG, "onAttach");
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    View view = inflater.inflate(R.layout.list_view_series, container, false);

    // Fixed rows; this list is not read from the database.
    String[] data = { "剪报系列1", "剪报系列2" };

    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.series_info_data, data);

    // ListFragment expects its list view to carry the android.R.id.list id.
    ListView listView = (ListView) view.findViewById(android.R.id.list);

    listView.setAdapter(arrayAdapter);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.d(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Queries every vendor and binds them through an ArrayAdapter, which shows each entity's
   * toString. It then scans linearly for the item's vendor id. For example, with vendorId "V2" and
   * entries V1, V2, V3, the selection becomes 1. If the id is empty or has no match, the spinner
   * stays on position 0.
   */
  private void initVendorSpinner(View view) {
    vendorSpinner = (Spinner) view.findViewById(R.id.item_main_field_vendorName);
    DbHelper db = ((MainActivity) getActivity()).getDb();
    SearchCriteria searchCriteria = new SearchCriteria(new VendorSchema());
    List<Vendor> vendors = db.queryAsList(searchCriteria);
    ArrayAdapter<Vendor> vendorDataAdapter = new ArrayAdapter<Vendor>(getActivity(),
        android.R.layout.simple_spinner_item, vendors);
    vendorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    vendorSpinner.setAdapter(vendorDataAdapter);
    if (!TextUtils.isEmpty(item.getVendorId())) {
      for (int i = 0; vendorDataAdapter != null && i < vendorDataAdapter.getCount(); i++) {
        if (item.getVendorId().equals(vendorDataAdapter.getItem(i).getId())) {
          vendorSpinner.setSelection(i);
          break;
        }
      }

    }

    // Spinner also reports its initial selection once laid out. As a result, an item with no
    // vendor takes the first vendor's id and name.
    vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Vendor vendor = (Vendor) vendorSpinner.getSelectedItem();
        String vendorId = vendor.getId();
        String vendorName = vendor.getVendorName();
        item.setVendorId(vendorId);
        item.setVendorName(vendorName);

      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

  }

  /**
   * Same pattern as the vendor spinner: load all categories, preselect by id, and write each
   * selection's id and name back into item.
   */
  private void initCategorySpinner(View view) {
    categorySpinner = (Spinner) view.findViewById(R.id.item_main_field_categoryName);
    DbHelper db = ((MainActivity) getActivity()).getDb();
    SearchCriteria searchCriteria = new SearchCriteria(new CategorySchema());
    List<Category> categories = db.queryAsList(searchCriteria);
    ArrayAdapter<Category> categoryDataAdapter = new ArrayAdapter<Category>(getActivity(),
        android.R.layout.simple_spinner_item, categories);
    categoryDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    categorySpinner.setAdapter(categoryDataAdapter);
    if (!TextUtils.isEmpty(item.getCategoryId())) {
      for (int i = 0; categoryDataAdapter != null && i < categoryDataAdapter.getCount(); i++) {
        if (item.getCategoryId().equals(categoryDataAdapter.getItem(i).getId())) {
          categorySpinner.setSelection(i);
          break;
        }
      }

    }

    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Category category = (Category) categorySpinner.getSelectedItem();
        String categoryId = category.getId();
        String categoryName = category.getCategoryName();
        item.setCategoryId(categoryId);
        item.setCategoryName(categoryName);

      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

  }

  /**
   * Same pattern for events, storing the event id and event name in item.
   */
  private void initEventSpinner(View view) {
    eventSpinner = (Spinner) view.findViewById(R.id.item_main_field_eventName);
    DbHelper db = ((MainActivity) getActivity()).getDb();
    SearchCriteria searchCriteria = new SearchCriteria(new EventSchema());
    List<Event> events = db.queryAsList(searchCriteria);
    ArrayAdapter<Event> eventDataAdapter = new ArrayAdapter<Event>(getActivity(), android.R.layout.simple_spinner_item,
        events);
    eventDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    eventSpinner.setAdapter(eventDataAdapter);
    if (!TextUtils.isEmpty(item.getEventId())) {
      for (int i = 0; eventDataAdapter != null && i < eventDataAdapter.getCount(); i++) {
        if (item.getEventId().equals(eventDataAdapter.getItem(i).getId())) {
          eventSpinner.setSelection(i);
          break;
        }
      }

    }

    eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Event event = (Event) eventSpinner.getSelectedItem();
        String eventId = event.getId();
        String eventName = event.getEventName();
        item.setEventId(eventId);
        item.setEventName(eventName);

      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

  }

  /**
   * Same pattern for currencies. The name stored in item comes from the entity's getCurrency
   * value.
   */
  private void initCurrencySpinner(View view) {
    currencySpinner = (Spinner) view.findViewById(R.id.item_main_field_currency);
    DbHelper db = ((MainActivity) getActivity()).getDb();
    SearchCriteria searchCriteria = new SearchCriteria(new CurrencySchema());
    List<Currency> currencies = db.queryAsList(searchCriteria);
    ArrayAdapter<Currency> currencyDataAdapter = new ArrayAdapter<Currency>(getActivity(),
        android.R.layout.simple_spinner_item, currencies);
    currencyDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    currencySpinner.setAdapter(currencyDataAdapter);
    if (!TextUtils.isEmpty(item.getCurrencyId())) {
      for (int i = 0; currencyDataAdapter != null && i < currencyDataAdapter.getCount(); i++) {
        if (item.getCurrencyId().equals(currencyDataAdapter.getItem(i).getId())) {
          currencySpinner.setSelection(i);
          break;
        }
      }

    }

    currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Currency currency = (Currency) currencySpinner.getSelectedItem();
        String currencyId = currency.getId();
        String currencyName = currency.getCurrency();
        item.setCurrencyId(currencyId);
        item.setCurrency(currencyName);

      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    ((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.action_bar_cutPaper_hall_title);
    ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
    backBtn.setVisibility(View.VISIBLE);
    backBtn.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
  }

  public void updateView(Item item) {
    // Assigned first, because every spinner init below reads the item's ids.
    this.item = item;
    // The spinners are part of the same activity form; each is filled and set to the item's value.
    View form = getActivity().findViewById(android.R.id.content);
    initCategorySpinner(form);
    initVendorSpinner(form);
    initEventSpinner(form);
    initCurrencySpinner(form);
    ImageView image = (ImageView) getActivity().findViewById(R.id.item_main_image_imagePath);
    // Null and empty paths both fall back to the placeholder picture.
    if (item.getImagePath() != null && item.getImagePath().length() > 0) {
      setPic(image, item.getImagePath());
    } else {
      image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_new_picture));
    }
    EditText itemNo = (EditText) getActivity().findViewById(R.id.item_main_field_itemNo);
    itemNo.setText(item.getItemNo());
    EditText itemDesc = (EditText) getActivity().findViewById(R.id.item_main_field_itemDesc);
    itemDesc.setText(item.getItemDesc());
    EditText price = (EditText) getActivity().findViewById(R.id.item_main_field_price);
    price.setText(item.getPrice());
    EditText note = (EditText) getActivity().findViewById(R.id.item_main_field_note);
    note.setText(item.getNote());
  }

  /**
   * Clears the image, item number, description and price only. The note and spinners keep showing
   * the values that the new item copied from the old one.
   */
  public void resetViewForNew() {
    ImageView image = (ImageView) getActivity().findViewById(R.id.item_main_image_imagePath);
    image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_new_picture));

    EditText itemNo = (EditText) getActivity().findViewById(R.id.item_main_field_itemNo);
    itemNo.setText("");

    EditText itemDesc = (EditText) getActivity().findViewById(R.id.item_main_field_itemDesc);
    itemDesc.setText("");

    EditText price = (EditText) getActivity().findViewById(R.id.item_main_field_price);
    price.setText("");
  }

  private void setPic(ImageView imageView, String imagePath) {
    // Decodes sampled down toward 300x300, the medium copy's size, so a full-size photo is never
    // loaded whole. An unreadable file gives null, which leaves the view empty.
    Bitmap bitmap = BitmapUtils.resizeBitmap(imagePath, 300, 300);
    imageView.setImageBitmap(bitmap);
  }

  /**
   * Exposed as BaseEntity, so callers need a cast to reach Item fields.
   */
  public BaseEntity getItem() {
    return item;
  }

  public void setItem(Item item) {
    this.item = item;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.bar_action_back:
      getActivity().getSupportFragmentManager().popBackStack();
      break;
    case R.id.bar_action_new:
      // The new item keeps currency, note, event, category and vendor from the current item. Its
      // item number, description, price and image path come from new Item defaults, and the screen
      // is reset to match.
      Item newItem = new Item();
      newItem.setCurrencyId(item.getCurrencyId());
    
      newItem.setCurrency(item.getCurrency());
    
      newItem.setNote(item.getNote());
     
      newItem.setEventId(item.getEventId());
      
      newItem.setEventName(item.getEventName());
      
      newItem.setCategoryId(item.getCategoryId());
  
      newItem.setCategoryName(item.getCategoryName());
    
      newItem.setVendorId(item.getVendorId());
     
      newItem.setVendorName(item.getVendorName());
      item = newItem;
      resetViewForNew();
      ((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.title_new_item);
      break;
    case R.id.bar_action_barcode:
      // Pulls unsaved edits into item before leaving the form, so they are kept in the entity
      // while the barcode screen is shown.
      uiToEntity();
      gotoBarcodeView();
      break;
    case R.id.bar_action_save:
      // Text fields must be copied in before saving; the spinner values are already in item
      // through their listeners. After the save, the title switches to edit mode.
      uiToEntity();
      DbHelper db = ((MainActivity) getActivity()).getDb();
      db.save(item);
      Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity()
          .getString(R.string.label_save_sucess),
          Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      ((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.title_edit_item);
      break;
    case R.id.item_main_image_imagePath:
      // Edits are copied in first, because the image screen receives this same item object.
      uiToEntity();
      gotoItemImageView(item);
      break;
    default:
      break;
    }
  }

  private void gotoBarcodeView() {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    BarcodeFragment barcodeFragment = new BarcodeFragment();
    // Tagged "barcode" so it can be found through the fragment manager, and added to the back
    // stack so back returns here.
    ft.replace(R.id.realtabcontent, barcodeFragment, "barcode");
    ft.addToBackStack(null);
    ft.commit();
  }

  /**
   * The item number is upper-cased and written back to its field, so the screen shows the stored
   * value. For example, "ab12" is stored and shown as "AB12". The other fields are copied exactly
   * as typed.
   */
  private void uiToEntity() {
    EditText itemNo = (EditText) getActivity().findViewById(R.id.item_main_field_itemNo);
    item.setItemNo(itemNo.getText().toString().toUpperCase());
    itemNo.setText(item.getItemNo());
    EditText itemDesc = (EditText) getActivity().findViewById(R.id.item_main_field_itemDesc);
    item.setItemDesc(itemDesc.getText().toString());
    EditText price = (EditText) getActivity().findViewById(R.id.item_main_field_price);
    item.setPrice(price.getText().toString());
    EditText note = (EditText) getActivity().findViewById(R.id.item_main_field_note);
    item.setNote(note.getText().toString());
  }

  /**
   * The image screen shares the item. An empty path marks it as a new image instead of an edit of
   * an existing one.
   */
  private void gotoItemImageView(Item item) {
    ItemImageFragment itemImage = new ItemImageFragment();
    itemImage.setItem(item);
    if (TextUtils.isEmpty(item.getImagePath())) {
      itemImage.setNewImage(true);
    }
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Replaces the content area under the tag "itemImage" and adds the change to the back stack,
    // so back returns to the form.
    ft.replace(R.id.realtabcontent, itemImage, "itemImage");
    ft.addToBackStack(null);
    ft.commit();
  }

}
