/*
 * Runs a voice-dialing loop: the recorder listens for a contact name from a word list read from a
 * contact file on external storage, the recognized text is spoken back, and after a spoken
 * confirmation prompt a "确定" answer places a phone call to that contact. onCreate loads both
 * account configs and then initializes the ASR SDK helper, the TTS SDK helper, the player and
 * finally the recorder, in that order. Any failed step stops the chain and leaves the later fields
 * null. Recorder callbacks post messages to mUIHandle, whose handler updates the three TextViews
 * and records callname, confirmWord and asrsuccess. Player state events read those same fields to
 * decide whether to prompt, restart listening or dial, so each new listening round is started from
 * the player side.
 */
package com.bradetra.anjia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogItem;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult;
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig;
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam;
import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;
import com.sinovoice.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;
import com.sinovoice.hcicloudsdk.recorder.ASRRecorderListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Most fields below are set in onCreate only after the earlier account loads and SDK inits
 * succeed, so a field is null when its own step or any earlier step failed.
 */
public class TTSRecorderActivity extends Activity {
    /**
     * log tag
     */
    private static final String TAG = "HciCloudAsrRecorderActivity";

    /**
     * 消息的what值
     */
    private static final int TYPE_MESSAGE = 1;
    /**
     * 消息的arg1值：状态信息、识别结果、错误信息
     */
    private static final int RECOG_INFO = 1;
    /**
     * Only RECOG_RESULT messages change callname or confirmWord and set asrsuccess to true.
     * RECOG_INFO and RECOG_ERROR both reset asrsuccess to false.
     */
    private static final int RECOG_RESULT = 2;
    private static final int RECOG_ERROR = 3;

    /**
     * 识别结果的处理Handle
     */
    private static Handler mUIHandle = null;
    /**
     * 灵云账户信息
     */
    private TTSAccountInfo ttsAccountInfo;

    /**
     * Replaced by a fresh instance on every synth call, so the one built in initPlayer is never
     * used for playback.
     */
    private TtsConfig ttsConfig = null;

    /**
     * Created in initPlayer and used by synth. synth dereferences it without a null check, so it
     * must only run after the player branch of onCreate has run.
     */
    private TTSPlayer mTtsPlayer = null;
    /**
     * 设置灵云的SDK，初始化，反初始化
     */
    private TTSHciCloudSysHelper ttsmHciCloudSysHelper;
    /**
     * 显示识别结果mResult
     */
    private TextView mResult;

    /***
     * 显示识别的状态值
     */
    private TextView mState;

    /**
     * 显示识别的错误信息
     */
    private TextView mError;

    /***
     * 灵云账户信息
     */
    private ASRAccountInfo mAccountInfo;

    /**
     * 设置灵云的SDK，初始化，反初始化
     */
    private HciCloudSysHelper mHciCloudSysHelper;

    /**
     * Asr录音机
     */
    private ASRRecorder mAsrRecorder;

    /**
     * 配置参数
     */
    private AsrConfig asrConfig;

    /**
     * 语法ListView
     */
    private ListView mGrammarLv;

    /***
     * 开始录音
     */
    private Button mBtnRecog;

    /**
     * 开始录音实时识别
     */
    private Button mBtnRecogRealTimeMode;

    /**
     * The contact file text, passed as the grammar argument of every recorder start. It stays null
     * when the cap key contains neither "local.grammar" nor "cloud.grammar".
     */
    private String grammar = null;

    /**
     * The same file feeds the recognizer's word list and the grammar ListView.
     */
    private String path;
    /**
     * The player callback reads its text and locallist fields.
     */
    private LocationApplication app;
    /**
     * The last non-confirmation result. The player callback compares it with app.text and looks it
     * up in app.locallist by exact name.
     */
    private String callname = "";
    /**
     * True only between a final RECOG_RESULT message and the next RECOG_INFO or RECOG_ERROR
     * message. Every recorder state change posts RECOG_INFO, so restarting the recorder clears it.
     */
    private boolean asrsuccess = false;
    /**
     * Holds only "确定" or "取消", the last confirmation answer heard; a "确定" is cleared once used.
     */
    private String confirmWord = "";

