/*
 * Holds the list API base addresses for the production and test servers, plus an image folder
 * name.
 */
package com.obtatec.supergou.utils;

public class Constants {
    //正式服务器
    public static final String URL = "http://api.example/api/resource/list/";
    //测试服务器
    public static final String URL_TEST = "http://api-test.example/api/resource/list/";

    public static final String IMAGE_FOLDER = "imagefolder";

}
