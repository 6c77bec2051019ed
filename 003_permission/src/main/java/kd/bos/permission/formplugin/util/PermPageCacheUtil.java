/*
 * Wraps a page cache so that every key written through the wrapper is recorded in a JSON list kept
 * under KEYLIST in the plain store. That list lets groups of entries be cleared later without
 * knowing their names. Each write and removal rereads the list from the cache, edits it and stores
 * it back, so several wrappers over one cache share one list. The constructor seeds the list with
 * seven custom-filter keys whenever it is empty.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * 缓存工具类,用来代替 pageCache
 */
public class PermPageCacheUtil {

    private IPageCache pageCache;
    // 存储自定义pageCache的key的值,用以精细控制
    public final static String KEYLIST = "PermPageCache_KeyList";

    /**
     * 将原始的 IPageCache 封装,用以精细化管理
     */
    public PermPageCacheUtil(IPageCache pPageCache){
        this.pageCache = pPageCache;
        addExtraKey();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 缓存key列表为空时, 添加自定义数据权限相关的key
     */
    private void addExtraKey() {
        List<String> keyList = getKeyList();
        // Seeding runs only when the stored list is empty. After removeAllCustomCache stores an
        // empty list, the next wrapper built on that cache adds the seven keys again.
        if(keyList != null && keyList.size() == 0){
            //自定义数据权限的
            keyList.add("CustomFilter_OrgIds");
            keyList.add("CustomFilter_DimObjIds");
            keyList.add("CustomFilter_UserIds");
            keyList.add("CustomFilter_RoleIds");
            keyList.add("CustomQFilter_DimObjIds");
            keyList.add("CustomQFilter_UserIds");
            keyList.add("CustomQFilter_RoleIds");
            pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
        }
    }

    /**
     * Reads pass straight through and do not touch the key list.
     */
    public String get(String key){
        return pageCache.get(key);
    }

    public String getBigObject(String key){
        return pageCache.getBigObject(key);
    }

    public List<String> getKeyList(){
        List<String> keyList =  null;
        String keyListValue = pageCache.get(KEYLIST);
        if(StringUtils.isNotEmpty(keyListValue)){
            keyList = (List<String>)SerializationUtils.fromJsonString(keyListValue, List.class);
        }else {
            keyList = new ArrayList<String>();
        }
        return keyList;
    }

    /**
     * The value is written before the list is updated. A key already listed is not added again;
     * for example, two puts of key X leave one X in the list.
     */
    public void put(String key,String value){
        pageCache.put(key,value);
        List<String> keyList = getKeyList();
        if(!keyList.contains(key)){
            keyList.add(key);
        }
        pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
    }


    public void putBigObject(String key,String value){
        pageCache.putBigObject(key,value);
        List<String> keyList = getKeyList();
        if(!keyList.contains(key)){
            keyList.add(key);
        }
        pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
    }


    /**
     * Removes only from the plain store, while removeBig removes only from the big-object store.
     * Both then drop the names from the list.
     */
    public void remove(String key){
        pageCache.remove(key);
        List<String> keyList = getKeyList();
        keyList.remove(key);
        pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
    }

    public void removeBig(List<String> keys){
        keys.forEach(x -> pageCache.removeBigObject(x));
        List<String> keyList = getKeyList();
        keyList.removeAll(keys);
        pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
    }



    /**
     * 移除全部自定义的缓存
     */
    public void removeAllCustomCache(){
        // Both remove calls are needed for each key because the list does not record which store a
        // key was written to.
        List<String> allCustomKeyList = getKeyList();
        for(String key : allCustomKeyList){
            // Each tracked key goes through remove and removeBigObject, including the seeded CustomFilter keys.
            pageCache.remove(key);
            pageCache.removeBigObject(key);
        }
        allCustomKeyList = new ArrayList<>();
        pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(allCustomKeyList));
    }

    /**
     * 移除包含某些字符串的特定key缓存
     * @param keyPart key中包含的字符串
     */
    public void removeSpecCache(String keyPart){
        List<String> allCustomKeyList = getKeyList();
        Iterator<String> iterator = allCustomKeyList.iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            // Matches by substring. For example, keyPart CustomFilter removes the four
            // CustomFilter_ keys but none of the CustomQFilter_ ones, since the Q breaks the
            // match.
            if(key.contains(keyPart)){
                pageCache.remove(key);
                pageCache.removeBigObject(key);
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling the list's own remove inside this loop would raise.
                iterator.remove();
            }
        }
        pageCache.put(PermPageCacheUtil.KEYLIST, SerializationUtils.toJsonString(allCustomKeyList));
    }

}
