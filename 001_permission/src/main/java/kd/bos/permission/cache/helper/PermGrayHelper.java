/*
 * Loads the app and form metadata that the metadata service holds for a gray upgrade, and looks up
 * apps in it. The app list is fetched only while AppGroup reports a gray upgrade, so outside one
 * the single-argument finders get an empty list and return null without touching AppMetadataCache.
 * The two-argument finders let a caller load the list once and reuse it. Both kinds funnel into
 * findGrayAppInfo, which tries AppMetadataCache first and scans the list only when that yields
 * nothing.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.util.StringUtils;

public class PermGrayHelper {
    private static final Log logger = LogFactory.getLog(PermGrayHelper.class);

    /**
     * 校验当前环境是否处于灰度升级中
     * @return true表示灰度升级中
     */
    public static boolean isGrayUpgrade() {
        // The flag is read and logged on every call, so each loadGrayAppInfoList call also logs
        // it.
        boolean isGrayUpgrade = AppGroup.isGrayUpgrade();
        logger.info("PermGrayHelper.isGrayUpgrade():" + isGrayUpgrade);
        return isGrayUpgrade;
    }

    /**
     * 加载灰度升级的元数据信息
     * @return 灰度升级的AppInfo列表，非灰度升级时为空列表
     */
    public static List<AppInfo> loadGrayAppInfoList() {
        boolean grayUpgrade = isGrayUpgrade();
        if (!grayUpgrade) {
            // A non-gray environment gets an empty mutable list, which every finder treats as
            // nothing to search.
            return new ArrayList<>(8);
        }

        MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        // Each entry is a JSON string deserialized into an AppInfo below. Order is kept, so the
        // first match wins in findGrayAppInfo.
        List<String> appInfoStrList = metadataService.loadGrayAppInfoList();
        List<AppInfo> appInfoList = new ArrayList<>(8);
        for (String infoStr : appInfoStrList) {
            AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
            appInfoList.add(appInfo);
        }

        logger.info("PermGrayHelper.loadGrayAppInfoList():" + appInfoStrList);
        return appInfoList;
    }

    /**
     * 从灰度升级环境中查找AppInfo元数据
     * @param appNum AppInfo对应的appNum
     * @return AppInfo对象
     */
    public static AppInfo findGrayAppInfoByNum(String appNum) {
        if (StringUtils.isEmpty(appNum)) {
            return null;
        }

       List<AppInfo> loadGrayAppInfoList = loadGrayAppInfoList();
       // The whole gray list is reloaded from the service on every call, so repeated lookups are
       // cheaper through the two-argument overload.
       return findGrayAppInfoByNum(appNum, loadGrayAppInfoList);
    }

    /**
     * 从灰度升级环境中查找AppInfo元数据
     * @param appKey AppInfo对应的AppNum
     * @param loadGrayAppInfoList 灰度升级的AppInfo列表
     * @return AppInfo对象
     */
    public static AppInfo findGrayAppInfoByNum(String appKey, List<AppInfo> loadGrayAppInfoList) {
        if (StringUtils.isEmpty(appKey) || CollectionUtils.isEmpty(loadGrayAppInfoList)) {
            return null;
        }

        return findGrayAppInfo(appKey, loadGrayAppInfoList, true);
    }

    /**
     * 从灰度升级环境中查找AppInfo元数据
     * @param appId AppInfo对应的appId,即id
     * @return AppInfo对象
     */
    public static AppInfo findGrayAppInfoById(String appId) {
        if (StringUtils.isEmpty(appId)) {
            return null;
        }

       List<AppInfo> loadGrayAppInfoList = loadGrayAppInfoList();
       return findGrayAppInfoById(appId, loadGrayAppInfoList);
    }

    /**
     * 从灰度升级环境中查找AppInfo元数据
     * @param appKey AppInfo对应的appid,即id
     * @param loadGrayAppInfoList 灰度升级的AppInfo列表
     * @return AppInfo对象
     */
    public static AppInfo findGrayAppInfoById(String appKey, List<AppInfo> loadGrayAppInfoList) {
        if (StringUtils.isEmpty(appKey) || CollectionUtils.isEmpty(loadGrayAppInfoList)) {
            return null;
        }

        return findGrayAppInfo(appKey, loadGrayAppInfoList, false);
    }

    /**
     * 先从AppMetadataCache查找，找不到时再从灰度升级的AppInfo列表中查找
     */
    public static AppInfo findGrayAppInfo(String appKey, List<AppInfo> loadGrayAppInfoList,
                                           boolean isQueryNum) {
        // An empty key or list returns null before the cache is consulted, so an empty gray list
        // also skips the AppMetadataCache lookup.
        if (StringUtils.isEmpty(appKey) || CollectionUtils.isEmpty(loadGrayAppInfoList)) {
            return null;
        }

        AppInfo appInfo = null;
        try {
            // The cache lookup ignores isQueryNum and uses appKey as given. An exception here is
            // only logged, and the code falls through to the list scan.
            appInfo = AppMetadataCache.getAppInfo(appKey);
        } catch (Exception e) {
            logger.info("AppMetadataCache Can't find appKey(" + appKey + "), then try find In PermGrayHelper.loadGrayAppInfoList");
        }

        if (appInfo == null) {
            for (AppInfo grayAppInfo : loadGrayAppInfoList) {
                if (grayAppInfo == null) {
                    continue;
                }
                // true compares appKey with getAppId and false with getId. For example,
                // findGrayAppInfoById("x", list) after a cache miss returns the first non-null
                // entry whose getId equals "x".
                if (isQueryNum) {
                    // 按照AppId进行查找
                    if (appKey.equals(grayAppInfo.getAppId())) {
                        appInfo = grayAppInfo;
                        logger.info("Find In PermGrayHelper.findGrayAppInfo:appKey(" + appKey + ")");
                        return appInfo;
                    }
                } else {
                    // 按照id进行查找
                    if (appKey.equals(grayAppInfo.getId()) ) {
                        appInfo = grayAppInfo;
                        logger.info("Find In PermGrayHelper.findGrayAppInfo:appKey(" + appKey + ")");
                        return appInfo;
                    }
                }
            }
        }

        // This holds the cache result, or null when neither the cache nor the list matched.
        return appInfo;
    }

    /**
     * 加载灰度升级的表单元数据信息
     * @return 指定应用分组下的表单元数据列表
     */
    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        // No isGrayUpgrade check is made here. An empty group returns an empty list without
        // calling the service.
        if (StringUtils.isEmpty(appGroup)) {
            return new ArrayList<>(8);
        }

        MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        List<String> formConfigStrList = metadataService.loadGrayFormConfigList(appGroup);
        List<FormConfig> formConfigList = new ArrayList<>(formConfigStrList.size());
        for (String strConfig : formConfigStrList) {
            // Blank strings are skipped, so the result can be shorter than the service list.
            if (StringUtils.isEmpty(strConfig)) {
                continue;
            }
            FormConfig formConfig;
            // The control-type parser is tried first. Any exception, including a
            // ClassCastException when it returns a non-FormConfig, falls back to plain JSON
            // deserialization into FormConfig.
            try {
                formConfig = (FormConfig) ControlTypes.fromJsonStringToObj(strConfig);
            } catch (Exception e) {
                formConfig = SerializationUtils.fromJsonString(strConfig, FormConfig.class);
            }
            formConfigList.add(formConfig);
        }

        logger.info("PermGrayHelper.loadGrayFormConfigList(" + appGroup + "):" + formConfigStrList.toString());
        return formConfigList;
    }
}
