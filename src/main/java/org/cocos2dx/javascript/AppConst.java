/*
 * Holds compile-time constants shared across the app: a debug flag, a channel number, platform app
 * ids and ad unit ids, cache keys, and integer codes that tag each kind of request, such as login,
 * exit, SDK setup, sharing and copying.
 */
package org.cocos2dx.javascript;

public class AppConst {
    // 是否为调试模式
    public static final boolean isDebug = false;

    // 用于区分渠道
    public static final int CHANNEL = 1;
    // 本应用的 appId
    public static final String APP_QQ_ID = "YOUR_QQ_APP_ID";

    // 本应用在微信开放平台上申请的 appId
    public static final String APP_WX_ID = "YOUR_WX_APP_ID";
    public static final String GROMORE_AD1 = "YOUR_GROMORE_AD_ID_1";
    public static final String GROMORE_AD2 = "YOUR_GROMORE_AD_ID_2";

    // FileProvider 的 authorities
    public static final String APP_AUTHORITIES = "com.tencent.sample.fileprovider";
    /**
     * Several scopes are kept in one comma-separated string rather than as separate values.
     */
    public static final String SCOPE = "get_simple_userinfo,add_topic";
    // 相应缓存 key 值
    public static final String BAThumbData = "showmsg_thumb_data";
    public static final String SMessage = "showmsg_message";

    public static final String STitle = "showmsg_title";


    /**
     * Equal to PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, so a permission
     * result carrying code 1 matches either constant.
     */
    public final static int PERMISSIONS_REQUEST_STORAGE = 1;

    /**
     * Login codes run consecutively from 1000 to 1005 and LoginOut sits at 1009, so codes 1006 to
     * 1008 are still free.
     */
    public static final int QKLogin=1000; // 启动登录/调出登录框
    public static final int QQLogin=1001; // qq登录
    public static final int WXLogin=1002; // 微信登录
    public static final int TAPLogin=1003; // taptap登录
    public static final int YKLogin=1004; // 游客登录
    public static final int HykbLogin=1005; // 快爆登录
    public static final int VIDEO_REWARD=1101; // 视频播放


    public static final int APPExit   =3001;
    public static final int APPTest   =4001;
    public static final int LoginOut  =1009;




    /**
     * The SDK setup codes occupy 900 to 902, below all the login codes.
     */
    public static final int SDKInit =900;
    public static final int SDKInit2 =901;
    public static final int SDKTTCompliance =902;

    //分享
    public static final int share_taptap =2401;          //taptap 分享
    public static final int AUTHORITY =5002;    //分享--权限
    public static final int COPYSTR =5003;    //复制字符串
}
