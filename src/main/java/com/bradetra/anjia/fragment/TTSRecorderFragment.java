/*
 * Runs a spoken dialling dialogue. On resume it loads the ASR and TTS account settings, starts
 * both SDK helpers, the TTS player and the ASR recorder, optionally registers a contact wordlist
 * as a local grammar, then speaks an opening question. Recorder callbacks only post messages to
 * WeakRefHandler, whose arg1 selects state, result, error or list refresh; it updates callname,
 * confirmWord and asrsuccess and speaks the next prompt. When a prompt finishes playing,
 * TTSEventProcess reads those three fields to dial the matched contact, go back to the question,
 * or start recording again. Holding the button records, and releasing it starts recognition.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.asrsys.ASRAccountInfo;
import com.bradetra.anjia.asrsys.HciCloudSysHelper;
import com.bradetra.anjia.ttssys.TTSAccountInfo;
import com.bradetra.anjia.ttssys.TTSHciCloudSysHelper;
import com.bradetra.anjia.util.UtilsLog;
import com.sinovoice.hcicloudsdk.android.asr.recorder.ASRRecorder;
import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;
import com.sinovoice.hcicloudsdk.common.asr.AsrConfig;
import com.sinovoice.hcicloudsdk.common.asr.AsrGrammarId;
import com.sinovoice.hcicloudsdk.common.asr.AsrInitParam;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult;
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig;
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam;
import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;
import com.sinovoice.hcicloudsdk.recorder.ASRCommonRecorder;
import com.sinovoice.hcicloudsdk.recorder.ASRRecorderListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音拨号：播报提示，识别联系人名字，确认后拨打电话
 */
public class TTSRecorderFragment extends BaseFragment {

	/**
	 * 日志 TAG
	 */
	private static final String TAG = "HciCloudAsrRecorderActivity";

	/**
	 * Host activity, cast in onAttach; used as the Context for inflation, toasts, account loading
	 * and SDK init, and to pop this fragment through backFragment.
	 */
	private MainActivity mactivity;

	/**
	 * 云帐号信息
	 */
	private ASRAccountInfo mAccountInfo;

	/**
	 * 云助手
	 */
	private HciCloudSysHelper mHciCloudSysHelper;

	/**
	 * 录音录音机
	 */
	private ASRRecorder mAsrRecorder;

	private Button mBtnRecogRealTimeMode;

	/**
	 * 语法列表显示
	 */
	private ListView mGrammarLv;

	// 主线程的 Handle
	private static Handler mUIHandle = null;
	
	/**
	 * Recognition parameters built in onResume; each button press and each automatic restart adds
	 * realtime=no before starting the recorder with this config.
	 */
	private AsrConfig asrConfig;
	/**
	 * Wordlist text read from the contact file; it stays null unless the cap key contains
	 * local.grammar, and is passed to every start call either way.
	 */
	private String grammar;
	private RelativeLayout back;

	//======listview======
	ArrayAdapter<String> adapter;
	/**
	 * Conversation lines shown in mGrammarLv; entries are appended from onResume, the player
	 * listener and the handler, and the adapter is refreshed by handler case 2 or 4.
	 */
	List<String> grammarList;
	private LocationApplication app;
	/**
	 * Contact name taken from the last recognised result that was not a control phrase; matched
	 * exactly against contact names when a confirmation finishes playing, and cleared after a
	 * match or a cancel.
	 */
	private String callname = "";
	/**
	 * Together with confirmWord, decides at the end of each prompt whether to dial, cancel or
	 * listen again.
	 */
	private boolean asrsuccess = false;
	private String confirmWord = "";
	/**
	 * Opening prompt; also compared with speaktext so the END handler does not queue it again
	 * right after it has played.
	 */
	String question = "给谁打电话？";

	private TTSHciCloudSysHelper ttsmHciCloudSysHelper;

	private TTSAccountInfo ttsAccountInfo;
	private TTSPlayer mTtsPlayer;
	private TtsConfig ttsConfig = null;
	/**
	 * Set from the "value" argument and reset to "TTS" on every touch; the END handler restarts
	 * the recorder only while this is non-null.
	 */
	private  String tts="TTS";
	/**
	 * Text most recently passed to synth, read by the END handler to tell whether the opening
	 * question just played.
	 */
	private String speaktext = "";

