/*
 * Search screen that reads a keyword and opens the matching search page in WebViewActivity. Both
 * the IME search action and the confirm button go through onClickSearch. That method rejects an
 * empty keyword with a toast; otherwise it fires a background statistics hit and starts the
 * browser with the encoded keyword appended to URL. onResume focuses the field and shows the
 * keyboard after a delay, and onStop hides it. As an UpgradeActivity it also joins the
 * application's activity list and upgrade callback.
 */
package com.obtatec.supergou;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.supergou.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SearchViewActivity extends UpgradeActivity {

    private static final String TAG =SearchViewActivity.class.getSimpleName();
    private static final String URL = "http://shop.example/front/index/search?source=supergou&keyword=";
    /**
     * Extra key under which the built search address is passed to WebViewActivity.
     */
    private String mIntentKey = "url";
    private ImageButton mBackButton;
    private Button mSearButton;
    private EditText mEdit;
    private InputMethodManager mInput;
    private MyOnClicklistenter mMyListenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	LogUtils.logd(TAG, LogUtils.getThreadName());
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.searchview);
        mMyListenter = new MyOnClicklistenter();

	findView();
    }

    private void findView() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        mBackButton = (ImageButton) findViewById(R.id.sea_finish);
        mSearButton = (Button) findViewById(R.id.sea_conf);
        mEdit = (EditText) findViewById(R.id.sea_edit);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean doit = false;
                // Returning true only for the search action marks that event as consumed; other
                // actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onClickSearch();
                    doit = true;
                }
                return doit;
            }
        });
        
	mSearButton.setOnClickListener(mMyListenter);
	mBackButton.setOnClickListener(mMyListenter);
    }

    @Override
    protected void onResume() {

        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onResume();
        mEdit.setFocusable(true);
        mEdit.requestFocus();
        mEdit.setFocusableInTouchMode(true);
        // The keyboard is requested 300 ms later on a Timer thread, after focus is set; mInput is
        // assigned there, so it stays null until the task has run. The timer then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mInput.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        }, 300);
    }

    @Override
    protected void onStop() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        View view = getWindow().peekDecorView();
        // Hiding is skipped when the decor view is missing or the delayed task has not yet
        // assigned mInput.
        if (null != view && null != mInput) {
            mInput.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        LogUtils.logd(TAG, LogUtils.getThreadName());
        super.onBackPressed();
    }

    private void onClickSearch(){
        String keyword = mEdit.getText().toString();
        // Only an exactly empty string is rejected; whitespace-only input is searched as it is.
        if (keyword.equals("")) {
            Toast.makeText(this, R.string.no_input, Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.log("tyr123", "keyword" + keyword);

            // "Key = 搜索关键字"
            Map<String, String> map = new HashMap<String, String>();
            map.put("searchKey", keyword);
            // The statistics request runs on its own thread, so the search page opens without
            // waiting for it.
            GnCountDataHelper mCountDataHelper = new GnCountDataHelper(
                    this);
            mCountDataHelper.sendCountData(map);
            startSearchActivity(getUrl(keyword));
        }
    }
    private void startSearchActivity(String url) {
	Intent intent = new Intent(this, WebViewActivity.class);
	intent.putExtra(mIntentKey, url);
	startActivity(intent);
    }

    private String getUrl(String keyword) {
	// 关键字作为查询参数需要编码
	try {
	    // Spaces become '+' and non-ASCII characters become %XX bytes, e.g. "a b" gives URL +
	    // "a+b"; UTF-8 is always supported, so the fallback is not reached.
	    return URL + URLEncoder.encode(keyword, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return URL + keyword;
	}
    }

    class MyOnClicklistenter implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	    int id = v.getId();
	    switch (id) {
	    // The back button finishes every tracked activity through the application, not just this
	    // screen.
	    case R.id.sea_finish:
		((GnSuperGouApp) getApplication()).exit();
		break;
	    case R.id.sea_conf:
		onClickSearch();
		break;
	    default:
		break;
	    }

	}
    }
}
