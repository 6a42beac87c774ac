/*
 * Shows and edits one user's profile: text fields, a round user picture, a QR image and four extra
 * pictures. onCreate finds the user name for this device's machine code in T_USER, and
 * onCreateView then loads that user's T_USER_DETAILS rows into the form. A tap on an image slot
 * sets flag, opens a popup to take or pick a photo, and hands the photo to a crop activity;
 * onStart later loads the resulting file named from timeAll and the slot. Saving runs on a worker
 * thread, posts the fields and local image files as a multipart request, and writes the local row
 * only when the server answers "1".
 */
package com.ixrovel.cutpaper.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.userdetails.imageclip.ClipUesrQRImageActivity;
import com.ixrovel.cutpaper.userextra.imageclip.ClipExtraImageActivity;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UserDetailsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = UserDetailsFragment.class.getSimpleName();
    /**
     * Name pieces such as TMP_PATH, QR_PATH and EXTRA_PIC_n are appended to timeAll under external
     * storage to form the file names that onStart, startCapture and onActivityResult agree on.
     */
    public static final String RESULT_QR_PATH = "crop_QRImage";
    public static final String RESULT_USER_PATH = "crop_image";
    public static final String TMP_PATH = "userImage.jpg";
    public static final String QR_PATH = "QRImage.jpg";
    public static final String EXTRA_PIC_1 = "crop_extraPic1.jpg";
    public static final String EXTRA_PIC_2 = "crop_extraPic2.jpg";
    public static final String EXTRA_PIC_3 = "crop_extraPic3.jpg";
    public static final String EXTRA_PIC_4 = "crop_extraPic4.jpg";
    private FragmentActivity context;
    private CutPaperHallDbHelper cutPaperHallDbHelper = null;
    private SQLiteDatabase db;
    private PopupWindow mPopupWindowDialog;
    private Map<String, Object> userDetailsMap;
    /**
     * Endpoint for the multipart POST in getResponse. A JSON reply whose "result" is "1" counts as
     * a successful save.
     */
    private String saveUserDetailsUrl = BuildConfig.SERVER_URL + "/mobile/userInfo4Json!saveUserByMachineCode.action?type=mobile";
    
    private EditText chineseNameEt, phoneNoEt, emailEt, titleEt, eilNoEt, 
		addressEt, descriptionEt;
    
	private ProgressDialog pd;
    private ImageView userPic, showQR;
    private ImageView showPic1, showPic2, showPic3, showPic4;
    /**
     * The *Exist flags record that a slot has an image, from the database or from a new pick;
     * saveUserDetails refuses to save while isUserPicExist is false.
     */
    private boolean isNewUserPic = false, isUserPicExist = false;
    private boolean isNewQRPic = false, isQRPicExist = false;
    private boolean isNewAttch1Pic = false, isAttch1PicExist = false;
    private boolean isNewAttch2Pic = false, isAttch2PicExist = false;
    private boolean isNewAttch3Pic = false, isAttch3PicExist = false;
    private boolean isNewAttch4Pic = false, isAttch4PicExist = false;
    /**
     * JPEG bytes of the user picture, written only by compressBmpFromBmp and stored in the
     * USER_IMAGE blob by updateTUserDetails.
     */
    private byte[] imageData;
    /**
     * tmDevice is the machine code that keys both the T_USER lookup and the "machineCode" upload
     * part; userName then keys every T_USER_DETAILS query.
     */
    private String tmDevice,chineseName,picPath;
    private String userName,userImagePath;
    private String phoneNoBack,emailBack,titleBack,eilNoBack,qcNoBack,addressBack,descriptionBack;
    private Bitmap userBitmap,qrBitmap;
    private Bitmap pic1Bitmap,pic2Bitmap,pic3Bitmap,pic4Bitmap;
    private Button takePhotoBtn, pickPhotoBtn, cancelBtn;
    private final int START_ALBUM_REQUESTCODE = 1;
    private final int CAMERA_WITH_DATA = 2;
    private final int CROP_REQUEST_CODE = 3;
    /**
     * Selects which image slot the current pick, capture, crop and reload apply to. onClick sets
     * it to "touxiang", "erweima" or "fengcai1" to "fengcai4". Until the first tap it stays "" and
     * no branch matches.
     */
    private String flag="";

    private LinearLayout dialogLayout;
    /**
     * Local or server-relative paths for each slot, read from the database in prepareData or set
     * by setPicImage. They are sent as file parts and stored back in the table.
     */
    private String imagePath;
    private String qrPath;
    private String attachPath1;
    private String attachPath2;
    private String attachPath3;
    private String attachPath4;
    private Uri photoUri;
    /**
     * These time fields are initialised once, when the fragment object is constructed. startAlbum
     * and startCapture pad them into timeAll, so every file name in one fragment instance uses
     * that same moment.
     */
    String  timeAll;
    Calendar dateAll = Calendar.getInstance();
    String yearAll = new StringBuilder().append(dateAll.get(Calendar.YEAR)).toString();
    int monthAll = dateAll.get(Calendar.MONTH)+1;
    String sMonthAll = null;
    int dayAll = dateAll.get(Calendar.DAY_OF_MONTH);
    String sDayAll = null;
    int hourAll = dateAll.get(Calendar.HOUR_OF_DAY);
    String sHourAll = null;
    int minuteAll = dateAll.get(Calendar.MINUTE);
    String sMinuteAll = null;
    int secondAll = dateAll.get(Calendar.SECOND);
    String sSecondAll = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The machine code must be read before getUserNameFromSqlite, whose query binds tmDevice.
        // userName must be set before onCreateView, where prepareData queries by it.
        context = getActivity();
     // 获取机器码
        tmDevice = MachineCodeCreater.getMachineCode(context);
        //先从本地sqlite中取用户名
        getUserNameFromSqlite();
        
    }
    
    @Override
    public void onStart() {
    	Log.d(TAG, "onStart");
        super.onStart();
        // The == tests match because flag only ever holds one of these literal strings, and Java
        // interns literals. A string built at run time would match no branch.
        if(flag=="touxiang"){
        	// Reloads the cropped result for the active slot each time the fragment starts, for
        	// instance on return from the crop activity. The file is used only if it exists under
        	// external storage as timeAll followed by the slot's name.
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + TMP_PATH ;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }else if(flag=="erweima"){
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + QR_PATH;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }else if(flag=="fengcai1"){
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_1;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }else if(flag=="fengcai2"){
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_2;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }else if(flag=="fengcai3"){
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_3;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }else if(flag=="fengcai4"){
        	String picPath =  Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_4;
        	if (new File(picPath).exists()) {
    			
    			setPicImage(picPath);
    		}
        }
        
        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title)).setText("个人资料");
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		
		((TextView) getActivity().findViewById(R.id.bar_is_collected)).setVisibility(View.GONE);
		TextView saveBtn = (TextView) getActivity().findViewById(R.id.bar_save);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);
    }
    
    @Override
	public void onStop() {
    	Log.d(TAG, "onStop");
		super.onStop();
		((TextView) getActivity().findViewById(R.id.bar_is_collected)).setVisibility(View.INVISIBLE);
		((TextView) getActivity().findViewById(R.id.bar_save)).setVisibility(View.GONE);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // prepareData must run before the fields are filled, because it sets userDetailsMap and
        // the path fields read below.
        View view = inflater.inflate(R.layout.user_details, container, false);
        
        //初始化数据
        prepareData();
        chineseNameEt = (EditText) view.findViewById(R.id.field_chinese_name);
        chineseNameEt.setText(chineseName);
        phoneNoEt = (EditText) view.findViewById(R.id.field_phone);
        emailEt = (EditText) view.findViewById(R.id.field_email);
        titleEt = (EditText) view.findViewById(R.id.field_title);
        eilNoEt = (EditText) view.findViewById(R.id.field_c1);
        addressEt = (EditText) view.findViewById(R.id.field_address);
        descriptionEt = (EditText) view.findViewById(R.id.field_description);
        userPic = (ImageView)view.findViewById(R.id.userPic);
        showQR = (ImageView)view.findViewById(R.id.showQR);
        showPic1 = (ImageView)view.findViewById(R.id.showPic1);
        showPic2 = (ImageView)view.findViewById(R.id.showPic2);
        showPic3 = (ImageView)view.findViewById(R.id.showPic3);
        showPic4 = (ImageView)view.findViewById(R.id.showPic4);
        LinearLayout userPic_linearLayout = (LinearLayout) view.findViewById(R.id.userPic_linearLayout);
		userPic_linearLayout.setOnClickListener(this);
		LinearLayout userQRLayout = (LinearLayout)view.findViewById(R.id.UserQRLayout);
		userQRLayout.setOnClickListener(this);
		LinearLayout extraPic1 = (LinearLayout)view.findViewById(R.id.extraPic1);
		extraPic1.setOnClickListener(this);
		LinearLayout extraPic2 = (LinearLayout)view.findViewById(R.id.extraPic2);
		extraPic2.setOnClickListener(this);
		LinearLayout extraPic3 = (LinearLayout)view.findViewById(R.id.extraPic3);
		extraPic3.setOnClickListener(this);
		LinearLayout extraPic4 = (LinearLayout)view.findViewById(R.id.extraPic4);
		extraPic4.setOnClickListener(this);
		
		// The map is empty when no T_USER_DETAILS row matched userName, and then the text fields
		// keep their layout defaults.
		if(userDetailsMap.size()>0){
			phoneNoEt.setText((String)userDetailsMap.get("phoneNo"));
			emailEt.setText((String)userDetailsMap.get("email"));
			titleEt.setText((String)userDetailsMap.get("title"));
			eilNoEt.setText((String)userDetailsMap.get("eilNo"));
			addressEt.setText((String)userDetailsMap.get("address"));
			descriptionEt.setText((String)userDetailsMap.get("description"));
			// A "userImage" blob is present only when the row had no USER_IMAGE_PATH, as arranged
			// in prepareData. A stored path is handled further down instead.
			if(userDetailsMap.get("userImage") != null) {
				//显示个人头像
				ByteArrayInputStream imageStream;
				try {
					// The exist flag is set before decoding, so it stays set even if the bytes do
					// not decode.
					isUserPicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("userImage"));
					userBitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				userBitmap = createCircleImage(userBitmap);
				userPic.setImageBitmap(userBitmap);
			}
			if(userDetailsMap.get("QRImage") != null) {
				//显示二维码
				ByteArrayInputStream imageStream;
				try {
					isQRPicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("QRImage"));
					qrBitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				showQR.setImageBitmap(qrBitmap);
			}
			if(userDetailsMap.get("crop_extraPic1") != null) {
				//显示风采1
				ByteArrayInputStream imageStream;
				try {
					isAttch1PicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("crop_extraPic1"));
					pic1Bitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				showPic1.setImageBitmap(pic1Bitmap);
			}
			if(userDetailsMap.get("crop_extraPic2") != null) {
				//显示风采2
				ByteArrayInputStream imageStream;
				try {
					isAttch2PicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("crop_extraPic2"));
					pic2Bitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				showPic2.setImageBitmap(pic2Bitmap);
			}
			
			if(userDetailsMap.get("crop_extraPic3") != null) {
				//显示风采3
				ByteArrayInputStream imageStream;
				try {
					isAttch3PicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("crop_extraPic3"));
					pic3Bitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				showPic3.setImageBitmap(pic3Bitmap);
			}
			
			if(userDetailsMap.get("crop_extraPic4") != null) {
				//显示风采4
				ByteArrayInputStream imageStream;
				try {
					isAttch4PicExist = true;
					imageStream = new ByteArrayInputStream((byte[])userDetailsMap.get("crop_extraPic4"));
					pic4Bitmap = BitmapFactory.decodeStream(imageStream, null, null);
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				showPic4.setImageBitmap(pic4Bitmap);
			}   
		}
		// Non-blank *Back values override whatever the stored row put into the same fields.
		if(!StringUtils.isBlank(phoneNoBack)) {
			phoneNoEt.setText(phoneNoBack);
		}
		if(!StringUtils.isBlank(emailBack)) {
			emailEt.setText(emailBack);
		}
		if(!StringUtils.isBlank(titleBack)) {
			titleEt.setText(titleBack);
		}
		if(!StringUtils.isBlank(eilNoBack)) {
			eilNoEt.setText(eilNoBack);
		}
		if(!StringUtils.isBlank(addressBack)) {
			addressEt.setText(addressBack);
		}
		if(!StringUtils.isBlank(descriptionBack)) {
			descriptionEt.setText(descriptionBack);
		}
		
		// Path-based images are loaded after the blob ones, so a stored or chosen path replaces a
		// blob-derived user picture. A local file is decoded when it exists; otherwise the server
		// address is prefixed to the path.
		if(!StringUtils.isBlank(imagePath)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(imagePath);
			isUserPicExist = true;
			isNewUserPic = true;
			if (file.exists()){
				bm = getSmallBitmap(imagePath);
			}else if (!StringUtils.isBlank(imagePath)){
				bm = getSmallBitmap(imgServerUrl+imagePath);
			}
			// A null decode result leaves the image view as it was.
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// compressBmpFromBmp also refreshes the imageData field, so a later save writes
				// these bytes to USER_IMAGE; the other slots use variants that leave imageData
				// alone.
				bm = compressBmpFromBmp(bm,baos);
				bm = createCircleImage(bm);
				userPic.setImageBitmap(bm);
			}
		}
		
		if(!StringUtils.isBlank(qrPath)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(qrPath);
			isQRPicExist = true;
			isNewQRPic = true;
			if (file.exists()){
				bm = getSmallBitmap(qrPath);
			}else if (!StringUtils.isBlank(qrPath)){
				bm = getSmallBitmap(imgServerUrl+qrPath);
			}
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm = compressBmpFromBmpQrPath(bm,baos);
				showQR.setImageBitmap(bm);
			}
		}
		
		if(!StringUtils.isBlank(attachPath1)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(attachPath1);
			isAttch1PicExist = true;
			isNewAttch1Pic = true;
			if (file.exists()){
				bm = getSmallBitmap(attachPath1);
			}else if (!StringUtils.isBlank(attachPath1)){
				bm = getSmallBitmap(imgServerUrl+attachPath1);
			}
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm = compressBmpFromBmpAttchment1(bm,baos);
				showPic1.setImageBitmap(bm);
			}
		}
		
		if(!StringUtils.isBlank(attachPath2)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(attachPath2);
			isAttch2PicExist = true;
			isNewAttch2Pic = true;
			if (file.exists()){
				bm = getSmallBitmap(attachPath2);
			}else if (!StringUtils.isBlank(attachPath2)){
				bm = getSmallBitmap(imgServerUrl+attachPath2);
			}
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm = compressBmpFromBmpAttchment2(bm,baos);
				showPic2.setImageBitmap(bm);
			}
		}
		
		if(!StringUtils.isBlank(attachPath3)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(attachPath3);
			isAttch3PicExist = true;
			isNewAttch3Pic = true;
			if (file.exists()){
				bm = getSmallBitmap(attachPath3);
			}else if (!StringUtils.isBlank(attachPath3)){
				bm = getSmallBitmap(imgServerUrl+attachPath3);
			}
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm = compressBmpFromBmpAttchment3(bm,baos);
				showPic3.setImageBitmap(bm);
			}
		}
		
		if(!StringUtils.isBlank(attachPath4)) {
			Bitmap bm = null;
			String imgServerUrl = BuildConfig.SERVER_URL;//图片服务器的地址
			File file = new File(attachPath4);
			isAttch4PicExist = true;
			isNewAttch4Pic = true;
			if (file.exists()){
				bm = getSmallBitmap(attachPath4);
			}else if (!StringUtils.isBlank(attachPath4)){
				bm = getSmallBitmap(imgServerUrl+attachPath4);
			}
			if(bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm = compressBmpFromBmpAttchment4(bm,baos);
				showPic4.setImageBitmap(bm);
			}
		}
		
		// Builds the take/pick/cancel popup once per view. All three buttons and the outer layout
		// report to onClick.
		View popupWindowView = inflater.inflate(R.layout.select_pic_layout,null);
		dialogLayout = (LinearLayout) popupWindowView
				.findViewById(R.id.dialog_layout);
		dialogLayout.setOnClickListener(this);
		takePhotoBtn = (Button) popupWindowView.findViewById(R.id.btn_take_photo);
		takePhotoBtn.setOnClickListener(this);
		pickPhotoBtn = (Button) popupWindowView.findViewById(R.id.btn_pick_photo);
		pickPhotoBtn.setOnClickListener(this);
		cancelBtn = (Button) popupWindowView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		mPopupWindowDialog = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// A background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);
		
		
        return view;
    }
    
    private Cursor queryUserDetails() {
		// If onCreate found no user, userName is null and String.valueOf binds the text "null" as
		// the parameter.
		return db.rawQuery("SELECT * FROM T_USER_DETAILS where USER_NAME = ?",
				new String[] {String.valueOf(userName)});
	}
    
    private void prepareData() {
    	cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// Only creates the table when it is missing; an existing table keeps its columns
		// unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS T_USER_DETAILS (USER_NAME TEXT, MACHINE_CODE TEXT, CHINESE_NAME TEXT, PHONE_NO INTEGER, EMAIL TEXT, TITLE TEXT, EIL_NO TEXT, QC_NO TEXT, ADDRESS TEXT, DESCRIPTION TEXT, USER_IMAGE BLOB , ATTACH_PATH_1 TEXT,ATTACH_PATH_2 TEXT,ATTACH_PATH_3 TEXT,ATTACH_PATH_4 TEXT,QR_PATH TEXT,USER_IMAGE_PATH TEXT)");
		Cursor c = queryUserDetails();
		userDetailsMap = new HashMap<String, Object>();
		// With several matching rows, text values from later rows overwrite earlier ones in the
		// map. Each path keeps the first non-blank value because of the isBlank guards.
		while (c.moveToNext()) {
			userDetailsMap.put("userName", c.getString(c.getColumnIndex("USER_NAME")));
			userDetailsMap.put("machineCode", c.getString(c.getColumnIndex("MACHINE_CODE")));
			userDetailsMap.put("phoneNo", c.getString(c.getColumnIndex("PHONE_NO")));
			userDetailsMap.put("email", c.getString(c.getColumnIndex("EMAIL")));
			userDetailsMap.put("title", c.getString(c.getColumnIndex("TITLE")));
			userDetailsMap.put("eilNo", c.getString(c.getColumnIndex("EIL_NO")));
			userDetailsMap.put("qcNo", c.getString(c.getColumnIndex("QC_NO")));
			userDetailsMap.put("address", c.getString(c.getColumnIndex("ADDRESS")));
			userDetailsMap.put("description", c.getString(c.getColumnIndex("DESCRIPTION")));
			// Paths already chosen in this fragment instance, for example when the view is
			// recreated after setPicImage, take precedence over stored ones.
			if(StringUtils.isBlank(imagePath)){
				imagePath = c.getString(c.getColumnIndex("USER_IMAGE_PATH"));
				if(StringUtils.isBlank(imagePath)){
					userDetailsMap.put("userImage", c.getBlob(c.getColumnIndex("USER_IMAGE")));
				}
			}
			if(StringUtils.isBlank(attachPath1)){
				attachPath1 = c.getString(c.getColumnIndex("ATTACH_PATH_1"));
			}
			if(StringUtils.isBlank(attachPath2)){
				attachPath2 = c.getString(c.getColumnIndex("ATTACH_PATH_2"));
			}
			if(StringUtils.isBlank(attachPath3)){
				attachPath3 = c.getString(c.getColumnIndex("ATTACH_PATH_3"));
			}
			if(StringUtils.isBlank(attachPath4)){
				attachPath4 = c.getString(c.getColumnIndex("ATTACH_PATH_4"));
			}
			if(StringUtils.isBlank(qrPath)){
				qrPath = c.getString(c.getColumnIndex("QR_PATH"));
			}
		}
		c.close();
		// The database and helper are closed here; every later access opens a new helper and
		// database.
		db.close();
		cutPaperHallDbHelper.close();

    }
    
    
    private void getUserNameFromSqlite() {
	    cutPaperHallDbHelper= new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// Only the first matching T_USER row is used. With no row, userName and chineseName stay
		// null.
		Cursor cUser = queryUser();
		if (cUser.moveToNext()) {
			userName = cUser.getString(cUser.getColumnIndex("USER_NAME"));
			chineseName = cUser.getString(cUser.getColumnIndex("CHINESE_NAME"));
			
		}
		cUser.close();
		db.close();
		cutPaperHallDbHelper.close();
    }
	private Cursor queryUser() {
		Cursor c = db.rawQuery("SELECT USER_NAME, CHINESE_NAME FROM T_USER WHERE MACHINE_CODE = ?", new String[] {String.valueOf(tmDevice)});
		return c;
	}
	
	/**
	 * Extracts the "result" string from the server reply. Malformed JSON or a missing key is
	 * logged and rethrown for saveUserDetails to turn into a failure toast.
	 */
	private String getResult(String json) throws Exception {
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = jsonObject.getString("result");
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Runs the network request on the calling thread, which is the save thread started in onClick.
	 * It returns the whole response body as UTF-8 text.
	 */
	private String getResponse(String urlStr, Map<String, String> paramsMap) {
		String responseStr = "";
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlStr);
			
			MultipartEntity mpEntity = new MultipartEntity();
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				Log.i("Http", "KEY:" + key + ",Value:" + value);
				// Each text field becomes a UTF-8 string part named by its map key.
				mpEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
			}
            //添加图片数据
            if (!StringUtils.isBlank(imagePath)) {
                File headPic = new File(imagePath);
                if (headPic.exists()) {
                    FileBody fb = new FileBody(headPic);
                    mpEntity.addPart("image", fb);
                }
            }
            //添加图片数据
            if (!StringUtils.isBlank(attachPath1)) {
                File attach = new File(attachPath1);
                if (attach.exists()) {
                    FileBody fb = new FileBody(attach);
                    mpEntity.addPart("attach1", fb);
                }
            }
            //添加图片数据
            if (!StringUtils.isBlank(attachPath2)) {
                File attach = new File(attachPath2);
                if (attach.exists()) {
                    FileBody fb = new FileBody(attach);
                    mpEntity.addPart("attach2", fb);
                }
            }
            //添加图片数据
            if (!StringUtils.isBlank(attachPath3)) {
                File attach = new File(attachPath3);
                if (attach.exists()) {
                    FileBody fb = new FileBody(attach);
                    mpEntity.addPart("attach3", fb);
                }
            }
            //添加图片数据
            if (!StringUtils.isBlank(attachPath4)) {
                File attach = new File(attachPath4);
                if (attach.exists()) {
                    FileBody fb = new FileBody(attach);
                    mpEntity.addPart("attach4", fb);
                }
            }
            //添加图片数据
            if (!StringUtils.isBlank(qrPath)) {
                File attach = new File(qrPath);
                if (attach.exists()) {
                    FileBody fb = new FileBody(attach);
                    mpEntity.addPart("qrFile", fb);
                }
            }
			httppost.setEntity(mpEntity);
			HttpResponse response = client.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			is = httpEntity.getContent();
			// The body is copied in 1024-byte chunks and decoded only after the whole stream is
			// read.
			if (is != null) {
				byte[] data = new byte[1024];
				int len = -1;
				bout = new ByteArrayOutputStream();
				while ((len = is.read(data)) != -1) {
					bout.write(data, 0, len);
				}
				responseStr = new String(bout.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			// Any failure is only logged, and responseStr stays "". saveUserDetails treats that as
			// a failed save.
			Log.e(TAG, "ex=" + e);
		} finally {

			try {
				if (bout != null)
					bout.close();
				if (is != null) 
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return responseStr;
	}
	
 // 让 Toast 方法使用起来更加简单  
	private void toastMsg(String msg) {  
		// Toast.makeText needs a Looper on the calling thread; the save thread in onClick gets one
		// through Looper.prepare.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Writes the form and image state into the local row for userName: an update if a row exists,
     * an insert otherwise. It opens its own helper and database and closes them again.
     */
    private void updateTUserDetails(String phoneNo, String email, String title, String eilNo, String qcNo, String address, String description) {
		cutPaperHallDbHelper= new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		Cursor c = queryUserDetails();
		if(c.moveToNext()) {
			// SQLite column names are case-insensitive, so the lower-case names here refer to the
			// same columns as the upper-case schema.
			db.execSQL("update T_USER_DETAILS set phone_no=?, email=?, title=?, eil_no=?, qc_no=?, address=?, description=?, USER_IMAGE=?, attach_path_1=?, attach_path_2=?, attach_path_3=?, attach_path_4=?, qr_path=?, USER_IMAGE_PATH=? where user_name=?", new Object[] {phoneNo, email, title, eilNo, qcNo, address, description, imageData, attachPath1, attachPath2, attachPath3, attachPath4, qrPath, imagePath, userName});
		}else {
			// The insert sets neither CHINESE_NAME nor any column outside this list.
			db.execSQL("insert into T_USER_DETAILS (USER_NAME, MACHINE_CODE, PHONE_NO, EMAIL, TITLE, EIL_NO, QC_NO, ADDRESS, DESCRIPTION, USER_IMAGE, ATTACH_PATH_1, ATTACH_PATH_2, ATTACH_PATH_3, ATTACH_PATH_4,QR_PATH,USER_IMAGE_PATH) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{userName, tmDevice, phoneNo, email, title, eilNo, qcNo, address, description, imageData, attachPath1, attachPath2, attachPath3, attachPath4,qrPath,imagePath});
		}
		c.close();
		db.close();
		cutPaperHallDbHelper.close();
    }
    
    private void saveUserDetails() {
		Log.i(TAG, "saveUserDetails");
		// Runs on the background thread created in onClick, so pd is already showing. Every branch
		// below dismisses it.
		String phoneNo = phoneNoEt.getText().toString().trim();
		String email = emailEt.getText().toString().trim();
		String title = titleEt.getText().toString().trim();
		String eilNo = eilNoEt.getText().toString().trim();
		String address = addressEt.getText().toString().trim();
		String description = descriptionEt.getText().toString().trim();
		
		// A blank phone number or a missing user picture stops the save with the not_enough_info
		// dialog.
		if (phoneNo.equals("")||(!isUserPicExist)) {
			new AlertDialog.Builder(getActivity()).setMessage(
					R.string.not_enough_info).setPositiveButton(
					R.string.confirm_button, null).show();
			pd.dismiss();
		}else if ( !phoneNo.equals("") && phoneNo.length()!= 11) {
			new AlertDialog.Builder(getActivity()).setMessage(
					R.string.wrong_phone_no_format).setPositiveButton(
					R.string.confirm_button, null).show();
			pd.dismiss();
		}
		else {
			try {
				Log.i(TAG, "saveUserDetailsUrl=" + saveUserDetailsUrl);
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("machineCode", tmDevice);
				paramsMap.put("phoneNo",phoneNo);
				paramsMap.put("email", email);
				paramsMap.put("title",title);
				paramsMap.put("eilNo",eilNo);
				paramsMap.put("address",address);
				paramsMap.put("description",description);
				
				// Posts the fields together with every existing local image file for this machine
				// code.
				String resultStr = getResponse(saveUserDetailsUrl, paramsMap);
				Log.i(TAG, "resultStr=" + resultStr);
				if (resultStr != null && resultStr.length() > 0) {
					String result = getResult(resultStr);
					Log.i(TAG, "result=" + result);
					// Only the exact result "1" counts as success, and only then is the local
					// table written. A failed upload therefore leaves the stored row as it was.
					if(result.equals("1")) {
						Log.i(TAG, "保存用户信息成功");
						toastMsg("保存用户信息成功");
						// qcNo is always saved as "" because the form has no field for it.
						updateTUserDetails(phoneNo, email, title, eilNo, "", address, description);
					} else {
						Log.i(TAG, "保存用户信息失败");
						toastMsg("保存用户信息失败");
					}
					
				} else {
					toastMsg("保存用户信息失败");
				}
					pd.dismiss();
				
			} catch (Exception e) {
					Log.i(TAG, "e=" + e);
					Log.i(TAG, "保存用户信息出错");
					toastMsg("保存用户信息失败");
					pd.dismiss();
			}
		}
    }
    
    private void writeImageToSD(byte[] bmByte){  
        //判断SD卡是否可用  
        String sdStatus = Environment.getExternalStorageState();  
        
        // These locals shadow the instance time fields of the same names, so this method never
        // changes the instance timeAll.
        Calendar dateAll = Calendar.getInstance();
      	 String yearAll = new StringBuilder().append(dateAll.get(Calendar.YEAR)).toString();
      	 int monthAll = dateAll.get(Calendar.MONTH)+1;
      	 String sMonthAll = null;
      	 // Each part is padded to two digits, for example month 3 becomes "03".
      	 if(monthAll<10){
      		 sMonthAll ="0"+monthAll;
      	 }else if(monthAll>=10){
      		 sMonthAll = new StringBuilder().append(monthAll).toString();
      	 }
      	 int dayAll = dateAll.get(Calendar.DAY_OF_MONTH);
      	 String sDayAll = null;
      	 if(dayAll<10){
      		 sDayAll ="0"+dayAll;
      	 }else if(dayAll>=10){
      		 sDayAll = new StringBuilder().append(dayAll).toString();
      	 }
      	 int hourAll = dateAll.get(Calendar.HOUR_OF_DAY);
      	 String sHourAll = null;
      	 if(hourAll<10){
      		 sHourAll ="0"+hourAll;
      	 }else if(hourAll>=10){
      		 sHourAll = new StringBuilder().append(hourAll).toString();
      	 }
      	 int minuteAll = dateAll.get(Calendar.MINUTE);
      	 String sMinuteAll = null;
      	 if(minuteAll<10){
      		 sMinuteAll ="0"+minuteAll;
      	 }else if(hourAll>=10){
      		 sMinuteAll = new StringBuilder().append(minuteAll).toString();
      	 }
      	 int secondAll = dateAll.get(Calendar.SECOND);
      	 String sSecondAll = null;
      	 if(secondAll<10){
      		 sSecondAll ="0"+secondAll;
      	 }else if(secondAll>=10){
      		 sSecondAll = new StringBuilder().append(secondAll).toString();
      	 }
        
      	 String timeAll = new StringBuilder().append(yearAll).append(sMonthAll).append(sDayAll).append(sHourAll).append(sMinuteAll).append(sSecondAll).toString();
    
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)){   
            Log.d(TAG, "SD card is not avaiable/writeable right now.");  
        }  
    }
	/**
	 * Returns a power-free scale factor for BitmapFactory from the bounds left in options by a
	 * bounds-only decode. The result is 1 when the image already fits within reqWidth by
	 * reqHeight.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			 int reqWidth, int reqHeight) {
		  // 源图片的高度和宽度
		   final int height = options.outHeight;
		   final int width = options.outWidth;
		   int inSampleSize = 1;
		   if (height > reqHeight || width > reqWidth) {
		    // 计算出实际宽高和目标宽高的比率
		   final int heightRatio = Math.round((float) height / reqHeight);
		   final int widthRatio = Math.round((float) width / reqWidth);
		  // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
		   // 一定都会大于等于目标的宽和高。
		   inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		   }
		   return inSampleSize;
		} 

	/**
	 * Decodes in two passes: the first only fills outWidth and outHeight, and the second decodes
	 * at the sample size that targets 480x480. The argument is read as a file path by decodeFile.
	 */
	public Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, 480, 480);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Crops the largest square from the source and draws it inside a circle on a transparent
	 * canvas of the source's full size. A tall image uses its top square, and a wide image uses
	 * its horizontally centred square.
	 */
	private Bitmap createCircleImage(Bitmap bt) {
		int dst_left, dst_top, dst_right, dst_bottom;
		int left, top, right, bottom,r;
		int offset,width = bt.getWidth(),height = bt.getHeight();
		
		if(height >= width){
			r = width/2;
			left = 0;
			top = 0;
			right = width;
			bottom = width;
			
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		}else{
			// For a wide 300x200 source: r = 100, offset = 50, source rectangle (50,0,250,200),
			// destination (0,0,200,200). The result is 300x200 with a circle in its left 200x200
			// square.
			r = height/2;
			offset  = (width-height)/2;
			left = 0 +offset;
			top = 0;
			right = width-offset;
			bottom = height;
			
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		
		// The canvas keeps the source's width and height. The area outside the circle stays
		// transparent after drawARGB(0,0,0,0).
		Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(createBitmap);
		
	
		final int color = 0xFF424242;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);//设置画笔抗锯齿
		canvas.drawARGB(0, 0, 0, 0);//画布颜色设置
		paint.setColor(color);
		
		Rect r1 = new Rect(dst_left,dst_top,dst_right,dst_bottom); //目标矩形
		Rect image_r = new Rect(left, top, right, bottom);
		RectF rect1 = new RectF(r1);
		canvas.drawCircle(rect1.width() / 2, rect1.height() / 2, r, paint);//画圆
		
		// SRC_IN keeps bitmap pixels only where the opaque circle was already drawn, which gives
		// the round cut.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bt, image_r, r1, paint);
		
		return createBitmap;
	}
	
	/**
	 * Re-encodes the bitmap as JPEG and returns a bitmap decoded from those bytes. The bytes are
	 * also kept in imageData for the USER_IMAGE column.
	 */
	private Bitmap compressBmpFromBmp(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      
	      // Integer division by 1024 means sizes up to 103,423 bytes count as 100 KB and stop the
	      // loop, while 150,000 bytes gives 146 and another pass. Quality drops 61, 51, 41 and so
	      // on, in steps of 10.
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          // Without reset each pass would append a second JPEG to the earlier bytes.
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		
		imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Same JPEG shrink loop as compressBmpFromBmp, used for the QR slot.
	 */
	private Bitmap compressBmpFromBmpQrPath(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		// This local imageData shadows the field, so the QR image never reaches the USER_IMAGE
		// column.
		byte[] imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Same shrink loop for extra picture 1. Its local imageData leaves the field untouched.
	 */
	private Bitmap compressBmpFromBmpAttchment1(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		byte[] imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Same shrink loop for extra picture 2, with a local byte array.
	 */
	private Bitmap compressBmpFromBmpAttchment2(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		byte[] imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Same shrink loop for extra picture 3, with a local byte array.
	 */
	private Bitmap compressBmpFromBmpAttchment3(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		byte[] imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Same shrink loop for extra picture 4, with a local byte array.
	 */
	private Bitmap compressBmpFromBmpAttchment4(Bitmap image, ByteArrayOutputStream baos) {
	      int quality = 61;
	      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
	      
	      while ( baos.toByteArray().length / 1024>100) 
	      {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
	          baos.reset();//重置baos即清空baos  
	          quality -=10;
	          image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中      
	      }
		byte[] imageData = baos.toByteArray();
        ByteArrayInputStream isBm = new ByteArrayInputStream(imageData);
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
	
	/**
	 * Loads a finished image file into the slot named by flag. It decodes at reduced size,
	 * re-encodes as JPEG under about 100 KB, remembers picPath as that slot's path for upload and
	 * storage, and shows the result; only the user picture is made round.
	 */
	public void setPicImage(String picPath) {
		Log.i(TAG, "最终选择的图片=" + picPath);
		Bitmap bm = null;
		ByteArrayOutputStream baos = null;
		try {
			// The exist and new flags are set before decoding, so they stay set if a later step
			// throws. The exception is only logged, and the slot's path keeps its old value.
			if(flag=="touxiang"){
				isUserPicExist = true;
    			isNewUserPic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmp(bm, baos);
    			imagePath = picPath;
    			bm = createCircleImage(bm);
    			userPic.setImageBitmap(bm);
    			baos.close();
			}else if(flag=="erweima"){
				isQRPicExist = true;
    			isNewQRPic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmpQrPath(bm, baos);
    			qrPath = picPath;
    			showQR.setImageBitmap(bm);
    			baos.close();
			}else if(flag=="fengcai1"){
				isAttch1PicExist = true;
    			isNewAttch1Pic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmpAttchment1(bm, baos);
    			attachPath1 = picPath;
    			showPic1.setImageBitmap(bm);
    			baos.close();
			}else if(flag=="fengcai2"){
				isAttch2PicExist = true;
    			isNewAttch2Pic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmpAttchment2(bm, baos);
    			attachPath2 = picPath;
    			showPic2.setImageBitmap(bm);
    			baos.close();
			}else if(flag=="fengcai3"){
				isAttch3PicExist = true;
    			isNewAttch3Pic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmpAttchment3(bm, baos);
    			attachPath3 = picPath;
    			showPic3.setImageBitmap(bm);
    			baos.close();
			}else if(flag=="fengcai4"){
				isAttch4PicExist = true;
    			isNewAttch4Pic = true;
    			bm = getSmallBitmap(picPath);
    			baos = new ByteArrayOutputStream();
    			bm = compressBmpFromBmpAttchment4(bm, baos);
    			attachPath4 = picPath;
    			showPic4.setImageBitmap(bm);
    			baos.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "exception=" + e);
			e.printStackTrace();
		}
	}
	
    /** 
     * 开始裁剪图片 
     * @param path 
     */  
    private void startCropImageActivity(String path) { 
    	// User picture and QR slots go to ClipUesrQRImageActivity, and the four extra slots to
    	// ClipExtraImageActivity. Each call passes flag and timeAll so the crop step and onStart
    	// agree on the output name.
    	if(flag=="touxiang"){
    		ClipUesrQRImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}else if(flag=="erweima"){
    		ClipUesrQRImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}else if(flag=="fengcai1"){
    		ClipExtraImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}else if(flag=="fengcai2"){
    		ClipExtraImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}else if(flag=="fengcai3"){
    		ClipExtraImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}else if(flag=="fengcai4"){
    		ClipExtraImageActivity.startActivity(context, path, CROP_REQUEST_CODE, flag,timeAll);
    	}
    } 
	
	 private void startAlbum(){
    	 // Pads the construction-time fields into timeAll as fourteen digits: four-digit year,
    	 // then month, day, hour, minute and second, each two digits.
    	 if(monthAll<10){
    		 sMonthAll ="0"+monthAll;
    	 }else if(monthAll>=10){
    		 sMonthAll = new StringBuilder().append(monthAll).toString();
    	 }
    	 if(dayAll<10){
    		 sDayAll ="0"+dayAll;
    	 }else if(dayAll>=10){
    		 sDayAll = new StringBuilder().append(dayAll).toString();
    	 }
    	 if(hourAll<10){
    		 sHourAll ="0"+hourAll;
    	 }else if(hourAll>=10){
    		 sHourAll = new StringBuilder().append(hourAll).toString();
    	 }
    	 if(minuteAll<10){
    		 sMinuteAll ="0"+minuteAll;
    	 }else if(minuteAll>=10){
    		 sMinuteAll = new StringBuilder().append(minuteAll).toString();
    	 }
    	 if(secondAll<10){
    		 sSecondAll ="0"+secondAll;
    	 }else if(secondAll>=10){
    		 sSecondAll = new StringBuilder().append(secondAll).toString();
    	 }
    	 timeAll = new StringBuilder().append(yearAll).append(sMonthAll).append(sDayAll).append(sHourAll).append(sMinuteAll).append(sSecondAll).toString();

    	try {
            // Opens the picker for images in external storage. The chosen item comes back to
            // onActivityResult under START_ALBUM_REQUESTCODE.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            startActivityForResult(intent, START_ALBUM_REQUESTCODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, START_ALBUM_REQUESTCODE);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }  
	    
    /**
     * Builds timeAll the same way as startAlbum, then asks the camera to write its full-size photo
     * to a file named from timeAll and the slot.
     */
    private void startCapture(){
    	if(monthAll<10){
		 sMonthAll ="0"+monthAll;
    	}else if(monthAll>=10){
		 sMonthAll = new StringBuilder().append(monthAll).toString();
    	 }
    	 if(dayAll<10){
    		 sDayAll ="0"+dayAll;
    	 }else if(dayAll>=10){
    		 sDayAll = new StringBuilder().append(dayAll).toString();
    	 }
    	 if(hourAll<10){
    		 sHourAll ="0"+hourAll;
    	 }else if(hourAll>=10){
    		 sHourAll = new StringBuilder().append(hourAll).toString();
    	 }
    	 if(minuteAll<10){
    		 sMinuteAll ="0"+minuteAll;
    	 }else if(minuteAll>=10){
    		 sMinuteAll = new StringBuilder().append(minuteAll).toString();
    	 }
    	 if(secondAll<10){
    		 sSecondAll ="0"+secondAll;
    	 }else if(secondAll>=10){
    		 sSecondAll = new StringBuilder().append(secondAll).toString();
    	 }
    	 timeAll = new StringBuilder().append(yearAll).append(sMonthAll).append(sDayAll).append(sHourAll).append(sMinuteAll).append(sSecondAll).toString();
		// The user picture and QR slots write to "originalUserImage.jpg" and "originalQRImage.jpg"
		// after timeAll. onActivityResult rebuilds the same names to find the photo.
		if(flag=="touxiang"){
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append("originalUserImage.jpg").toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}else if(flag=="erweima"){
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append("originalQRImage.jpg").toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}else if(flag=="fengcai1"){
    		  // Extra slots write the capture under the EXTRA_PIC_n name after timeAll, and
    		  // onActivityResult passes that same path to the crop step.
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append(EXTRA_PIC_1).toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}else if(flag=="fengcai2"){
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append(EXTRA_PIC_2).toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}else if(flag=="fengcai3"){
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append(EXTRA_PIC_3).toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}else if(flag=="fengcai4"){
    		  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment  
                      .getExternalStorageDirectory(), new StringBuilder().append(timeAll).append(EXTRA_PIC_4).toString())));  
              startActivityForResult(intent, CAMERA_WITH_DATA);
    	}
          
    }  
  
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Cancelled or failed results are ignored, and flag keeps its value.
        if (resultCode == Activity.RESULT_OK) {  
            switch (requestCode) {  
            case START_ALBUM_REQUESTCODE:  
            	if(flag=="touxiang"){
            		// Turns the picked content URI into a file path for the cropper. getFilePath
            		// returns null when the content lookup throws FileNotFoundException.
            		startCropImageActivity(getFilePath(data.getData()));
            	}else if(flag=="erweima"){
            		startCropImageActivity(getFilePath(data.getData()));
            	}else if(flag=="fengcai1"){
            		startCropImageActivity(getFilePath(data.getData()));
            	}else if(flag=="fengcai2"){
            		startCropImageActivity(getFilePath(data.getData()));
            	}else if(flag=="fengcai3"){
            		startCropImageActivity(getFilePath(data.getData()));
            	}else if(flag=="fengcai4"){
            		startCropImageActivity(getFilePath(data.getData()));
            	}
                break;  
            // The camera returned no path, so the file name is rebuilt from timeAll. It must match
            // the EXTRA_OUTPUT name chosen in startCapture.
            case CAMERA_WITH_DATA:  
            	if(flag=="touxiang"){
            		startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + "originalUserImage.jpg");
            	}else if(flag=="erweima"){
            		 startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + "originalQRImage.jpg");
            	}else if(flag=="fengcai1"){
            		 startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_1);
            	}else if(flag=="fengcai2"){
            		 startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_2);
            	}else if(flag=="fengcai3"){
            		 startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_3);
            	}else if(flag=="fengcai4"){
            		 startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + timeAll + EXTRA_PIC_4);
            	}
                break;            
            default:  
                break;  
            }  
  
        }  
    }
	/**
	 * Dispatches every click in this fragment. Slot layouts record the target in flag and open the
	 * popup, popup buttons start camera or picker, and the bar buttons go back or save.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
            try {
            	// Failures while starting the camera are only logged, and the popup is dismissed
            	// either way.
            	startCapture();
            } catch (Exception e) {
                Log.i(TAG, " takePhoto exception = " + e);
            }
            if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
            	mPopupWindowDialog.dismiss();
            }
            break;
        case R.id.btn_pick_photo:
            try {
            	startAlbum();
            } catch (Exception e) {
                Log.i(TAG, " pickPhoto exception = " + e);
            }
            if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
            	mPopupWindowDialog.dismiss();
            }
            break;
        case R.id.btn_cancel:
        	if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
            	mPopupWindowDialog.dismiss();
            }
        	break;
        case R.id.userPic_linearLayout:
        	// flag must be set before the popup opens, because startCapture, startAlbum and
        	// onActivityResult branch on it.
        	flag="touxiang";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				// The popup is shown at the bottom of the window that contains
				// userPic_linearLayout, whichever slot was tapped.
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
        case R.id.UserQRLayout:
        	flag="erweima";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
        case R.id.extraPic1:
        	flag="fengcai1";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
        case R.id.extraPic2:
        	flag="fengcai2";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
        case R.id.extraPic3:
        	flag="fengcai3";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
        case R.id.extraPic4:
        	flag="fengcai4";
        	if (mPopupWindowDialog != null && !mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.showAtLocation((View) context.findViewById(R.id.userPic_linearLayout), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		case R.id.bar_action_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.bar_save:
			// The dialog is created on the UI thread before the worker starts. saveUserDetails
			// dismisses it from the worker in every branch.
			pd = ProgressDialog.show(context, "", "正在保存。。。");
			pd.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Looper.prepare gives the worker thread a Looper, which the toasts and
					// dialogs raised in saveUserDetails need.
					Looper.prepare();
					saveUserDetails();
					Looper.loop();
				}
			}).start();
			break;
		default:
			break;
		}
    }
 
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	// Only the base class state is saved; flag, timeAll and the chosen paths are not written
    	// to outState.
    	Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

    }
	/**
	 * A "file" URI gives its path directly, and other schemes go through the content resolver.
	 */
	public String getFilePath(Uri mUri) {
		String filePath = null;
		try {
			if (mUri.getScheme().equals("file")) {
				filePath = mUri.getPath();
			} else {
				filePath = getFilePathByUri(mUri);
			}
		} catch (FileNotFoundException e) { 
		}
		return filePath;
	}

	/**
	 * Reads the MediaStore DATA column from the first row that the content resolver returns for
	 * the URI.
	 */
	private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
		String path = null;
		Cursor cursor = getActivity().getContentResolver().query(mUri, null, null, null, null);
		cursor.moveToFirst();
		path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
}
