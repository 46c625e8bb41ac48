/*
 * List component that adds an elastic pull-up footer to BDWXListComponent. The layout built and
 * wired by the parent classes gets elastic pull-up turned on and a BDMainElasticFooter installed.
 * Refresh events and props behave as in the parent.
 */
package com.cytarex.android.bandou.weex.component.list;

import android.content.Context;

import com.cytarex.android.bandou.weex.view.list.BDMainElasticFooter;
import com.cytarex.android.bandou.weex.view.list.BDRefreshLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * 带弹性上拉footer的列表控件
 *
 */
public class BDWXListComponentElastic extends BDWXListComponent {



  /**
   * @param isLazy 是否懒加载
   */
  public BDWXListComponentElastic(WXSDKInstance instance, WXDomObject dom,
                                  WXVContainer parent, String instanceId,
                                  boolean isLazy) {
    super(instance, dom, parent, instanceId, isLazy);

  }

  /**
   * @param lazy 是否懒加载
   */
  public BDWXListComponentElastic(WXSDKInstance instance, WXDomObject node,
                                  WXVContainer parent, boolean lazy) {
    super(instance, node, parent, lazy);



  }

  // ===============
  // 覆盖refreshLayout
  // ===============

  @Override
  protected BDRefreshLayout generateListView(Context context, int orientation) {
    BDRefreshLayout bdRefreshLayout =  super.generateListView(context,orientation);
    // These settings are applied after super returns. They sit on top of the disabled pull
    // directions and the refresh listener set by the parent classes.
    bdRefreshLayout.setAllowElasticUp(true);

    bdRefreshLayout.setElasticFooter(new BDMainElasticFooter(getContext()));

    return bdRefreshLayout;
  }



}
