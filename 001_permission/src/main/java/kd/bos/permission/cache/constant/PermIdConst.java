package kd.bos.permission.cache.constant;

/**
 * @desc 通用常量
 */
public interface PermIdConst {
    
    /**
     * 基础平台应用id
     */
    String APPID_BASE = "83bfebc8000037ac";
    
    /**
     * 消息中心应用id
     */
    String APPID_MSGCENTER = "L+YYPU4WNDE";
    
    /**
     * 安全管理应用id
     */
    String APPID_SECMANAGE = "0XWTKVOQW+ML";
    
    /**
     * 开发设置应用id
     */
    String APPID_DEVSET = "3CW96DYJ=WK3";
    
    /**
     * 基础数据应用id
     */
    String APPID_BASEDATA = "0efa1992000000ac";
    
    /**
     * 公共配置应用id
     */
    String APPID_PUBCONFIG = "18XR3MJ0W0ET";
    
    /**
     * 定制开发应用id
     */
    String APPID_CUSCONFIG = "3CB4=UTSOT52";
    
    /**
     * ladder应用id
     */
    String APPID_LADDER = "15=QTSHP67U2";
    
    /**
     * 基础平台
     */
    String APPNUM_BASE = "base";
    
    /**
     * 消息中心应用编码
     */
    String APPNUM_MSGCENTER = "wftask";
    
    /**
     * 安全管理应用编码
     */
    String APPNUM_SECMANAGE = "secm";
    
    /**
     * 开发设置应用编码
     */
    String APPNUM_DEVSET = "devset";
    
    /**
     * 基础数据应用编码
     */
    String APPNUM_BASEDATA = "basedata";
    
    /**
     * 公共配置应用编码
     */
    String APPNUM_PUBCONFIG = "cts";
    
    /**
     * 定制开发应用编码
     */
    String APPNUM_CUSCONFIG = "customize";
    
    /**
     * ladder应用标识
     */
    String APPNUM_LADDER = "ladder";
    
    /**
     * apay应用标识
     */
    String APPNUM_APAY = "apay";
    
    /**
     * 条码应用标识
     */
    String APPNUM_BARCODE = "barcode";
    
    /**
     * 基础服务
     */
    String CLOUDID_BASESERV = "0QLCSO6KKZC9";
    
    /**
     * 系统服务
     */
    String CLOUDID_SYSSERV = "83bfebc800000bac";
    
    /**
     * 人力服务
     */
    String CLOUDID_HRSERV = "0PEIU203SX4Y";
    
    /**
     * 开发服务
     */
    String CLOUDID_DEVSERV = "83bfebc8000008ac";
    
    /**
     * 管理员管理-菜单标识
     */
    String MENUID_ADMIN_MANAGE = "0Z=XT1146SQH";
    
    /**
     * 管理员管理-虚拟管理员类型-菜单标识
     */
    String MENUID_VIRTUAL_ADMINTYPE = "0Z=YK8U6WG1=";
    
    /**
     * 管理员管理-管理策略-菜单标识
     */
    String MENUID_ADMIN_PERM_STRATEGY = "0Z=YKU9=29GP";
    
    /**
     * 三员管理-虚拟管理-寰宇管理平台-菜单标识
     */
    String MENUID_THREE_VIRTUAL_MANAGE_COSMIC = "1723414273201329152";
    
    /**
     * 三员管理-虚拟管理-管理员平台-菜单标识
     */
    String MENUID_THREE_VIRTUAL_MANAGE_ADMIN = "1707868004299057152";
    
    /**
     * 三员管理-虚拟管理-ISV登记-菜单标识
     */
    String MENUID_ISV_REGISTER = "1716859565947162624";
    
    /**
     * 三员管理-寰宇
     */
    String MENUID_ADMIN_SECM = "1707867508263933952";
    
    /**
     * 基础平台-菜单标识
     */
    @Deprecated
    String MENUID_ADMIN_BASE = "18XQ/L5XWABD";
    
    /**
     * 管理员管理-菜单标识
     */
    @Deprecated
    String MENUID_ADMIN_MANAGE_OLD = "/SLXJ2Z=GE0J";
    
    /**
     * 管理员管理-虚拟管理员类型-菜单标识
     */
    @Deprecated
    String MENUID_VIRTUAL_ADMINTYPE_OLD = "/SLXK+KV6J9S";
    
    /**
     * 管理员管理-管理策略-菜单标识
     */
    @Deprecated
    String MENUID_ADMIN_PERM_STRATEGY_OLD = "/SLXLT9=3VCC";
    
    /**
     * 三员管理-虚拟管理-寰宇管理平台-菜单标识
     */
    @Deprecated
    String MENUID_THREE_VIRTUAL_MANAGE_COSMIC_OLD = "1376833233034946560";
    
    /**
     * 三员管理-虚拟管理-管理员平台-菜单标识
     */
    @Deprecated
    String MENUID_THREE_VIRTUAL_MANAGE_ADMIN_OLD = "1376969428704443392";
    
    /**
     * 单权限项，超管代码常量
     */
    Long ADMIN_STRTGYID_ONEADMIN = 586817719983145984L;
    
    /**
     * 三权管理员，三员（三权）代码常量
     */
    Long ADMIN_STRTGYID_THREEADMIN = 586840171824022528L;
    
    
    /**
     * BOS权限插件标识
     */
    String BOS_PERM_FORMPLUGIN = "bos-permission-formplugin";
    
    /**
     * 应用路径：devportal
     */
    String APP_DEVPORTAL = "devportal";
    
    /**
     * 业务单据页面列表
     */
    String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
   
}
