package com.nordaren.core.sysInterface;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Time;

import com.nordaren.core.a.CoreException;
import com.nordaren.core.a.XmLoginException;
import com.nordaren.core.a.XmServerException;
import com.nordaren.core.log.LogCallback;
import com.nordaren.core.log.LogConfigurable;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmDeviceVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmNetTypeInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmShmTime;

import java.util.List;

/**
 * SDK模块对外接口
 */
public interface IXmSystem {
    /**
     * SDK初始化
     * @param context Android上下文
     * @param appId 申请的APP ID
     * @param listener 初始化结果回调
     * @return 结果
     */
    boolean xmInit(Context context, String appId, OnXmSimpleListener listener);

    /**
     * SDK使用指定服务器代码和国家码初始化
     * @param context Android上下文
     * @param serverCode 指定服务器代码
     * @param countryCode 指定的国家码
     * @param listener 初始化结果回调
     * @return 结果
     */
    boolean xmInitWithServerCodeAndCountryCode(Context context, String serverCode, String countryCode, OnXmSimpleListener listener);

    /**
     * 连接到中转服务器
     * @param address 中转服务器的地址
     * @param clientType 应用的唯一标识
     * @param listener 结果回调
     * @return 结果
     */
    boolean xmConnectToDevServer(String address, int clientType, OnXmSimpleListener listener);

    /**
     * @return 是否已初始化
     */
    boolean isInited();

    /**
     * 设置服务器连接
     * @param connect 连接信息
     * @param listener 结果回调
     * @return 结果
     */
    boolean xmSetMgrConnect(XmMgrBaseConnect connect, OnXmSimpleListener listener);

    /**
     * 获取SDK版本
     * @return SDK版本号
     */
    String xmGetSDKVersion();

    /**
     * 获取SDK版本Code
     * @return SDK版本号
     */
    int xmGetSDKVersionCode();

    /**
     * 获取服务器服务器码类型
     * @return 服务器码类型
     */
    int xmGetServercodeConfigType();

    /**
     * 根据国家代码转换为服务器代码
     * @param context Android上下文
     * @param countryCode 国家代码
     * @param listener 返回服务器代码
     * @return 结果
     */
    boolean xmParseCountryCodeToServerCode(Context context, String countryCode, @NonNull OnXmListener<String> listener);

    /**
     * 重定位国家码
     * @param countryCode 国家码
     * @param xmOnSimpleListener 结果回调
     * @return 结果
     */
    boolean xmReLocateCountry(String countryCode, OnXmListener<String> xmOnSimpleListener);

    /**
     * 获取服务器代码
     * @return 服务器代码
     */
    String xmGetServerCode();

    /**
     * @return 用户登录的国家码
     */
    String xmGetUserLoginCountry();

    /**
     * 断开连接
     * @return 结果
     */
    @Deprecated
    boolean xmMgrDisconnect();

    /**
     * 判断是否与服务器连接
     * @return 结果
     */
    boolean isXmMgrConnected();

    /**
     * 连接服务器
     * @param listener 结果回调
     * @return 结果
     */
    @Deprecated
    boolean xmMgrSignin(OnXmSimpleListener listener);

    /**
     * 获取服务器ip地址
     * @return 服务器ip地址
     */
    String xmGetMgrIp();

    /**
     * 使用本地保存的账户登录
     * @return 网络登录回调结果
     */
    boolean xmLocalLogin(OnXmListener<XmAccount> listener) throws CoreException, XmServerException, XmLoginException;

    /**
     * 通过手机号登录
     * @param mobile    手机号
     * @param pwd       密码
     * @param listener  回调代理
     * @return 登录结果
     */
    boolean xmLogin(String mobile, String pwd, @NonNull OnXmListener<XmAccount> listener) throws CoreException, XmServerException, XmLoginException;

    /**
     * Amazon账户登录
     * @param account 账户
     * @param pwd 密码
     * @param token 三方获取的token
     * @param type 登录类型
     * @param listener 回调代理
     * @return 登录结果
     */
    boolean xmAmazonLogin(String account, String pwd, String token, int type, @NonNull OnXmListener<XmAccount> listener) throws CoreException, XmServerException, XmLoginException;

    /**
     * 通过Demo账户登录
     * @param listener 回调函数
     * @return 是否成功
     */
    boolean xmLoginDemo(@NonNull OnXmListener<XmAccount> listener) throws CoreException, XmServerException;