	@Override
	public void onDestroyView() {
		// release frees only the recorder; the player and ASR SDK helper are freed in onStop.
		if (mAsrRecorder != null) {
			release();
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		UtilsLog.i("berton", "onpause");
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		mactivity = (MainActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	private String path;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtilsLog.i("berton", "oncreate");
		// Inflated with a null parent, so layout parameters from the container are not applied to
		// the root view.
		View v = LayoutInflater.from(mactivity).inflate(R.layout.tts, null);
		ttsAccountInfo = TTSAccountInfo.getInstance();
		// Arguments are optional; without them tts keeps its field default.
		Bundle b = getArguments();
		if(b != null){
			Log.i("berton","蓝牙过来的 命令  ============ "+b.getString("value"));
			tts=b.getString("value");
		}
		back = (RelativeLayout) v.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mactivity.backFragment();
            }
        });

		app = (LocationApplication) mactivity.getApplication();
		mGrammarLv = (ListView) v.findViewById(R.id.grammar_list);
		mBtnRecogRealTimeMode = (Button) v.findViewById(R.id.begin_recog_real_time_mode);

		return v;

	}

	@Override
	public void onResume() {
		UtilsLog.i("berton", "onresume 走到了======");
		super.onResume();

		// 加载 TTS 账号配置信息
		boolean ttsloadResult = ttsAccountInfo.loadAccountInfo(mactivity);
		// Contact wordlist file read by loadGrammar when the ASR cap key names a local grammar.
		path = Environment.getExternalStorageDirectory() + "/anjia/contact.txt";
		// 用于通知更新界面
		mUIHandle = new WeakRefHandler(this);
		mAccountInfo = ASRAccountInfo.getInstance();
		// 加载 ASR 账号配置信息
		boolean loadResult = mAccountInfo.loadAccountInfo(mactivity);
		// Setup stops at the first failure in this order: ASR account, TTS account, ASR SDK, TTS
		// SDK, player. The touch listener, the list adapter and the opening prompt are set up only
		// when every step succeeds.
		if (!loadResult) {
			Toast.makeText(mactivity, "加载灵云账号失败！请在assets/AccountInfo.txt文件中填写正确的灵云账户信息，账户需要从www.hcicloud.com开发者社区上注册申请。", Toast.LENGTH_SHORT).show();
		}else if(!ttsloadResult){
			Toast.makeText(mactivity, "加载灵云账号失败！请在assets/AccountInfo.txt文件中填写正确的灵云账户信息，账户需要从www.hcicloud.com开发者社区上注册申请。", Toast.LENGTH_SHORT).show();
		}else {
			// 获取 SDK 引擎帮助类
			mHciCloudSysHelper = HciCloudSysHelper.getInstance();
			ttsmHciCloudSysHelper = TTSHciCloudSysHelper.getInstance();

			// 初始化灵云SDK资源
			int sysInitResult = mHciCloudSysHelper.init(mactivity);
			if (sysInitResult != 0) {
				Log.e(TAG, "hci init error, error code = " + sysInitResult);
			} else {
				int ttssysInitResult = ttsmHciCloudSysHelper.init(mactivity);
				if (ttssysInitResult != 0) {
					Log.e(TAG, "hci init error, error code = " + ttssysInitResult);
				} else {
					boolean isPlayerInitSuccess = initPlayer();
					if (!isPlayerInitSuccess) {
						Toast.makeText(mactivity,"播放器初始化失败",Toast.LENGTH_LONG).show();
					} else {
						String capKey = mAccountInfo.getCapKey();
						// 非在线语法时启用录音按钮
						if (!capKey.equals("asr.cloud.grammar")) {
							mBtnRecogRealTimeMode.setEnabled(true);
						}

						// 创建录音机对象
						mAsrRecorder = new ASRRecorder();

						// init初始化
						AsrInitParam asrInitParam = new AsrInitParam();

						/*
						 * initCapkeys - 所需初始化的CapKey列表，CapKey之间以分号分隔。
						 */
						asrInitParam.addParam("initCapKeys", capKey);

						/*
						 * dataPath - 云能力配置文件夹路径。
						 */
						final String dataPath = mactivity.getFilesDir().getPath().replace("files", "lib");
						asrInitParam.addParam("dataPath", dataPath);

						/*
						 * fileFlag - 文件标记，用来配置云能力配置文件类型。
						 * android_so--配置文件以android_so结尾，如libAuth.so
						 */
						asrInitParam.addParam("fileFlag", "android_so");

						Log.v(TAG, "init parameters:" + asrInitParam.getStringConfig());

						// 设置配置参数和监听器
						mAsrRecorder.init(asrInitParam.getStringConfig(), new ASRResultProcess());
						/**
						 * ASR 启动参数
						 */
						asrConfig = new AsrConfig();
						asrConfig.addParam("capKey", capKey);
						asrConfig.addParam("audioFormat", "pcm16k16bit");

						/*
						 * encode - 设置上传录音格式Opus
						 */
						asrConfig.addParam("encode", "opus");
						// Only local grammar cap keys register the wordlist; loadGrammar fills id,
						// and the config then refers to the grammar by that id instead of by text.
						if (capKey.contains("local.grammar")) {
							grammar = loadGrammar(path);
							UtilsLog.i("berton", grammar);
							AsrGrammarId id = new AsrGrammarId();

							ASRRecorder.loadGrammar("grammarType=wordlist", grammar, id);
							asrConfig.addParam("grammarType", "id");
							asrConfig.addParam("grammarId", "" + id.getGrammarId());

						}
						grammarList = new ArrayList<String>();
						adapter = new ArrayAdapter<String>(mactivity,R.layout.simple_list_item_1,grammarList);
						mGrammarLv.setAdapter(adapter);
						Log.v(TAG, "asr config:" + asrConfig.getStringConfig());
						// 按住按钮录音，松开按钮开始识别
						mBtnRecogRealTimeMode.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Each touch resets tts, so a value supplied through the arguments
								// lasts only until the first press.
								tts="TTS";
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									// 在这写按下开始录音是事件逻辑。
									if (mAsrRecorder.getRecorderState() == 1) {
										// 启动录音机，录音机会根据 start 时的参数，决定录音和识别、录音识别的模式。
										asrConfig.addParam("realtime", "no");
										mAsrRecorder.start(asrConfig.getStringConfig(), grammar);
									} else {
										Log.e("recorder", "录音机未处于空闲状态，请稍等");
									}

								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									// 放开按钮，结束录音并开始识别。
									if (getAsrRecorderState() == 2) {
										// 录音机处于录音状态才需要 stopAndRecog 操作。
										mAsrRecorder.stopAndRecog();
									}
								}
								// Returning false leaves the event unconsumed, so the button's own
								// touch handling still runs.
								return false;
							}
						});

						// Shows and speaks the opening prompt. With asrsuccess false and
						// confirmWord empty, its END event falls to the last branch and starts the
						// recorder automatically.
						grammarList.add(question);
						adapter.notifyDataSetChanged();
						UtilsLog.i("berton", "=========listviw======== " + grammarList.size());
						mGrammarLv.setSelection(grammarList.size() - 1);
						synth(question);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when no recorder exists, so callers can compare against the recording state
	 * without a null check.
	 */
	public int getAsrRecorderState() {
		return mAsrRecorder == null ? 0 : mAsrRecorder.getRecorderState();
	}

	/**
	 * Returns an empty string if the file cannot be read; the bytes are decoded with the platform
	 * default charset.
	 */
	private String loadGrammar(String fileName) {
		String grammar = "";
		try {
			byte[] data = readFile(fileName);
			grammar = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return grammar;
	}

	/**
	 * Splits on newlines and trims each entry; split drops trailing empty strings, so "a\nb\n"
	 * gives exactly [a, b].
	 */
	private List<String> loadGrammarList(String WordlistGrammar) {

		List<String> strList = new ArrayList();
		String[] words = WordlistGrammar.split("\n");
		for (String msg : words) {
			strList.add(msg.trim());
		}
		return strList;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Player, recorder and SDK are released on every stop, and onResume builds them again. A
		// fragment that is stopped and resumed therefore re-initialises each time.
		if (mTtsPlayer != null) {
			mTtsPlayer.release();
		}
		if (mAsrRecorder != null) {
			mAsrRecorder.release();
		}

		// 释放灵云 SDK
		if (mHciCloudSysHelper != null) {
			mHciCloudSysHelper.release();
		}

		UtilsLog.i("berton", "===============stop 走到了");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		UtilsLog.i("berton", "===============detroy走到了");
	}

	/**
	 * Builds init params from the TTS account cap key and the same lib directory the ASR side
	 * uses. It reports success only when the player ends init in state 1, the only state from
	 * which synth will play.
	 */
	private boolean initPlayer() {

		String capKey = ttsAccountInfo.getCapKey();

		TtsInitParam ttsInitParam = new TtsInitParam();

		String dataPath = mactivity.getBaseContext().getFilesDir().getAbsolutePath().replace("files", "lib");
		ttsInitParam.addParam("dataPath", dataPath);
		ttsInitParam.addParam("initCapKeys", capKey);
		ttsInitParam.addParam("fileFlag", "android_so");

		mTtsPlayer = new TTSPlayer();
		ttsConfig = new TtsConfig();

		mTtsPlayer.init(ttsInitParam.getStringConfig(), new TTSEventProcess());

		return mTtsPlayer.getPlayerState() == 1;
	}

	/**
	 * Stores the text in speaktext, stops playback in state 2 or 3, then plays only from state 1;
	 * the END event of this playback drives the next step of the dialogue.
	 */
	private void synth(String text) {
		String capKey = ttsAccountInfo.getCapKey();
		speaktext=text;

		ttsConfig = new TtsConfig();
		ttsConfig.addParam("audioFormat", "pcm16k16bit");
		ttsConfig.addParam("capKey", capKey);
		ttsConfig.addParam("speed", "5");
		// 正在播放或暂停时先停止
		if (mTtsPlayer.getPlayerState() == 2
				|| mTtsPlayer.getPlayerState() == 3) {
			mTtsPlayer.stop();
		}
		if (mTtsPlayer.getPlayerState() == 1) {
			mTtsPlayer.play(text, ttsConfig.getStringConfig());
		} else {
			Toast.makeText(mactivity, "播放器内部状态错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the state-change callback moves the dialogue forward; errors and progress are just
	 * logged.
	 */
	private class TTSEventProcess implements TTSPlayerListener {

		@Override
		public void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent playerEvent, int errorCode) {
			Log.i(TAG, "onError " + playerEvent.name() + " code: " + errorCode);

		}


		@Override
		public void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent playerEvent, int from, int to) {
			Log.i(TAG, "onProcessChange " + playerEvent.name() + " from " + from + " to " + to);

		}

		@Override
		public void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent playerEvent) {
			Log.i(TAG, "onStateChange " + playerEvent.name());
			// Acts only on the end of playback; every other state change is just logged.
			if(playerEvent.name().equals("PLAYER_EVENT_END")) {
				// asrsuccess 识别是否成功
				if (asrsuccess &&
						(confirmWord.equals("确定") || confirmWord.equals("确认")|| confirmWord.equals("ok")|| confirmWord.equals("好的")
								|| confirmWord.equals("可以"))) {
					String number = "";
					// Without a pending callname or a contact list, control goes to the else
					// branch, which asks the question again unless the question is what just
					// played.
					if (app != null && app.locallist != null && callname != null && !callname.trim().equals("")) {

						for (int i = 0; i < app.locallist.size(); i++) {
							UtilsLog.i("berton", " name " + app.locallist.get(i).getContactsName()  + " 电话 " + app.locallist.get(i).getContactsPhone() + " callname " + callname);
							// Exact, case-sensitive match; the first match wins and callname is
							// cleared only when a match is found.
							if (app.locallist.get(i).getContactsName().equals(callname)) {
								number = app.locallist.get(i).getContactsPhone();
								callname = "";
								break;
							}

						}
						UtilsLog.i("berton", "电话号码" + number);

						if (number != null && !number.trim().equals("")) {
							// ACTION_CALL places the call directly, which Android allows only with
							// the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
							startActivity(intent);
							confirmWord = "";
						} else {
							grammarList.add("电话号码不能为空 请重新说出联系人名字");
							// obtainMessage(1, 4, 1) sets what=1, arg1=4, arg2=1; the handler
							// switches on arg1, so this message only refreshes the list.
							mUIHandle.sendMessage(mUIHandle.obtainMessage(1, 4, 1));
							synth("电话号码不能为空 请重新说出联系人名字");
							confirmWord = "";
						}
					} else {
						if (!speaktext.equals(question)) {
							grammarList.add(question);
							final Message msg = mUIHandle.obtainMessage();
							msg.arg1 = 4;
							mUIHandle.sendMessage(msg);
							synth(question);
							confirmWord = "";
						}
					}
				} else if (asrsuccess && confirmWord.equals("取消")) {
					confirmWord = "";
					callname = "";
					grammarList.add(question);
					final Message msg = mUIHandle.obtainMessage();
					msg.arg1 = 4;
					mUIHandle.sendMessage(msg);
					synth(question);
				}else {
					Log.i("berton", "录音机 自动开始============ " + tts);
					if(tts != null) {
						asrConfig.addParam("realtime", "no");
						mAsrRecorder.start(asrConfig.getStringConfig(), grammar);
						Log.i("berton", "录音机 自动开始============ ");
					}
				}

			}
		}

	}

	/**
	 * 用来监听识别过程中各个事件的触发，并且将识别结果显示到UI上
	 */
	private class ASRResultProcess implements ASRRecorderListener {

		@Override
		public void onRecorderRecording(byte[] volumedata, int volume) {
			// 识别时录音的数据，可用作绘制音量曲线的提供数据功能
		}

		/**
		 * 录音、识别状态变化
		 */
		@Override
		public void onRecorderEventStateChange(ASRCommonRecorder.RecorderEvent event) {
			// Events other than these three leave sState empty, and case 1 then leaves asrsuccess
			// unchanged.
			String sState = "";
			if (event == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECORD) {
				sState = "状态为：开始录音";
			} else if (event == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE) {
				sState = "状态为：开始识别";
			} else if (event == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT) {
				sState = "状态为：无音频输入";
			}

			// 发送消息报告录音、识别所处的状态
			Message msg = mUIHandle.obtainMessage(1, 1, 1, sState);
			mUIHandle.sendMessage(msg);
		}

		/**
		 * 识别结束回调
		 */
		@Override
		public void onRecorderEventRecogFinsh(ASRCommonRecorder.RecorderEvent event, AsrRecogResult result) {
			String sState = null;
			if (event == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE) {
				sState = "状态为：识别结束";
				// This state message is queued before the result message below. Case 1 clears
				// confirmWord first, and case 2 then sets it from the recognised word.
				Message msg = mUIHandle.obtainMessage(1, 1, 1, sState);
				mUIHandle.sendMessage(msg);
			}

			// Only the first recognition item is used; an empty list becomes the retry text, which
			// case 2 speaks without changing callname.
			if (result != null) {
				String sResult;
				// 取第一条识别结果，为空时提示重新输入
				if (result.getRecogItemList().size() > 0) {
					sResult = result.getRecogItemList().get(0).getRecogResult();
				} else {
					sResult = "未能正确识别,请重新输入";
				}

				Message msg = mUIHandle.obtainMessage(1, 2, 1, sResult);
				mUIHandle.sendMessage(msg);
			}
		}

		/**
		 * 识别出错时错误码回调
		 */
		@Override
		public void onRecorderEventError(ASRCommonRecorder.RecorderEvent event, int errorCode) {
			// Case 3 clears confirmWord, and asrsuccess too because this text is never empty, so
			// the next END event restarts the recorder.
			String sError = "错误码为：" + errorCode;
			// 发送消息用来显示错误信息
			Message msg = mUIHandle.obtainMessage(1, 3, 1, sError);
			mUIHandle.sendMessage(msg);
		}

		/**
		 * 识别中间结果回调
		 */
		@Override
		public void onRecorderEventRecogProcess(ASRCommonRecorder.RecorderEvent event, AsrRecogResult result) {

			// Intermediate results reach case 2 with a prefix, so they never equal a control
			// phrase and case 2 handles them as a name.
			if (event == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_PROCESS) {
				String sState = "状态为：识别中间反馈";
				Message msg = mUIHandle.obtainMessage(1, 1, 1, sState);
				mUIHandle.sendMessage(msg);
			}
			if (result != null) {
				String sResult;
				if (result.getRecogItemList().size() > 0) {
					sResult = "识别中间结果结果为：" + result.getRecogItemList().get(0).getRecogResult();
				} else {
					sResult = "未能正确识别,请重新输入";
				}

				Message msg = mUIHandle.obtainMessage(1, 2, 1, sResult);
				mUIHandle.sendMessage(msg);
			}
		}
	}

	/**
	 * Called from onDestroyView only when a recorder exists.
	 */
	public void release() {
		// 释放录音机
		mAsrRecorder.release();
	}

	/**
	 * An empty path raises NullPointerException. A missing file, or a single read that returns
	 * fewer bytes than the file length, raises IOException.
	 */
	public static byte[] readFile(String filename) throws IOException {

		File file = new File(filename);

		if (filename == null || filename.equals("")) {
			throw new NullPointerException("无效的文件路径");
		}
		// The whole file is read with a single read into a buffer of its exact length. For
		// example, a 120 byte file needs bytesRead == 120, or an IOException is thrown.
		long len = file.length();
		byte[] bytes = new byte[(int) len];

		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
		try {
			int bytesRead = bufferedInputStream.read(bytes);
			if (bytesRead != len)
				throw new IOException("读取文件不正确");
		} finally {
			// Closing in finally frees the stream even when the length check throws.
			bufferedInputStream.close();
		}

		return bytes;
	}

	/**
	 * 使用弱类型引用handle对象，避免内存泄露
	 */
	private class WeakRefHandler extends Handler {

		private WeakReference<TTSRecorderFragment> ref = null;

		public WeakRefHandler(TTSRecorderFragment fragment) {
			ref = new WeakReference<TTSRecorderFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages are dropped once the fragment has been garbage-collected.
			if (ref.get() != null) {

				switch (msg.arg1) {
					case 1:// 状态信息
						// A non-empty state text marks recognition as not succeeded. confirmWord keeps
						// the confirmation word for the player END handler.
						if (!msg.obj.toString().equalsIgnoreCase("")) {// asrsuccess 表示识别是否成功，confirmWord 保存识别到的确认词
							asrsuccess = false;
						}
						confirmWord= "";
						break;

					// A control phrase is stored and spoken back; the retry text is spoken back
					// and clears confirmWord; the empty-number text is ignored; anything else
					// becomes callname. For example, recognising X sets callname to X and speaks
					// 确定给X打电话吗, and since confirmWord is then empty, its END event restarts the
					// recorder to hear the answer.
					case 2:// 识别结果
						if (!msg.obj.toString().equalsIgnoreCase("")) {
							if (msg.obj.toString().equals("确定") || msg.obj.toString().equals("取消")
									|| msg.obj.toString().equals("确认")|| msg.obj.toString().equals("ok")|| msg.obj.toString().equals("好的")
									|| msg.obj.toString().equals("可以")) {
								confirmWord = msg.obj.toString();
								asrsuccess = true;
								grammarList.add(msg.obj.toString());
								synth(msg.obj.toString());
							} else if (msg.obj.toString().equals("未能正确识别,请重新输入")) {
								grammarList.add(msg.obj.toString());
								synth(msg.obj.toString());
								asrsuccess = false;
								confirmWord = "";
							} else if(!msg.obj.toString().equals("电话号码不能为空 请重新说出联系人名字")){
								callname = msg.obj.toString();
								String confirmQuestion = "确定给" + callname + "打电话吗";
								asrsuccess = false;
								confirmWord = "";
								grammarList.add(confirmQuestion);
								synth(confirmQuestion);
							}
						}

						adapter.notifyDataSetChanged();
						UtilsLog.i("berton","=========listviw======== "+ grammarList.size());
						mGrammarLv.setSelection(grammarList.size()-1);
						// Every result message leaves asrsuccess true, whatever branch ran above.
						// The player END handler therefore decides between dialing, cancelling and
						// restarting the recorder by confirmWord alone.
						asrsuccess = true;
						break;

					case 3:// 错误提示信息
						if (!msg.obj.toString().equalsIgnoreCase("")) {
							asrsuccess = false;
						}
						confirmWord= "";
						break;
					// Refresh only: shows lines already appended to grammarList by the player
					// listener and scrolls to the newest.
					case 4:
						adapter.notifyDataSetChanged();
						UtilsLog.i("berton","=========listviw======== "+ grammarList.size());
						mGrammarLv.setSelection(grammarList.size()-1);
						break;


				}
			}
		}
	}
}