    /**
     * 加载离线命令词识别所需要的资源，每行的文字表示一个识别的命令词
     *
     * @param grammarFilePath 语法文件的路径
     * @return 语法文件的内容，读取失败时为空字符串
     */
    private String loadGrammar(String grammarFilePath) {
        // The empty fallback is still returned on failure. loadGrammarList then turns it into a
        // single empty entry.
        String grammarContent = "";
        try {
            // A missing file makes FileInputStream throw FileNotFoundException, an IOException,
            // which is caught below.
            byte[] grammarBuffer = readFile(grammarFilePath);
            // 将语法内容字节转换为字符串
            grammarContent = new String(grammarBuffer);
        } catch (IOException e) {
            // The failure is only printed. The caller continues with an empty grammar.
            e.printStackTrace();
        }
        return grammarContent;
    }

    /**
     * Splits on "\n" and trims each line, so "\r\n" endings lose their "\r". For "张三\r\n李四\n" the
     * list is [张三, 李四], because split drops trailing empty strings. Empty lines in the middle stay
     * as empty entries.
     */
    private List<String> loadGrammarList(String grammar) {
        List<String> strList = new ArrayList<String>();
        String[] msgArr = grammar.split("\n");
        for (String msg : msgArr) {
            strList.add(msg.trim());
        }
        return strList;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asrmain);
        ttsAccountInfo = TTSAccountInfo.getInstance();
        // This result is checked only after the ASR account has loaded, so an ASR load failure
        // shows its toast whatever this result is.
        boolean ttsloadResult = ttsAccountInfo.loadAccountInfo(this);
        app=(LocationApplication)getApplication();
        // 返回识别结果的显示
        mResult = (TextView) findViewById(R.id.resultview);
        mState = (TextView) findViewById(R.id.stateview);
        mError = (TextView) findViewById(R.id.errorview);

        // 语法ListView
        mGrammarLv = (ListView) findViewById(R.id.grammar_list);

        // 开始实时录音识别按钮
        mBtnRecogRealTimeMode = (Button) findViewById(R.id.begin_recog_real_time_mode);
        // 开始录音识别按钮
        mBtnRecog = (Button) findViewById(R.id.beginrecog);

        path=Environment
                .getExternalStorageDirectory() + "/anjia/contact.txt";

        // Built on the main thread, so the handler binds to the main looper and handleMessage runs
        // on the UI thread. It is assigned before the recorder exists, so recorder callbacks
        // always find it set.
        mUIHandle = new WeakRefHandler(this);