    /**
     * 登出
     * @return 登出结果
     */
    boolean xmLogout();

    /**
     * 获取所有设备的列表
     * @param listener 回调信息
     * @return 调用结果
     */
    boolean xmGetDeviceList(@NonNull OnXmListener<List<XmDevice>> listener);

    /**
     * 从服务器刷新获取所有设备的列表
     * @param listener 回调信息
     * @return 调用结果
     */
    boolean xmRefreshDeviceList(@NonNull OnXmListener<List<XmDevice>> listener);

    /**
     * 按类型获取设备。
     *
     * @param type 设备类型
     * @param subtype 设备子类型
     * @param listener 调用结果
     * @return 指令执行结果
     */
    boolean xmGetDeviceByType(int type, int subtype, OnXmListener<XmDevice> listener);

    /**
     * 根据deviceid查找设备
     * @param deviceid 设备id
     * @return 设备
     */
    XmDevice xmFindDevice(int deviceid);

    /**
     * 检测设备是否在线
     * @param devid 设备id
     * @param listener 回调代理
     * @return 指令执行结果
     */
    boolean xmGetOnlineState(int devid, OnXmSimpleListener listener);

    /**
     * 删除设备
     * 对于共享设备则为删除对应的共享
     *
     * @param deviceid      设备id
     * @param password      登陆密码
     * @param listener      回调代理
     * @return 指令执行结果
     */
    boolean xmDeleteDevice(int deviceid, String password, @NonNull OnXmSimpleListener listener);

    /**
     * 共享设备
     * 将该设备共享给账户为account的账户
     * 若需要取消共享则需要调用xmDeleteShareDevice(deviceid, shareid, listener)
     *
     * @param deviceid      设备id
     * @param account       被共享的账户
     * @param description   共享的描述，用于描述共享用户为哪位
     * @param listener      回调代理，内容代表userid，用于在
     * xmDeleteShareDevice(int deviceid, int userid, @NonNull OnXmSimpleListener listener)
     * 取消共享。
     * @return 指令执行结果
     */
    boolean xmShareDevice(int deviceid, String account,
                          String description, @NonNull OnXmListener<Integer> listener);

    /**
     * 删除共享
     * 可使用此方式删除对应deviceid的设备的共享
     *
     * @param deviceid      设备id
     * @param userid        共享用户id。
     * @param listener      回调代理
     * @return 指令执行结果
     */
    boolean xmDeleteShareDevice(int deviceid, int userid, @NonNull OnXmSimpleListener listener);

    /**
     * 获取共享用户列表
     * @param deviceid      设备id
     * @param listener      回调代理
     * @return 指令执行结果
     */
    boolean xmGetDeviceSharedUsers(int deviceid, @NonNull OnXmListener<List<XmSharedUserInfo>> listener);

    /**
     * 查询设备当前版本号
     *
     * @param deviceid 设备id
     * @param listener 返回回调代理
     * @return 指令执行结果
     */
    boolean xmGetDeviceVersion(int deviceid, @NonNull OnXmListener<XmDeviceVersion> listener);

    /**
     * 获取最新APP版本
     * @param listener 返回回调代理
     * @return 指令执行结果
     */
    boolean xmGetAppVersion(OnXmListener<XmAppVersion> listener);


    /**
     * @param feature 功能类型
     * @param devid   设备id
     * @return 是否拥有某功能。
     */
    boolean xmCheckFeature(XmFeatureAction feature, int devid);

    /**
     * @param feature 账户功能类型
     * @return 是否拥有某账户功能。
     */
    boolean xmCheckAccountPermisstion(XmPermissonAction feature);

    /**
     * @param action 操作类型，对设备操作的权限
     * @param devid  设备id
     * @return 是否拥有某操作。
     */
    boolean xmCheckPermisson(XmPermissonAction action, int devid);

    /**
     * 检查设备是否使用共用服务器
     *
     * @param devid 设备id
     * @return true代表为共用，false代表为不共用
     */
    boolean xmCheckDevIsCommonServer(int devid);

    /**
     * 获取 XmInfoManager 管理模块。
     *
     * @param deviceid 设备id
     * @return 以 XmInfoManager 为模块返回
     */
    IXmInfoManager xmGetInfoManager(int deviceid);

