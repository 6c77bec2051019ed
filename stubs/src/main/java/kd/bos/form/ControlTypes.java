// Stand-in for the host platform's ControlTypes: turns the JSON of a serialized metadata object back into
// an object; the stand-in knows FormConfig only.
package kd.bos.form;

import com.alibaba.fastjson.JSON;

public class ControlTypes {
    public static Object fromJsonStringToObj(String json) {
        return JSON.parseObject(json, FormConfig.class);
    }
}
