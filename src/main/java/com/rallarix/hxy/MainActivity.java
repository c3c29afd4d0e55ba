/*
 * Runs a morning health check on children. At start it asks the server whether checking may
 * proceed; on request it loads the full child list and prefetches photos, matches a scanned code
 * to a child, copies radio-group answers into that child's object, and posts all saved children in
 * one request. State is shared through allChildInfo (searched by scans), checkedChildInfoList
 * (holds the same objects once saved) and curChild. Scanning before the list loads finds no match.
 * Every request sends the stored token and treats Code 1000 as success.
 */
package com.rallarix.hxy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * All three handler URLs are built from this path, so changing URL_HOST moves every request.
     */
    private static final String URL_WEBAPI = Constants.URL_HOST+"/WebApi";
    /**
     * onActivityResult accepts results only under this request code.
     */
    private static final int CODE_SCAN = 100;  //扫描按钮返回码

    /**
     * One non-cancelable dialog is shared by every request, so each success and error path must
     * dismiss it or the screen stays blocked.
     */
    private ProgressDialog progressDialog;

    /**
     * Replaced on each successful load. Scan lookups search only this list, so it is empty until
     * the user taps tv_all.
     */
    private List<ChildInfo> allChildInfo = new ArrayList<>();   //全部幼儿信息
    /**
     * Holds the same objects as allChildInfo. saveCurrentCheckInfo adds to it without duplicating
     * an object, it is never cleared, and it is the payload of the final submit.
     */
    private List<ChildInfo> checkedChildInfoList = new ArrayList<>(); //已晨检的所有记录
    /**
     * Set only by a matched scan and never reset to null, so once any child has been saved it
     * stays non-null.
     */
    private ChildInfo curChild; //当前被晨检的幼儿

    /**
     * Read once in onCreate from the hxy preferences (empty string if absent) and sent with every
     * request.
     */
    private String token;

    private TextView tvAll;
    private TextView tvClassName;
    private TextView tvChildName;
    private ImageView ivChildImg;
    private LinearLayout llChildInfo;   //幼儿基本信息

    private RadioGroup rgGen;   //总体状况
    private RadioGroup rgSz;    //咽喉
    private RadioGroup rgSt;    //舌苔
    private RadioGroup rgBt;    //鼻腔
    private RadioGroup rgYj;    //眼睑
    private RadioGroup rgKs;    //咳嗽
    private RadioGroup rgDy;    //带药

    /**
     * Binds views and click listeners, then calls isChecked, which may close the screen before the
     * user can do anything if the server refuses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences preferences = getSharedPreferences("hxy", MODE_PRIVATE);
        token = preferences.getString("token","");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);

        tvAll = (TextView) findViewById(R.id.tv_all);
        llChildInfo = (LinearLayout) findViewById(R.id.ll_child_info);
        ivChildImg = (ImageView) findViewById(R.id.iv_child_img);
        tvClassName = (TextView) findViewById(R.id.tv_class_name);
        tvChildName = (TextView) findViewById(R.id.tv_child_name);
        rgGen = (RadioGroup) findViewById(R.id.rg_general);
        rgSz = (RadioGroup) findViewById(R.id.rg_sz);
        rgSt = (RadioGroup) findViewById(R.id.rg_st);
        rgBt = (RadioGroup) findViewById(R.id.rg_bt);
        rgYj = (RadioGroup) findViewById(R.id.rg_yj);
        rgKs = (RadioGroup) findViewById(R.id.rg_ks);
        rgDy = (RadioGroup) findViewById(R.id.rg_dy);

        tvAll.setOnClickListener(this);
        findViewById(R.id.tv_scan_qrcode).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_submit_all).setOnClickListener(this);

        isChecked();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_all:
                getAllChildInfo();
                break;
            // Unlike btn_next, this opens the scanner without saving the current radio choices, so
            // unsaved edits to the shown child are overwritten by the next scan.
            case R.id.tv_scan_qrcode:
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivityForResult(intent, CODE_SCAN);
                break;
            case R.id.btn_next:
                // Saves the shown child's answers before scanning the next one; the null check
                // covers the first press, before any child has been scanned.
                if (curChild != null) {
                    saveCurrentCheckInfo();
                }
                intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivityForResult(intent, CODE_SCAN);
                break;
            case R.id.btn_submit_all:
                // A non-empty list means some child was saved, so curChild is non-null for the
                // save inside the dialog.
                if (checkedChildInfoList.isEmpty()) {
                    Toast.makeText(MainActivity.this, "已晨检人数为0", Toast.LENGTH_SHORT).show();
                    break;
                }
                new AlertDialog.Builder(this).setMessage("确定要提交全部晨检信息么？")
                        .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saving first makes the last child's latest on-screen edits part
                                // of the submitted list.
                                saveCurrentCheckInfo();
                                submitAllCheckedInfo();
                            }
                        }).setNegativeButton("取消", null).show();
                break;
        }
    }

    /**
     * Asks the server whether morning checking may proceed. Any Code other than 1000 shows Msg in
     * a non-cancelable dialog whose button closes the activity, and a network or JSON error closes
     * it at once. Code 1000 does nothing further.
     */
    private void isChecked(){
        progressDialog.show();
        String url = URL_WEBAPI+"/Handler/MorningCheckHandler/MorningCheckHandler.ashx";
        OkHttpUtils.get().url(url).addParams("flg","IFMORNINGCHECKED").addParams("token",token).build().
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("Code");
                            if (code!=1000){
                                Toast.makeText(MainActivity.this, jsonObject.getString("Msg"), Toast.LENGTH_SHORT).show();
                                new AlertDialog.Builder(MainActivity.this).setMessage(jsonObject.getString("Msg")).
                                        setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "json解析异常", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Loads every child from the server into allChildInfo. On success the progress dialog stays up
     * until cacheAllImg dismisses it after all photos are fetched; every failure branch dismisses
     * it here.
     */
    private void getAllChildInfo() {
        progressDialog.show();
        String url = URL_WEBAPI+"/Handler/DataDictionary/DataDictionaryHandler.ashx";
        OkHttpUtils.get().url(url).addParams("flg", "ALLCHILD").addParams("token", token).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("Code");
                            if (code == 1000) {
                                String data = jsonObject.getString("Data");
                                List<ChildInfo> list = parseJSON(data);
                                // parseJSON returns null when any entry fails to parse, so both a
                                // bad entry and an empty array end here and leave allChildInfo
                                // unchanged.
                                if (list == null || list.isEmpty()) {
                                    Toast.makeText(MainActivity.this, "幼儿信息为空", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                } else {
                                    // The previous children are dropped, but any already in
                                    // checkedChildInfoList stay there as the old objects.
                                    allChildInfo.clear();
                                    allChildInfo.addAll(list);
                                    cacheAllImg(list);
                                }
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, jsonObject.getString("Msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "json解析异常", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Builds one ChildInfo per array element from its GUID, ChildName, ImgUrl, ClassGUID and
     * ClassName keys, leaving the check fields at 0. getString throws on a missing key, so one
     * incomplete element makes the whole call toast and return null instead of a partial list.
     */
    private List<ChildInfo> parseJSON(String data) {
        List<ChildInfo> childInfos = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String guid = jsonObject.getString("GUID");
                String childName = jsonObject.getString("ChildName");
                String imgUrl = jsonObject.getString("ImgUrl");
                String classGUID = jsonObject.getString("ClassGUID");
                String className = jsonObject.getString("ClassName");
                ChildInfo childInfo = new ChildInfo();
                childInfo.setChildGuid(guid);
                childInfo.setChildName(childName);
                childInfo.setImgUrl(imgUrl);
                childInfo.setClassGUID(classGUID);
                childInfo.setClassName(className);
                childInfos.add(childInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Json 解析异常", Toast.LENGTH_SHORT).show();
            return null;
        }
        return childInfos;
    }

    /**
     * Downloads every child's photo on a background thread, because downloadOnly(...).get() blocks
     * until the file arrives. Failures are printed and skipped. The counter reaches list.size()
     * only on the last element, so the dialog is dismissed once every photo has been attempted.
     * The only caller passes a non-empty list, so that point is reached.
     */
    private void cacheAllImg(final List<ChildInfo> list) {
        new Thread() {
            @Override
            public void run() {
                int count = 0;
                for (ChildInfo childInfo : list) {
                    String imgUrl = childInfo.getImgUrl();
                    // The path loses its first two characters and gets URL_HOST prefixed, e.g.
                    // "ab/img/1.jpg" becomes URL_HOST + "/img/1.jpg". Paths of two characters or
                    // fewer, including empty, go to Glide unchanged.
                    if (!TextUtils.isEmpty(imgUrl) && imgUrl.length() > 2) {
                        imgUrl = imgUrl.substring(2);
                        imgUrl = Constants.URL_HOST + imgUrl;
                    }

                    try {
                        Glide.with(getApplication()).load(imgUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    count += 1;
                    if (count == list.size()) {
                        // Views and the dialog must be touched on the main thread, hence
                        // runOnUiThread from this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                tvAll.setText("已获取全园幼儿信息");
                                Toast.makeText(MainActivity.this, "已获取全园幼儿信息", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }


    /**
     * Copies the radio selections into curChild, which must be non-null. The first button of each
     * group maps to 0. Any other id, including -1 when nothing is checked, maps to 1, or in the
     * general group to 2 unless rb_gen1 is selected. Example: rb_gen1 with rb_ks1 gives
     * CheckStatusd 1 and Cough 1.
     */
    private void saveCurrentCheckInfo() {
        curChild.setCheckStatusd(rgGen.getCheckedRadioButtonId() == R.id.rb_gen0 ? 0 : (rgGen.getCheckedRadioButtonId() == R.id.rb_gen1 ? 1 : 2));
        curChild.setThroat(rgSz.getCheckedRadioButtonId() == R.id.rb_sz0 ? 0 : 1);
        curChild.setTongue(rgSt.getCheckedRadioButtonId() == R.id.rb_st0 ? 0 : 1);
        curChild.setNose(rgBt.getCheckedRadioButtonId() == R.id.rb_bt0 ? 0 : 1);
        curChild.setEye(rgYj.getCheckedRadioButtonId() == R.id.rb_yj0 ? 0 : 1);
        curChild.setCough(rgKs.getCheckedRadioButtonId() == R.id.rb_ks0 ? 0 : 1);
        curChild.setDrug(rgDy.getCheckedRadioButtonId() == R.id.rb_dy0 ? 0 : 1);

        // ChildInfo does not override equals, so contains compares identity. Saving the same
        // scanned child again updates that object in place without adding a second entry.
        if (!checkedChildInfoList.contains(curChild)){
            checkedChildInfoList.add(curChild);
        }
    }

    /**
     * Handles only scanner results with RESULT_OK. The "result" extra is taken as a child GUID,
     * and a matched child becomes curChild with its stored answers shown. A cancelled scan leaves
     * the current child and screen as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("result");
                ChildInfo childInfo = findChildById(result);
                if (childInfo != null) {
                    curChild = childInfo;
                    setCheckedInfoToView(curChild);
                } else {
                    Toast.makeText(MainActivity.this, "扫描结果未匹配到", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Searches allChildInfo in order for an exact GUID match and returns the first hit. Returns
     * null when the list is not loaded, the id is empty, or nothing matches.
     */
    @Nullable
    private ChildInfo findChildById(String id) {
        if (allChildInfo.isEmpty() || TextUtils.isEmpty(id)) {
            return null;
        }

        for (ChildInfo childInfo : allChildInfo) {
            if (TextUtils.equals(id, childInfo.getChildGuid())) {
                return childInfo;
            }
        }

        return null;
    }

    /**
     * Switches from the load prompt to the child panel, loads the photo and sets every radio group
     * from the child's stored values. A never-saved child shows all first options; a re-scanned
     * child shows its saved answers.
     */
    private void setCheckedInfoToView(ChildInfo childInfo) {
        tvAll.setVisibility(View.INVISIBLE);
        llChildInfo.setVisibility(View.VISIBLE);

        String imgUrl = childInfo.getImgUrl();
        // Built the same way as in cacheAllImg so both requests use the same URL. The default
        // drawable shows while loading and on failure.
        if (!TextUtils.isEmpty(imgUrl) && imgUrl.length() > 2) {
            imgUrl = imgUrl.substring(2);
            imgUrl = Constants.URL_HOST + imgUrl;
        }

        Glide.with(MainActivity.this).load(imgUrl).placeholder(R.drawable.child_default_img)
                .error(R.drawable.child_default_img).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivChildImg);

        tvClassName.setText("班级：" + childInfo.getClassName());
        tvChildName.setText("姓名：" + childInfo.getChildName());

        // Mirror of saveCurrentCheckInfo: 0 selects the first button, 1 the second, and any other
        // general value the third.
        rgGen.check(childInfo.getCheckStatusd() == 0 ? R.id.rb_gen0 : (childInfo.getCheckStatusd() == 1 ? R.id.rb_gen1 : R.id.rb_gen2));
        rgSz.check(childInfo.getThroat() == 0 ? R.id.rb_sz0 : R.id.rb_sz1);
        rgSt.check(childInfo.getTongue() == 0 ? R.id.rb_st0 : R.id.rb_st1);
        rgBt.check(childInfo.getNose() == 0 ? R.id.rb_bt0 : R.id.rb_bt1);
        rgYj.check(childInfo.getEye() == 0 ? R.id.rb_yj0 : R.id.rb_yj1);
        rgKs.check(childInfo.getCough() == 0 ? R.id.rb_ks0 : R.id.rb_ks1);
        rgDy.check(childInfo.getDrug() == 0 ? R.id.rb_dy0 : R.id.rb_dy1);
    }

    /**
     * Posts every saved child as one Gson JSON array in MorningCheckList, keyed by the ChildInfo
     * field names, with ImgUrl left out as transient. Code 1000 shows Msg and closes the activity;
     * any other code shows Msg and keeps the list so the user can submit again.
     */
    private void submitAllCheckedInfo() {
        if(checkedChildInfoList!=null){
            for (int j=0;j<checkedChildInfoList.size();j++){
                Log.e("TAG", "ChildName" + checkedChildInfoList.get(j).getChildName() + "ChildName" + checkedChildInfoList.get(j).getChildName() + " getCheckStatusd:" + checkedChildInfoList.get(j).getCheckStatusd()
                        + "getCough" + checkedChildInfoList.get(j).getCough() + "getDrug" + checkedChildInfoList.get(j).getDrug() + "getEye" + checkedChildInfoList.get(j).getEye() + "getNose" + checkedChildInfoList.get(j).getNose() + "getThroat"
                        + checkedChildInfoList.get(j).getThroat() + "getTongue" + checkedChildInfoList.get(j).getTongue());
            }
        }
        progressDialog.show();
        String url = URL_WEBAPI + "/Handler/MorningCheckHandler/MorningCheckHandler.ashx";
        String val = new Gson().toJson(checkedChildInfoList);
        Log.e("TAG",val);
        OkHttpUtils.post().url(url).addParams("flg", "ADDMORNINGCHECK").addParams("token", token).addParams("MorningCheckList", val).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("Code");
                    Toast.makeText(MainActivity.this, jsonObject.getString("Msg"), Toast.LENGTH_SHORT).show();
                    if (code == 1000) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "json解析异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Because the list is never cleared, this asks for confirmation whenever any child has been
     * saved, including after a failed submit. With nothing saved, back works normally.
     */
    @Override
    public void onBackPressed() {
        if (!checkedChildInfoList.isEmpty()) {
            new AlertDialog.Builder(this).setMessage("尚未提交全部晨检信息，确定要离开么？")
                    .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            super.onBackPressed();
        }
    }
}