        mAccountInfo = ASRAccountInfo.getInstance();
        boolean loadResult = mAccountInfo.loadAccountInfo(this);
        // On failure nothing is initialized, and both buttons keep no click listener.
        if (!loadResult) {
            Toast.makeText(
                    getApplicationContext(),
                    "加载灵云账号失败！请在assets/AccountInfo.txt文件中填写正确的灵云账户信息，账户需要从www.hcicloud.com开发者社区上注册申请。",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "加载灵云账号成功",
                    Toast.LENGTH_SHORT).show();
            if(ttsloadResult)
            {
                // When both accounts load, the same success toast is shown a second time here.
                Toast.makeText(getApplicationContext(), "加载灵云账号成功",
                    Toast.LENGTH_SHORT).show();
                mHciCloudSysHelper = HciCloudSysHelper.getInstance();
                ttsmHciCloudSysHelper=TTSHciCloudSysHelper.getInstance();
                // The ASR SDK helper is initialized first. A nonzero code only logs and skips
                // every later step, leaving the player and recorder null.
                int sysInitResult = mHciCloudSysHelper.init(this);
                if (sysInitResult != 0) {
                    Log.e(TAG, "hci init error, error code = " + sysInitResult);
                } else {
                    // The TTS helper is initialized only after the ASR helper succeeded.
                    int ttssysInitResult=ttsmHciCloudSysHelper.init(this);
                    if(ttssysInitResult != 0)
                    {
                        Log.e(TAG, "hci init error, error code = " + ttssysInitResult);
                    }
                    else {
                        // 初始化播放器
                        boolean isPlayerInitSuccess = initPlayer();
                        // initPlayer reports success only when the player ends up idle. Otherwise
                        // the recorder is never created.
                        if (!isPlayerInitSuccess) {
                            Toast.makeText(this, "播放器初始化失败",
                                    Toast.LENGTH_LONG).show();
                        } else {

                            String capKey = mAccountInfo.getCapKey();
                            // Enabling is the only change made to the realtime button here. For
                            // the exact key "asr.cloud.grammar" the button is left untouched.
                            if (!capKey.equals("asr.cloud.grammar")) {
                                // grammar cloud not support real time mode
                                mBtnRecogRealTimeMode.setEnabled(true);
                            }

                            mAsrRecorder = new ASRRecorder();
                            AsrInitParam asrInitParam = new AsrInitParam();

                            // Derives the native library directory from the files directory. For
                            // example, "/data/data/pkg/files" becomes "/data/data/pkg/lib".
                            // replace changes every "files" occurrence in the path.
                            String dataPath = getFilesDir().getPath()
                                    .replace("files", "lib");
                            asrInitParam.addParam("initCapKeys", capKey);
                            asrInitParam.addParam("dataPath", dataPath);
                            asrInitParam.addParam("fileFlag", "android_so");

                            Log.v(TAG, "init parameters:" + asrInitParam.getStringConfig());

                            // From here on, ASRResultProcess receives every recorder event.
                            mAsrRecorder.init(asrInitParam.getStringConfig(), new ASRResultProcess());

                            asrConfig = new AsrConfig();
                            asrConfig.addParam("capKey", capKey);
                            asrConfig.addParam("audioFormat", "pcm16k16bit");
                            asrConfig.addParam("encode", "opus");
                            // The local grammar is compiled from the word list text into an id,
                            // and the config refers to it by that id. The raw text is still passed
                            // to start().
                            if (capKey.contains("local.grammar")) {
                                UtilsLog.i("asrdebug",path);
                                grammar = loadGrammar(path);
                                AsrGrammarId grammarId = new AsrGrammarId();
                                // The compiled grammar id is written into grammarId, and the next
                                // two lines copy it into the config.
                                ASRRecorder.loadGrammar("grammarType=wordlist", grammar, grammarId);
                                asrConfig.addParam("grammarType", "id");
                                asrConfig.addParam("grammarId", grammarId.getGrammarId() + "");
                                List<String> grammarList = loadGrammarList(grammar);
                                ArrayAdapter<String> grammarAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, grammarList);
                                mGrammarLv.setAdapter(grammarAdapter);
                            } else if (capKey.contains("cloud.grammar")) {
                                // The cloud grammar sends the word list text itself (the contact file),
                                // which start() receives as grammar.
                                grammar = loadGrammar(path);
                                // The cloud branch sets no grammarId, so start() relies on the
                                // text passed as its grammar argument.
                                asrConfig.addParam("grammarType", "wordlist");
                                List<String> grammarList = loadGrammarList(grammar);
                                ArrayAdapter<String> grammarAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, grammarList);
                                mGrammarLv.setAdapter(grammarAdapter);
                            }

                            Log.v(TAG, "asr config:" + asrConfig.getStringConfig());

                            // asrConfig is shared by both buttons and the player callback. Each
                            // start site sets "realtime" first, so the previous mode does not
                            // carry over.
                            mBtnRecog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 1 表示录音机处于空闲状态
                                    if (mAsrRecorder.getRecorderState() == 1) {
                                        // set non-realtime mode
                                        asrConfig.addParam("realtime", "no");
                                        // A busy recorder only logs. The click is not queued or
                                        // retried.
                                        mAsrRecorder.start(asrConfig.getStringConfig(),grammar);
                                    } else {
                                        Log.e("recorder", "录音机未处于空闲状态，请稍等");
                                    }
                                }
                            });

