/*
 * Holds the result of a software update check: release URL, version number and name, publish time,
 * update notes and a force flag.
 */
package com.cytarex.android.bandou.http.result;

/**
 * 软件更新检测信息.
 *
 */
public class UpdateCheckInfo {

    public String systemcode;
    public String url;
    public long publishedtime;
    public String systemname;
    public String versionname;
    public int version;
    public int isforce;
    public String updateinfo;
    public String weexversion;

    public boolean isforce() {
        return isforce == 0;
    }

}
