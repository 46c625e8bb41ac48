package com.cytarex.android.bandou;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.activitys.title.*;
import com.google.gson.*;
import com.taobao.weex.bridge.*;

import org.junit.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the native title bar, and the rules it rests on. */
public class TitleBarTest extends AppTestBase {

    @Test
    public void titleFromPageDataThenSetNavTitleForEachTypeAndUnregisteredLeftFinishes() {
        WeexActivity page = openWeexPage("dist/guide.js", "{\"titleType\":1,\"title\":\"店铺\"}");
        assertEquals(HotAcMainTitleHelper.class, page.titleHelper.getClass());
        assertEquals("店铺", ((TextView) page.titleHelper.getTitle()).getText().toString());

        Class<?>[] kinds = {BaseTitleHelper.class, HotAcMainTitleHelper.class, SpecialSearchTitleHelper.class,
                SearchTitleHelper.class, SearchTitleHelper.class};
        for (int type = 0; type < 5; type++) {
            callModule(page, "setNavTitle", JSON.parseObject("{titleType:" + type + ",title:'T" + type
                    + "',leftImage:'https://app.example/l.png',rightImage:'https://app.example/r.png',leftTitle:'L',leftColor:'#123456',"
                    + "rightTitle:'R',rightColor:'#0000FF'}"));
            assertEquals(kinds[type], page.titleHelper.getClass());
            assertSame(page.titleHelper.getViewTitle(), page.weexTitleLayout.getChildAt(0));
            TextView title = (TextView) page.titleHelper.getTitle();
            assertEquals("T" + type, "" + (type < 2 ? title.getText() : title.getHint()));
            if (type != BaseTitle.TITLE_TYPE_ALL_SEARCH) {
                // "#RRGGBB" colours are opaque
                assertEquals(0xFF123456, ((TextView) view(page, BaseTitle.LEFT_TEXT_ID)).getCurrentTextColor());
                assertEquals(type == BaseTitle.TITLE_TYPE_ACT ? 0 : 0xFF0000FF, type == BaseTitle.TITLE_TYPE_ACT ? 0
                        : ((TextView) view(page, BaseTitle.RIGHT_TEXT_ID)).getCurrentTextColor());
            }
        }
        assertTrue(bridgeCallbacks().isEmpty());
        view(page, R.id.layout_title_base_left_img).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void registeredTitleClicksCallBackAndDropDownChoiceRendersAgainWithSearchType() {
        WeexActivity page = openWeexPage("dist/guide.js", "{\"k\":\"v\"}");
        callModule(page, "setNavTitle", JSON.parseObject("{titleType:2,rightTitle:'搜索',searchType:2,"
                + "typeList:[{searchType:1,text:'商品'},{searchType:2,text:'店铺'}]}"));
        TextView dropDown = (TextView) view(page, R.id.layout_title_base_title_dropdown);
        assertEquals("店铺", dropDown.getText().toString());

        callModule(page, "regNavTitle", JSON.parseObject("{type:'left,right,middle'}"), "nav");
        ((TextView) page.titleHelper.getTitle()).setText("鞋");
        view(page, R.id.layout_title_base_left_img).performClick();
        view(page, R.id.layout_title_base_right).performClick();
        view(page, R.id.layout_title_base_title).performClick();
        assertFalse(page.isFinishing());
        String[] expected = {"{type=left}", "{type=right, value=鞋}", "{type=middle}"};
        for (int i = 0; i < 3; i++) {
            WXBridgeManager.Callback callback = bridgeCallbacks().get(i);
            assertEquals(page.mWXSDKInstance.getInstanceId() + " nav true", callback.instanceId + " " + callback.callbackId + " " + callback.keepAlive);
            assertEquals(expected[i], callback.data.toString());
        }

        dropDown.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[商品, 店铺]", Arrays.toString(shadowOf(list).getItems()));
        Object before = page.mWXSDKInstance;
        shadowOf(list).clickOnItem(0);
        assertEquals("商品", dropDown.getText().toString());
        assertNotSame(before, page.mWXSDKInstance);
        Map<?, ?> data = new Gson().fromJson(page.mWXSDKInstance.getInitData(), Map.class);
        assertEquals("1.0 v", data.get("searchType") + " " + data.get("k"));
    }

    private static View view(WeexActivity page, int id) {
        return page.titleHelper.getViewTitle().findViewById(id);
    }
}