                            // Same flow as the non-realtime button, differing only in the realtime
                            // flag.
                            mBtnRecogRealTimeMode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mAsrRecorder.getRecorderState() == 1) {
                                        asrConfig.addParam("realtime", "yes");
                                        mAsrRecorder.start(asrConfig.getStringConfig(),grammar);
                                    } else {
                                        Log.e("recorder", "录音机未处于空闲状态，请稍等");
                                    }
                                }
                            });
                        }
                    }
                }
            }
            else
            {
                // Reached when the ASR account loaded but the TTS account did not. No SDK is
                // initialized.
                Toast.makeText(
                        getApplicationContext(),
                        "加载灵云账号失败！请在assets/AccountInfo.txt文件中填写正确的灵云账户信息，账户需要从www.hcicloud.com开发者社区上注册申请。",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The recorder and player are released before the SDK helpers they were initialized under, the
     * reverse of the init order. onCreate alone builds them, so a stop keeps them.
     */
    @Override
    public void onDestroy() {
        // The null checks matter because onCreate stops early on any failed step, leaving later
        // fields null.
        super.onDestroy();
        if (mAsrRecorder != null) {
            mAsrRecorder.release();
        }
        if (mTtsPlayer != null) {
            mTtsPlayer.release();
        }
        // The helpers are released last, after the recorder and player built under them.
        if (mHciCloudSysHelper != null) {
            mHciCloudSysHelper.release();
        }
        if (ttsmHciCloudSysHelper != null) {
            ttsmHciCloudSysHelper.release();
        }
    }

    /**
     * 事件处理回调
     */
    private class ASRResultProcess implements ASRRecorderListener {
        /**
         * Audio and volume data are ignored.
         */
        @Override
        public void onRecorderRecording(byte[] volumedata, int volume) {
            // volumedata为录音数据
        }

        @Override
        public void onRecorderEventError(RecorderEvent recorderEvent,
                                         int errorCode) {
            // arg2 is always 1 and the handler never reads it. Only arg1 selects the handling.
            String sError = "错误码为：" + errorCode;
            Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_ERROR, 1,
                    sError);
            mUIHandle.sendMessage(m);
        }

        @Override
        public void onRecorderEventRecogFinsh(RecorderEvent recorderEvent,
                                              AsrRecogResult recogResult) {

            // The completion state is posted before the result, so the state view updates first.
            if (recorderEvent == RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE) {
                // 读取状态信息
                String sState = "状态为：识别结束";
                Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_INFO, 1,
                        sState);
                mUIHandle.sendMessage(m);
            }

            // Only the first recognition item is used, even when several are returned.
            if (recogResult != null) {

                String sResult;
                if (recogResult.getRecogItemList().size() > 0) {
                    AsrRecogItem item = recogResult.getRecogItemList().get(0);
                    sResult = item.getRecogResult();
                } else {
                    // This text is sent as a RECOG_RESULT. The handler stores it as callname and
                    // speaks it, just like a recognized name.
                    sResult = "未能正确识别,请重新输入";
                }
                // 读取识别结果
                Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_RESULT, 1,
                        sResult);
                mUIHandle.sendMessage(m);

            }
        }

        @Override
        public void onRecorderEventStateChange(RecorderEvent recorderEvent) {
            // 读取状态信息
            String sState = "";
            // Other events leave sState empty. The handler then skips the display but still resets
            // asrsuccess.
            if (recorderEvent == RecorderEvent.RECORDER_EVENT_BEGIN_RECORD) {
                sState = "状态为：开始录音";
            } else if (recorderEvent == RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE) {
                sState = "状态为：开始识别";
            } else if (recorderEvent == RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT) {
                sState = "状态为：无音频输入";
            }
            Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_INFO, 1,
                    sState);
            mUIHandle.sendMessage(m);
        }

        @Override
        public void onRecorderEventRecogProcess(RecorderEvent recorderEvent,
                                                AsrRecogResult recogResult) {

            // Intermediate text is posted with a prefix as RECOG_INFO, shown as state; only the final
            // result becomes callname or the answer.
            if (recorderEvent == RecorderEvent.RECORDER_EVENT_RECOGNIZE_PROCESS) {
                // 读取状态信息
                String sState = "状态为：识别中间反馈";
                Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_INFO, 1,
                        sState);
                mUIHandle.sendMessage(m);

            }

            // Intermediate results can carry the same retry text as the final path.
            if (recogResult != null) {

                String sResult;
                if (recogResult.getRecogItemList().size() > 0) {
                    AsrRecogItem item = recogResult.getRecogItemList().get(0);
                    sResult = "识别中间结果结果为：" + item.getRecogResult();
                } else {
                    sResult = "未能正确识别,请重新输入";
                }
                // 读取识别结果
                Message m = mUIHandle.obtainMessage(TYPE_MESSAGE, RECOG_INFO, 1,
                        sResult);
                mUIHandle.sendMessage(m);

            }
        }

    }


    /**
     * Dispatches on arg1 only. All messages use the same what value.
     */
    private class WeakRefHandler extends Handler {
        private WeakReference<TTSRecorderActivity> ref = null;

        public WeakRefHandler(TTSRecorderActivity activity) {
            ref = new WeakReference<TTSRecorderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped without any state change.
            if (ref.get() != null) {
                switch (msg.arg1) {
                    case RECOG_RESULT:
                        if (!msg.obj.toString().equalsIgnoreCase("")) {
                            ref.get().mResult.setText(msg.obj.toString());
                        }
                        // The match is exact. Any other text, including the retry prompt, replaces
                        // callname.
                        if(msg.obj.toString().equals("确定")||msg.obj.toString().equals("取消"))
                        {
                            confirmWord = msg.obj.toString();
                        }else{
                            callname = msg.obj.toString();
                        }
                        asrsuccess = true;
                        // Every final result is spoken back. The player events from this playback
                        // drive the next step.
                        synth(msg.obj.toString());
                        break;
                    case RECOG_INFO:
                        if (!msg.obj.toString().equalsIgnoreCase("")) {
                            ref.get().mState.setText(msg.obj.toString());
                        }
                        // Intermediate and state messages arrive after each recorder restart, so a
                        // result stays usable only until the next recognition round begins.
                        asrsuccess = false;
                        break;
                    case RECOG_ERROR:
                        if (!msg.obj.toString().equalsIgnoreCase("")) {
                            ref.get().mError.setText(msg.obj.toString());
                        }
                        asrsuccess = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Builds the init parameters from the TTS cap key and the derived lib directory. Returns true
     * only if the player reports state 1 (idle) right after init, and false for any other state.
     */
    private boolean initPlayer() {

        // 获取能力KEY
        String capkey = ttsAccountInfo.getCapKey();
        // 构造TTS初始化的参数字符串
        TtsInitParam ttsInitParam = new TtsInitParam();

        // 设置数据文件路径
        String dataPathParam = getBaseContext().getFilesDir().getAbsolutePath()
                .replace("files", "lib");
        // Uses the same files-to-lib replacement as the recorder setup.
        ttsInitParam.addParam("dataPath", dataPathParam);

        // 设置InitCapkeys参数
        ttsInitParam.addParam("initCapKeys", capkey);

        ttsInitParam.addParam("fileFlag", "android_so");

            // 构造普通播放器
            mTtsPlayer = new TTSPlayer();

        // 构造配置
        ttsConfig = new TtsConfig();

        // 开始初始化
        mTtsPlayer.init(ttsInitParam.getStringConfig(),
                new TTSEventProcess());


        // The state is read immediately after init, so the result depends on init having completed
        // by this point.
        int playerState = mTtsPlayer.getPlayerState();

        // 1 表示播放器处于空闲状态
        if (playerState == 1) {
            return true;
        }

        return false;
    }

    /**
     * Only the state-change callback acts. The error and progress callbacks just log.
     */
    private class TTSEventProcess implements TTSPlayerListener {


        @Override
        public void onPlayerEventPlayerError(PlayerEvent playerEvent,
                                             int errorcode) {
            Log.i(TAG, "onError " + playerEvent.name() + " code: " + errorcode);
        }

        @Override
        public void onPlayerEventProgressChange(PlayerEvent playerEvent,
                                                int start, int end) {
            Log.i(TAG, "onProcessChange " + playerEvent.name() + " from "
                    + start + " to " + end);
        }

        @Override
        public void onPlayerEventStateChange(PlayerEvent playerEvent) {
            Log.i(TAG, "onStateChange " + playerEvent.name());
            // After an utterance ends, confirmation is requested if the last result is a substring
            // of app.text. An empty callname always passes that test. Listening then restarts in
            // non-realtime mode. The confirmation prompt's own end event restarts listening again.
            if(playerEvent.name().equals("PLAYER_EVENT_END"))
            {
                // The test is a substring check. If app.text is "张三李四", callname "张三" passes,
                // while a name absent from app.text skips the prompt.
                if(asrsuccess&&app.text.contains(callname))
                {
                    synth("确定给"+callname+"打电话吗");
                }
                // Listening restarts right after the prompt is queued, whether or not a prompt was
                // played. If the recorder is busy, this END only logs.
                if (mAsrRecorder.getRecorderState() == 1) {
                    // set non-realtime mode
                    asrConfig.addParam("realtime", "no");
                    mAsrRecorder.start(asrConfig.getStringConfig(),grammar);
                } else {
                    Log.e("recorder", "录音机未处于空闲状态，请稍等");
                }
            }
            else {
                // On other player state changes, a "确定" answer dials the contact whose name equals
                // callname. The first match in app.locallist wins.
                if(asrsuccess&&confirmWord.equals("确定"))
                {
                    // Stays empty when no contact name equals callname exactly, which leads to the
                    // spoken error below.
                    String number="";
                    if(app!=null&&app.locallist!=null) {
                        // Each contact is logged until the first match. The break stops the scan
                        // there.
                        for (int i = 0; i < app.locallist.size(); i++) {
                            UtilsLog.i("asrdebug"," name "+app.locallist.get(i).getContactsName() + " 电话 " + app.locallist.get(i).getContactsPhone());
                            if (app.locallist.get(i).getContactsName().equals(callname)) {
                                number = app.locallist.get(i).getContactsPhone();
                                break;
                            }
                        }
                        UtilsLog.i("asrdebug","电话号码"+number);
                        // The answer is used once: a later name needs a new "确定".
                        confirmWord = "";
                        // A null, blank or whitespace-only phone number is treated as missing.
                        if(number != null && !number.trim().equals("")) {
                            // ACTION_CALL dials directly rather than opening the dialer.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                            startActivity(intent);
                        }else
                        {
                            // The spoken error is followed at once by a new listening round.
                            synth("电话号码不能为空 请重新说出联系人名字");
                            if (mAsrRecorder.getRecorderState() == 1) {
                                // set non-realtime mode
                                asrConfig.addParam("realtime", "no");
                                mAsrRecorder.start(asrConfig.getStringConfig(),grammar);
                            } else {
                                Log.e("recorder", "录音机未处于空闲状态，请稍等");
                            }
                        }
                    }
                }else if(asrsuccess&&confirmWord.equals("取消"))
                {
                    // A "取消" answer is not cleared here. It stays in confirmWord until another
                    // "确定" or "取消" replaces it.
                    if (mAsrRecorder.getRecorderState() == 1) {
                        // set non-realtime mode
                        asrConfig.addParam("realtime", "no");
                        mAsrRecorder.start(asrConfig.getStringConfig(),grammar);
                    } else {
                        Log.e("recorder", "录音机未处于空闲状态，请稍等");
                    }
                }
            }
        }
    }

    /**
     * Plays text with the TTS cap key at speed 5. Any current playback is stopped first, then
     * playback starts only if the player is idle.
     */
    private void synth(String text) {
        // 构造合成配置
        String capkey = ttsAccountInfo.getCapKey();

        ttsConfig = new TtsConfig();
        ttsConfig.addParam("audioFormat", "pcm16k16bit");
        ttsConfig.addParam("capKey", capkey);
        ttsConfig.addParam("speed", "5");

        // 2、3 表示播放器正在播放或已暂停
        if (mTtsPlayer.getPlayerState() == 2
                || mTtsPlayer.getPlayerState() == 3) {
            // After the stop, the state is read again, and playback needs it to be back at 1.
            mTtsPlayer.stop();
        }
        if (mTtsPlayer.getPlayerState() == 1) {
            mTtsPlayer.play(text, ttsConfig.getStringConfig());
        } else {
            // A player in any other state skips the text silently, apart from this toast.
            Toast.makeText(this, "播放器内部状态错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole file into one array sized from File.length(). A null path throws
     * NullPointerException from the File constructor before the check, and an empty path reaches
     * the else branch.
     */
    public static byte[] readFile(String filePath) throws IOException {
        File fin = new File(filePath);

        if (filePath != null && !filePath.equals("")) {

            long dataSize = fin.length();

            // The long length is cast to int, so the buffer size follows that cast.
            byte[] buffer = new byte[(int) dataSize];

            InputStream inStream = new BufferedInputStream(new FileInputStream(
                    fin));

            try {
                // A single read must fill the buffer. A shorter read throws IOException. An empty
                // file yields an empty array, since a zero-length read returns 0.
                int bytesRead = inStream.read(buffer);
                if (bytesRead != dataSize) {
                    throw new IOException("读取文件不正确");
                }
            } finally {
                // The stream is closed on both the success and the error path.
                inStream.close();
            }
            return buffer;
        } else {
            throw new NullPointerException("无效的文件路径");
        }
    }
}
