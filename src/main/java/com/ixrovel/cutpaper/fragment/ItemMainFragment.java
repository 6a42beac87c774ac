/*
 * Edits one Item in a form: four dropdowns loaded from the database write the chosen entry's id
 * and name straight into the item, and uiToEntity copies the text fields into it before saving,
 * scanning or opening the image screen. onCreateView builds the dropdowns from the item's current
 * ids, onActivityCreated sets the title and fills the fields through updateView, and onStart
 * consumes any pending barcode result held by MainActivity. onStart shows the shared action bar
 * buttons and hides the tabs, and onStop undoes both. onClick routes the back, new, barcode, save
 * and image clicks by view id.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

/**
 * Edit screen for one Item. The same Item instance is shared with the image screen, so edits made
 * there show up here. setItem must be called before the view is created, because the
 * spinner setup reads the item's ids without a null check.
 */
public class ItemMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag for the lifecycle log lines below.
     */
    private static final String TAG = ItemMainFragment.class.getSimpleName();
    private boolean isViewInited = false;

    /**
     * The entity that every spinner listener, uiToEntity and onClick write into. The listeners
     * read this field at call time, so after the new button replaces it, later selections go to
     * the new item.
     */
    private Item item;

    /**
     * Kept as fields so each anonymous listener can read the current selection from its spinner.
     */
    private Spinner categorySpinner;
    private Spinner vendorSpinner;
    private Spinner eventSpinner;
    private Spinner currencySpinner;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Kept over a configuration change (e.g. rotation), so the spinner setup finds the item set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // set layout
        View view = inflater.inflate(R.layout.view_item_main, container, false);

        // register imagePath click listener
        ImageView image = (ImageView) view.findViewById(R.id.item_main_image_imagePath);
        // The fragment itself handles this click; onClick matches the image's id and opens the
        // image screen.
        image.setOnClickListener(this);

        // init dropdowns
        initCategorySpinner(view);
        initVendorSpinner(view);
        initEventSpinner(view);
        initCurrencySpinner(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // update view
        if (item != null) {

            // The title bar belongs to the activity layout, not to this fragment's view, so it is
            // looked up through the activity.
            TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
            if (item.isNew()) {
                title.setText(R.string.title_new_item);
            } else {
                title.setText(R.string.title_edit_item);
            }
            // Runs after onCreateView, so the text fields this fills already exist.
            updateView(item);
        }
    }

    /**
     * Loads vendors using criteria built from the schema alone, then preselects the item's vendor.
     * If the id is empty or matches nothing, the spinner stays on position 0. A Spinner reports
     * its initial selection to the listener after layout, so the item then takes that first
     * vendor.
     */
    private void initVendorSpinner(View view) {
        vendorSpinner = (Spinner) view.findViewById(R.id.item_main_field_vendorName);

        // populate vendor name spinner
        DbHelper db = ((MainActivity)getActivity()).getDb();
        SearchCriteria searchCriteria = new SearchCriteria(new VendorSchema());
        List <Vendor> vendors = db.queryAsList(searchCriteria);

        // ArrayAdapter shows each entry by its toString().
        ArrayAdapter<Vendor> vendorDataAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, vendors);
        vendorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vendorSpinner.setAdapter(vendorDataAdapter);

        // Linear scan by id; the first equal id wins. For example, an item vendor id "7" with
        // adapter ids "3", "7", "9" selects position 1.
        if (! TextUtils.isEmpty(item.getVendorId())) {
            for (int i = 0; vendorDataAdapter != null && i < vendorDataAdapter.getCount(); i++) {
                if (item.getVendorId().equals(vendorDataAdapter.getItem(i).getId())) {
                    vendorSpinner.setSelection(i);
                    break;
                }
            }
        }

        // set spinner selection listener
        vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the selection from the spinner itself; this is the same entry as the
                // position argument.
                Vendor vendor = (Vendor) vendorSpinner.getSelectedItem();
                String vendorId = vendor.getId();
                String vendorName = vendor.getVendorName();

                // The name is stored alongside the id, so the item carries its display text
                // without another lookup.
                item.setVendorId(vendorId);
                item.setVendorName(vendorName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    /**
     * Same pattern as initVendorSpinner, applied to categories; the listener copies the category's
     * id and name into the item.
     */
    private void initCategorySpinner(View view) {
        categorySpinner = (Spinner) view.findViewById(R.id.item_main_field_categoryName);

        DbHelper db = ((MainActivity)getActivity()).getDb();
        SearchCriteria searchCriteria = new SearchCriteria(new CategorySchema());
        List <Category> categories = db.queryAsList(searchCriteria);

        ArrayAdapter<Category> categoryDataAdapter = new ArrayAdapter<Category>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        categoryDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryDataAdapter);

        if (! TextUtils.isEmpty(item.getCategoryId())) {
            for (int i = 0; categoryDataAdapter != null && i < categoryDataAdapter.getCount(); i++) {
                if (item.getCategoryId().equals(categoryDataAdapter.getItem(i).getId())) {
                    categorySpinner.setSelection(i);
                    break;
                }
            }
        }

        // set spinner selection listener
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
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

    }

    /**
     * Same pattern as initVendorSpinner, applied to events; the listener copies the event's id and
     * name into the item.
     */
    private void initEventSpinner(View view) {
        eventSpinner = (Spinner) view.findViewById(R.id.item_main_field_eventName);

        DbHelper db = ((MainActivity)getActivity()).getDb();
        SearchCriteria searchCriteria = new SearchCriteria(new EventSchema());
        List <Event> events = db.queryAsList(searchCriteria);

        ArrayAdapter<Event> eventDataAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, events);
        eventDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventSpinner.setAdapter(eventDataAdapter);

        if (! TextUtils.isEmpty(item.getEventId())) {
            for (int i = 0; eventDataAdapter != null && i < eventDataAdapter.getCount(); i++) {
                if (item.getEventId().equals(eventDataAdapter.getItem(i).getId())) {
                    eventSpinner.setSelection(i);
                    break;
                }
            }
        }

        // set spinner selection listener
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
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

    }

    /**
     * Same pattern as initVendorSpinner, applied to currencies; the entry's getCurrency value is
     * stored as the item's currency name.
     */
    private void initCurrencySpinner(View view) {
        currencySpinner = (Spinner) view.findViewById(R.id.item_main_field_currency);

        DbHelper db = ((MainActivity)getActivity()).getDb();
        SearchCriteria searchCriteria = new SearchCriteria(new CurrencySchema());
        List <Currency> currencies = db.queryAsList(searchCriteria);

        ArrayAdapter<Currency> currencyDataAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, currencies);
        currencyDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(currencyDataAdapter);

        if (! TextUtils.isEmpty(item.getCurrencyId())) {
            for (int i = 0; currencyDataAdapter != null && i < currencyDataAdapter.getCount(); i++) {
                if (item.getCurrencyId().equals(currencyDataAdapter.getItem(i).getId())) {
                    currencySpinner.setSelection(i);
                    break;
                }
            }
        }

        // set spinner selection listener
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Currency currency = (Currency) currencySpinner.getSelectedItem();
                String currencyId = currency.getId();
                // The currency text serves as the display name here, stored through setCurrency.
                String currencyName = currency.getCurrency();

                item.setCurrencyId(currencyId);
                item.setCurrency(currencyName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // get back barcode result
        String scanResult = ((MainActivity)getActivity()).getScanResult();
        if (! TextUtils.isEmpty(scanResult)) {
            // set barcode to note field
            item.setNote(scanResult);
            // reset barcode result
            ((MainActivity)getActivity()).setScanResult("");
            // put barcode scan result to note field
            EditText note = (EditText) getActivity().findViewById(R.id.item_main_field_note);
            // onActivityCreated has already filled the note from the item before onStart, so the
            // field is set again here to show the scanned value.
            note.setText(item.getNote());
        }

        // These buttons are shared activity views; each start rewires their listener to this
        // fragment, and onStop hides them again.
        ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        ImageView saveBtn = (ImageView) getActivity().findViewById(R.id.bar_action_save);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(this);

        ImageView qrBtn = (ImageView) getActivity().findViewById(R.id.bar_action_barcode);
        qrBtn.setVisibility(View.VISIBLE);
        qrBtn.setOnClickListener(this);

        ImageView newBtn = (ImageView) getActivity().findViewById(R.id.bar_action_new);
        newBtn.setVisibility(View.VISIBLE);
        newBtn.setOnClickListener(this);

        // The tab bar is hidden while editing and made visible again in onStop.
        getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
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

        // Reverses what onStart showed, so the next screen starts with these bar buttons hidden
        // and the tabs visible.
        getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bar_action_barcode).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bar_action_save).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);

        getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
    }

    /**
     * Also rebinds the item field to the argument. A null or empty image path shows the
     * placeholder; otherwise the file is decoded. The spinners are not touched here; they were
     * positioned from the item in onCreateView.
     */
    public void updateView(Item item) {
        this.item = item;

        // check if image is exist
        ImageView image = (ImageView) getActivity().findViewById(R.id.item_main_image_imagePath);
        if (item.getImagePath() != null &&
            item.getImagePath().length() > 0) {

            setPic(image, item.getImagePath());

        } else {

            image.setImageDrawable(getActivity().getResources().
                    getDrawable(R.drawable.ic_new_picture));

        }

        // set text fields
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
     * Clears the image and three of the text fields but leaves the note and the spinners, which
     * matches what the new button carries into the fresh item.
     */
    public void resetViewForNew() {
        ImageView image = (ImageView) getActivity().findViewById(R.id.item_main_image_imagePath);
        image.setImageDrawable(getActivity().getResources().
                getDrawable(R.drawable.ic_new_picture));

        EditText itemNo = (EditText) getActivity().findViewById(R.id.item_main_field_itemNo);
        itemNo.setText("");

        EditText itemDesc = (EditText) getActivity().findViewById(R.id.item_main_field_itemDesc);
        itemDesc.setText("");

        EditText price = (EditText) getActivity().findViewById(R.id.item_main_field_price);
        price.setText("");
    }

    /**
     * Decodes the file sampled down toward 300x300, the medium copy's size, so a full-size photo
     * is never loaded whole. If the file cannot be decoded, the bitmap is null and the view shows
     * nothing.
     */
    private void setPic(ImageView imageView, String imagePath) {
        Bitmap bitmap = BitmapUtils.resizeBitmap(imagePath, 300, 300);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Exposes the item typed as its BaseEntity supertype.
     */
    public BaseEntity getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Each view registered with this listener is dispatched by its id.
        switch (v.getId()) {

            // ActionBar Back button
            case R.id.bar_action_back:
                // Returns to the previous screen; text typed since the last uiToEntity is not
                // copied into the item on this path.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            // clean all fields and start over
            case R.id.bar_action_new:

                // preserve some text info after clean up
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
                // make new item
                item = newItem;
                // reset UI
                resetViewForNew();
                // The title bar is switched to the new-item title, matching the blank form.
                TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
                title.setText(R.string.title_new_item);
                break;

            // launch barcode scan
            case R.id.bar_action_barcode:
                // Copies the typed text into the item first, because on return updateView refills
                // the fields from the item.
                uiToEntity();
                gotoBarcodeView();
                break;

            case R.id.bar_action_save:
                // add item to db
                uiToEntity();
                DbHelper db = ((MainActivity)getActivity()).getDb();
                db.save(item);

                // show sucess
                final Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                        getActivity().getString(R.string.label_save_sucess),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // modify ribbon title
                TextView ribbonTitle = (TextView) getActivity().findViewById(R.id.bar_title);
                // After a save the screen shows the edit title, matching what onActivityCreated
                // picks for an item that is not new.
                ribbonTitle.setText(R.string.title_edit_item);
                break;

            case R.id.item_main_image_imagePath:
                // Same reason as for the barcode path: the image screen receives this same item
                // instance, so it sees the typed text.
                uiToEntity();
                gotoItemImageView(item);
                break;

            default:
                break;
        }
    }

    private void gotoBarcodeView() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BarcodeFragment barcodeFragment = new BarcodeFragment();
        // Replaces the content area and adds to the back stack, so Back returns here and this
        // fragment's view is rebuilt with the retained item.
        ft.replace(R.id.realtabcontent, barcodeFragment, "barcode");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void uiToEntity() {
        // set text fields
        EditText itemNo = (EditText) getActivity().findViewById(R.id.item_main_field_itemNo);
        // The item number is upper-cased and written back to the field, so the screen shows the
        // stored form; for example "ab12" becomes "AB12".
        item.setItemNo(itemNo.getText().toString().toUpperCase());
        itemNo.setText(item.getItemNo());

        EditText itemDesc = (EditText) getActivity().findViewById(R.id.item_main_field_itemDesc);
        // Description, price and note are stored exactly as typed; the price stays a string.
        item.setItemDesc(itemDesc.getText().toString());

        EditText price = (EditText) getActivity().findViewById(R.id.item_main_field_price);
        item.setPrice(price.getText().toString());

        EditText note = (EditText) getActivity().findViewById(R.id.item_main_field_note);
        item.setNote(note.getText().toString());
    }

    // change view to item image edit view
    // passing item to the view
    private void gotoItemImageView(Item item) {

        // get itemImage view and set item
        ItemImageFragment itemImage = new ItemImageFragment();
        // Handing over this instance rather than a copy is what lets edits made on the image
        // screen show here.
        itemImage.setItem(item);

        // TextUtils.isEmpty treats null and "" alike, so either one marks the image as new.
        if (TextUtils.isEmpty(item.getImagePath())) {
            itemImage.setNewImage(true);
        }

        // change current view to itemImage view
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag "itemImage" lets the fragment manager find this screen by name, and the back
        // stack entry returns here.
        ft.replace(R.id.realtabcontent, itemImage, "itemImage");
        ft.addToBackStack(null);
        ft.commit();
    }

}