    /**
     * @return 获取 XmExtraBinderManager 扩展绑定模块
     */
    IXmExtraBinderManager xmGetExtraBinderManager();

    /**
     * @return 获取 XmTalkManager 对讲模块
     */
    IXmTalkManager xmGetTalkManager(int deviceId);

    /**
     * @return 获取 IXmRealplayCameraCtrl 模块
     */
    IXmRealplayCameraCtrl xmGetRealplayController();

    /**
     * @return 获取 IXmPTZPlayCtrl 模块
     */
    IXmPTZPlayCtrl xmGetPTZPlayController();

    /**
     * @return 获取 IXmPlaybackCameraCtrl 模块
     */
    IXmPlaybackCameraCtrl xmGetPlaybackController();

    /**
     * 获取当前网络类型
     *
     * @param listener 返回消息的回调方法
     * @return 指令执行结果
     */
    boolean xmGetLocalNetType(@NonNull OnXmListener<XmNetTypeInfo> listener);

    /**
     * 根据索引解析云录像文件。
     *
     * @param index          索引
     * @param startTimeInSec 开始时间
     * @param endTimeInSec   结束时间
     * @return List<XmCloudInfo> 结果文件列表
     */
    List<XmCloudInfo> parseCloudFileByIndex(String index, long startTimeInSec, long endTimeInSec);

    /**
     * 解析全网通TF卡索引文件。
     * @param xmAllNetTfIndexFile    全网通返回的XmAllNetTfIndexFile
     * @param listener               返回报警文件结果
     * @return 指令执行结果
     */
    boolean xmParseAllNetTfIndexFile(XmAllNetTfIndexFile xmAllNetTfIndexFile, OnXmListener<List<XmAlarmFile>> listener);

    /**
     * 从服务器刷新获取设备简要信息列表。
     *
     * @param city     城市
     * @param listener 回调信息
     * @return 调用结果
     */
    boolean xmRefreshDeviceListBrief(String city, @NonNull OnXmListener<List<XmDeviceBriefInfo>> listener);

    /**
     * @param deviceId  设备id
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param listener  返回 XmRemoteFile 列表
     * @return 调用结果
     */
    boolean xmGetRemoteDeviceListFromNet(int deviceId, Time startTime, Time endTime, @NonNull OnXmListener<List<XmRemoteFile>> listener);

    /**
     * 搜索远程文件
     * @param deviceId 设备id
     * @param xmShmTime 搜索的文件时间
     * @param fileType 文件类型
     * @param listener 结果通知
     * @return 是否发送命令成功
     */
    boolean xmSearchRemoteIndexFile(int deviceId ,XmShmTime xmShmTime , String fileType , OnXmSimpleListener listener);

    /**
     * @return 获取 IXmAccountManager 账户管理模块
     */
    IXmAccountManager xmGetAccountManager();

    /**
     * @return 获取 IXmBinderManager 设备绑定模块
     */
    IXmBinderManager xmGetBinderManager();

    /**
     * 下载云录像文件
     * @param deviceId    设备id
     * @param credential  证书
     * @param fileName    文件名称
     * @param savePath    本地保存文件路径
     * @param listener    下载结果通知
     * @return   方法是否发送成功
     */
    boolean xmDowncloudFile(int deviceId, XmCloudCredentialInfo credential, String fileName , String savePath, OnXmSimpleListener listener);

    /**
     * 获取系统事件分发模块
     */
    IXmSysEventDistributor xmGetSysEventDistributor();

    /**
     * 清除管理数据
     * @param type 清除类型
     */
    public void reMoveInfoManager(int type);

    /**
     * 无参，获取当前账户登录参数
     * @return 登录参数
     */
    XmAccount xmGetCurAccount();

    /**
     * 获取错误信息。
     *
     * @return 结果
     */
    XmErrInfo xmGetErrInfo();

    /**
     * 添加连接信息改变的监听
     *
     * @param listener 监听
     */
    void registerOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener);

    /**
     * 移除连接信息改变的监听
     *
     * @param listener 监听
     */
    void unregisterOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener);

    /**
     * @return 获取 IXmFilePlayCtrl 模块
     */
    IXmFilePlayCtrl xmGetFilePlayController();

    /**
     * 获取日志配置器
     * @return 日志配置入口
     */
    LogConfigurable xmGetLoggerConfiger();

    /**
     * @return SDK日志输出
     */
    LogCallback getLogger();



}
