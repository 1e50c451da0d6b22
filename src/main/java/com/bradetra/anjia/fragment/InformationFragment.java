/*
 * Edits the signed-in user's profile (gender, city, plate number and car model) and can send a
 * photo for vehicle-license recognition. Each shown value comes from the application object's
 * pending field if set, otherwise from the stored user record, and every fallback is copied back
 * into the application object. Saving sends a GET with the current values; on success the stored
 * record is updated and saved, the pending fields are cleared, and the screen goes back. A picked
 * or captured photo is copied into an external-storage folder and posted, and a recognized result
 * fills the plate and opens VINFragment.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.SimpleProtocol;
import com.bradetra.anjia.model.DrivingModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.CheckLogin;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SelectPhotoUtils;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;
import com.zbar.lib.CaptureActivity;

import java.io.File;

/**
 * @Description 个人信息
 * 
 */
public class InformationFragment extends BaseFragment implements AliTailorClientConstants, View.OnClickListener {
	/**
	 * Assigned in onAttach and used by every view, callback and helper below, so onAttach must run
	 * before onCreateView.
	 */
	private MainActivity mactivity;
	private ToggleButton sexselect;
	private TextView sex,cityvalue;
	private Button ok;
	private LocationApplication app;
	/**
	 * Both come from app.getUserRecord(): ur is updated and saved after a successful save, while
	 * urd supplies the user name and password for re-login.
	 */
	private UserRecord ur, urd;
	private SimpleProtocol saveProtocol;
	private SharePreferenceUtil sp;
	private RelativeLayout erweima, back, citylayout,uploadimg,carstylelaytout;
	private EditText carvalue,stylevalue;
	private LoginFragment loginFragment;
	private CheckLogin loginChecker;
	private ImageView markimg1,markimg2;
	/**
	 * Request codes matched in onActivityResult; the first two are handed to SelectPhotoUtils, and
	 * CAMERA_WITH_DATA_ZOOM is used by startPhotoZoom.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int CAMERA_WITH_DATA_ZOOM = 3025;
	private SelectPhotoUtils spu;
	/**
	 * Path of the chosen image, set in onActivityResult and read by uploadPhoto and
	 * startPhotoZoom; it becomes null when the gallery lookup fails.
	 */
	private String filePath="";
	private Uri imgUri;
	private IResponseCallback<String> saveCallback;
	private String main_vin , engine_no ;
	private final String CXLX = "TFIF5";
	private final String SOAP_ACTION = null;
	private SimpleProtocol uploadProtocol;
	private IResponseCallback<String> uploadCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mactivity = (MainActivity) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setinformation, null);
		// app must be set before initView, which reads and writes its fields straight away.
		app = (LocationApplication) mactivity.getApplication();
		initView(v);
		initData();
		return v;
	}

	/**
	 * @Description 初始化界面
	 * @return void
	 */
	private void initView(View v) {
		ur = app.getUserRecord();
		back = (RelativeLayout) v.findViewById(R.id.back);
		markimg1=(ImageView) v.findViewById(R.id.markimg1);
		markimg2=(ImageView) v.findViewById(R.id.markimg2);
		erweima = (RelativeLayout) v.findViewById(R.id.erweima);
		carvalue = (EditText) v.findViewById(R.id.carvalue);
		sexselect = (ToggleButton) v.findViewById(R.id.sexselect);
		sex = (TextView) v.findViewById(R.id.sex);
		ok = (Button) v.findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);
		cityvalue = (TextView) v.findViewById(R.id.cityvalue);
		stylevalue = (EditText) v.findViewById(R.id.stylevalue);
		citylayout=(RelativeLayout) v.findViewById(R.id.citylayout);
		carstylelaytout = (RelativeLayout) v.findViewById(R.id.carstylelaytout);
		uploadimg = (RelativeLayout) v.findViewById(R.id.uploadimg);
		citylayout.setOnClickListener(this);
		erweima.setOnClickListener(this);
		back.setOnClickListener(this);
		uploadimg.setOnClickListener(this);
		carstylelaytout.setOnClickListener(this);
		// setChecked fires this listener only when the checked state changes, so the label is set
		// by the initial setChecked below only if that changes the toggle.
		sexselect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked maps to "2" and unchecked to "1"; SaveData and saveCallback use the same
				// mapping.
				if (isChecked) {
					app.gender = "2";
					sex.setText(getResources().getString(R.string.woman));
				} else {
					app.gender = "1";
					sex.setText(getResources().getString(R.string.man));
				}
			}
		});
		// A pending app.gender wins; otherwise only a stored gender of "2" checks the toggle, and
		// anything else, including null, becomes "1".
		if (app.gender != null) {
			if (app.gender.equals("2")) {
				sexselect.setChecked(true);
			} else {
				sexselect.setChecked(false);
			}
		} else {
			if (ur.getUser().getGender() != null&&ur.getUser().getGender().equals("2")) {
				sexselect.setChecked(true);
				app.gender = "2";
			} else {
				sexselect.setChecked(false);
				app.gender = "1";
			}
		}
		
		// Same precedence for the city; the fallback also copies the city id into app, because
		// SaveData sends app.cityid and app.city rather than the text view.
		if (app.city != null) {
			cityvalue.setText(app.city);
		}else{
			cityvalue.setText(ur.getUser().getResidecity());
			app.city=ur.getUser().getResidecity();
			app.cityid=ur.getUser().getCityid();
		}
		// getText().toString() is never null, so the trimmed non-empty test alone decides whether
		// markimg1 shows.
		if (cityvalue.getText().toString()!=null && !cityvalue.getText().toString().trim().equals("")) {
			markimg1.setVisibility(View.VISIBLE);
		}else{
			markimg1.setVisibility(View.GONE);
		}
		if (app.carnum != null) {
			carvalue.setText(app.carnum);
		}else{
			carvalue.setText(ur.getUser().getCarnum());
			app.carnum =ur.getUser().getCarnum();
		}
		if (app.model != null) {
			stylevalue.setText(app.model);
		}else{
			stylevalue.setText(ur.getUser().getModel());
			app.model =ur.getUser().getModel();
		}
		// markimg2 shows only when the car model text is non-blank after trimming.
		if (stylevalue.getText().toString()!=null && !stylevalue.getText().toString().trim().equals("")) {
			markimg2.setVisibility(View.VISIBLE);
		}else{
			markimg2.setVisibility(View.GONE);
		}
		// Every edit to the plate is copied into app.carnum, so the pending value follows what the
		// user typed; the model field has no such watcher.
		carvalue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				app.carnum = s.toString();
			}
		});
	}
	
	private void initData(){
		sp=new SharePreferenceUtil(mactivity);
		loginChecker = new CheckLogin(mactivity);
		urd = app.getUserRecord();
		// The helper is given this fragment and the request codes, so its picker and camera
		// results come back through onActivityResult here.
		spu=new SelectPhotoUtils(mactivity, this, null, PHOTO_PICKED_WITH_DATA, CAMERA_WITH_DATA);
		saveProtocol = new SimpleProtocol(mactivity);
		saveCallback = new IResponseCallback<String>() {

			@Override
			public void onSuccess(String t) {
				LoadingD.hideDialog();
				Utils.toastShow(mactivity, "提交成功");
				ur.getUser().setCarnum(carvalue.getText().toString());
				ur.getUser().setResidecity(app.city);
				ur.getUser().setGender(
						sexselect.isChecked() ? "2" : "1");
				ur.getUser().setModel(stylevalue.getText().toString());
				ur.getUser().setRealname("测试");
				ur.getUser().setToken(ur.getUser().getToken());
				ur.setPwd(ur.getPwd());
				ur.setUserName(ur.getUserName());
				ur.getUser().setId(ur.getUser().getId());
				ur.getUser().setUser_name(ur.getUser().getUser_name());
				ur.getUser().setAvatar(ur.getUser().getAvatar());
				ur.getUser().setMobile(ur.getUser().getMobile());
				ur.getUser().setNickname(ur.getUser().getNickname());
				ur.getUser().setCityid(app.cityid);
				ur.save(mactivity);
				sp.setString("hongbao", "1");
				app.cityid = null;
				app.city = null;
				app.model = null;
				app.carnum = null;
				app.gender = null;
				mTabsActivity.backFragment();
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(mactivity);
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				// For code 1005 no error toast is shown; instead a silent re-login with urd's
				// stored credentials runs, and on success SaveData is sent again with the values
				// currently in the views; cancelling does nothing.
				if (errorModel.getCode() != 1005) {
					Utils.toastShow(mactivity, errorModel.getMsg());
				}
				LoadingD.hideDialog();
				// 1005: login expired, log in again and retry
				if (errorModel.getCode() == 1005) {
					loginChecker.setLoginCallback(new CheckLogin.LoginCallback() {

						@Override
						public void onSuccess(UserRecord ur) {
							SaveData();
						}

						@Override
						public void onCancle() {
						}
					});
					loginChecker.login(urd.getUserName(), urd.getPwd());
				}
			}
		};
		
		uploadProtocol=new SimpleProtocol(mactivity);
		uploadCallback=new IResponseCallback<String>() {

			@Override
			public void onSuccess(String t) {
				LoadingD.hideDialog();
				DrivingModel dvm=parsJson(t);
				// Both engine number and VIN are required, but the plate is optional: e.g. a
				// response with VIN and engine number but no plate keeps app.carnum as it was, and
				// VINFragment still opens with both values.
				if (dvm!=null&&dvm.getVehicle_license_main_engine_no()!=null&&dvm.getVehicle_license_main_vin()!=null) {
					app.carnum = dvm.getVehicle_license_main_plate_num()==null?app.carnum:dvm.getVehicle_license_main_plate_num();
					if (app.carnum!=null&&!app.carnum.trim().equals("")) {
						carvalue.setText(app.carnum);
					}
					engine_no=dvm.getVehicle_license_main_engine_no();
					main_vin=dvm.getVehicle_license_main_vin();
					Bundle b = new Bundle();
					b.putString("main_vin", main_vin);
					b.putString("engine_no", engine_no);
					VINFragment vf = new VINFragment();
					vf.setArguments(b);
					mactivity.changeFragment(vf);
				}else{
					Utils.toastShow(mactivity, "暂未识别出结果 请重新上传照片识别");
				}
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(mactivity);
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				LoadingD.hideDialog();
				Utils.toastShow(mactivity, "上传图片失败");
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK results are handled; super.onActivityResult runs in every case.
		if (resultCode== Activity.RESULT_OK) {

			if (data != null) {
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; any exception (null URI, null cursor, missing column) leaves filePath
				// null and skips the upload.
				if (requestCode == PHOTO_PICKED_WITH_DATA) {
					try {
						Uri uri = data.getData();
						UtilsLog.i("tester", "  ========uriaaa " + uri.toString());
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = mactivity.managedQuery(uri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						filePath = cursor.getString(column_index);
					} catch (Exception e) {
						e.printStackTrace();
						filePath = null;
					}
					if (filePath!=null) {
						uploadPhoto();
					}
				}
			}

			// This branch does not need a non-null intent; it uploads only when the helper reports
			// both a file path and an image URI, and exceptions are ignored.
			if (requestCode == CAMERA_WITH_DATA) {
				filePath=spu.getFilePath();
				imgUri=spu.getImgUri();
				try {
					if (filePath!=null) {
						if (imgUri!=null) {
							uploadPhoto();
						}
					}
				} catch (Exception e) {
				}
			}
			
			// Uploads the file at filePath as it was set before the crop activity was launched.
			if (requestCode == CAMERA_WITH_DATA_ZOOM) {
				try {
					uploadPhoto();
				} catch (Exception e) {
				}
			}
		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			mactivity.backFragment();
			break;
		// Fields are checked in order (plate, city, model), and only the first one Utils.isNull
		// rejects is reported.
		case R.id.btn_ok:
			// 保存资料
			if (Utils.isNull(carvalue.getText().toString())) {
				Utils.toastShow(mactivity, "车牌号不能为空");
			} else if (Utils.isNull(cityvalue.getText().toString())) {
				Utils.toastShow(mactivity, "城市不能为空");
			} else if (Utils.isNull(stylevalue.getText().toString())) {
				Utils.toastShow(mactivity, "车型不能为空");
			} else {
				SaveData();
			}
			break;
		case R.id.erweima:
			Intent capintent = new Intent();
			capintent.setClass(mactivity, CaptureActivity.class);
			mactivity.startActivity(capintent);
			break;
		case R.id.uploadimg:
			spu.ShowPop1(v);
			break;
		case R.id.carstylelaytout:
			mactivity.changeFragment(new CarNameFragment());
			break;
		case R.id.citylayout:
			AreaFragment af=new AreaFragment();
			mactivity.changeFragment(af);
			// The broadcast is sent after the area fragment has been switched in.
			Intent intent=new Intent("com.jia.tester");
			mactivity.sendBroadcast(intent);
        	break;
		default:
			break;
		}
	}

	/**
	 * @Description 保存个人信息
	 * @return void
	 */
	private void SaveData() {
		// Called from the OK button and from the re-login retry; gender is read from the toggle,
		// plate and model from the edit texts, and city id and name from app.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("realname", "测试"); // 真实姓名
		params.addQueryStringParameter("gender",
				sexselect.isChecked() ? "2" : "1"); // 性别
		params.addQueryStringParameter("cityid", app.cityid); // 居住城市
		params.addQueryStringParameter("cityname", app.city); // 居住城市
		params.addQueryStringParameter("carnum", carvalue.getText().toString()); // 车号
		params.addQueryStringParameter("model", stylevalue.getText().toString()); // 车型
		params.addQueryStringParameter("token", ur.getUser().getToken()); // token
		saveProtocol.getData(HttpRequest.HttpMethod.GET, "http://203.0.113.10/ajwebsite/index.php/api/user/updateuserinfo", params, saveCallback);
	}
	
	private void uploadPhoto(){
		RequestParams params = new RequestParams();
		// Images are copied into an ANjia/images folder under external storage, which is created
		// when missing.
		String path=Environment.getExternalStorageDirectory()
				.toString() + File.separator +"ANjia"+File.separator+"images";
		File picFile=new File(path);
        if(!picFile.exists())
        {
        	picFile.mkdirs();
        }
        // Takes the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; filePath
        // must be non-null here.
        String name = filePath.substring(filePath.lastIndexOf("/") + 1,filePath.length());
        
		try {
			// spu.getUrl returns the path of the file to send; if it throws, the user sees a toast
			// and no request is made.
			params.addBodyParameter("crop_image", new File(spu.getUrl(mactivity, path, filePath, name)));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.toastShow(mactivity, "上传图片失败");
			return;
		}
		// Posts the image as the multipart field crop_image; the response goes to uploadCallback,
		// which opens VINFragment or shows a retry message.
		uploadProtocol.getData(HttpRequest.HttpMethod.POST, "http://imgs-sandbox.intsig.net/icr/recognize_vehicle_license?encoding=utf8", params, uploadCallback);
	}
	
	/**
	 * Opens the system crop activity on the given URI and writes a JPEG to filePath; the result
	 * comes back as CAMERA_WITH_DATA_ZOOM, and any exception (for example, no crop activity) is
	 * ignored.
	 */
	public void startPhotoZoom(Uri uri) {
		// 裁剪图片
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("output", Uri.fromFile(new File(filePath)));
			intent.putExtra("outputFormat", "JPEG"); // 返回格式
			startActivityForResult(intent, CAMERA_WITH_DATA_ZOOM);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing when the JSON cannot be parsed, which uploadCallback treats
	 * the same as a result with no VIN.
	 */
	private DrivingModel parsJson(String json) {
		DrivingModel dvm = null;
		try {
			Gson gson = new Gson();
			dvm = gson.fromJson(json, DrivingModel.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dvm;
	}
}
