/*
 * Shows the saved Items in a filterable list and runs in one of two modes chosen by submitItem. In
 * browse mode a tap opens the item in ItemMainFragment, and the bar's new button starts a blank
 * Item. In selection mode taps tick checkboxes, and the send-mail button exports the ticked items
 * through showDialog, doSendMail, doPdf or doXls, and doMail. The mode, event and vendor setters
 * must run before the view is created, because onCreateView, onStart and initListView all read
 * them. The items list is shared by the adapter, the click handlers, the context menu and the
 * export code.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.adapter.ItemListViewAdapter;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.entity.Vendor;
import com.ixrovel.cutpaper.schema.ItemSchema;
import com.ixrovel.cutpaper.util.PdfHeaderFooter;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * One instance is the listener for list taps, for every button click (onClick switches on the view
 * id) and for search text changes, so all of them work on the same fields.
 */
public class ItemListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {
    
    private static final String TAG = ItemListFragment.class.getSimpleName();
    
    /**
     * Each constant is both the value the dialog button passes in and the value doSendMail
     * compares against; any other string makes doSendMail return without writing a file.
     */
    private static final String SENT_MAIL_WITH_PDF = "PDF";
    private static final String SENT_MAIL_WITH_EXCEL = "EXCEL";
    
    /**
     * Set in onCreate; initListView and onContextItemSelected cast it to MainActivity to reach the
     * database, so the host activity must be a MainActivity.
     */
    private FragmentActivity context;
    private ListView listView;
    private ImageView newBtn;
    private ImageView searchBtn;
    private ImageView searchClearBtn;
    private EditText searchText;
    /**
     * Positions from onItemClick and the context menu index straight into this list, and
     * doSendMail reads each element's selected flag from it rather than from the row views.
     */
    private List<Item> items;
    private ItemListViewAdapter adapter;
    /**
     * Selection mode: it decides the bar layout in onStart, the query filters in initListView,
     * what a tap does, and whether an interstitial ad is loaded.
     */
    private boolean submitItem = false;
    /**
     * Narrows the query to one event, but only in selection mode and only when its id is
     * non-empty.
     */
    private Event submitItemEvent;
    /**
     * Narrows the query to one vendor like submitItemEvent, and doMail also uses its email as the
     * recipient.
     */
    private Vendor submitItemVendor;
    /**
     * Created only in selection mode; its listener shows the ad as soon as it is received.
     */
    private InterstitialAd interstitialAd;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        context = getActivity();
    }
    
    public void onStart() {
        Log.d(TAG, "onStart");
        
        super.onStart();
        
        // The bar widgets belong to the activity and are shared with other screens, so everything
        // shown here is hidden again in onStop.
        TextView title = (TextView) context.findViewById(R.id.bar_title);
        
        // Selection mode shows the back button, the list actions row and the select-all checkbox,
        // and it hides the tabs. Browse mode only shows the new button.
        if(submitItem) {
            title.setText(R.string.title_select_item);
            
            ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(this);
            
            LinearLayout actionsLayout = (LinearLayout) getActivity().findViewById(R.id.view_list_actions);
            actionsLayout.setVisibility(View.VISIBLE);
            
            Button mailBtn = (Button) getActivity().findViewById(R.id.send_mail);
            mailBtn.setOnClickListener(this);
            
            CheckBox cb = (CheckBox) getActivity().findViewById(R.id.select_all);
            cb.setOnClickListener(this);
            
            // hide tab view
            getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
        } else {
            title.setText(R.string.title_item);
            
            newBtn = (ImageView) context.findViewById(R.id.bar_action_new);
            newBtn.setVisibility(View.VISIBLE);
            newBtn.setOnClickListener(this);
        }
    };
    
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        
        // Every widget is reset whichever mode was active, so the next fragment starts with a
        // plain bar and visible tabs.
        getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);
        
        // hide back button
        getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
        
        // hide list actions
        getActivity().findViewById(R.id.view_list_actions).setVisibility(View.GONE);
        
        // show tab view
        getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
        
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.view_list, container, false);
        
        // The listener is attached first so that typing filters the list at once; the search
        // button then only repeats the same filtering.
        searchText = (EditText) view.findViewById(R.id.view_list_search_text);
        searchText.addTextChangedListener(this);
        searchClearBtn = (ImageView) view.findViewById(R.id.view_list_search_clear);
        searchClearBtn.setOnClickListener(this);
        searchBtn = (ImageView) view.findViewById(R.id.view_list_search_btn);
        searchBtn.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.view_list_items);
        // Must come after searchText is assigned, because initListView reads the current search
        // text into the query.
        initListView();
        
        if(submitItem) {
            // The ad is only requested when the list is used for picking items to send.
            interstitialAd = new InterstitialAd(getActivity(), "YOUR_ADMOB_PUBLISHER_ID");
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onReceiveAd(Ad ad) {
                    Log.d(TAG, "interstitialAd.onReceiveAd");
                    // isReady guards show() in case the ad was received but cannot yet be
                    // displayed; in that case it is only logged and never shown.
                    if (interstitialAd.isReady()) {
                        interstitialAd.show();
                    } else {
                        Log.e(TAG, "interstitialAd.onReceiveAd -- not ready");
                    }
                }

                @Override
                public void onPresentScreen(Ad ad) {
                    Log.d(TAG, "interstitialAd.onPresentScreen");
                }

                @Override
                public void onLeaveApplication(Ad ad) {
                    Log.d(TAG, "interstitialAd.onLeaveApplication");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                    Log.d(TAG, "interstitialAd.onFailedToReceiveAd : " + errorCode);
                }

                @Override
                public void onDismissScreen(Ad ad) {
                    Log.d(TAG, "interstitialAd.onDismissScreen");
                }
            });
            // Loading is asynchronous, and the ad is shown later from onReceiveAd, not here.
            interstitialAd.loadAd(new AdRequest());
        }
        
        return view;
    }
    
    private void initListView() {
        DbHelper db = ((MainActivity)context).getDb();
        
        // The search box text at this moment goes into the query as value 1. Later typing does not
        // query the database again; it filters the loaded list through the ListView text filter.
        String searchValue = searchText.getText().toString();
        SearchCriteria searchCriteria = new SearchCriteria(new ItemSchema());
        searchCriteria.setSearchValue1(searchValue);
        // Example: an event with id "E1" and no vendor sets value 2 to "E1" and leaves value 3
        // unset, so only that event's items are loaded.
        if(submitItem) {
            if(submitItemEvent != null && !TextUtils.isEmpty(submitItemEvent.getId())) {
                searchCriteria.setSearchValue2(submitItemEvent.getId());
            }
            if(submitItemVendor != null && !TextUtils.isEmpty(submitItemVendor.getId())) {
                searchCriteria.setSearchValue3(submitItemVendor.getId());
            }
        }
        items = db.queryAsList(searchCriteria);
        
        // The adapter receives the submitItem mode along with the list, so rows can be built for
        // selection or for browsing.
        adapter = new ItemListViewAdapter(context, R.layout.view_item_list, items, submitItem);
        listView.setAdapter(adapter);
        // Turns on the adapter filter that setFilterText and clearTextFilter in onClick and
        // afterTextChanged depend on.
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);
        // This fragment is the context menu listener, so a long press leads to onCreateContextMenu
        // and then onContextItemSelected.
        listView.setOnCreateContextMenuListener(this);
    }
    
    /**
     * Builds a row entrance animation in which each row fades from transparent to opaque while
     * sliding in from one own width to the left, both over 500 ms.
     */
    private LayoutAnimationController setListAnim() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        // The from-X value of -1 relative to self starts each row a full row width to the left of
        // its final place; the Y values stay 0, so there is no vertical movement.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, 
                Animation.RELATIVE_TO_SELF, 0f, 
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        // A delay of 0.5 starts each child half an animation length (250 ms) after the one before,
        // in list order: the third row starts at 500 ms and ends at 1000 ms.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        
        return controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // In browse mode the item is handed over as is, so the detail fragment works on the same
        // object that is held in this list.
        Item item = items.get(position);
        
        if(submitItem) {
            // The adapter stores a ViewHolder as the row tag. After the checkbox is toggled its
            // state is copied into the Item, because the export reads Item.isSelected and not the
            // views.
            ItemListViewAdapter.ViewHolder viewHolder = (ItemListViewAdapter.ViewHolder) view.getTag();
            viewHolder.isSelected.toggle();
            item.setSelected(viewHolder.isSelected.isChecked());
        } else {
            // When the layout already holds an item_main fragment, as in a two-pane screen, it is
            // updated in place; otherwise the list is replaced by a new detail fragment.
            ItemMainFragment itemMain = (ItemMainFragment) context.getSupportFragmentManager().findFragmentById(R.id.item_main);
            if(itemMain != null) {
                itemMain.updateView(item);
            } else {
                gotoItemMainView(item);
            }
        }
        
    }
    
    private void gotoItemMainView(Item item) {
        // Also used by the new button with an empty Item. The replacement is added to the back
        // stack, so Back returns to this list.
        ItemMainFragment itemMain = new ItemMainFragment();
        itemMain.setItem(item);
        
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, itemMain, "itemMain");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.bar_action_back :
            // Returns to whatever screen pushed this list in selection mode.
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        case R.id.bar_action_new :
            Item item = new Item();
            gotoItemMainView(item);
            break;
        case R.id.view_list_search_btn :
            // An empty box removes the filter and hides the clear button; otherwise the filter is
            // applied and the clear button is shown, the same as afterTextChanged.
            if(TextUtils.isEmpty(searchText.getText().toString())) {
                listView.clearTextFilter();
                searchClearBtn.setVisibility(View.INVISIBLE);
            } else {
                listView.setFilterText(searchText.getText().toString());
                searchClearBtn.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.view_list_search_clear :
            // setText("") already fires afterTextChanged, which clears the filter; the next two
            // lines make the same reset explicit.
            searchText.setText("");
            listView.clearTextFilter();
            searchClearBtn.setVisibility(View.INVISIBLE);
            break;
        case R.id.send_mail :
            showDialog();
            
            break;
        case R.id.select_all :
            // Copies the checkbox state to every loaded item, both ticking and unticking all of
            // them, and then refreshes the rows so their checkboxes match.
            CheckBox cb = (CheckBox) getActivity().findViewById(R.id.select_all);
            for(Item i : items) {
                i.setSelected(cb.isChecked());
                adapter.notifyDataSetChanged();
            }
            break;
        default :
            break;
        }
        
    }
    
    private void showDialog() {
        
        // The positive button chooses Excel and the negative button chooses PDF; each closes the
        // dialog before the export runs.
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_send_mail)
            .setPositiveButton(getResources().getString(R.string.title_with_excel), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doSendMail(ItemListFragment.SENT_MAIL_WITH_EXCEL);
            }
        })
        .setNegativeButton(getResources().getString(R.string.title_with_pdf), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doSendMail(ItemListFragment.SENT_MAIL_WITH_PDF);
            }
        })
        .show();
    }
    
    private void doSendMail(String sentMailType) {
        // Only items whose selected flag was set through a tap or select-all are exported.
        List<Item> selectedItems = new ArrayList<Item>();
        for(Item item : items) {
            if(item.isSelected()) {
                selectedItems.add(item);
            }
        }
        Log.d("selectedItems=", String.valueOf(selectedItems.size()));
        
        // With nothing selected no file is written; a centred toast is shown instead.
        if(selectedItems.size() > 0) {
            // The folder and the base name are fixed, so each export of a given type overwrites
            // the one before.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.vendor-app.example/tradepartner/";
            String fileName = "item";
            String fileExt = "";
            String mimeType = "";
            if(ItemListFragment.SENT_MAIL_WITH_PDF.equals(sentMailType)) {
                fileExt = ".pdf";
                mimeType = "application/pdf";
            } else if(ItemListFragment.SENT_MAIL_WITH_EXCEL.equals(sentMailType)) {
                fileExt = ".xls";
                mimeType = "application/excel";
            } else {
                return;
            }
            // Example: a PDF export gives the folder path followed by "item.pdf", and an Excel
            // export gives "item.xls".
            String fileFullPath = filePath + fileName + fileExt;
            
            File dir = new File(filePath);
            // mkdirs creates any missing parent folders as well, so the first export on a device
            // can write its file.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(fileFullPath);
            // Removing the old file means that a failed write leaves no file behind, and doMail
            // does not attach a stale export from an earlier run.
            if (file.exists()) {
                file.delete();
            }
            Log.d("FileCreator", "File Path: " + fileFullPath);
            
            // The type is checked a second time to pick the writer; the unknown case already
            // returned above.
            if(ItemListFragment.SENT_MAIL_WITH_PDF.equals(sentMailType)) {
                doPdf(fileFullPath, selectedItems);
            } else if(ItemListFragment.SENT_MAIL_WITH_EXCEL.equals(sentMailType)) {
                doXls(fileFullPath, selectedItems);
            } else {
                return;
            }
            
            // doMail runs even if writing failed, but it only acts when the file exists.
            doMail(fileFullPath, mimeType);
            
        } else {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
                    getActivity().getString(R.string.message_no_item_select), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }
    
    private void doXls(String fileFullPath, List<Item> selectedItems) {
        // HSSFWorkbook writes the binary .xls format, which matches the ".xls" extension and the
        // Excel MIME type chosen in doSendMail.
        Workbook wb = new HSSFWorkbook();
        FileOutputStream fileOut = null;
        
        try {
            Sheet sheet = wb.createSheet("Item List");
            // Row 1 holds the logo and the date, and it is repeated at the top of every printed
            // page.
            sheet.setRepeatingRows(CellRangeAddress.valueOf("1:1"));
            CreationHelper helper = wb.getCreationHelper();
            Drawing drawing = sheet.createDrawingPatriarch();
            
            PrintSetup printSetup = sheet.getPrintSetup();
            printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
            // Scales printing so that all three columns fit one page width on A4.
            printSetup.setFitWidth((short) 1);
            
            Footer footer = sheet.getFooter();
            // The page fields are placeholders that the spreadsheet program fills in when
            // printing, for example "Page 2 of 5".
            footer.setCenter( "Page " + HeaderFooter.page() + " of " + HeaderFooter.numPages() + "\n");
            footer.setRight("Powered by \nwww.vendor-app.example");

            // Used only for the date cell, which sits right-aligned at the bottom of the header
            // row.
            CellStyle headerCs = wb.createCellStyle();
            headerCs.setAlignment(CellStyle.ALIGN_RIGHT);
            headerCs.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            
            // Wrapping is needed because the detail and note cells contain line breaks.
            CellStyle cs = wb.createCellStyle();
            cs.setWrapText(true);
            cs.setAlignment(CellStyle.ALIGN_LEFT);
            cs.setVerticalAlignment(CellStyle.VERTICAL_TOP);
            
            // Widths are in 1/256 of a character, so 29*256 = 7424 gives about 29 characters for
            // the image column.
            sheet.setColumnWidth(0, 29*256);
            sheet.setColumnWidth(1, 31*256);
            sheet.setColumnWidth(2, 28*256);
            
            // rowNum is always one past the row just created, so rowNum - 1 is the index of the
            // current row that the picture anchors refer to.
            short rowNum = 0;
            Row row = null;
            Cell cell = null;
            
            row = sheet.createRow(rowNum);
            rowNum++;
            row.setHeightInPoints(41);
            
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream  = null;
            try {
                // The logo asset is copied into memory in 1024-byte chunks, because addPicture
                // takes a byte array.
                inputStream = getActivity().getAssets().open("ic_logo.jpg");
                outputStream = new ByteArrayOutputStream(); 
                byte[] b = new byte[1024];
                int nRead = 0;
                while( (nRead = inputStream.read(b)) != -1 ) {
                    outputStream.write(b, 0, nRead);
                }
                int pic = wb.addPicture(outputStream.toByteArray(), Workbook.PICTURE_TYPE_JPEG);
                ClientAnchor anchor = helper.createClientAnchor();
                // Both anchor corners are on row 0. In HSSF, dx is in 1/1024 of a column width and
                // dy in 1/256 of a row height, so the logo spans column 0 and about a fifth
                // (210/1024) of column 1, at nearly the full row height (254/256).
                anchor.setCol1(0);
                anchor.setRow1(rowNum - 1);
                anchor.setCol2(1);
                anchor.setRow2(rowNum - 1);
                anchor.setDx1(0);
                anchor.setDx2(210);
                anchor.setDy1(0);
                anchor.setDy2(254);
                drawing.createPicture(anchor, pic);
            } catch (Exception err) {
            } finally {
                if(outputStream != null) outputStream.close();
                if(inputStream != null) inputStream.close();
            }
            
            cell = row.createCell(2);
            // The date uses a day/month/year pattern and is prefixed with "Date : ".
            cell.setCellValue(helper.createRichTextString("Date : " + DateFormat.format("dd/MM/yyyy", new Date()).toString()));
            cell.setCellStyle(headerCs);
            
            // Each selected item gets one 160-point row, with the image in column 0, the details
            // in column 1 and the note in column 2.
            for(Item item : selectedItems) {
                row = sheet.createRow(rowNum);
                rowNum++;
                row.setHeightInPoints(160);
                
                cell = row.createCell(0);
                cell.setCellStyle(cs);
                // Items without an image path keep an empty styled cell. If decodeFile cannot read
                // the file it returns null, and the exception that follows is caught, so that row
                // also gets no picture.
                if(!TextUtils.isEmpty(item.getImagePathSmall())) {
                    try {
                        outputStream = new ByteArrayOutputStream();
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(item.getImagePathSmall(), bmOptions);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                        int pic = wb.addPicture(outputStream.toByteArray(), Workbook.PICTURE_TYPE_JPEG);
                        ClientAnchor anchor = helper.createClientAnchor();
                        // Both corners are in column 0 of the current row, with offsets 20 to 1003
                        // and 10 to 245, which leaves a small margin on every side inside the
                        // cell.
                        anchor.setCol1(0);
                        anchor.setRow1(rowNum - 1);
                        anchor.setCol2(0);
                        anchor.setRow2(rowNum - 1);
                        anchor.setDx1(20);
                        anchor.setDx2(1003);
                        anchor.setDy1(10);
                        anchor.setDy2(245);
                        drawing.createPicture(anchor, pic);
                    } catch (Exception err) {
                    } finally {
                        if(outputStream != null) outputStream.close();
                    }
                }
                
                cell = row.createCell(1);
                // Seven labelled lines, one per field, are joined with "\n"; the wrapping style
                // makes each one show on its own line.
                cell.setCellValue(helper.createRichTextString(
                        getString(R.string.label_item_no) + " " + item.getItemNo() + "\n" + 
                        getString(R.string.label_item_desc) + " " + item.getItemDesc() + "\n" +
                        getString(R.string.label_event) + " " + item.getEventName() + "\n" +
                        getString(R.string.label_vendor) + " " + item.getVendorName() + "\n" +
                        getString(R.string.label_category) + " " + item.getCategoryName() + "\n" +
                        getString(R.string.label_currency) + " " + item.getCurrency() + "\n" +
                        getString(R.string.label_price) + " " + item.getPrice()
                        ));
                cell.setCellStyle(cs);
                
                cell = row.createCell(2);
                // The note goes under its label on a new line.
                cell.setCellValue(getString(R.string.label_note) + "\n" + item.getNote());
                cell.setCellStyle(cs);
            }
            
            // The file is created only after the whole workbook is built. An IOException earlier
            // leaves no file, and one while writing deletes it, so doMail sends nothing.
            fileOut = new FileOutputStream(fileFullPath);
            wb.write(fileOut);
            
        } catch (FileNotFoundException e) {
            // Here the file could not be opened, so nothing was written and doMail finds no file.
            Log.e("XLSCreator", "FileNotFoundException:" + e);
        } catch (IOException e) {
            Log.e("XLSCreator", "IOException:" + e);
            new File(fileFullPath).delete();
        } finally {
            // Closing in finally releases the stream whether or not the write succeeded.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException io) {
                    Log.e("XLSCreator", "file close IOException:" + io);
                }
            }
        }
        
    }
    
    /**
     * Sends to submitItemVendor's email, or to no one filled in when no vendor was chosen. No
     * chooser opens unless the export file exists.
     */
    private void doMail(String fileFullPath, String mimeType) {
        // With no vendor set, the address is an empty string.
        String mailTo = getSubmitItemVendor() == null ? "" : getSubmitItemVendor().getEmail();
    	File mailAttachment = new File(fileFullPath);
    	
    	if(mailAttachment != null && mailAttachment.isFile()) {
    		Uri uri = Uri.fromFile(mailAttachment);
    		
    		Log.d("mailto=", mailTo);
    		
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		// EXTRA_EMAIL takes an array of addresses; here it always holds exactly one entry.
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Item List");
    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "please check attachment.\n\n\n\n--------------------------------\nPowered by\nwww.vendor-app.example");
    		// The MIME type comes from doSendMail and matches the file type, so the chooser can
    		// offer apps that accept that kind of attachment.
    		emailIntent.setType(mimeType);
    		// The attachment is passed as a file Uri that points at the export on external
    		// storage.
    		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
    		
    		// The chooser lets the user choose which installed app sends the mail.
    		startActivity(Intent.createChooser(emailIntent,"Choose mail client"));
    	}
    	
    }
    
    @SuppressWarnings("deprecation")
	private void doPdf(String fileFullPath, List<Item> selectedItems) {
        // The margins are left 10, right 10, top 75 and bottom 30 points; the tall top margin
        // keeps body content clear of the page header area.
        Document doc = new Document(PageSize.A4, 10, 10, 75, 30);
        PdfWriter writer = null;
        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(fileFullPath);
            // The writer must be bound to the document before open, or nothing is written to the
            // stream.
            writer = PdfWriter.getInstance(doc, fOut);
            
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream  = null;
            Image headerImage = null;
            try {
                inputStream = getActivity().getAssets().open("ic_logo.jpg");
                outputStream = new ByteArrayOutputStream(); 
                byte[] b = new byte[1024];
                int nRead = 0;
                while( (nRead = inputStream.read(b)) != -1 ) {
                    outputStream.write(b, 0, nRead);
                }
                
                // If the logo cannot be read, headerImage stays null and is still passed to the
                // page event.
                headerImage = Image.getInstance(outputStream.toByteArray());
            } catch (Exception err) {
            } finally {
                if(outputStream != null) outputStream.close();
                if(inputStream != null) inputStream.close();
            }
            
            // The page event is registered before doc.open, so it also applies to the first page.
            writer.setPageEvent(new PdfHeaderFooter(headerImage));
            
            doc.open();
            
            // These are relative widths. With A4's 595 points minus 20 points of side margins and
            // the default table width of 80 percent, the columns are about 184, 138 and 138
            // points.
            float[] columnWidths = {0.4f, 0.3f, 0.3f};
            PdfPTable table = new PdfPTable(columnWidths);
            // Each item always adds exactly three cells, so the table's three columns stay aligned
            // one item per row. A blank paragraph stands in when there is no image path or the
            // image fails to load.
            for(Item item : selectedItems) {
                if(TextUtils.isEmpty(item.getImagePathSmall())) {
                    PdfPCell cell = new PdfPCell(new Paragraph(" "));
                    cell.setBorder(0);
                    cell.setPadding(10);
                    table.addCell(cell);
                } else {
                    try {
                        outputStream = new ByteArrayOutputStream();
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(item.getImagePathSmall(), bmOptions);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        Image image = Image.getInstance(outputStream.toByteArray());
                        image.setAlignment(Image.ALIGN_LEFT);
                        // The true argument scales the image to fit the cell width instead of
                        // overflowing it.
                        PdfPCell cell = new PdfPCell(image, true);
                        cell.setBorder(0);
                        cell.setPadding(10);
                        table.addCell(cell);
                    } catch (Exception err) {
                        PdfPCell cell = new PdfPCell(new Paragraph(" "));
                        cell.setBorder(0);
                        cell.setPadding(10);
                        table.addCell(cell);
                    } finally {
                        if(outputStream != null) outputStream.close();
                    }
                }
                
                // The same seven labelled lines as the Excel export, so both formats show the same
                // details.
                Paragraph para1 = new Paragraph(getString(R.string.label_item_no) + " " + item.getItemNo() + "\n" + 
                        getString(R.string.label_item_desc) + " " + item.getItemDesc() + "\n" +
                        getString(R.string.label_event) + " " + item.getEventName() + "\n" +
                        getString(R.string.label_vendor) + " " + item.getVendorName() + "\n" +
                        getString(R.string.label_category) + " " + item.getCategoryName() + "\n" +
                        getString(R.string.label_currency) + " " + item.getCurrency() + "\n" +
                        getString(R.string.label_price) + " " + item.getPrice()
                        );
                PdfPCell cell = new PdfPCell(para1);
                cell.setBorder(0);
                cell.setPadding(10);
                table.addCell(cell);
                
                Paragraph para2 = new Paragraph(getString(R.string.label_note) + "\n" + item.getNote());
                PdfPCell cell3 = new PdfPCell(para2);
                cell3.setBorder(0);
                cell3.setPadding(10);
                table.addCell(cell3);
            }
            // The table is added once after the loop, so all rows go to the document together and
            // split across pages as needed.
            doc.add(table);
            
        } catch (DocumentException de) {
            Log.e("PDFCreator", "DocumentException:" + de);
            // An unfinished PDF is deleted, so doMail sends nothing.
            new File(fileFullPath).delete();
        } catch (IOException e) {
            // A read or write failure also deletes the partly written file.
            Log.e("PDFCreator", "ioException:" + e);
            new File(fileFullPath).delete();
        }
        finally {
            // Closing the document writes the remaining content; the writer and then the file
            // stream are closed after it.
            if (doc != null) {
                doc.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException io) {
                    Log.e("PDFCreator", "file close IOException:" + io);
                }
            }
        }
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filters on every edit. Clearing the text removes the filter and hides the clear button,
        // so the box and the list stay in step.
        if(TextUtils.isEmpty(s.toString())) {
            listView.clearTextFilter();
            searchClearBtn.setVisibility(View.INVISIBLE);
        } else {
            listView.setFilterText(s.toString());
            searchClearBtn.setVisibility(View.VISIBLE);
        }
        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu position indexes into items, the same list the adapter shows.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        Item item = items.get(position);
        menu.setHeaderTitle(item.getItemNo());
        menu.setHeaderIcon(android.R.drawable.ic_delete);
        // Item id 0 removes the item and id 1 only closes the menu; onContextItemSelected acts
        // only on id 0.
        menu.add(0, 0, 0, "Remove this item.");
        menu.add(0, 1, 0, "Close");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == 0) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
            Item item = items.get(position);
            
            DbHelper db = ((MainActivity)context).getDb();
            // The row is deleted from the database first, then removed from the adapter, and the
            // visible rows are redrawn so the gap closes.
            db.delete(item);
            adapter.remove(item);
            listView.invalidateViews();
        }
        // Returning the superclass result leaves other handlers free to process the selection as
        // well.
        return super.onContextItemSelected(menuItem);
    }

    public boolean isSubmitItem() {
        return submitItem;
    }

    /**
     * Must be called before the fragment creates its view, because onCreateView and initListView
     * read the flag only then.
     */
    public void setSubmitItem(boolean submitItem) {
        this.submitItem = submitItem;
    }

    public Event getSubmitItemEvent() {
        return submitItemEvent;
    }

    /**
     * Used only when submitItem is true; a null event or one with an empty id leaves the query
     * unfiltered by event.
     */
    public void setSubmitItemEvent(Event submitItemEvent) {
        this.submitItemEvent = submitItemEvent;
    }

    public Vendor getSubmitItemVendor() {
        return submitItemVendor;
    }

    /**
     * Used only when submitItem is true; it narrows the query and supplies the mail recipient, and
     * null leaves the recipient empty.
     */
    public void setSubmitItemVendor(Vendor submitItemVendor) {
        this.submitItemVendor = submitItemVendor;
    }
    
}
