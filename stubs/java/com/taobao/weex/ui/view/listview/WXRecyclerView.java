// Stand-in for the Weex SDK (com.taobao.weex): the list's RecyclerView.
package com.taobao.weex.ui.view.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class WXRecyclerView extends RecyclerView {
    public WXRecyclerView(Context context) {
        super(context);
    }
}
