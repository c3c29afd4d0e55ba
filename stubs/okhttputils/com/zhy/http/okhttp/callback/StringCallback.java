/*
 * Stand-in for the okhttputils library's StringCallback (no package registry serves that library):
 * only the two answers MainActivity overrides. OkHttpUtils calls them on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
