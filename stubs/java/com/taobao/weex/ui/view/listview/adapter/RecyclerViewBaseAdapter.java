// Stand-in for the Weex SDK (com.taobao.weex): base of the adapters that show a list component's rows.
package com.taobao.weex.ui.view.listview.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
}
