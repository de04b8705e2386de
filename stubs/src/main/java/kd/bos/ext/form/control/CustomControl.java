// Stand-in for the platform's CustomControl, written from this project's calls; not the real thing.
package kd.bos.ext.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

/** A control drawn by its own client code; the data sent to it is recorded as "[data] key {json}". */
public class CustomControl extends Control {
    public void setData(Map<String, Object> data) {
        record("data", key + " " + JSON.toJSONString(data, SerializerFeature.MapSortField,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
