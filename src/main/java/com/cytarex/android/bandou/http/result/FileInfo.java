/*
 * Holds the id and URL returned for an uploaded file.
 */
package com.cytarex.android.bandou.http.result;

/**
 * 上传文件信息
 */
public class FileInfo {

    public String file_id;
    public String file_url;

}
