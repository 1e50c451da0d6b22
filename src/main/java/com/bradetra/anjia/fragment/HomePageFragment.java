/*
 * Builds a home screen with an image carousel, a row of page-indicator dots and nine tiles, each
 * of which opens another screen in the hosting MainActivity. onCreate seeds testlist with five
 * image addresses. onCreateView binds the views in initView, then initData creates empty page, URL
 * and dot lists, hands those same list objects to ImageAdapter and posts message 1 to MyHandler.
 * When that message runs, the handler fills the shared lists and notifies the adapter, so the
 * carousel and dots appear only after the message is processed. The first tile disables itself on
 * tap and is re-enabled in onResume or when the locating dialog is cancelled.
 */
package com.bradetra.anjia.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.DipPixUtils;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;
import com.bradetra.anjia.view.DinweiDialog;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends BaseFragment implements AliTailorClientConstants , View.OnClickListener{

	private ViewPager detialimg;
	private ImageAdapter imageAdapter;
	/**
	 * Page views for the carousel. initData replaces this list, and the adapter keeps that same
	 * instance, so items MyHandler adds show up after notifyDataSetChanged.
	 */
	private List<View> viewList=new ArrayList<View>();
	/**
	 * Image addresses, kept index-aligned with viewList and list because MyHandler appends to all
	 * three in one loop.
	 */
	private List<String> imglist;
	private MainActivity mactivity;
	private MyHandler messageHandler;
	private LinearLayout pointlayout;
	/**
	 * Indicator dots, one per page and in page order, so onPageSelected can index them by page
	 * position.
	 */
	private List<ImageView> list;
	RelativeLayout rl1,rl2,rl3,rl4,rl5,rl6,rl7,rl8,rl9;
	private DinweiDialog dingwei;
	private LocationClient mLocClient;
	private LocationApplication application;
	/**
	 * Source addresses for the carousel, filled in onCreate before any view exists.
	 */
	List<String> testlist = new ArrayList<String>();
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity, and every navigation in this class goes
		// through its changeFragment.
		mactivity = (MainActivity) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Five identical entries produce five pages and five dots, and the dot row is shown
		// because the count exceeds one.
		for (int i = 0;i<5;i++){
			testlist.add("http://pic.nipic.com/2007-11-09/2007119122519868_2·11.jpg");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		// rl1 is bound during onCreateView, which runs before onResume, so it is non-null here.
		// This undoes the disable done when the first tile is tapped.
		rl1.setEnabled(true);
		super.onResume();

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.home, null);
	
		// application must be set before any tile is tapped, since the first tile reads the user
		// token from it.
		application = (LocationApplication) mactivity.getApplication();
		initView(v);
		initData();
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initView(View v) {
		// Cancelling this dialog re-enables the first tile, the same reset that onResume performs.
		dingwei = new DinweiDialog(mactivity, "定位中...");
		dingwei.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				rl1.setEnabled(true);
			}
		});
		pointlayout = (LinearLayout) v.findViewById(R.id.pointlayout);
		detialimg = (ViewPager) v.findViewById(R.id.detialimg);
		rl1 = (RelativeLayout) v.findViewById(R.id.rl1);
		rl2 = (RelativeLayout) v.findViewById(R.id.rl2);
		rl3 = (RelativeLayout) v.findViewById(R.id.rl3);
		rl4 = (RelativeLayout) v.findViewById(R.id.rl4);
		rl5 = (RelativeLayout) v.findViewById(R.id.rl5);
		rl6 = (RelativeLayout) v.findViewById(R.id.rl6);
		rl7 = (RelativeLayout) v.findViewById(R.id.rl7);
		rl8 = (RelativeLayout) v.findViewById(R.id.rl8);
		rl9 = (RelativeLayout) v.findViewById(R.id.rl9);
		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
		rl3.setOnClickListener(this);
		rl4.setOnClickListener(this);
		rl5.setOnClickListener(this);
		rl6.setOnClickListener(this);
		rl7.setOnClickListener(this);
		rl8.setOnClickListener(this);
		rl9.setOnClickListener(this);
	}


	private void initData() {
		messageHandler=new MyHandler();
		// The message is queued on this thread's looper and handled only after initData returns,
		// so the lists and adapter assigned below already exist when MyHandler fills them.
		messageHandler.sendEmptyMessage(1);
		viewList=new ArrayList<View>();
		imglist = new ArrayList<String>();
		list = new ArrayList<ImageView>();
		imageAdapter=new ImageAdapter(viewList,imglist);
		detialimg.setAdapter(imageAdapter);
		detialimg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Resets every dot, then highlights the one at the selected index. This relies on
				// list holding one dot per page in page order.
				setdefault(list);
				list.get(position).setBackgroundResource(R.drawable.circlefoucs);	
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl1:
			// Disabled to block repeated taps from stacking several copies of the page. It is
			// enabled again in onResume or when the dialog is cancelled.
			rl1.setEnabled(false);
			MyWebViewFragment aidaijiaPage = new MyWebViewFragment();
			Bundle aidaijiaArgs = new Bundle();
			// The current user's token is appended to the address as a query value, so a user
			// record must be present when this tile is tapped.
			aidaijiaArgs.putString("url", "http://h.aidaijia.com/redirect?s=" + application.getUserRecord().getUser().getToken());
			aidaijiaArgs.putString("title", "爱代驾");
			aidaijiaPage.setArguments(aidaijiaArgs);
			mactivity.changeFragment(aidaijiaPage);
			break;
		case R.id.rl2:
			mactivity.changeFragment(new TTSRecorderFragment());
			break;
		case R.id.rl3:
			MyWebViewFragment lechebangPage = new MyWebViewFragment();
			Bundle lechebangArgs = new Bundle();
			lechebangArgs.putString("url", "http://m.lechebang.com/webapp/?alliance_id=29&site_id=30&act_id=25");
			lechebangArgs.putString("title", "乐车邦");
			lechebangPage.setArguments(lechebangArgs);
			mactivity.changeFragment(lechebangPage);
			break;
		case R.id.rl4:
			MyWebViewFragment kaladingPage = new MyWebViewFragment();
			Bundle kaladingArgs = new Bundle();
			kaladingArgs.putString("url", "http://kalading.com/orders/select_car_item?act=1563&type=smt");
			kaladingArgs.putString("title", "卡拉丁");
			kaladingPage.setArguments(kaladingArgs);
			mactivity.changeFragment(kaladingPage);
			break;
		case R.id.rl5:
			MyWebViewFragment parkmePage = new MyWebViewFragment();
			Bundle parkmeArgs = new Bundle();
			parkmeArgs.putString("url", "http://weixin.test.parkmecn.com/m/6012/mall/index.html");
			parkmeArgs.putString("title", "e代泊");
			parkmePage.setArguments(parkmeArgs);
			mactivity.changeFragment(parkmePage);
			break;
		case R.id.rl6:
			Utils.toastShow(mactivity, "正在施工，敬请期待");
			break;
		case R.id.rl7:
			BackWebViewFragment aotuPage = new BackWebViewFragment();
			Bundle aotuArgs = new Bundle();
			aotuArgs.putString("url", "http://t.cn/RLH12Cx");
			aotuArgs.putString("title", "凹凸共享租车");
			aotuPage.setArguments(aotuArgs);
			mactivity.changeFragment(aotuPage);
			break;
		case R.id.rl8:
			mTabsActivity.changeFragment(new centerFragment());
			break;
		case R.id.rl9:
			FreeWebViewFragment ximalayaPage = new FreeWebViewFragment();
			Bundle ximalayaArgs = new Bundle();
			ximalayaArgs.putString("url", "http://m.ximalaya.com");
			ximalayaArgs.putString("title", "喜马拉雅");
			ximalayaPage.setArguments(ximalayaArgs);
			mactivity.changeFragment(ximalayaPage);
			break;
		default:break;
		}
	}

	/**
	 * When the stored token is empty, returns false and opens the login screen, navigating to
	 * toFragment only after a successful login. Otherwise it navigates at once and returns true. A
	 * null toFragment only checks the login state.
	 */
	private boolean checkLogin(final BaseFragment toFragment) {
		if (Utils.isNull(((LocationApplication) mactivity.getApplication())
				.getUserRecord().getUser().getToken())) {
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.setLoginCallback(new LoginFragment.LoginCallback() {
				@Override
				public void onSuccess(UserRecord record) {
					UtilsLog.d("qqqqq", "daxiaoming==" + toFragment + "==");
					if (toFragment != null) {
						mactivity.changeFragment(toFragment);
					}
				}

				@Override
				public void onCancle() {
				}
			});
			mactivity.changeFragment(loginFragment);
			return false;
		} else {
			if (toFragment != null) {
				mactivity.changeFragment(toFragment);
			}
			return true;
		}
	}
	
	private void setdefault(List<ImageView> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setBackgroundResource(R.drawable.circledefault);
		}
	}
	
	/**
	 * Configures the location client for GPS, gcj02 coordinates, full address data and up to ten
	 * points of interest, with a scan span of 3000, and disables its cache.
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setScanSpan(3000);
		option.setPriority(1);
		option.setPoiNumber(10);
		// 断开是是否清除缓存
		option.disableCache(true);
		mLocClient.setLocOption(option);

	}
    
    
	public class ImageAdapter extends PagerAdapter {
		private List<View> mListViews;
		private BitmapUtils utils;
		private List<String> urllist;

		public ImageAdapter(List<View> mListViews, List<String> urllist) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
			// One BitmapUtils instance, caching under IMAGE_CACHE, serves all pages.
			utils = new BitmapUtils(mactivity, IMAGE_CACHE);
			this.urllist = urllist;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added, which works because
			// instantiateItem returns the page view itself as the key.
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			final ImageView img=(ImageView) mListViews.get(position).findViewById(R.id.photo);
			// The same placeholder is shown while loading and if loading fails; onLoadFailed adds
			// nothing beyond it.
			utils.configDefaultLoadingImage(R.drawable.homeimg);
			utils.configDefaultLoadFailedImage(R.drawable.homeimg);
			utils.display(img, urllist.get(position), new BitmapLoadCallBack<View>() {
				@Override
				public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					img.setImageBitmap(bitmap);
					int w=bitmap.getWidth();
					int h=bitmap.getHeight();
					// Keeps the bitmap's aspect ratio at a fixed 170dp height, multiplying before
					// dividing to limit integer truncation. For example, a 400 by 200 bitmap with
					// 170dp equal to 510px gives a width of 510*400/200 = 1020px.
					int width = (DipPixUtils.dip2px(mactivity, 170)*w)/h;
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width, DipPixUtils.dip2px(mactivity, 170));
					params.gravity=Gravity.CENTER;
					img.setLayoutParams(params);
					UtilsLog.i("berton", "============成功");
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					img.setImageBitmap(bitmap);
				}
				@Override
				public void onLoadFailed(View container, String uri, Drawable drawable) {

				}

			});
			
			// Tapping any carousel image opens KabaoFragment, whichever page it is on.
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mactivity.changeFragment(new KabaoFragment());
				}
			});

			// The page view is added and returned as its own key, which isViewFromObject checks by
			// identity.
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}
	}
	
	public class MyHandler extends Handler {
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The dot row is hidden when there is one image or none.
				if (testlist.size()>1) {
					pointlayout.setVisibility(View.VISIBLE);
				}else {
					pointlayout.setVisibility(View.GONE);
				}
				for (int i = 0; i < testlist.size(); i++) {
					imglist.add(testlist.get(i));
					ImageView img = new ImageView(mactivity);
					ActionBar.LayoutParams lp=new ActionBar.LayoutParams(DipPixUtils.dip2px(mactivity, 8), DipPixUtils.dip2px(mactivity, 8));
					img.setLayoutParams(lp);
					// The first dot starts highlighted to match page 0, which is shown before any
					// page change occurs.
					if (i==0) {
					img.setBackgroundResource(R.drawable.circlefoucs);
					}else {
						img.setBackgroundResource(R.drawable.circledefault);
					}
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Each dot gets an 8dp right margin to space the row; lp1 is the layout that
					// addView applies.
					lp1.setMargins(0, 0, DipPixUtils.dip2px(mactivity, 8), 0);
					pointlayout.addView(img, lp1);
					list.add(img);
					// Each page is a fresh inflation of the recommendviewpager layout, whose photo
					// view instantiateItem later fills.
					View vp = LayoutInflater.from(mactivity).inflate(R.layout.recommendviewpager, null);
					viewList.add(vp);
				}
				// The adapter holds these same list objects, so this notification is enough for
				// the pager to pick up the new pages.
				imageAdapter.notifyDataSetChanged();
				break;

			default:break;
			}
			super.handleMessage(msg);
		}

	}
}
